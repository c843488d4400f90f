/* Stand-in for the music service library's track: the fields that the service's JSON gives. */
package de.voidplus.soundcloud;

public class Track {
	private String title;
	private long duration;
	private String stream_url;

	public String getTitle() {
		return title;
	}

	/** Length in milliseconds. */
	public long getDuration() {
		return duration;
	}

	/** Address of the track's audio. */
	public String getStreamUrl() {
		return stream_url;
	}
}
