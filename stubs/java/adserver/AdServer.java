/*
 * Stand-in for the app's ad server (an ad service, not rebuilt here). On 127.0.0.1 and a free
 * port it answers tip.php with the ads of stubs/ads.json, where {base} stands for its own URL,
 * serves the ad images in stubs/, and prints and keeps each form that stat.php receives.
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static java.nio.charset.StandardCharsets.UTF_8;

public class AdServer {
    /** The system property that SendStat takes its base URL from. */
    public static final String URL_PROPERTY = "noisephone.ads.url";

    private static AdServer shared;

    public final List<Map<String, String>> stats = new CopyOnWriteArrayList<Map<String, String>>();
    private final File dir;
    private final HttpServer server;
    private volatile String ads;

    public AdServer(File dir) throws IOException {
        this.dir = dir;
        setAds(null);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** One server for the whole run, started on first use, with SendStat pointed at it. */
    public static synchronized AdServer shared() throws IOException {
        if (shared == null) {
            shared = new AdServer(new File("stubs"));
            System.setProperty(URL_PROPERTY, shared.url());
        }
        return shared;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Answers tip.php with this JSON from now on; null goes back to ads.json. */
    public void setAds(String json) throws IOException {
        ads = json != null ? json : new String(Files.readAllBytes(new File(dir, "ads.json").toPath()), UTF_8);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        if (path.equals("/tip.php")) {
            body = ads.replace("{base}", url()).getBytes(UTF_8);
        } else if (path.equals("/stat.php")) {
            Map<String, String> form = new LinkedHashMap<String, String>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
                String[] field = pair.split("=", 2);
                form.put(URLDecoder.decode(field[0], UTF_8), field.length > 1 ? URLDecoder.decode(field[1], UTF_8) : "");
            }
            System.out.println("stat.php received " + form);
            stats.add(form);
            body = "OK".getBytes(UTF_8);
        } else {
            File image = new File(dir, new File(path).getName());
            if (!path.endsWith(".png") || !image.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            body = Files.readAllBytes(image.toPath());
        }
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
