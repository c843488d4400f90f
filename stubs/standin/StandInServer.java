/*
 * Stand-in for the app's remote side, on loopback port 8089: the promotion page (/promo) and its
 * logo, the music service's track search (/tracks?q=) over catalogue.json, and each track's audio
 * (/audio/ID). Run it alone with main, or start it from a test.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.Executors;

public class StandInServer {
	public static final String ADDRESS = "http://127.0.0.1:8089/";
	static final Path DIR = Path.of("stubs", "standin");

	/** The promotion page served; tests may replace it. */
	public static String promoPage = read("promo.html");

	private static HttpServer server;

	public static synchronized void start() throws IOException {
		if (server != null) {
			return;
		}
		try {
			server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8089), 0);
		} catch (BindException e) {
			return; // already served by another copy of this class
		}
		server.createContext("/promo", ex -> reply(ex, "text/html", promoPage.getBytes(StandardCharsets.UTF_8)));
		server.createContext("/logo.png", ex -> reply(ex, "image/png", Files.readAllBytes(DIR.resolve("logo.png"))));
		server.createContext("/tracks", ex -> reply(ex, "application/json", tracks(ex).getBytes(StandardCharsets.UTF_8)));
		server.createContext("/audio/", StandInServer::stream);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	static String read(String name) {
		try {
			return Files.readString(DIR.resolve(name));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The catalogue's tracks whose title holds the query, ignoring case. */
	static String tracks(HttpExchange ex) {
		String raw = ex.getRequestURI().getRawQuery();
		String query = raw == null ? "" : URLDecoder.decode(raw.replaceFirst("^q=", ""), StandardCharsets.UTF_8);
		JsonArray found = new JsonArray();
		for (JsonElement element : new Gson().fromJson(read("catalogue.json"), JsonArray.class)) {
			JsonObject track = element.getAsJsonObject();
			if (track.get("title").getAsString().toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT))) {
				track.addProperty("stream_url", ADDRESS + "audio/" + track.get("id").getAsString());
				found.add(track);
			}
		}
		return found.toString();
	}

	/** A track's audio: 64 KiB of bytes that depend on its id alone. */
	public static byte[] audio(String id) {
		byte[] bytes = new byte[64 * 1024];
		new Random(id.hashCode()).nextBytes(bytes);
		return bytes;
	}

	/** Sends a track's audio the way a stream arrives: in pieces, over about a second. */
	static void stream(HttpExchange ex) throws IOException {
		byte[] body = audio(ex.getRequestURI().getPath().substring(7));
		ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			for (int i = 0; i < body.length; i += 4096) {
				out.write(body, i, 4096);
				out.flush();
				Thread.sleep(60);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	static void reply(HttpExchange ex, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		start();
		System.out.println("Stand-in server on " + ADDRESS);
	}
}
