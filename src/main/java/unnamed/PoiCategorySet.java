package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * The point-of-interest categories, read from "/poi.bin" in the "poi" store, falling back to the
 * jar. Layout: U label, U title (both sent with every search, naming the category set), then the
 * root category node and its subtree (see CategoryNode).
 */
public class PoiCategorySet extends DataLoader {
	private String label;
	private String title;
	private int count;
	private CategoryNode root;
	private Hashtable byId;

	public String getDataName() {
		return "poi";
	}

	public String getPath() {
		return "/poi.bin";
	}

	public InputStream openStream(String path) {
		return DataLoaders.getInstance().openResource(getDataName(), path);
	}

	/**
	 * The categories have no indexed records.
	 */
	public InputStream openIndexedStream(int item) {
		return null;
	}

	public void readData(DataInputStream in) throws IOException {
		this.label = in.readUTF();
		this.title = in.readUTF();
		// root and byId are set only after the whole subtree is read, so an IOException partway
		// leaves them as they were. label and title are already replaced by then.
		Hashtable table = new Hashtable();
		CategoryNode tree = new CategoryNode(this, null);
		tree.read(in, table);
		this.byId = table;
		this.root = tree;
		// The root is not a category of its own.
		this.count = table.size() - 1;
	}

	/**
	 * Frees the categories, as before a route is planned; they are read again when next asked for.
	 */
	public void unload() {
		this.root = null;
		this.byId = null;
		// label and title are kept; any getter reloads them together with the tree.
		this.count = 0;
	}

	private void reload() {
		// A null root is the only sign of not being loaded, so if root is still null after load,
		// the next getter tries again.
		if (this.root == null) {
			load();
		}
	}

	public CategoryNode getRootCategory() {
		reload();
		return this.root;
	}

	/**
	 * The category with the given id, or null when there is none.
	 */
	public CategoryNode getItem(int id) {
		reload();
		// byId is still null when loading did not fill it in.
		return (this.byId == null) ? null : (CategoryNode) this.byId.get(new Integer(id));
	}

	public String getLabel() {
		reload();
		return this.label;
	}

	public String getTitle() {
		reload();
		return this.title;
	}

	/** Number of categories, the root not counted. */
	public int getCount() {
		reload();
		return this.count;
	}
}
