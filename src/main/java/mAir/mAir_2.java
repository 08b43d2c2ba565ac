/*
 * Keeps a user-editable list of favorite locations and opens an air-quality view for the one
 * picked, all on a single MIDlet screen flow. Favorites are "country;state;city" strings held in
 * vector_favorites and persisted as one newline-separated record in the "wfavorites" record store.
 * When that store is empty, it is seeded from the bundled /favlist.txt. Each edit (move, delete,
 * save, reset) rewrites the store and then calls init_all, which reloads the vector from storage
 * and rebuilds the List with a browse row at index 0, so list row = vector index + 1. A separate
 * "mweather" store plus an in-memory Hashtable form a name-to-record cache that open_record_store
 * wipes on every startApp and clear_cache wipes in destroyApp. check_utf runs first in the
 * constructor and fixes the charset used for all favorites encoding.
 */
package mAir;

import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

public class mAir_2 extends MIDlet implements CommandListener
{
   /**
    * When true, turns on console tracing and also adds the Log command to the favorites list in
    * init_all.
    */
   static boolean DEBUG = false;

   public boolean first_time = true;

   /**
    * Static byte counter that the About text reports as data usage.
    */
   public static int total_download = 0;
   /**
    * Charset for reading and writing favorites; check_utf replaces it with "ASCII" for the rest of
    * the run when UTF-8 handling of the resource fails.
    */
   public static String utfcodepage = "UTF-8";
    /**
     * Sent as the key parameter of every request URL built in commandAction.
     */
    public String airtoken = "YOUR_AIRVISUAL_API_KEY";
   
   public Display display;
   private Command mExitCommand;
   private Command mPlayCommand;
   private Command mLogCommand;
   private Command mNewCommand;
   private Command mAboutCommand;
   private Command mDeleteCommand;

   private Command mAddCommand;
   private Command mEditCommand;
   private Command mMoveupCommand;
   private Command mMovedownCommand;
   private Command mResetCommand;

   private Command noCommand;
   private Command yesdeleteCommand;
   private Command yesresetCommand;

   

   /**
    * Static so show_start_screen can display it; init_all replaces it with a new List on every
    * rebuild.
    */
   private static List fav_list;
   /**
    * Together with first_click, tracks the first of two selections; used only when
    * param_2click_notused is 1.
    */
   private int last_click_index = -1;
   private boolean first_click = false;
   /**
    * When 1, a SELECT on a favorite must come twice on the same entry before it opens; the Go
    * command is never held back.
    */
   public int param_2click_notused = 0;
   
   /**
    * The open weather screen, kept so startApp can return to it after a pause; show_start_screen
    * sets it back to null.
    */
   public Weatherreader browser = null;
   

   
   // Favorites
   private Image fav_image_clear;
   private Image fav_image;
   /**
    * Each list row i (i >= 1) shows element i-1 of this vector.
    */
   public Vector vector_favorites; // store : country;state;city

