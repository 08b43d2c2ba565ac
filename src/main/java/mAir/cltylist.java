/*
 * Lists the cities of one country, read from a bundled text resource chosen by the country id's
 * first character. Each city gets a favorite or clear icon. Selecting an entry toggles its
 * favorite state through mAir_2 and saves it, while View builds a request to the AirVisual city
 * API from the stored line and starts a Weatherreader. The list entries, vector_city and
 * vector_city_state run in parallel, so one index names the same city in all three.
 */
package mAir;

import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

class cltylist extends List implements CommandListener {

	/**
	 * Holds the full raw line for each list entry, and that line is also the favorites key.
	 */
	private Vector vector_city;
	/**
	 * Holds "1" for a favorite and "0" otherwise, at the same index as the list entry.
	 */
	private Vector vector_city_state;
	// control flag to show or not save debug messages
	static final boolean DEBUG = false;
	public  int param_2click_notused=0;
	private static  String[] elements = new String[] {
	};


	/**
	 * Used with first_click for the optional two-click mode in commandAction.
	 */
	private int last_click_index=-1;
	private boolean first_click=false;
	String current_country_id="";

	public countries  mother_countries;
	public mAir_2 mother_main;
	private Command commandback;
	private Command commandplay;

	  public cltylist (String title, String country_id,countries  m,mAir_2 main) {

		 super(title, Choice.IMPLICIT, elements, null);

		 mother_main=main;
		 mother_countries=m;

		 current_country_id=country_id;

		 try {
				fav_image=Image.createImage("/ok12.png");
				fav_image_clear=Image.createImage("/13-clear.png");


		 } catch (Exception e) {}


		 commandback = new Command("Back", Command.BACK, 1);
		 commandplay = new Command("View", Command.SCREEN, 2);




		 addCommand(commandback);
		 addCommand(commandplay);
		 setCommandListener(this);





		 load_citylist();


     } // constructor

	Image fav_image;
	Image fav_image_clear;

	  private void load_citylist(){

		  vector_city = new Vector();
		  vector_city_state = new Vector();

		   try
		   {
		     // The resource name is the first character of the id plus ".txt", so id "Norway"
		     // reads "/N.txt". An empty id throws here and is caught below.
		     String cities="/"+current_country_id.substring(0,1)+".txt";

			 Reader is;
			      is = new InputStreamReader(this.getClass()
			              .getResourceAsStream(cities), mAir_2.utfcodepage);

			      StringBuffer sb = new StringBuffer();
		     boolean more = true;

		     // Reads one character at a time. A line feed ends a line and carriage returns are
		     // dropped, so both LF and CRLF files parse. Text after the last line feed is not
		     // processed.
		     while (more) {
		    	 int chr = is.read();

		      if (chr != -1) {
		        if (chr == 10) {
		          String tmp = sb.toString();

		          // Lines have the form country;state;city, split at the first two semicolons.
		          // Only lines whose trimmed first field equals the country id are kept, and the
		          // label is everything after the second semicolon.
		          int pos = tmp.indexOf(";");
		          if (pos>0)
		          {
		           int pos2 = tmp.indexOf(";",pos+1);

		           String nameid = tmp.substring(0,pos).trim();


		           if (nameid.compareTo(current_country_id)==0)
		           {
		           String n  = tmp.substring(pos2+1);


		           vector_city.addElement(tmp);


	       			// The icon and state depend on whether this exact raw line is already stored
	       			// as a favorite.
	       			if (!this.mother_main.url_in_favorit_list(tmp))
	    			{
	       				vector_city_state.addElement("0");
	       				this.append(" "+n, fav_image_clear);



	    			}
	    			else
	    			{
	    				this.append(" "+n, fav_image);
	    				vector_city_state.addElement("1");
	    			}
		           }
		          }

		          sb = new StringBuffer();
		        } else {
		          if (chr != 13)
		          {
		            sb.append((char) chr);
		          }
		        }
		      } else {
		        more = false;
		      }
		     }

		      is.close();
		    } catch (final Exception e) {
		      System.out.println("Unable to create stream");
		    }

	}

	  public void commandAction(Command c, Displayable s) {

			if ((c == List.SELECT_COMMAND)) {

				int index = this.getSelectedIndex();

				// When the main object's param_2click_notused is 1, a tap toggles only if it
				// repeats the previous tap on the same entry. A first tap, or a tap on another
				// entry, just records the index. After a toggle, first_click stays true, so
				// further taps on that entry toggle again.
				if (mother_main.param_2click_notused==1)
				{
					if (first_click==false)
					{
						first_click=true;
						last_click_index=index;
						return;
					}
					else
					{
						if (index!=last_click_index)
						{
							first_click=true;
							last_click_index=index;
							return;
						}
					}
				}


				// State "1" removes the raw line from favorites, and anything else adds it. The
				// parallel state, the saved favorites and the icon are each updated, and the label
				// text is kept.
				String state = (String)vector_city_state.elementAt(index);

    			if ((state!=null) && (state.equals("1")))
    			{
	       			mother_main.update_favorites((String) vector_city.elementAt(index),false);
	       			vector_city_state.setElementAt("0",index);
	       			mother_main.save_favories_to_storage();
	       			String tmp=this.getString(index);
	       			this.set(index,tmp, this.fav_image_clear);
    			}
    			else
    			{
	       			mother_main.update_favorites((String) vector_city.elementAt(index),true);
	       			vector_city_state.setElementAt("1",index);
	       			mother_main.save_favories_to_storage();
	       			String tmp=this.getString(index);
	       			this.set(index,tmp, this.fav_image);
    			}



	       		 return;
			} else
			first_click=false;

			if (c == commandback) {
				mother_countries.show_again();

				return;
			} else
				if (c == commandplay) {




					int index = this.getSelectedIndex();
					String t = (String) vector_city.elementAt(index);



					String name="";
					String name2="";
					String country="";
					String url="";
					if (t!=null)
					{
						// Splits the stored line, for example "NO;Oslo;Oslo" gives country NO,
						// state Oslo and city Oslo. These go with mother_main.airtoken into the
						// query. Without a semicolon past position 0, url stays empty and the
						// reader still starts.
						int pos = t.indexOf(";");
						if (pos>0)
						{
							int pos2 = t.indexOf(";",pos+1);
							country =t.substring(0,pos);
							name = t.substring(pos+1,pos2);
							name2 = t.substring(pos2+1);
							System.out.println("country "+country+" XX "+name+" XX "+name2);


							url="http://api.airvisual.com/v2/city?city="+name2+"&state="+name+"&country="+country+"&key="+mother_main.airtoken;
						}

						mother_main.browser=new Weatherreader(mother_main,name2,country,url);
						mother_main.display.setCurrent(mother_main.browser);
						mother_main.browser.start();
				     }


					return;
				}

		} // command action



  } // class
