package promocion;

/** A promoted app, as the promotion page's JSON gives it. */
public class PromoInfo {

	private String packageName = "";
	private String title;
	private String description;
	private String logoUrl;

	public String getPackageName() {
		return packageName;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getLogoUrl() {
		return logoUrl;
	}
}
