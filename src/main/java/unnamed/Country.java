package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * One country of the address search, as listed in the countries data (see CountryList).
 */
public class Country {
	private String code;
	private String name;
	private String region;
	private String mapId;
	private String flagPath;
	private Image flag;
	private CountryList store;

	public Country(CountryList store, String code, String name, String region, String mapId,
			String flagPath) {
		this.store = store;
		this.code = code;
		this.name = name;
		this.region = region;
		this.mapId = mapId;
		this.flagPath = flagPath;
	}

	/** The country code sent with an address search, e.g. "IL--". */
	public String getCode() {
		return this.code;
	}

	public String getName() {
		return this.name;
	}

	public String getRegion() {
		return this.region;
	}

	/** The id of the map the server searches for this country. */
	public String getMapId() {
		return this.mapId;
	}

	/**
	 * The flag image from the countries store (or the jar); null when there is none. With keep the
	 * image is held by this country, otherwise it is loaded again on each call.
	 */
	public Image getFlag(boolean keep) {
		// A kept flag is returned without reading the store again.
		if (this.flag != null) {
			return this.flag;
		}
		// An empty path means the country has no flag.
		if (this.flagPath == null || this.flagPath.length() == 0) {
			return null;
		}
		Image image = null;
		try {
			InputStream is = this.store.openStream(this.flagPath);
			if (is != null) {
				image = Image.createImage(is);
				is.close();
			}
		} catch (Exception e) {
			Log.log("Country.getFlag(" + this.flagPath + "): " + e.toString());
		}
		// With keep, a failed load stores null, so the next call tries again. A flag loaded
		// without keep is never reused.
		if (keep) {
			this.flag = image;
		}
		return image;
	}
}
