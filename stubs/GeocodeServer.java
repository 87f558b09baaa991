// Stand-in for Photon's reverse-geocoding web service, which this machine can't reach: an HTTP
// server on 127.0.0.1 that answers GET /reverse?lat=..&lon=..&limit=.. in Photon's GeoJSON format
// with the nearest of a few Chinese cities. start() points ReverseGeocode at it.
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class GeocodeServer
{
  private static final Object[][] CITIES = {
    { "北京市", 39.904, 116.407 }, { "天津市", 39.125, 117.190 }, { "上海市", 31.230, 121.474 },
    { "广州市", 23.129, 113.264 }, { "深圳市", 22.543, 114.058 }, { "成都市", 30.573, 104.066 },
    { "武汉市", 30.593, 114.305 }, { "西安市", 34.342, 108.940 },
  };

  public static HttpServer start() throws IOException
  {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/reverse", exchange -> {
      Map<String, String> query = new HashMap<>();
      for (String pair : exchange.getRequestURI().getQuery().split("&"))
      {
        query.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
      }
      double lat = Double.parseDouble(query.get("lat"));
      double lon = Double.parseDouble(query.get("lon"));
      Object[][] nearest = CITIES.clone();
      // Ranks only these eight cities by a flat squared distance, so any point on Earth gets one
      // of them, whereas Photon answers with the places really near it.
      Arrays.sort(nearest, Comparator.comparingDouble(city -> Math.pow(lat - (double) city[1], 2)
          + Math.pow((lon - (double) city[2]) * Math.cos(Math.toRadians(lat)), 2)));
      StringBuilder features = new StringBuilder();
      for (int i = 0; i < Math.min(Integer.parseInt(query.get("limit")), nearest.length); i++)
      {
        features.append(i == 0 ? "" : ",").append(String.format("{\"type\":\"Feature\",\"geometry\":{\"type\":\"Point\",\"coordinates\":[%s,%s]},"
            + "\"properties\":{\"name\":\"%s\",\"city\":\"%3$s\",\"country\":\"中国\",\"type\":\"city\"}}", nearest[i][2], nearest[i][1], nearest[i][0]));
      }
      byte[] body = ("{\"type\":\"FeatureCollection\",\"features\":[" + features + "]}").getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody())
      {
        out.write(body);
      }
    });
    server.start();
    System.setProperty("reversegeocode.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/reverse");
    return server;
  }
}
