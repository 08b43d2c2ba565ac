/*
 * Lists the country names from the bundled /lande.txt that begin with the letter chosen on the az
 * screen. Selecting one opens cltylist for that country, and Back returns to the az screen.
 * load_country_list must fill vector_countries before load_to_list appends those same entries to
 * the list, which keeps the list index equal to the vector index.
 */
package mAir;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

class countries extends List implements CommandListener {

	// control flag to show or not save debug messages
	static final boolean DEBUG = false;

	 private static String[] elements = {};
	 private char start_with='A';
	 public az mother_az;
	 public mAir_2 mother;
	 private Command commandback,commandselect;
	 public   Vector vector_countries;

	  public countries (String title,char sw,az a,mAir_2 m) {

		 super(title, Choice.IMPLICIT, elements, null);

		 mother_az=a;
		 mother=m;
		 start_with=sw;

		 commandback = new Command("Back", Command.BACK, 1);
		 commandselect = new Command("Select", Command.ITEM, 2);

		 addCommand(commandback);
		 addCommand(commandselect);
		 setCommandListener(this);



		 try
		 {
			 fav_image_clear=Image.createImage("/13-clear.png");
		 } catch (Exception e)
		 {

		 }


		 // The order is required, because load_to_list reads the vector that load_country_list
		 // creates.
		 load_country_list();
		 load_to_list();


		 Font ff  =  Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,Font.SIZE_MEDIUM);
		 int i;
		 for (i=0;i< this.size();i++)
		 {
			 this.setFont(i, ff);

		 }

     } // constructor

	  Image fav_image_clear;

	  private void load_to_list(){

				int a,sizer=vector_countries.size();


				 // Repeats the letter check on already filtered entries, so every entry is
				 // appended and list index i matches vector index i, which commandAction relies
				 // on.
				 for (a=0;a<sizer;a++)
				 {
					 String t=(String)vector_countries.elementAt(a);
					 if (t!=null)
					 {
						 char start=t.charAt(0);
						 if (start==start_with)
						 {
							this.append(" "+t, fav_image_clear);
						 }
					 }
				 }

				 Font ff  =  Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,Font.SIZE_MEDIUM);
				 int i;
				 for (i=0;i< this.size();i++)
				 {
					 this.setFont(i, ff);
				 }

	  }



	  private void load_country_list(){

		  vector_countries = new Vector();
		   // Raw bytes are cast straight to char with no charset decoding, unlike the city reader.
		   InputStream is =
		           this.getClass().getResourceAsStream("/lande.txt");
		   try
		   {

			      StringBuffer sb = new StringBuffer();
		     boolean more = true;

		     while (more) {
		    	 int chr = is.read();

		      if (chr != -1) {
		        // A line feed ends a line, and carriage returns are dropped. Each line is trimmed,
		        // and its first character is compared case-sensitively with start_with.
		        if (chr == 10) {
		          String n = sb.toString();
		          n = n.trim();
		          if (n!=null)
		          {
		        	char start=n.charAt(0);
		        	if (start==start_with)
		        	{
		        		 vector_countries.addElement(n);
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

	  public void show_again(){
		  mother.display.setCurrent(this);
	  }



	  protected void keyPressed(int keyCode) {
		}


	  	public void commandAction(Command c, Displayable s) {

			if (c == commandback) {
				   mother_az.show_again() ;
				return;
			} else
			if ((c == commandselect) || (c == List.SELECT_COMMAND)) {
				int index = this.getSelectedIndex();
				if (index < 0) // no countries for this letter
					return;
				String t = (String)vector_countries.elementAt(index);
				if (t!=null)
				{

					// The country string is both the title and the id, and cltylist matches it
					// against each city line's first field and takes the resource file from its
					// first letter.
					cltylist pp = new cltylist(t.trim(), t.trim(),this,mother);
					mother.display.setCurrent(pp);
				}



				return;
			}

		} // command action



	  } // class