   // Record data
   private RecordStore rs_storage = null;
   /**
    * Maps cache names to record ids in rs_storage; it lives only in memory and open_record_store
    * replaces it with an empty table.
    */
   private Hashtable RecordStore_hash = null;
   /**
    * List row to reselect after init_all rebuilds the list; -1 means leave the default selection.
    */
   private int last_index_in_fav_list = -1;
   /**
    * Text shown by the Log command.
    */
   static StringBuffer logbuffer = new StringBuffer();

   
   
   
   /**
    * Creates the commands first, then the display, then images, and calls init_all last, because
    * init_all attaches those commands and images to the new list.
    */
   public mAir_2() 
   {
      if (DEBUG)
         System.out.println("Mocha Air debug");
      logbuffer.append("my log\n");
      
      mExitCommand = new Command("Exit", Command.EXIT, 0);
      mPlayCommand = new Command("Go", Command.OK, 1);
      mEditCommand = new Command("Edit location", Command.SCREEN, 2);
      mDeleteCommand = new Command("Delete location", Command.SCREEN, 3);
      mNewCommand = new Command("New location", Command.SCREEN, 3);
      mAddCommand = new Command("Browse for location", Command.SCREEN, 4);
      mMoveupCommand = new Command("Move up", Command.SCREEN, 4);
      mMovedownCommand = new Command("Move down", Command.SCREEN, 4);
      mResetCommand = new Command("Reset to default favorites", Command.SCREEN, 6);
      
      

      mAboutCommand = new Command("About", Command.HELP, 8);
      mLogCommand = new Command("Log", Command.SCREEN, 9);

      // yesdeleteCommand and yesresetCommand are separate objects with the same label, so
      // commandAction can tell the two confirmations apart by identity.
      noCommand = new Command("No", Command.CANCEL, 1);
      yesdeleteCommand = new Command("Yes", Command.OK, 1);
      yesresetCommand = new Command("Yes", Command.OK, 1);
     
                                                                 
      display = Display.getDisplay(this);
      
      try
      {
         // check_utf must run before init_all, since loading favorites decodes with utfcodepage; a
         // failed image load is ignored and leaves that image null.
         check_utf();
         
         fav_image = Image.createImage("/find12.png");
         fav_image_clear = Image.createImage("/13-clear.png");
      }
      catch (Exception ex)
      {
      }
      
      
      init_all();
   }

   // We just use fingerprint from the beginning of the string
   public boolean url_in_favorit_list(String t)
   {
      // Matches by prefix: a stored "A;B;C" matches both "A;B;C" and "A;B;C2". Null entries are
      // skipped.
      int len = vector_favorites.size();
      for (int a = 0; a < len; a++)
      {
         String vt = (String) vector_favorites.elementAt(a);
         System.out.println("urlfavtest(" + vt + ") " + t);
         if ((vt != null)&&(t.startsWith(vt)))
         {
            return true;
         }
      }
      return false;
   }

   /**
    * Adds only when no stored entry is a prefix of url. Removes only when such a prefix exists,
    * and then deletes just the first entry exactly equal to url. Changes stay in memory until
    * save_favories_to_storage is called.
    */
   public void update_favorites(String url, boolean do_add)
   {
      if (DEBUG)
         System.out.println("update_favorites " + do_add + " " + url);

      if (do_add)
      {
         if (!url_in_favorit_list(url))
         {
            vector_favorites.addElement(url);
         }
      } else
      {
         if (url_in_favorit_list(url))
         {
            int len = vector_favorites.size();
            for (int a = 0; a < len; a++)
            {
               String vt = (String) vector_favorites.elementAt(a);
               if ((vt != null) && (vt.equals(url)))
               {
                  vector_favorites.removeElementAt(a);
                  // Removal shifts later rows up, so the remembered selection is dropped.
                  last_index_in_fav_list = -1;
                  break;
               }
            }
         }
      }
   }



   public void save_favories_to_storage()
   {
      if (DEBUG)
         System.out.println("save_favories_to_storage");
         
  
      save_record_store_favorites();
   }

 

