package mAir;

import java.util.Date;

/**
 * Holds one forecast period. Strings start empty, while pressure and the times start null until
 * set.
 */
public class forecastdata {

  String  precipitation;

  // pressure
  String pressure;

  // wind
  String windDirection;
  String windSpeed;
  // temperature
  int temperature;
  /** The time when this data is valid  */

  Date from_time;
  Date to_time;

  // weather from one of meteosymbols
  String symbol;

  String symbol_icon;

  // temperature unit
  String temperatur_unit;


  public forecastdata() {
	  symbol="";
	  symbol_icon="";


	  from_time = null;
	  to_time = null;

	  precipitation="";

	  windDirection="";
	  windSpeed="";

	  temperature=0;

	  temperatur_unit="";


	  pressure = null;

  }
}
