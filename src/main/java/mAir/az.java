/*
 * Shows a list of the letters A to Z, and choosing one opens a countries screen filtered to that
 * letter, while Back returns to the start screen through mAir_2. The class also keeps the
 * favorites helpers used by the city screens. They search, add to and remove from
 * mother.vector_favorites by string equality, and save through mother.
 */
package mAir;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

class az extends List implements CommandListener {

	// control flag to show or not save debug messages
	static final boolean DEBUG = false;
	/**
	 * Entry order matters, because commandAction turns a selected index back into its letter by
	 * adding 65, so index 0 is 'A' and index 25 is 'Z'.
	 */
	private static String[] elements = {
		"A", "B", "C", "D", "E", "F", "G","H","I","J","K","L","M","N","O","P","Q","R","S","T","U","V","W","X","Y","Z"
	};	
	public mAir_2 mother;
	private Command commandback,commandselect;

	  public az (String title ,  mAir_2 m) {

		 super(title, Choice.IMPLICIT, elements, null);

		 mother=m;

		 commandback = new Command("Back", Command.BACK, 1);
		 commandselect = new Command("Select", Command.ITEM, 2);

		 addCommand(commandback);
		 addCommand(commandselect);
		 setCommandListener(this);

		 // If the image cannot be loaded, the exception is swallowed and fav_image_clear stays
		 // null, so the entries below are set without an icon.
		 try {
			fav_image_clear=Image.createImage("/13-clear.png");
		 } catch (Exception e) {}



		 Font ff  =  Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,Font.SIZE_MEDIUM);
		 int i;
		 // This runs after super() has filled the list, so size() is 26 here. Each entry keeps its
		 // letter and gets the medium proportional font and the clear icon.
		 for (i=0;i< this.size();i++)
		 {
			 this.setFont(i, ff);
			 this.set(i, elements[i], fav_image_clear);
		 }


     } // constructor
	  Image fav_image_clear;


	  /**
	   * Linear scan using equals that skips null entries and returns true at the first match; an
	   * empty vector gives false.
	   */
	  public boolean url_in_favorit_list(String t)
	  {

		  int a,len=mother.vector_favorites.size();

		  for (a=0;a<len;a++)
		  {
			  String vt = (String)mother.vector_favorites.elementAt(a);

			  if ((vt!=null) && (vt.equals(t)))
			  {
				  return true;
			  }
		  }

		  return false;
	  }



		/**
		 * An add happens only when the url is absent, so this method never adds a duplicate. A
		 * removal deletes just the first equal entry and returns at once, so the loop never runs
		 * on after the vector has shifted.
		 */
		public void update_favorites(String url,boolean do_add)
		{
			if (do_add)
			{
				if (!url_in_favorit_list(url))
				{
					mother.vector_favorites.addElement(url);


				}
			}
			else
			{


				if (url_in_favorit_list(url))
				{
					int a,len=mother.vector_favorites.size();

					for (a=0;a<len;a++)
					{
						String vt = (String)mother.vector_favorites.elementAt(a);

						if ((vt!=null) && (vt.equals(url)))
						{
							mother.vector_favorites.removeElementAt(a);
							return;
						}
					}

				}
			}

		}

		public void save_favories_to_storage()
		{
			mother.save_record_store_favorites();
		}

	  public void show_again(){
		  mother.display.setCurrent(this);
	  }



	  	public void commandAction(Command c, Displayable s) {

			if (c == commandback) {
				mAir_2.show_start_screen(mother);
				return;
			} else
			if ((c == commandselect) || (c == List.SELECT_COMMAND)) {
				int index = this.getSelectedIndex();
				// Maps the selected index to its letter, for example index 2 gives 65 + 2 = 67,
				// which is 'C', so the next screen is titled "Browse C".
				char ch = (char)  (65 + index);

				countries pp = new countries("Browse " +ch,ch,this,mother);
				mother.display.setCurrent(pp);

				return;
			}

		} // command action


	  } // class
