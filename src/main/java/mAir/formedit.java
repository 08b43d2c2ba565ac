/*
 * Edits one station in three text fields. The stored URL path is shown wrapped in a fixed prefix
 * and suffix, which Save strips again before passing the bare path to mother.save_station along
 * with the index given at construction. Save checks that each field is non-empty and shows an
 * alert for the first one that is empty.
 */
package mAir;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Edits one station. City, Country Code and URL are shown on the form, checked and saved.
 */
class formedit extends Form implements CommandListener {



	private Command commandok,commandcancel;
	private TextField field_url,field_name,field_country_code;
	private mAir_2 mother;
	/**
	 * Passed unchanged to save_station, and stays -1 only if a caller passes -1.
	 */
	private int main_index=-1;


	  public formedit (String title,  mAir_2 m,int index,String countrycode,String name,String url) {

		 super(title);

		 mother=m;
		 main_index=index;

		 field_name = new TextField("City",  name, 120,TextField.INITIAL_CAPS_SENTENCE);
		 field_country_code = new TextField("Country Code",  countrycode, 120,TextField.INITIAL_CAPS_SENTENCE);

		 // Wraps the bare path for display, and Save strips both parts again, so an unchanged
		 // field saves the same path.
		 url = "http://www.yr.no/place/"+url+"/forecast.xml";

		 field_url = new TextField("URL",  url, 120,TextField.URL);


		 // Save has type BACK, so commandAction tells it apart from Cancel by object identity, not
		 // by type.
		 commandok = new Command("Save", Command.BACK, 1);
		 commandcancel = new Command("Cancel", Command.CANCEL, 2);

		 this.append(field_name);
		 this.append(field_country_code);
		 this.append(field_url);


		 this.addCommand(commandok);
		 this.addCommand(commandcancel);
		 this.setCommandListener(this);


	  }


	  /**
	   * Under MIDP, setCurrent with an Alert shows it over the form, and dismissing it returns to
	   * the form with the user's input kept.
	   */
	  private void showmessagebox(String t) {
		    Alert alert = new Alert("Mocha Air", t, null, AlertType.INFO);

		    // The alert stays until the user dismisses it.
		    alert.setTimeout(Alert.FOREVER);

		    mother.display.setCurrent(alert);

		  }


  /**
   * Replaces every non-overlapping occurrence from left to right, for example "a/b/a" with "a"
   * removed gives "/b/". The pattern must not be empty, or s never advances.
   */
  private String replace_element_in_string(String str,String pattern,String replace) {

      int s = 0;
      int e = 0;

      StringBuffer result = new StringBuffer();

      while ((e = str.indexOf(pattern, s)) >= 0) {
          result.append(str.substring(s, e));
          result.append(replace);
          s = e+pattern.length();
      }
      result.append(str.substring(s));

      return result.toString();
  }

	  	public void commandAction(Command c, Displayable s) {


			if (c == commandok) {


				// Checks run in field order, and the first empty field stops the save with nothing
				// stored.
				if (field_name.getString().length()==0)
				{
					showmessagebox("City field cannot be empty");
					return;
				}

				if (field_country_code.getString().length()==0)
				{
					showmessagebox("Country field cannot be empty");
					return;
				}


				if (field_url.getString().length()==0)
				{
								showmessagebox("The URL field cannot be empty");
								return;
				}


				String url = field_url.getString();

				// Strips the display prefix and suffix wherever they occur, so a URL typed without
				// them is saved as entered.
				url=replace_element_in_string(url,"http://www.yr.no/place/","");
				url=replace_element_in_string(url,"/forecast.xml","");

				System.out.println("saveurl "+url);

				mother.save_station(this.main_index,field_country_code.getString(),field_name.getString(),url);
				mAir_2.show_start_screen(mother);
				return;
			} else
			if (c == commandcancel) {
				mAir_2.show_start_screen(mother);
				return;
			}

		} // command action



	  } // class
