/*
 * Stand-in for the app's servers, which can't be reached here: the Reddit listing feeds, the stock
 * quote service and the image hosts. One HTTP server on 127.0.0.1 (port from the stubs.port setting,
 * 0 for a free one) serves them from a data file, and route() sends the app's https hosts to it,
 * so the app's own URLs stay as written. Any other https host fails as with no network.
 *
 * Data file: {"subreddits": {"name": [post data, ...]}, "stocks": {"SYMBOL": {"date": close}}}.
 * A post is the "data" object of a listing child; it needs "name" and "created_utc".
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedServer {

    private static final String HOST_HEADER = "X-Stub-Host";
    private static HttpServer server;
    private static volatile JSONObject data = new JSONObject();
    private static final Set<String> hosts = Collections.synchronizedSet(new HashSet<String>());
    private static final Set<String> images = Collections.synchronizedSet(new HashSet<String>());

    /** Starts the server once and routes the app's hosts to it; returns the port. */
    public static synchronized int start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("stubs.port", 0)), 0);
            server.createContext("/", FeedServer::handle);
            server.start();
            route(server.getAddress().getPort());
        }
        return server.getAddress().getPort();
    }

    /** Serves from the data file at this path from now on. */
    public static void load(String path) throws IOException, JSONException {
        JSONObject newData = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
        Set<String> newImages = new HashSet<>();
        JSONObject subreddits = newData.getJSONObject("subreddits");
        for (Iterator<String> it = subreddits.keys(); it.hasNext(); ) {
            JSONArray posts = subreddits.getJSONArray(it.next());
            for (int i = 0; i < posts.length(); i++) {
                JSONObject post = posts.getJSONObject(i);
                newImages.add(post.optString("thumbnail"));
                JSONObject preview = post.optJSONObject("preview");
                JSONArray resolutions = preview == null ? new JSONArray()
                        : preview.getJSONArray("images").getJSONObject(0).getJSONArray("resolutions");
                for (int r = 0; r < resolutions.length(); r++) {
                    newImages.add(resolutions.getJSONObject(r).getString("url").replace("&amp;", "&"));
                }
            }
        }
        hosts.clear();
        hosts.add("www.reddit.com");
        hosts.add("www.alphavantage.co");
        for (String image : newImages) {
            if (image.startsWith("https://")) {
                hosts.add(new URL(image).getHost());
            }
        }
        images.clear();
        images.addAll(newImages);
        data = newData;
    }

    /** Sends https requests for the served hosts to the server on this port, once per JVM. */
    private static void route(final int port) {
        try {
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    if (!hosts.contains(url.getHost())) {
                        throw new UnknownHostException(url.getHost());
                    }
                    URLConnection connection = new URL("http", "127.0.0.1", port, url.getFile()).openConnection();
                    connection.setRequestProperty(HOST_HEADER, url.getHost());
                    return connection;
                }
            });
        } catch (Error alreadySet) {
            // Another copy of this class routed first; it points at its own server.
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String host = exchange.getRequestHeaders().getFirst(HOST_HEADER);
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            Map<String, String> params = new HashMap<>();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                String[] keyValue = pair.split("=", 2);
                params.put(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
            }
            String[] parts = path.split("/");
            if ("www.reddit.com".equals(host) && parts.length >= 4 && parts[1].equals("r")
                    && path.endsWith("/.json") && data.getJSONObject("subreddits").has(parts[2])) {
                send(exchange, 200, "application/json", listing(parts[2], parts[3].equals("new"), params));
            } else if ("www.alphavantage.co".equals(host) && path.equals("/query")
                    && "TIME_SERIES_DAILY_ADJUSTED".equals(params.get("function"))
                    && data.getJSONObject("stocks").has(params.get("symbol"))) {
                send(exchange, 200, "application/json", quote(params.get("symbol")));
            } else if (images.contains("https://" + host + exchange.getRequestURI())) {
                send(exchange, 200, "image/png", png(exchange.getRequestURI().toString()));
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException e) {
            send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** One page of a subreddit: hot in the data file's order, new by created_utc, newest first. */
    private static byte[] listing(String subreddit, boolean newest, Map<String, String> params) throws JSONException {
        JSONArray all = data.getJSONObject("subreddits").getJSONArray(subreddit);
        List<JSONObject> posts = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            posts.add(all.getJSONObject(i));
        }
        if (newest) {
            posts.sort((a, b) -> Double.compare(b.optDouble("created_utc"), a.optDouble("created_utc")));
        }
        int start = 0;
        String after = params.get("after");
        for (int i = 0; after != null && !after.isEmpty() && i < posts.size(); i++) {
            if (posts.get(i).getString("name").equals(after)) {
                start = i + 1;
            }
        }
        // Any limit is honoured here, while Reddit caps a page at 100 posts.
        int end = Math.min(posts.size(), start + Integer.parseInt(params.getOrDefault("limit", "25")));
        JSONArray children = new JSONArray();
        for (JSONObject post : posts.subList(start, end)) {
            children.put(new JSONObject().put("kind", "t3").put("data", post));
        }
        JSONObject listing = new JSONObject()
                .put("after", end < posts.size() ? posts.get(end - 1).getString("name") : JSONObject.NULL)
                .put("before", JSONObject.NULL)
                .put("children", children);
        return new JSONObject().put("kind", "Listing").put("data", listing).toString().getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] quote(String symbol) throws JSONException {
        JSONObject prices = data.getJSONObject("stocks").getJSONObject(symbol);
        JSONObject series = new JSONObject();
        String newest = "";
        for (Iterator<String> it = prices.keys(); it.hasNext(); ) {
            String date = it.next();
            newest = date.compareTo(newest) > 0 ? date : newest;
            // Each day carries only the closing price; Alpha Vantage's daily adjusted series also
            // has open, high, low, adjusted close, volume, dividend and split fields.
            series.put(date, new JSONObject().put("4. close", String.format("%.4f", prices.getDouble(date))));
        }
        // Meta Data holds only the newest date, picked by string order; the real service also
        // sends information, symbol, output size and time zone.
        JSONObject meta = new JSONObject().put("3. Last Refreshed", newest);
        return new JSONObject().put("Meta Data", meta).put("Time Series (Daily)", series)
                .toString().getBytes(StandardCharsets.UTF_8);
    }

    /** A small solid square whose colour follows the URL, so different images look different. */
    private static byte[] png(String url) throws IOException {
        // Every known image URL gets a 16 by 16 solid PNG, whatever size or format the real image
        // host would send.
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        int rgb = new Color(url.hashCode() | 0x404040).getRGB();
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 16; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
