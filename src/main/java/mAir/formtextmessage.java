/*
 * Shows a message, with the image above it when one is given, and an OK command. Any command
 * returns to the start screen through mAir_2.
 */
package mAir;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;

/**
 * Simple text message screen with an optional image.
 */
public class formtextmessage extends Form implements CommandListener {

    private Command cmd_ok=new Command("OK", Command.OK, 1);
    mAir_2 mother;


    public formtextmessage(mAir_2 m,String title, String msg,Image i){
        super(title);
        mother=m;
        // A null image skips both the image and the line break, so the text starts at the top.
        if (i!=null)
        {
        	this.append(i);
        	this.append("\n");
        }

        this.append(new StringItem(null, msg));
        this.addCommand(cmd_ok);
        this.setCommandListener(this);
    }

    public void commandAction(Command command, Displayable arg1)
    {
  	 mAir_2.show_start_screen(mother);
    }
}
