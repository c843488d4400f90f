package nucleo;

/** A track stored for download: its file and whether the download is complete. */
public class DownloadItem {

	private int id;
	private final String title;
	private final long duration;
	private final String path;
	private boolean complete;

	public DownloadItem(String title, long duration, String path) {
		this.title = title;
		this.duration = duration;
		this.path = path;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	/** Length in milliseconds. */
	public long getDuration() {
		return duration;
	}

	public String getPath() {
		return path;
	}

	public boolean isComplete() {
		return complete;
	}

	public void setComplete(boolean complete) {
		this.complete = complete;
	}
}
