/*
 * Starts the MIDlet under MicroEmulator's headless runner and works its screens for the tests, all
 * through the shared static midlet field. start is the call every other method relies on. It
 * points the JVM-wide HTTP proxy at the local AirVisual server once, then boots a MIDlet whenever
 * none is alive and polls until the new one shows a screen. press and click take the screen from
 * current and call its command listener directly.
 */
package mAir;

import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs mAir_2 in MicroEmulator's headless host inside the test JVM, started once (and again only
 * after Exit has destroyed it), with the AirVisual stand-in on a free loopback port as its proxy,
 * and presses commands as the soft keys do.
 */
class host
{
   static mAir_2 midlet;
   static String airvisual_port;

   static mAir_2 start() throws Exception
   {
      if (airvisual_port == null)
      {
         // Port 0 lets the system pick a free port, and limit -1 allows any number of calls.
         airvisual_port = String.valueOf(airvisual.server.start(0, -1).getAddress().getPort());
         System.setProperty("http.proxyHost", "127.0.0.1");
         System.setProperty("http.proxyPort", airvisual_port);
      }
      // A null context means the MIDlet was destroyed, for example by Exit, so a fresh one is
      // launched.
      if (midlet == null || MIDletBridge.getMIDletContext(midlet) == null)
      {
         System.setProperty("java.awt.headless", "true");
         // Remembered so that the wait below can tell the newly launched MIDlet from the previous
         // one.
         Object before = MIDletBridge.getCurrentMIDlet();
         Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "mAir.mAir_2" });
         // Polls up to 100 times at 50 ms, about five seconds. If no screen appears in that time,
         // it goes on and casts whichever MIDlet is current.
         for (int i = 0; i < 100 && (MIDletBridge.getCurrentMIDlet() == before
               || Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() == null); i++)
            Thread.sleep(50);
         midlet = (mAir_2) MIDletBridge.getCurrentMIDlet();
      }
      return midlet;
   }

   /** The screen shown once every display change asked for so far has been carried out. */
   static Displayable current() throws Exception
   {
      final CountDownLatch done = new CountDownLatch(1);
      Display display = Display.getDisplay(midlet);
      display.callSerially(new Runnable()
      {
         public void run()
         {
            done.countDown();
         }
      });
      // The await result is ignored, so after five seconds the current screen is returned anyway.
      done.await(5, TimeUnit.SECONDS);
      return display.getCurrent();
   }

   static Displayable press(String label) throws Exception
   {
      Displayable d = current();
      // getCommands and getCommandListener are called by reflection with access checks turned off
      // (see hidden).
      Vector commands = (Vector) hidden("getCommands").invoke(d);
      for (int i = 0; i < commands.size(); i++)
      {
         Command c = (Command) commands.elementAt(i);
         // Labels must match exactly, and the first matching command is used.
         if (c.getLabel().equals(label))
         {
            listener(d).commandAction(c, d);
            // A command that destroyed the MIDlet, as Exit does, leaves no display to ask, so null
            // is returned.
            return MIDletBridge.getMIDletContext(midlet) == null ? null : current();
         }
      }
      throw new AssertionError("no command \"" + label + "\" on " + d.getTitle());
   }

   static Displayable click(int row) throws Exception
   {
      List list = (List) current();
      // Sets the selection first, then delivers SELECT_COMMAND the way a select key press would.
      // The cast above fails if the current screen is not a List.
      list.setSelectedIndex(row, true);
      listener(list).commandAction(List.SELECT_COMMAND, list);
      return current();
   }

   static CommandListener listener(Displayable d) throws Exception
   {
      return (CommandListener) hidden("getCommandListener").invoke(d);
   }

   private static Method hidden(String name) throws Exception
   {
      Method m = Displayable.class.getDeclaredMethod(name);
      m.setAccessible(true);
      return m;
   }
}