      /**
       * Reloads vector_favorites from the record store on every call, so any unsaved change to the
       * vector is lost here.
       */
      private void init_all()
      {
         first_click = false;
            
      load_record_store_favorites();
         
         
      String[] elements = new String[vector_favorites.size()+1];
         
      
      // Row 0 is the fixed browse entry; favorites start at row 1.
      elements[0] = "Browse for location"; 
      for (int i = 0; i < vector_favorites.size(); i++)
      {
         String t = (String) vector_favorites.elementAt(i);
                                                                                                                                            
         if (t != null)
         {
            // Semicolons are shown as commas, e.g. "Norway;Oslo;Oslo" is listed as
            // "Norway,Oslo,Oslo".
            String name = t.replace(';', ',');
            elements[i+1] = name;
         }
      }
 if (elements != null)
 {
         // One image per row: row 0 gets the find icon and every favorite row gets the clear icon.
         Image[] imageelements = new Image[vector_favorites.size()+1];
         imageelements[0] = fav_image; 
         for (int k = 1; k < vector_favorites.size()+1; k++)
            imageelements[k] = fav_image_clear;
         
         fav_list = new List("Mocha Air - Favorites", List.IMPLICIT, elements, imageelements);

         fav_list.addCommand(mPlayCommand);
         fav_list.addCommand(mExitCommand);
         fav_list.addCommand(mEditCommand);
         fav_list.addCommand(mDeleteCommand);
         fav_list.addCommand(mNewCommand);
         fav_list.addCommand(mAddCommand);
         fav_list.addCommand(mMoveupCommand);
         fav_list.addCommand(mMovedownCommand);
         fav_list.addCommand(mAboutCommand);
         fav_list.addCommand(mResetCommand);
         if (DEBUG)
            fav_list.addCommand(mLogCommand);
         
         fav_list.setCommandListener(this);
         // Puts the highlight back on the row that was selected before the rebuild.
         if (last_index_in_fav_list != -1)
            fav_list.setSelectedIndex(last_index_in_fav_list, true);
         
     }
      }


   /**
    * Closes the cache store and then deletes "mweather". Either failure is swallowed, so calling
    * this when the store is absent is harmless. listRecordStores returns null when this suite owns
    * no stores.
    */
   void delete_record_store()
   {
      if (DEBUG)
         System.out.println(" delete_record_store");
      if (rs_storage != null)
      {
         try
         {
            rs_storage.closeRecordStore();
         }
         catch (Exception ex1)
         {
            if (DEBUG)
               System.out.println(" delete_record_store error");
         }
      }
      if (RecordStore.listRecordStores() != null)
      {
         try
         {
            RecordStore.deleteRecordStore("mweather");
         }
         catch (Exception ex)
         {
            if (DEBUG)
            System.out.println(" delete_record_store error2");
         }
      }

      if (DEBUG)
         System.out.println("delete_record_store done");
   }

   /**
    * Always starts from an empty cache: deletes the old store, replaces the hash, and reopens.
    * Cached data therefore lasts only from one startApp to the next.
    */
   void open_record_store()
   {
      if (DEBUG)
         System.out.println("myopen_record_store");
      delete_record_store();
      RecordStore_hash = new Hashtable();
      if (DEBUG)
         System.out.println("open_record_store " + (RecordStore_hash == null));
      try
      {
         rs_storage = RecordStore.openRecordStore("mweather", true);
         int size = rs_storage.getSizeAvailable();
         if (DEBUG)
            System.out.println("open_record_store size " + size);
      } catch (Exception ex)
      {
         if (DEBUG)
            System.out.println("open_record_store error : " + ex);
      }
   }

   void clear_cache()
   {
      open_record_store();
   }

   public boolean fileexist(String ff)
   {
      // This loop only prints keys in debug mode; the answer comes from the direct lookup below.
      Enumeration keys = RecordStore_hash.keys();
      while (keys.hasMoreElements())
      {
         String tmp = (String) keys.nextElement();
         if (DEBUG)
            System.out.println("fileexist ETST " + tmp);
      }
      Integer n = (Integer) RecordStore_hash.get(ff);
      if (n != null)
      {
         if (DEBUG)
            System.out.println("fileexist YES " + ff);
         return true;
      } else
      {
         if (DEBUG)
            System.out.println("fileexist NO " + ff + " " + RecordStore_hash.size());
         return false;
      }
   }

   /**
    * Returns null when the name is not in the hash, when the record has no data, or when the read
    * fails, so callers cannot tell these cases apart.
    */
   public byte[] read_file(String ff)
   {
      if (DEBUG)
         System.out.println("read_file " + ff + " store size" + RecordStore_hash.size());
      Integer n = (Integer) RecordStore_hash.get(ff);
      if (DEBUG)
         System.out.println("read_file n = " + n);
      if (n != null)
      {
         try
         {
            byte[] b = rs_storage.getRecord(n.intValue());
            if (b != null)
               return b;
            else
            {
               if (DEBUG)
                  System.out.println("read_file no data");
               return null;
            }
         } catch (Exception ex)
         {
            if (DEBUG)
               System.out.println("read_file error : " + ex);
            return null;
         }
      } else
      {
         if (DEBUG)
            System.out.println("read_file missing  file name in hash, strange...");
         return null;
      }
   }

