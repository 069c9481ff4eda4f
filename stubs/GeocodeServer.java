// Stand-in for the geocoding web service that MapUtility calls: GET ?address=NAME, answered in JSON.
// It looks the name up in stubs/places.tsv (name, latitude, longitude) and answers OK with that
// place's coordinates, ZERO_RESULTS when no place matches, INVALID_REQUEST when the address is missing.
// Start it from the project's root: java stubs/GeocodeServer.java PORT
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class GeocodeServer {

	public static void main(String[] args) throws IOException {
		Map<String, String> places = new HashMap<>();
		for (String line : Files.readAllLines(Paths.get("stubs/places.tsv"), StandardCharsets.UTF_8)) {
			String[] f = line.split("\t");
			places.put(f[0].trim().toLowerCase(Locale.ROOT), String.format(Locale.ROOT,
					"{\"lat\":%s,\"lng\":%s}", Double.parseDouble(f[1]), Double.parseDouble(f[2])));
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			String address = null;
			String query = exchange.getRequestURI().getRawQuery();
			for (String param : query == null ? new String[0] : query.split("&")) {
				if (param.startsWith("address=")) {
					address = URLDecoder.decode(param.substring(8), StandardCharsets.UTF_8).trim();
				}
			}
			String location = address == null ? null : places.get(address.toLowerCase(Locale.ROOT));
			String body;
			if (address == null || address.isEmpty()) {
				body = "{\"status\":\"INVALID_REQUEST\",\"results\":[]}";
			} else if (location == null) {
				body = "{\"status\":\"ZERO_RESULTS\",\"results\":[]}";
			} else {
				body = "{\"status\":\"OK\",\"results\":[{\"geometry\":{\"location\":" + location + "}}]}";
			}
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
			exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		System.out.println("GeocodeServer on http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}
}
