/*
 * STAND-IN for the song web service, not the real service: a small HTTP server on this machine that
 * answers the player screen's requests from the song list songs.txt beside it (id, name, composer,
 * song file, lyrics image, ringtone file; tab separated) and serves the files of media/. It keeps
 * each user's favourites and ratings while it runs.
 * Start, from the project's root: java stubs/service/songservice/SongService.java [port]
 */
package songservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SongService {

	private final Path dir;
	private final Map<String, String[]> songs = new HashMap<>();
	/** Keyed by song ID, then user ID. */
	private final Map<String, Map<String, Boolean>> favourites = new ConcurrentHashMap<>();
	private final Map<String, Map<String, Float>> ratings = new ConcurrentHashMap<>();
	private final HttpServer server;

	public SongService(Path dir, int port) throws IOException {
		this.dir = dir;
		for (String line : Files.readAllLines(dir.resolve("songs.txt"))) {
			String[] song = line.split("\t");
			songs.put(song[0], song);
		}
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		new SongService(Paths.get("stubs/service"), port);
		System.out.println("Song service stand-in at http://localhost:" + port + "/");
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		int status = 200;
		byte[] body;
		try {
			if (path.startsWith("/media/")) {
				// Any type but image/* lets the screen read a lyrics image as a stream.
				exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
				body = Files.readAllBytes(dir.resolve("media").resolve(Paths.get(path).getFileName()));
			} else {
				String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				String text = URLDecoder.decode(form.substring(form.indexOf('=') + 1), "UTF-8");
				body = answer(path.substring(1), fields(text)).getBytes(StandardCharsets.UTF_8);
			}
		} catch (NoSuchFileException e) {
			status = 404;
			body = "not found".getBytes(StandardCharsets.UTF_8);
		}
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** The screen's unquoted "{key:value,...}" text as a map. */
	static Map<String, String> fields(String text) {
		Map<String, String> fields = new HashMap<>();
		for (String pair : text.replaceAll("^\\s*\\{|\\}\\s*$", "").split(",")) {
			int colon = pair.indexOf(':');
			if (colon > 0) {
				fields.put(pair.substring(0, colon).trim(), pair.substring(colon + 1).trim());
			}
		}
		return fields;
	}

	private String answer(String method, Map<String, String> request) throws NoSuchFileException {
		String songId = request.get("songId");
		String user = request.get("userId");
		String[] song = songs.get(songId);
		if (song == null) {
			return method.equals("wsSongGetDataForUserGrid") ? "{\"Result\":[]}" : "false";
		}
		Map<String, Boolean> fans = favourites.computeIfAbsent(songId, k -> new ConcurrentHashMap<>());
		Map<String, Float> votes = ratings.computeIfAbsent(songId, k -> new ConcurrentHashMap<>());
		switch (method) {
		case "wsSongGetDataForUserGrid":
			String media = "http://localhost:" + port() + "/media/";
			double average = votes.values().stream().mapToDouble(Float::doubleValue).average().orElse(0);
			return String.format("{\"Result\":[{\"songId\":\"%s\",\"songName\":\"%s\",\"composerName\":\"%s\","
					+ "\"songPath\":\"%s\",\"lyricsPath\":\"%s\",\"ringtonePath\":\"%s\",\"rating\":\"%.1f\","
					+ "\"Rating\":\"%s\",\"Favorite\":\"%s\"}]}", songId, song[1], song[2], media + song[3],
					media + song[4], media + song[5], average, votes.getOrDefault(user, 0f),
					fans.getOrDefault(user, false));
		case "wsSongAddInFavouriteGrid":
			boolean flag = Boolean.parseBoolean(request.get("flag"));
			fans.put(user, flag);
			return String.valueOf(flag);
		case "wsSongAddRatingGrid":
			votes.put(user, Float.parseFloat(request.get("rating")));
			return "true";
		default:
			throw new NoSuchFileException(method);
		}
	}
}