   /**
    * Each call adds a new record. Saving the same name twice points the hash at the newer record
    * id. Any failure, including a store that never opened, is swallowed and leaves the name
    * unmapped.
    */
   public void save_file(byte[] dd, String ff)
   {


      try
      {
         if (DEBUG)
            System.out.println("save_file " + ff + " rs_storage size" + rs_storage.getSize() + " dada size " + dd.length);
         int index = rs_storage.addRecord(dd, 0, dd.length);
         if (DEBUG)
            System.out.println("save_file index is " + index);
         if (index >= 0)
         {
            RecordStore_hash.put(ff, new Integer(index));
         }
      } catch (Exception ex)
      {
         if (DEBUG)
            System.out.println("save_file error : " + ex);
      }
   }

   /**
    * A modal alert with no next screen; MIDP returns to the previously current screen after it is
    * dismissed.
    */
   void MessageBoxShow(String t)
   {
      System.out.println("MessageBoxShow" + t);
      
      Alert alertmodal = new Alert("Mocha Air", t, null, AlertType.INFO);
         alertmodal.setTimeout(Alert.FOREVER);
         display.setCurrent(alertmodal);
      

   }
   
   
  
         

   /**
    * Handles commands from the favorites list and from the delete and reset confirmation alerts,
    * since both alerts register this object as their listener.
    */
   public void commandAction(Command c, Displayable s)
   {
      if (DEBUG)
         System.out.println("main commandAction " + (c == mPlayCommand) + " " + (c == List.SELECT_COMMAND) + " " + s.isShown());

      
      
      // Exit is handled before the selection is read because it does not depend on one.
      if (c == mExitCommand)
      {
         notifyDestroyed();
         // don't add anything here to be run
         return;
      }

      // Saved before any action so that a later init_all reselects the same row.
      last_index_in_fav_list = fav_list.getSelectedIndex();
      if ((c == mPlayCommand) || (c == List.SELECT_COMMAND))
      {
         // clicked on browse or on favorite
         int index = fav_list.getSelectedIndex();
         if (index < 0)
         {
            MessageBoxShow("First select location in the list");
            return;
         }
         if (index == 0)
         {
            // clicked on browse

            az pp = new az("Browse for country", this);
            display.setCurrent(pp);
            return;
         }
         // Converts the list row to a vector index; e.g. row 3 is vector element 2.
         index--;                                                              
         
         
         
         
         // The first SELECT on an entry only records it and returns. A second SELECT on the same
         // entry falls through and opens it. A SELECT on another entry records that one instead.
         if (param_2click_notused == 1)
         {
         
         if ((c == List.SELECT_COMMAND))
         {                                                                     
            if (first_click == false)
            {
               first_click = true;
               last_click_index = index;
               return;
            } else
            {
               if (index != last_click_index)
               {
                  first_click = true;
                  last_click_index = index;
                  return;
               }
            }
         }
         }
   

         String t = (String) vector_favorites.elementAt(index);
         
         String name = "";
         String name2 = "";
         String country = "";
         
         String url = "";
       
         if (t != null)
         {
            // Splits "country;state;city" at the two semicolons, e.g. "Norway;Oslo;Oslo" gives
            // country Norway, name Oslo, name2 Oslo, and the URL
            // city=Oslo&state=Oslo&country=Norway&key=.... An entry starting with ';' leaves url
            // empty.
            int pos = t.indexOf(";");
            if (pos > 0)
            {
                int pos2 = t.indexOf(";", pos+1);
               country = t.substring(0, pos);
               name = t.substring(pos+1,pos2);
               name2 = t.substring(pos2+1);
               System.out.println("country "+country+" XX "+name+" XX "+name2);
               url = "http://api.airvisual.com/v2/city?city="+name2+"&state="+name+"&country="+country+"&key="+airtoken;
               System.out.println("CLICK URL "+country+" "+name);
            }
         }
         
         try
         {
          // The reader is created, shown, and only then started. An OutOfMemoryError here becomes
          // an alert instead of ending the app.
          browser = new Weatherreader(this,name2, country, url);
         
         
      
   
         display.setCurrent(browser);
          browser.start();
         }
         catch (java.lang.OutOfMemoryError ex)
         { 
            MessageBoxShow("Out of memory. Restart Mocha Air");
         }
         return;
      }
      else if (c == mLogCommand)
      {
          // After the log alert is dismissed, the display returns to the favorites list.
          Alert alHelp = new Alert("Help", logbuffer.toString(), null, null);
         alHelp.setTimeout(Alert.FOREVER);
         display.setCurrent(alHelp, fav_list);
         
         return;
         
         
      }
      // Any remaining command cancels a pending first click.
      first_click = false;
      
  
      if (c == mEditCommand)
      {

         int index = fav_list.getSelectedIndex();
         // Rejects both "no selection" (-1) and the browse row (0).
         if (index <= 0)
         {
            MessageBoxShow("First select city station to edit");
            return;
         }
         index--;
         String t = (String) vector_favorites.elementAt(index);

            String country = "";
            String name = "";
         String urllink = "";
        
         if (t != null)
         {
            int pos = t.indexOf(";");
            if (pos > 0)
            {
                int pos2 = t.indexOf(";", pos+1);
                country = t.substring(0, pos);
                name = t.substring(pos+1, pos2);
                urllink = t.substring(pos2 + 1);
               
                 // The form receives the vector index (row minus one) along with the three fields
                 // parsed from the entry.
                 formedit pp = new formedit("City", this, index, country, name, urllink);
            display.setCurrent(pp);
            
            }
         }
         return;
      }
      
      if (c == mMoveupCommand)
      {
         int index = fav_list.getSelectedIndex();
         if (DEBUG)
            System.out.println("mMoveupCommand index is " + index);
         if (index <= 0)
         {
            MessageBoxShow("First select city to move");
            return;
         }
         // Row 1 is the first favorite, so it cannot move higher.
         if (index == 1)
         {
            MessageBoxShow("Already at the top");
            return;
         }
         index--;
         // Swaps with the previous entry; e.g. row 3 is vector index 2, which is removed and
         // reinserted at 1. After the rebuild, the highlight stays on the same row number.
         String t = (String) vector_favorites.elementAt(index);
         vector_favorites.removeElementAt(index);
         vector_favorites.insertElementAt(t, index - 1);
         save_record_store_favorites();
         init_all();
         display.setCurrent(fav_list);
         return;
      }
      
      if (c == mMovedownCommand)
      {
         int index = fav_list.getSelectedIndex();
         if (DEBUG)
            System.out.println("mMovedownCommand index is " + index + " " + fav_list.size());
         if (index <= 0)
         {
            MessageBoxShow("First select Weather address to move");
            return;
         }
         // The last row is size-1 because of the browse row at 0.
         if (index == fav_list.size() - 1)
         {
            MessageBoxShow("Already at the bottom");
            return;
         }
         index--;
         String t = (String) vector_favorites.elementAt(index);
         vector_favorites.removeElementAt(index);
         vector_favorites.insertElementAt(t, index + 1);

         save_record_store_favorites();
         init_all();
         display.setCurrent(fav_list);
         return;
      }
      
      if (c == mDeleteCommand)
      {
         int index = fav_list.getSelectedIndex();
         if (DEBUG)
            System.out.println("delete index is " + index);
         if (index <= 0)
         {
            MessageBoxShow("First select Weather address to remove");
            return;
         }
         
         // Deletion is only requested here. The Yes branch later reads the list's selection, which
         // is unchanged while the alert is shown.
         Alert alertmodal = new Alert("Mocha Air", "Do you want to delete \n"+fav_list.getString(index) + " ?", null, AlertType.CONFIRMATION);
         alertmodal.setTimeout(Alert.FOREVER);
      alertmodal.addCommand(yesdeleteCommand);
      alertmodal.addCommand(noCommand);
      alertmodal.setCommandListener(this);       
         
         display.setCurrent(alertmodal);

      
         
         return;
      }

      else if (c == yesdeleteCommand)
      {
         // Cleared so the rebuilt, shorter list does not try to reselect a row that may no longer
         // exist.
         last_index_in_fav_list = -1;
         
         int index = fav_list.getSelectedIndex();
         index--;// skip the browse entry at the top of the list
         if (DEBUG)
            System.out.println("yesdeleteCommand " + index);
         vector_favorites.removeElementAt(index);
         save_record_store_favorites();
         init_all();
         display.setCurrent(fav_list);
         return;
      } else if (c == noCommand)
      {
         if (DEBUG)
            System.out.println("noCommand");
         display.setCurrent(fav_list);
         return;
      } else if (c == yesresetCommand)
      {
         if (DEBUG)
            System.out.println("yesresetCommand");
         try
         {
            // Deleting the store first means load_default_favories writes the defaults into an
            // empty store; init_all then loads them.
            RecordStore.deleteRecordStore("wfavorites");
            load_default_favories();

            init_all();
            display.setCurrent(fav_list);
         } catch (Exception ex)
         {
            if (DEBUG)
               System.out.println("yesresetCommand ex " + ex);
         }

         // The list is shown whether or not the reset succeeded.
         display.setCurrent(fav_list);
         return;
      }
      
  
      
      else if (c == mResetCommand)
      {

        Alert alertmodal = new Alert("Mocha Air", "Do you want to reset the favorites list to the default list from Example Vendor ?", null, AlertType.CONFIRMATION);
         alertmodal.setTimeout(Alert.FOREVER);
      alertmodal.addCommand(yesresetCommand);
      alertmodal.addCommand(noCommand);
      alertmodal.setCommandListener(this);                                            
         display.setCurrent(alertmodal);

         return;
         
      } else if (c == mNewCommand)
      {

         // Index -1 is the value save_station treats as "append a new entry".
         formedit pp = new formedit("Weather address", this, -1, "", "","");
         display.setCurrent(pp);
      }
      if (c == mAddCommand)
      {

         az pp = new az("Browse for country", this);

         display.setCurrent(pp);
      }
      
      if (c == mAboutCommand)
      {
         // The About text adds free memory (formatted by Weatherreader.buildsizestring), the
         // platform property, and the download counter.
         String fm = Weatherreader.buildsizestring(Runtime.getRuntime().freeMemory());
         String model = System.getProperty("microedition.platform");
         Image ii = null;
         try
         {
            ii = Image.createImage("/um64.png");
         }
         catch (Exception ex)
         {
         }
         
         formtextmessage pp = new formtextmessage(this, "About Mocha Air", "Version 1.1, February 2021\n\nCopyright (c) Example Vendor."+
                                                                           "\n\nhttp://www.vendor.example\n\nsupport@vendor.example\n\n"+
                                                                           "Data usages : "+total_download+" bytes\n\n"+
                                                                           "Data delivered by AirVisual. Credits to each region and"+
                                                                           " country EPA for the great work they do in collecting and"+
                                                                           " publishing the air quality data to the public"+
        "\n\nFree memory: "+fm+"\n\nModel: "+model, ii);
         display.setCurrent(pp);
      }

   }

/**
 * Static route back to the favorites. It drops browser so a later resume does not reopen the
 * weather view, and it rebuilds the list from storage.
 */
public static void show_start_screen(mAir_2 app)
{
   if (DEBUG)
      System.out.println("show_start_screen");
   app.browser = null;
   app.init_all();
   app.display.setCurrent(fav_list);
}
   /**
    * Set by pauseApp so startApp can tell a resume from a first start.
    */
   boolean from_pause = false;
   protected void destroyApp(boolean unconditional) throws MIDletStateChangeException
   {
      // Leaves an empty cache store behind, because clear_cache deletes and reopens it.
      clear_cache();
   }

