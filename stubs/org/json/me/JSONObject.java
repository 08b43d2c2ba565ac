/*
 * Stand-in for org.json.me.JSONObject of the Java ME JSON library, which no registry serves.
 * It has only what mAir.weatherparser calls and hands the parsing on to org.json.
 */
package org.json.me;

public class JSONObject
{
   private final org.json.JSONObject json;

   public JSONObject(String source)
   {
      this(new org.json.JSONObject(source));
   }

   private JSONObject(org.json.JSONObject json)
   {
      this.json = json;
   }

   // The text of the value, a number's too, as the Java ME library gives it; a missing key throws.
   public String getString(String key)
   {
      return json.get(key).toString();
   }

   public JSONObject getJSONObject(String key)
   {
      return new JSONObject(json.getJSONObject(key));
   }
}
