package mAir;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class mAirTest
{
   static final String[] DEFAULTS = { "Browse for location", "Norway,Oslo,Oslo", "USA,California,Los Angeles",
         "China,Beijing,Beijing", "Sweden,Stockholm,Stockholm" };

   mAir_2 app;

   /** Every test starts as a first start does: an empty "wfavorites" store, seeded from favlist.txt. */
   @Before
   public void start_with_default_favorites() throws Exception
   {
      app = host.start();
      try
      {
         RecordStore.deleteRecordStore("wfavorites");
      } catch (Exception none)
      {
      }
      mAir_2.show_start_screen(app);
   }

   static String[] rows(Displayable d)
   {
      List list = (List) d;
      String[] rows = new String[list.size()];
      for (int i = 0; i < rows.length; i++)
         rows[i] = list.getString(i);
      return rows;
   }

   static String text(Displayable d)
   {
      if (d instanceof Alert)
         return ((Alert) d).getString();
      Form form = (Form) d;
      StringBuffer sb = new StringBuffer();
      for (int i = 0; i < form.size(); i++)
         if (form.get(i) instanceof StringItem)
            sb.append(((StringItem) form.get(i)).getText());
      return sb.toString();
   }

   static Displayable select_and_press(int row, String label) throws Exception
   {
      ((List) host.current()).setSelectedIndex(row, true);
      return host.press(label);
   }

   @Test
   public void start_shows_browse_row_and_default_favorites_and_exit_quits() throws Exception
   {
      assertArrayEquals(DEFAULTS, rows(host.current()));
      host.press("Exit");
      assertNull(MIDletBridge.getMIDletContext(app));
   }

   @Test
   public void browse_letter_country_city_and_click_toggles_favorite() throws Exception
   {
      assertEquals("Browse for country", host.click(0).getTitle());
      assertArrayEquals(new String[] { " Netherlands", " Norway" }, rows(host.click('N' - 'A')));
      List cities = (List) host.click(1);
      assertArrayEquals(new String[] { " Oslo", " Bergen" }, rows(cities));
      assertNotSame(cities.getImage(0), cities.getImage(1));

      host.click(1);
      assertSame(cities.getImage(0), cities.getImage(1));
      assertEquals(" Norway", ((List) host.press("Back")).getString(1));
      assertEquals("Browse for country", host.press("Back").getTitle());
      assertEquals("Norway,Vestland,Bergen", rows(host.press("Back"))[5]);

      host.click(0);
      host.click('N' - 'A');
      cities = (List) host.click(1);
      assertSame(cities.getImage(0), cities.getImage(1));
      host.click(1);
      assertNotSame(cities.getImage(0), cities.getImage(1));
      host.press("Back");
      host.press("Back");
      assertArrayEquals(DEFAULTS, rows(host.press("Back")));
   }

   @Test
   public void delete_asks_and_only_yes_removes() throws Exception
   {
      assertEquals("First select Weather address to remove", text(select_and_press(0, "Delete location")));
      mAir_2.show_start_screen(app);

      assertTrue(text(select_and_press(2, "Delete location")).indexOf("USA,California,Los Angeles") > 0);
      assertArrayEquals(DEFAULTS, rows(host.press("No")));
      select_and_press(2, "Delete location");
      String[] left = rows(host.press("Yes"));
      assertArrayEquals(new String[] { DEFAULTS[0], DEFAULTS[1], DEFAULTS[3], DEFAULTS[4] }, left);
   }

   @Test
   public void move_up_and_down_reorder_and_stop_at_the_ends() throws Exception
   {
      String[] moved = rows(select_and_press(2, "Move up"));
      assertArrayEquals(new String[] { DEFAULTS[0], DEFAULTS[2], DEFAULTS[1], DEFAULTS[3], DEFAULTS[4] }, moved);
      assertEquals("Already at the top", text(select_and_press(1, "Move up")));
      mAir_2.show_start_screen(app);
      assertArrayEquals(moved, rows(host.current()));
      assertEquals("Already at the bottom", text(select_and_press(4, "Move down")));
      mAir_2.show_start_screen(app);
      assertArrayEquals(DEFAULTS, rows(select_and_press(1, "Move down")));
   }

   @Test
   public void reset_asks_then_restores_default_favorites() throws Exception
   {
      select_and_press(1, "Delete location");
      host.press("Yes");
      assertTrue(text(host.press("Reset to default favorites")).startsWith("Do you want to reset"));
      assertArrayEquals(DEFAULTS, rows(host.press("Yes")));
   }

   @Test
   public void about_shows_data_used_and_ok_returns() throws Exception
   {
      Displayable about = host.press("About");
      assertEquals("About Mocha Air", about.getTitle());
      assertTrue(text(about).indexOf("Data usages : " + mAir_2.total_download + " bytes") > 0);
      assertArrayEquals(DEFAULTS, rows(host.press("OK")));
   }

   @Test
   public void log_is_offered_only_in_debug() throws Exception
   {
      mAir_2.DEBUG = true;
      try
      {
         mAir_2.show_start_screen(app);
         assertTrue(text(host.press("Log")).startsWith("my log"));
      } finally
      {
         mAir_2.DEBUG = false;
      }
   }
}