   protected void pauseApp()
   {
      from_pause = true;
   }

   protected void startApp() throws javax.microedition.midlet.MIDletStateChangeException
   {
      // resume the weather view after a pause, otherwise show the favorites
      if (from_pause && browser != null)
      {
         display.setCurrent(browser);
      }

      else
      {
         display.setCurrent(fav_list);
      }


      from_pause = false;
      // Runs on every start, including a resume, so cached files never survive a pause.
      open_record_store();

   }



   /**
    * Builds "country;state;name" from the three fields. Index -1 appends; any other value replaces
    * that vector element. Both paths save the store and then rebuild the list.
    */
   public void save_station(int main_index, String country, String name, String urllink)
   {
      if (DEBUG)
         System.out.println("save_station at index " + (main_index));

      String t = country+";"+name+";"+urllink;
      // Insert
      if (main_index == -1)
      {
         vector_favorites.addElement(t);

         save_record_store_favorites();

         init_all();
      }
      else
      {
         vector_favorites.setElementAt(t, main_index);
         save_record_store_favorites();
         init_all();
      }
   }


   // favorites are stored as one record, one entry per line
   public void save_record_store_favorites()
   {
      if (DEBUG)
         System.out.println("save_record_store_favorites");
      RecordStore rs_storage_favorites = null;
      try
      {
         // The store is removed and reopened so the record added below becomes its first record,
         // which the loader reads as record 1.
         RecordStore.deleteRecordStore("wfavorites");
         rs_storage_favorites = RecordStore.openRecordStore("wfavorites", true);
         StringBuffer sb = new StringBuffer();

         int antal = vector_favorites.size();
         for (int a = 0; a < antal; a++)
         {
            // Every entry ends in '\n', e.g. two entries give "A;B;C\nD;E;F\n"; the loader keeps
            // only text that is followed by a newline.
            sb.append(vector_favorites.elementAt(a)+"\n");
         }
         if (DEBUG)
            System.out.println("save_record_store_favorites HER::" + sb.toString());

         byte[] b = sb.toString().getBytes(utfcodepage);
         // If the chosen charset yields one byte or less, the text is encoded again as ASCII.
         if (b.length <= 1)
            b = sb.toString().getBytes("ASCII");
         rs_storage_favorites.addRecord(b, 0, b.length);
         rs_storage_favorites.closeRecordStore();
      } catch (Exception ex)
      {
         if (DEBUG)
            System.out.println("save_record_store_favorites error : " + ex);
         if (rs_storage_favorites != null)
            try
            {
                  rs_storage_favorites.closeRecordStore();
            }
            catch (Exception ex2)
            {
            }
      }
   }


