/*
 * Stand-in for the AirVisual "city" API (GET http://api.airvisual.com/v2/city), an outside server
 * that this project cannot reach. It listens on 127.0.0.1 and answers from its own station table,
 * stations.txt beside it (country;state;city;US AQI;temperature;wind speed). The app reaches it
 * with no change to its URLs through -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.
 *
 * Arguments: PORT [CALLS]; past CALLS calls for one key it answers "call_limit_reached".
 */
package airvisual;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class server
{
   private final Map<String, String[]> stations = new HashMap<String, String[]>();
   private final Map<String, Integer> calls = new HashMap<String, Integer>();
   private final int limit;

   public static void main(String[] args) throws IOException
   {
      start(Integer.parseInt(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : -1);
   }

   /** Starts the stand-in on 127.0.0.1:port; a negative limit allows any number of calls. */
   public static HttpServer start(int port, int limit) throws IOException
   {
      final server api = new server(limit);
      HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
      http.createContext("/v2/city", exchange -> api.answer(exchange));
      http.start();
      return http;
   }

   private server(int limit) throws IOException
   {
      this.limit = limit;
      BufferedReader table = new BufferedReader(new InputStreamReader(
            server.class.getResourceAsStream("stations.txt"), StandardCharsets.UTF_8));
      for (String line; (line = table.readLine()) != null;)
      {
         String[] f = line.split(";");
         stations.put(f[0] + ";" + f[1] + ";" + f[2], f);
      }
      table.close();
   }

   private void answer(HttpExchange exchange) throws IOException
   {
      Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
      String body;
      if (over_limit(String.valueOf(query.get("key"))))
         body = "{\"status\":\"call_limit_reached\"}";
      else
      {
         String[] s = stations.get(query.get("country") + ";" + query.get("state") + ";" + query.get("city"));
         if (s == null)
            body = "{\"status\":\"fail\",\"data\":{\"message\":\"city_not_found\"}}";
         else
         {
            SimpleDateFormat hour = new SimpleDateFormat("yyyy-MM-dd'T'HH:00:00.000'Z'");
            hour.setTimeZone(TimeZone.getTimeZone("UTC"));
            String ts = hour.format(new Date());
            // The readings come fixed from the table row, and the timestamp is the current hour in
            // UTC. The real AirVisual service reports measured values and sends more fields, such
            // as the China AQI and humidity.
            body = "{\"status\":\"success\",\"data\":{\"city\":\"" + s[2] + "\",\"state\":\"" + s[1]
                  + "\",\"country\":\"" + s[0] + "\",\"current\":{\"weather\":{\"ts\":\"" + ts + "\",\"tp\":" + s[4]
                  + ",\"ws\":" + s[5] + "},\"pollution\":{\"ts\":\"" + ts + "\",\"aqius\":" + s[3] + "}}}}";
         }
      }
      byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "application/json");
      exchange.sendResponseHeaders(200, bytes.length);
      OutputStream out = exchange.getResponseBody();
      out.write(bytes);
      out.close();
   }

   private synchronized boolean over_limit(String key)
   {
      Integer n = calls.get(key);
      n = n == null ? 1 : n + 1;
      calls.put(key, n);
      return limit >= 0 && n > limit;
   }

   private static Map<String, String> query(String raw) throws UnsupportedEncodingException
   {
      Map<String, String> q = new HashMap<String, String>();
      if (raw != null)
         for (String pair : raw.split("&"))
         {
            int eq = pair.indexOf('=');
            if (eq > 0 && eq < pair.length() - 1)
               q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
         }
      return q;
   }
}
