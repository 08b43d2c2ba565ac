/*
 * Loads a stored air-quality reply through the owner's app, parses it as JSON and, when its status
 * is "success", fills the public string fields from data.current.weather and
 * data.current.pollution. Otherwise it sets my_error to a readable message. The caller runs
 * make_forecast_list and then reads the fields, which stay shared between calls.
 */
package mAir;

import org.json.me.JSONObject;

// parser for the air quality json reply

public class weatherparser
{
	Weatherreader mother=null;
	/**
	 * When true, extra trace lines are printed; the raw reply and the status are printed either
	 * way.
	 */
	boolean JANLOG=false;
	
    /**
     * Each result field starts empty and is overwritten only by a reply whose status is success.
     */
    public String my_aqi	="";
    public String my_date	="";
    public String my_temp	="";
    public String my_wind	="";	
    public String my_source1	="";
    public String my_source2	="";
    public String my_source3	="";
    /**
     * Cleared at the start of every parse and set only when the status is not success.
     */
    public String my_error	="";
	
	
	public weatherparser(Weatherreader browser)
	{
		mother=browser;		
	}
	
	/**
	 * Copies the text between matches and appends dest for each match, scanning left to right
	 * without overlap; for example "aTbT" with "T" to two spaces gives "a  b  ".
	 */
	private String replace_element_in_string(String txt,String source,String dest)
	{
		int previndex=0;
		int index=0;
		StringBuffer result=new StringBuffer();
		while ( (index=txt.indexOf(source,previndex)) >=0)
		{
			result.append(txt.substring(previndex,index));
			result.append(dest);
			previndex=index+source.length();
		}
		result.append(txt.substring(previndex));		
		return result.toString();
	}
	
	/**
	 * Returns false when the file cannot be read, the status is an error or parsing throws.
	 */
	public boolean make_forecast_list(String Dfilename)
	{		
		if (JANLOG) System.out.println("parser rss "+Dfilename);
		
		// leo byte al file 
		byte val[]=mother.app.read_file(Dfilename);
		if (val==null)
		{
			return false;
		}
		if (JANLOG) System.out.println("parser has size file"+val.length);		
		
		// e li usiamo per costruirne una stringa
		String xml=new String (val);
		
		// un po di debug
		System.out.println(xml);
		
		my_error="";
		
		// try estraniamo i dati principali    
		try
		{  
			JSONObject obj = new JSONObject(xml);
			if(obj==null) return true;
			String result=obj.getString("status");
			System.out.println("result is "+result);			
			if(result==null) return false;
			// The fields are reset only on success, so a failed call leaves the previous values in
			// place.
			if(result.equals("success")) 
			{  
				// pulisco mie variabili
				my_date="";
				my_aqi="";
				my_temp="";
				my_wind="";	
				my_source1="";
				my_source2="";
				my_source3="";			
				
				// In org.json, get calls throw when a key is absent, so a missing object ends in
				// the outer catch and returns false.
				JSONObject obj_data=obj.getJSONObject("data");
				if(obj_data!=null)    
				{
					JSONObject current_obj=obj_data.getJSONObject("current");
					if(current_obj!=null)    
					{ 
						JSONObject obj_weather=current_obj.getJSONObject("weather");
						if(obj_weather!=null)
						{
							my_temp=obj_weather.getString("tp");
							my_wind=obj_weather.getString("ws");
						}        	
						JSONObject obj_pollution=current_obj.getJSONObject("pollution"); 
                        my_date=obj_pollution.getString("ts");
                        // The timestamp separator "T" becomes two spaces and the trailing "Z"
                        // becomes " UTC ".
                        my_date=replace_element_in_string(my_date,"T","  ");
                        my_date=replace_element_in_string(my_date,"Z"," UTC ");
						if(obj_pollution!=null)
						{
                            try
                            {
                                // Tries "aqius" first and falls back to "aqicn"; if both are
                                // absent, my_aqi stays empty but the method still returns true.
                                my_aqi=obj_pollution.getString("aqius");
                                System.out.println("aqius is "+my_aqi);
                            }
                            catch(Exception e4)
                            {
                                System.out.println("do not know aqius "+e4);   
                            
                                try
                                {
                                    my_aqi=obj_pollution.getString("aqicn");
                                    System.out.println("aqicn is "+my_aqi);
                                }
                                catch(Exception e5)
                                {
                                    System.out.println("do not know aqicn "+e5);   
                                }
                            }
						}
						return true;
					} //current_obj != null
				} //obj_data != null
				return true;
			}
			else
			{ 
                if (result.equals("call_limit_reached")) my_error="Too many request. Try again tomorrow";
                else if (result.equals("api_key_expired")) my_error="Sorry, the service is not active at the moment";
                else if (result.equals("too_many_requests")) my_error="Too many request at the moment. Wait and try again";
                else my_error="Cannot at the moment get data from this station";
                return false;
			}        	
		}
		catch (Exception e)
		{
			// A parse failure leaves my_error empty.
			System.out.println("json error "+e);   
		}
		return false;
	}
}
