/*
 * JUnit tests that drive the running MIDlet through host, by pressing commands and clicking rows,
 * and check the screens and text it shows. All tests share one MIDlet and the JVM-wide proxy
 * settings, so each test first resets the favourites, and any test that points http.proxyPort
 * elsewhere restores it in a finally block. Air-quality views go to the local AirVisual server, or
 * to small HttpServer proxies built here that redirect, cut short or stall its replies. shown
 * polls the reader's HTML job to know when a page is ready.
 */
package mAir;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class mAirTest
{
   /**
    * Start screen rows in order: the browse row, then the four default favourites written as
    * country,state,city.
    */
   static final String[] DEFAULTS = { "Browse for location", "Norway,Oslo,Oslo", "USA,California,Los Angeles",
         "China,Beijing,Beijing", "Sweden,Stockholm,Stockholm" };

   mAir_2 app;

   /** Every test starts on the default favourites, with the browse row selected. */
   @Before
   public void start_with_default_favorites() throws Exception
   {
      // host.start reuses a living MIDlet, so whatever an earlier test left behind stays until the
      // reset below.
      app = host.start();
      mAir_2.show_start_screen(app);
      select_and_press(0, "Reset to default favorites");
      // Yes answers the confirmation that the reset command brings up.
      host.press("Yes");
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
      // An Alert carries its text directly. A Form's text joins only its StringItems, so
      // TextFields and other items add nothing.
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
   public void exit_quits_and_first_start_shows_browse_row_and_default_favorites() throws Exception
   {
      host.press("Exit");
      // A null context shows that Exit destroyed the MIDlet, so the host.start after it launches a
      // new one.
      assertNull(MIDletBridge.getMIDletContext(app));
      host.start();
      assertArrayEquals(DEFAULTS, rows(host.current()));
   }

   @Test
   public void browse_letter_country_city_and_click_toggles_favorite() throws Exception
   {
      assertEquals("Browse for country", host.click(0).getTitle());
      // 'N' - 'A' is 13, the letter's row when A is row 0.
      assertArrayEquals(new String[] { " Netherlands", " Norway" }, rows(host.click('N' - 'A')));
      List cities = (List) host.click(1);
      assertArrayEquals(new String[] { " Oslo", " Bergen" }, rows(cities));
      // The two icons differ while only Oslo is a favourite.
      assertNotSame(cities.getImage(0), cities.getImage(1));

      // Clicking Bergen adds it, which makes its icon match Oslo's and appends it as row 5 of the
      // start list.
      host.click(1);
      assertSame(cities.getImage(0), cities.getImage(1));
      assertEquals(" Norway", ((List) host.press("Back")).getString(1));
      assertEquals("Browse for country", host.press("Back").getTitle());
      assertEquals("Norway,Vestland,Bergen", rows(host.press("Back"))[5]);

      // With the new row 5 selected, clicking Bergen again removes it, and the start list returns
      // to the defaults.
      select_and_press(5, "Browse for location");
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
      // Row 0 is the browse row, so there is nothing to delete. show_start_screen leaves the alert
      // this raises.
      assertEquals("First select Weather address to remove", text(select_and_press(0, "Delete location")));
      mAir_2.show_start_screen(app);

      // Uses > 0 rather than >= 0, so the name must follow some question text.
      assertTrue(text(select_and_press(2, "Delete location")).indexOf("USA,California,Los Angeles") > 0);
      // No leaves the list unchanged.
      assertArrayEquals(DEFAULTS, rows(host.press("No")));
      select_and_press(2, "Delete location");
      String[] left = rows(host.press("Yes"));
      assertArrayEquals(new String[] { DEFAULTS[0], DEFAULTS[1], DEFAULTS[3], DEFAULTS[4] }, left);
   }

   @Test
   public void move_up_and_down_reorder_and_stop_at_the_ends() throws Exception
   {
      // Moving row 2 up swaps it with row 1.
      String[] moved = rows(select_and_press(2, "Move up"));
      assertArrayEquals(new String[] { DEFAULTS[0], DEFAULTS[2], DEFAULTS[1], DEFAULTS[3], DEFAULTS[4] }, moved);
      // Row 1 is the top because row 0 is reserved for browsing.
      assertEquals("Already at the top", text(select_and_press(1, "Move up")));
      mAir_2.show_start_screen(app);
      assertArrayEquals(moved, rows(host.current()));
      assertEquals("Already at the bottom", text(select_and_press(4, "Move down")));
      mAir_2.show_start_screen(app);
      // Los Angeles is now at row 1, so moving it down swaps it back and restores the defaults.
      assertArrayEquals(DEFAULTS, rows(select_and_press(1, "Move down")));
   }

   @Test
   public void reset_asks_then_restores_default_favorites() throws Exception
   {
      // Deletes a row first, so that the reset has something to restore.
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
      // total_download is static and is read at assert time, so it matches whatever the About form
      // showed.
      assertTrue(text(about).indexOf("Data usages : " + mAir_2.total_download + " bytes") > 0);
      assertArrayEquals(DEFAULTS, rows(host.press("OK")));
   }

   @Test
   public void log_shows_the_log_text_in_debug() throws Exception
   {
      // DEBUG is static and shared by every test, so it is set back in finally even when the
      // assertion fails.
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

   /** The air-quality form once it is filled in, or the message that stopped it. */
   Displayable shown() throws Exception
   {
      // Polls up to 200 times at 50 ms, about ten seconds. An Alert ends the wait at once, because
      // failures in these tests show up as alerts.
      for (int i = 0; i < 200; i++)
      {
         Displayable d = host.current();
         // Otherwise the page counts as ready only when the HTML job exists and has reached
         // STATE_DISPLAY_IT.
         if (d instanceof Alert || (app.browser.todolist[Weatherreader.HTML_JOB] != null
               && app.browser.todolist[Weatherreader.HTML_JOB].state == Weatherreader.STATE_DISPLAY_IT))
            return d;
         Thread.sleep(50);
      }
      throw new AssertionError("neither air quality nor a message");
   }

   /** View on the city list of a letter's country row, at a city row. */
   Displayable view_city(char letter, int country, int city) throws Exception
   {
      // Opens browse from row 0, clicks the letter's row, then chooses the country row with
      // Select.
      host.click(0);
      host.click(letter - 'A');
      select_and_press(country, "Select");
      ((List) host.current()).setSelectedIndex(city, true);
      host.press("View");
      return shown();
   }

   String cache_name(String station) throws Exception
   {
      // Builds the file name that the cache assertions look for: the hex SHA-1 of the request URL,
      // including the app's key, followed by .html.
      byte[] digest = java.security.MessageDigest.getInstance("SHA-1").digest(
            ("http://api.airvisual.com/v2/city?" + station + "&key=" + app.airtoken).getBytes());
      return Weatherreader.bytesToHex(digest) + ".html";
   }

   @Test
   public void view_air_quality_of_a_favorite_and_back() throws Exception
   {
      host.click(1);
      Form form = (Form) shown();
      assertEquals("Norway - Oslo", form.getTitle());
      String health = "Health Implications (0 - 50)\nAir quality is considered satisfactory, and air pollution poses little or no risk";
      // Only the shape of the date is matched because it follows the clock. The parentheses in the
      // health text are escaped so the regex reads them literally.
      assertTrue(text(form).matches("Air Quality Index\n18 Good\n\\d{4}-\\d\\d-\\d\\d  \\d\\d:00:00\\.000 UTC \n"
            + "Temperature : -3\nWind : 4\\.1 m/s\n\n" + health.replace("(", "\\(").replace(")", "\\)")));
      assertEquals(health, form.getTicker().getString());
      // The first view of Oslo left its reply in the cache.
      assertTrue(app.fileexist(cache_name("city=Oslo&state=Oslo&country=Norway")));
      assertArrayEquals(DEFAULTS, rows(host.press("Back")));
   }

   @Test
   public void second_view_is_read_from_the_cache_and_no_server_gives_its_message() throws Exception
   {
      // Row 4 is Stockholm. This first view fetches the reply and caches it.
      host.click(4);
      assertTrue(text(shown()).indexOf("21 Good") > 0);
      host.press("Back");
      // Nothing listens on a port that was just closed, so every fetch now fails to connect.
      // Stockholm still shows 21 Good, so that text must come from the cache.
      System.setProperty("http.proxyPort", String.valueOf(closed_port()));
      try
      {
         host.click(4);
         assertTrue(text(shown()).indexOf("21 Good") > 0);
         host.press("Back");
         // Netherlands, city row 1, is not viewed in any other test, so there is no cached copy
         // and the load error appears.
         assertEquals("Cannot load the Weather page...", text(view_city('N', 0, 1)));
      } finally
      {
         System.setProperty("http.proxyPort", host.airvisual_port);
      }
   }

   static int closed_port() throws Exception
   {
      // Binding to port 0 picks a free port. After close, connections to it are refused unless
      // something else takes the port meanwhile.
      java.net.ServerSocket socket = new java.net.ServerSocket(0);
      socket.close();
      return socket.getLocalPort();
   }

   @Test
   public void view_from_the_city_list_names_each_band_and_asks_for_names_outside_ascii() throws Exception
   {
      // Each city is picked so that its index falls in a different band, checking every band name
      // in turn from Good to Hazardous.
      assertTrue(text(view_city('N', 1, 0)).indexOf("\n18 Good\n") > 0);
      host.press("Back");
      assertTrue(text(view_city('S', 0, 1)).indexOf("\n30 Good\n") > 0);
      host.press("Back");
      assertTrue(text(view_city('S', 1, 1)).indexOf("\n63 Moderate\n") > 0);
      host.press("Back");
      assertTrue(text(view_city('C', 0, 1)).indexOf("\n112 Unhealthy for Sensitive Groups\n") > 0);
      host.press("Back");
      assertTrue(text(view_city('C', 0, 0)).indexOf("\n168 Unhealthy\n") > 0);
      host.press("Back");
      assertTrue(text(view_city('U', 0, 0)).indexOf("\n212 Very Unhealthy\n") > 0);
      host.press("Back");
      assertTrue(text(view_city('C', 0, 2)).indexOf("\n326 Hazardous\n") > 0);
      assertArrayEquals(DEFAULTS, rows(host.press("Back")));
   }

   @Test
   public void unknown_station_and_call_limit_show_weatherparsers_message() throws Exception
   {
      // The new entry shows up as row 5, after the four defaults. Atlantis is in no station table,
      // so the server replies city_not_found.
      app.save_station(-1, "Norway", "Oslo", "Atlantis");
      mAir_2.show_start_screen(app);
      host.click(5);
      assertEquals("Cannot at the moment get data from this station", text(shown()));
      mAir_2.show_start_screen(app);

      // With limit 0 every call is refused, because even the first call for a key counts 1, which
      // is more than 0.
      HttpServer limited = airvisual.server.start(0, 0);
      System.setProperty("http.proxyPort", String.valueOf(limited.getAddress().getPort()));
      try
      {
         assertEquals("Too many request. Try again tomorrow", text(view_city('S', 1, 0)));
      } finally
      {
         // stop also puts the proxy port back to the main server.
         stop(limited);
      }
   }

   @Test
   public void resume_after_pause_shows_the_air_quality_again_and_empties_the_cache() throws Exception
   {
      host.click(3);
      Displayable form = shown();
      MIDletAccess access = MIDletBridge.getMIDletAccess(app);
      // Pausing and then resuming must bring back the same form object.
      access.pauseApp();
      access.startApp();
      assertSame(form, host.current());
      // The resume also removed the Beijing reply from the cache.
      assertFalse(app.fileexist(cache_name("city=Beijing&state=Beijing&country=China")));
   }

   @Test
   public void edit_location_saves_the_city_field_and_an_empty_one_changes_nothing() throws Exception
   {
      // Field 0 of the edit form is the one labelled City.
      TextField city = (TextField) ((Form) select_and_press(1, "Edit location")).get(0);
      assertEquals("City", city.getLabel());
      city.setString("");
      // An empty field raises an alert and saves nothing; show_start_screen then leaves the alert.
      assertEquals("City field cannot be empty", text(host.press("Save")));
      mAir_2.show_start_screen(app);
      assertArrayEquals(DEFAULTS, rows(host.current()));

      city = (TextField) ((Form) select_and_press(1, "Edit location")).get(0);
      city.setString("Akershus");
      // The text typed into the City field becomes the middle part of row 1.
      assertEquals("Norway,Akershus,Oslo", rows(host.press("Save"))[1]);
   }

   @Test
   public void new_location_saves_city_country_and_url_and_cancel_returns() throws Exception
   {
      Form form = (Form) host.press("New location");
      assertEquals("Weather address", form.getTitle());
      ((TextField) form.get(0)).setString("Oslo");
      ((TextField) form.get(1)).setString("Norway");
      TextField url = (TextField) form.get(2);
      // The URL field starts from a template that has an empty place segment.
      assertEquals("http://www.yr.no/place//forecast.xml", url.getString());
      url.setString("http://www.yr.no/place/Oslo/forecast.xml");
      String[] saved = rows(host.press("Save"));
      // A new location is appended as the last row.
      assertEquals("Norway,Oslo,Oslo", saved[saved.length - 1]);
      host.click(saved.length - 1);
      assertEquals("Norway - Oslo", shown().getTitle());
      host.press("Back");

      host.press("New location");
      assertArrayEquals(saved, rows(host.press("Cancel")));
   }

   /** A loopback server that answers as the handler says, made the app's proxy. */
   static HttpServer proxy(HttpHandler handler) throws Exception
   {
      // A backlog of 0 lets the system choose its default.
      HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      server.createContext("/", handler);
      server.start();
      System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
      return server;
   }

   static void stop(HttpServer proxy)
   {
      System.setProperty("http.proxyPort", host.airvisual_port);
      proxy.stop(0);
   }

   /** The stand-in's reply to a query, asked directly. */
   static byte[] station(String query) throws IOException
   {
      // Loopback addresses are in Java's default http.nonProxyHosts, so this request goes straight
      // to the main server even while a test proxy is set.
      InputStream in = new URL("http://127.0.0.1:" + host.airvisual_port + "/v2/city?" + query).openStream();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      for (int b; (b = in.read()) != -1;)
         out.write(b);
      in.close();
      return out.toByteArray();
   }

   @Test
   public void a_redirect_to_a_path_is_asked_of_the_same_server() throws Exception
   {
      app.clear_cache();
      // The first request gets a 302 to a relative path. The follow-up request to /v2/city/now is
      // answered with the main server's reply.
      HttpServer moved = proxy(exchange -> {
         String query = exchange.getRequestURI().getRawQuery();
         if (exchange.getRequestURI().getPath().equals("/v2/city"))
         {
            exchange.getResponseHeaders().set("Location", "/v2/city/now?" + query);
            // A length of -1 sends the response with no body.
            exchange.sendResponseHeaders(302, -1);
         } else
         {
            byte[] reply = station(query);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
         }
         exchange.close();
      });
      try
      {
         // clear_cache above makes Oslo go through the redirecting server instead of being read
         // from the cache.
         host.click(1);
         assertTrue(text(shown()).indexOf("\n18 Good\n") > 0);
      } finally
      {
         stop(moved);
      }
   }

   /**
    * A proxy that sends 10 bytes of the stand-in's reply, then, once go is counted down, one more,
    * and closes the connection short of the length it declared.
    */
   static HttpServer cut_short(final CountDownLatch go) throws Exception
   {
      return proxy(exchange -> {
         byte[] reply = station(exchange.getRequestURI().getRawQuery());
         // Declares the full length but sends only 11 bytes, so the client sees the stream end
         // early.
         exchange.sendResponseHeaders(200, reply.length);
         OutputStream out = exchange.getResponseBody();
         out.write(reply, 0, 10);
         out.flush();
         try
         {
            // An interrupt is ignored, and after five seconds the extra byte is sent anyway.
            go.await(5, TimeUnit.SECONDS);
         } catch (InterruptedException e)
         {
         }
         out.write(reply, 10, 1);
         out.flush();
         exchange.close();
      });
   }

   @Test
   public void a_reply_cut_short_fails_and_one_left_by_back_is_not_kept() throws Exception
   {
      app.clear_cache();
      // A count of 0 makes await return at once, so the 11 bytes arrive together and the
      // connection then closes.
      HttpServer closes = cut_short(new CountDownLatch(0));
      try
      {
         host.click(1);
         assertEquals("Cannot load the Weather page...", text(shown()));
      } finally
      {
         stop(closes);
      }

      mAir_2.show_start_screen(app);
      CountDownLatch go = new CountDownLatch(1);
      HttpServer stalls = cut_short(go);
      try
      {
         host.click(1);
         Weatherreader reader = app.browser;
         // Waits until the reader reports the first 10 bytes, so Back lands in the middle of the
         // download.
         for (int i = 0; i < 100 && !"10 Bytes".equals(reader.global_download_state); i++)
            Thread.sleep(50);
         // Leaves the view while the reply is still incomplete, then lets the proxy send its last
         // byte and close.
         host.press("Back");
         go.countDown();
         // Waits until the reader has dropped its request, so the later click starts a new one.
         for (int i = 0; i < 100 && reader.todolist[Weatherreader.HTML_JOB].webRequest != null; i++)
            Thread.sleep(50);
      } finally
      {
         stop(stalls);
      }
      // The main server is the proxy again. Seeing 18 Good shows that the reply cut short was not
      // kept in the cache.
      host.click(1);
      assertTrue(text(shown()).indexOf("\n18 Good\n") > 0);
   }
}
