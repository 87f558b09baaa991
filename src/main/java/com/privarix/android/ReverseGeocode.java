package com.privarix.android;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

/**
 * Asks Photon's reverse-geocoding service (https://photon.komoot.io/reverse) for the places at a
 * point. The system property "reversegeocode.url" sets another address for that service.
 */
public class ReverseGeocode
{
  public static String getFromLocation(double latitude, double longitude, int maxResults)
  {
    // Coordinates go out as Double.toString gives them: 31.2 as "31.2", but 0.0001 as "1.0E-4".
    String url = System.getProperty("reversegeocode.url", "https://photon.komoot.io/reverse") + "?lat=" + latitude + "&lon=" + longitude + "&limit=" + maxResults;
    try (InputStream in = new URL(url).openStream(); Scanner scanner = new Scanner(in, "UTF-8"))
    {
      // The reply is GeoJSON: the city of each place stands in its feature's properties.
      JSONArray features = new JSONObject(scanner.useDelimiter("\\A").next()).getJSONArray("features");
      for (int i = 0; i < features.length(); i++)
      {
        String city = features.getJSONObject(i).getJSONObject("properties").optString("city");
        // A place without a city gives "" here and is skipped; the first place with a city wins,
        // else "" is returned.
        if (!city.equals(""))
        {
          return city;
        }
      }
    }
    catch (Exception e)
    {
      System.out.println("REVERSE GEOCODE RESULT --> FAILD");
    }
    return "";
  }
}
