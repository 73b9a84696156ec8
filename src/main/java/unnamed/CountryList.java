package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The countries of the address search, read from "/countries.bin" in the "countries" store,
 * falling back to the jar. Layout: S n, then per country U code, U name, U region, U map id,
 * U flag image path ("" for none). Regions keep the order in which they first appear.
 */
public class CountryList extends DataLoader {
	private Country[] countries;
	private Hashtable byCode;
	private String[] regions;

	public String getDataName() {
		return "countries";
	}

	public String getPath() {
		return "/countries.bin";
	}

	public InputStream openStream(String path) {
		return DataLoaders.getInstance().openResource(getDataName(), path);
	}

	/**
	 * The countries have no indexed records.
	 */
	public InputStream openIndexedStream(int item) {
		return null;
	}

	public void readData(DataInputStream in) throws IOException {
		// A signed short, so the list holds at most 32767 countries; a negative count fails when
		// the array is made.
		int n = in.readShort();
		Country[] list = new Country[n];
		Hashtable table = new Hashtable();
		Vector regionList = new Vector();
		for (int i = 0; i < n; i++) {
			String code = in.readUTF();
			String name = in.readUTF();
			String region = in.readUTF();
			String mapId = in.readUTF();
			String flagPath = in.readUTF();
			list[i] = new Country(this, code, name, region, mapId, flagPath);
			// A repeated code keeps the later country in the lookup table, while both stay in the
			// list.
			table.put(code, list[i]);
			// Regions are compared with equals. The first occurrence fixes each region's place, so
			// "B","A","B" gives regions B, A.
			if (!regionList.contains(region)) {
				regionList.addElement(region);
			}
		}
		String[] names = new String[regionList.size()];
		regionList.copyInto(names);
		// The fields are set only after the whole read succeeds, so a failed read never leaves a
		// half-filled list behind.
		this.byCode = table;
		this.regions = names;
		this.countries = list;
	}

	/**
	 * Frees the countries, as before a route is planned; they are read again when next asked for.
	 */
	public void unload() {
		this.countries = null;
		this.byCode = null;
		this.regions = null;
	}

	/**
	 * Reads the data again only when the countries are absent, as after unload. If loading fails
	 * they stay null, and the next getter call tries again.
	 */
	private void reload() {
		if (this.countries == null) {
			load();
		}
	}

	/**
	 * The country with the given code, or null when it is not listed.
	 */
	public Country getCountry(String code) {
		reload();
		if (this.byCode == null || code == null) {
			return null;
		}
		return (Country) this.byCode.get(code);
	}

	/**
	 * All countries in data order, or null when there are none.
	 */
	public Country[] getCountries() {
		reload();
		// An empty list is reported as null, the same as no data.
		return (this.countries == null || this.countries.length == 0) ? null : this.countries;
	}

	public String[] getRegions() {
		reload();
		// Null when the data could not be read.
		return this.regions;
	}

	/**
	 * The countries of one region in data order, or null when the region has none.
	 */
	public Country[] getRegionCountries(String region) {
		reload();
		// A null region gives null rather than matching anything.
		if (this.countries == null || region == null) {
			return null;
		}
		Vector found = new Vector();
		for (int i = 0; i < this.countries.length; i++) {
			if (region.equals(this.countries[i].getRegion())) {
				found.addElement(this.countries[i]);
			}
		}
		if (found.size() == 0) {
			return null;
		}
		Country[] out = new Country[found.size()];
		found.copyInto(out);
		return out;
	}
}
