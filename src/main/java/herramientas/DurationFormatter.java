package herramientas;

public class DurationFormatter {

	/** Milliseconds as m:ss, or h:mm:ss when there are hours. */
	public static String format(long duration) {
		long seconds = duration / 1000;
		long hours = seconds / 3600;
		long minutes = seconds / 60 % 60;
		seconds %= 60;
		return hours > 0 ? String.format("%d:%02d:%02d", hours, minutes, seconds)
				: String.format("%d:%02d", minutes, seconds);
	}
}