   private void load_record_store_favorites()
   {
      if (DEBUG)
         System.out.println("load_record_store_favorites");
      try
      {
         // Opening with create=true makes a missing store look like an empty one, which triggers
         // seeding from the resource.
         RecordStore rs_storage_favorites = RecordStore.openRecordStore("wfavorites", true);
         int size = rs_storage_favorites.getNumRecords();
         if (DEBUG)
            System.out.println("open_record_store size favorites" + size);

         if (size == 0)
         {
            rs_storage_favorites.closeRecordStore();
            load_default_favories();
            rs_storage_favorites = RecordStore.openRecordStore("wfavorites", true);
         }

         // The vector is replaced here, so a failure after this line leaves it empty instead of
         // holding stale entries.
         vector_favorites = new Vector();
         size = rs_storage_favorites.getNumRecords();
         if (size == 0)
         {
            rs_storage_favorites.closeRecordStore();
            return;
         }

         
         // Only record 1 is read; all favorites are expected in that single record.
         byte[] dat = rs_storage_favorites.getRecord(1);
         String tmp = new String(dat,utfcodepage);
         // If the decode gives one character or less, the bytes are decoded again with the
         // platform default charset.
         if (tmp.length() <= 1)
         {
           tmp = new String(dat);
         }

         boolean more = true;
         while (more)
         {
            int pos1 = tmp.indexOf('\n');

            if (DEBUG)
               System.out.println("load_record_store_favorites pos1 = " + pos1);
            // A line needs at least two characters before its newline. An empty or one-character
            // line stops parsing and drops everything after it; e.g. "A;B;C\n\nD;E;F\n" loads only
            // "A;B;C".
            if (pos1 > 1)
            {
               String tmp2 = tmp.substring(0, pos1);
               if (DEBUG)
                  System.out.println("load_record_store_favorites (" + tmp2 + ")");
               vector_favorites.addElement(tmp2);
               tmp = tmp.substring(pos1 + 1);
            }
            else
               more = false;
         }

         
         rs_storage_favorites.closeRecordStore();
         
         

      } catch (Exception ex)
      {
         if (DEBUG)System.out.println("open_record_store error : " + ex);
         // Any failure while loading, including decoding, is reported as a codepage problem.
         MessageBoxShow("Codepage problem. This app cannot be used on your device");
      }
   }

