/*
 * Stand-in for the music service's Java library: a client that asks the service at the address
 * in the system property "soundcloud.api" (the loopback stand-in server by default) for tracks.
 */
package de.voidplus.soundcloud;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class SoundCloud {
	private final String api = System.getProperty("soundcloud.api", "http://127.0.0.1:8089/");

	/** The tracks whose title matches the query; an empty list when none does. */
	public ArrayList<Track> findTracks(String query) throws IOException {
		URL url = new URL(api + "tracks?q=" + URLEncoder.encode(query, "UTF-8"));
		try (Reader in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
			return new Gson().fromJson(in, new TypeToken<ArrayList<Track>>() {}.getType());
		}
	}
}
