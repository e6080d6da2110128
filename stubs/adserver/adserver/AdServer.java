// Stand-in for the ad networks' servers, which can't be reached: apps., show. and
// click.adnet.example (BCAdsClientBanner, SplashAds, mAdsLandingPage), ads. and click.torvozo.net
// (TorvozoAD) and tracker.adserver.example (TalroroConversionTracker). One plain HTTP server on
// 127.0.0.1; the hosts file beside it points those names here (-Djdk.net.hosts.file). It serves
// the ad rows of a data file in the format fetchAdsToCache parses, a placeholder PNG for every
// image, and keeps each request it gets so that a run can read back what came; paths a run lists
// in failing get 503.
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class AdServer {
	private final HttpServer server;
	private final List<String> rows;
	private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private int nextClientId = 1000;
	/** Paths ending in one of these are answered 503, as a server in trouble does. */
	public final Set<String> failing = ConcurrentHashMap.newKeySet();

	/** Serves these ad rows on 127.0.0.1 at the port; 80 is the one the SDK's URLs use. */
	public AdServer(int port, List<String> rows) throws IOException {
		this.rows = rows;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public static List<String> load(String file) throws IOException {
		List<String> rows = new ArrayList<String>();
		for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8))
			if (!line.trim().isEmpty() && !line.startsWith("#")) rows.add(line.trim());
		return rows;
	}

	/** Every request so far, as host and path with its query. */
	public List<String> requests() {
		synchronized (requests) {
			return new ArrayList<String>(requests);
		}
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		String host = ex.getRequestHeaders().getFirst("Host");
		String path = ex.getRequestURI().getPath();
		String query = ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery();
		boolean fail = false;
		for (String end : failing) fail |= path.endsWith(end);
		requests.add(host + path + (query.isEmpty() ? "" : "?" + query));
		if (fail) {
			ex.sendResponseHeaders(503, -1);
			ex.close();
			return;
		}
		if (path.endsWith("/connect.php")) {
			String id = param(query, "clientid");
			if (id == null) id = String.valueOf(nextClientId++);
			send(ex, "text/plain", ("clientid=" + id + ";refresh_min=10;addexposure_min=17").getBytes(StandardCharsets.UTF_8));
		} else if (path.endsWith("/fetchads.php")) {
			send(ex, "text/plain", String.join("\n", ads("splash".equals(param(query, "get")))).getBytes(StandardCharsets.UTF_8));
		} else if (path.endsWith(".png") || path.endsWith("/show.php") || path.endsWith("/showpng.php")) {
			// octet-stream: URLConnection.getContent() then gives the stream that the SDK reads
			send(ex, "application/octet-stream", placeholder());
		} else {
			// click.php, addexposures.php, /m/open: taken and kept
			send(ex, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
		}
	}

	// splash rows for a splash request, or image rows where there are none; the other rows else
	private List<String> ads(boolean splash) {
		List<String> picked = new ArrayList<String>(), images = new ArrayList<String>();
		for (String row : rows) {
			boolean isSplash = row.contains("url_show="), isText = row.contains("text=");
			if (splash ? isSplash : !isSplash) picked.add(row);
			if (!isSplash && !isText) images.add(row);
		}
		return splash && picked.isEmpty() ? images : picked;
	}

	private static String param(String query, String name) {
		Matcher m = Pattern.compile("(?:^|&)" + name + "=([^&]*)").matcher(query);
		return m.find() ? m.group(1) : null;
	}

	// a small solid placeholder: an orange box
	private static byte[] placeholder() throws IOException {
		BufferedImage img = new BufferedImage(64, 16, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 16; y++) for (int x = 0; x < 64; x++) img.setRGB(x, y, 0xF09020);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	private static void send(HttpExchange ex, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	/** Starts the server for a run: java adserver.AdServer [ads file] [port]. */
	public static void main(String[] args) throws IOException {
		String file = args.length > 0 ? args[0] : "stubs/adserver/ads.txt";
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 80;
		new AdServer(port, load(file));
		System.out.println("ad server on 127.0.0.1:" + port + " serving " + file);
	}
}