   /**
    * Reads /favlist.txt as UTF-8, drops carriage returns, and encodes the text again. Fewer than
    * 10 bytes, or any exception such as a missing resource or an unsupported encoding, switches
    * utfcodepage to "ASCII" for the rest of the run.
    */
   private void check_utf()
   { 
      try
      {
        Reader is = new InputStreamReader(this.getClass().getResourceAsStream("/favlist.txt"), utfcodepage);
      
         StringBuffer sb = new StringBuffer();
         
         boolean more = true;
         while (more)
         {
            int chr = is.read();
            if (chr != -1)
            {
                if (chr != '\r')
                   sb.append((char)chr);
            }
            else
               more = false;
         }
         
         byte[] b = sb.toString().getBytes(utfcodepage);
         if (b.length < 10)
         {
            utfcodepage = "ASCII";
         }

         
        
         is.close();

        
      }
      catch (Exception ex)
      {
         utfcodepage = "ASCII";
      }
   }
 
   
   /**
    * Copies /favlist.txt into "wfavorites" as one record. Dropping '\r' leaves bare '\n' line
    * ends, which the loader splits on. It adds without clearing, so callers invoke it only when
    * the store is empty or has just been deleted.
    */
   private void load_default_favories()
   {
      
      if (DEBUG)
         System.out.println("load_default_favories from resource");
      RecordStore rs_storage_favorites = null;

      try
      {
        Reader is = new InputStreamReader(this.getClass().getResourceAsStream("/favlist.txt"), utfcodepage);
         if (DEBUG)
            System.out.println("tst " + is.ready());
         rs_storage_favorites = RecordStore.openRecordStore("wfavorites", true);
        
         StringBuffer sb = new StringBuffer();
         
         boolean more = true;
         while (more)
         {
            int chr = is.read();
            if (chr != -1)
            {
                if (chr != '\r')
                   sb.append((char)chr);
            }
            else
               more = false;
         }
 
         if (DEBUG)
            System.out.println("load_default_favories:::"+sb.toString());
            
         
         byte[] b = sb.toString().getBytes(utfcodepage);
         // Same one-byte fallback to ASCII as in save_record_store_favorites.
         if (b.length <= 1)
            b = sb.toString().getBytes("ASCII");
    
         rs_storage_favorites.addRecord(b, 0, b.length);
         rs_storage_favorites.closeRecordStore();

         
         
         is.close();

      } catch (Exception ex)
      {
         // On failure, the store opened above is closed so it is not left open.
         MessageBoxShow("codepage problem. This app cannot be used on your device");
         if (DEBUG)
            System.out.println("Unable to create stream");
         if (rs_storage_favorites != null)
            try
            {
                  rs_storage_favorites.closeRecordStore();
            }
            catch (Exception ex2)
            {
            }
      }
   }
}
