package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * One point-of-interest category in the tree read from the "poi" data. The id is what a search
 * request and a result's categoryId carry; a leaf has no children (null).
 *
 * Layout of a node: I id, U name, U icon path ("" for none), S child count, then the children.
 */
public class CategoryNode {
	private int id;
	private String name;
	private String iconPath;
	private CategoryNode parent;
	private CategoryNode[] children;
	private PoiCategorySet owner;

	public CategoryNode(PoiCategorySet owner, CategoryNode parent) {
		this.owner = owner;
		this.parent = parent;
	}

	/**
	 * Reads this node and its subtree, and registers every node with the owner by id.
	 */
	public void read(DataInputStream in, Hashtable byId) throws IOException {
		this.id = in.readInt();
		this.name = in.readUTF();
		this.iconPath = in.readUTF();
		// The count is a signed short. Zero or a negative count leaves children null, which marks
		// a leaf.
		int n = in.readShort();
		if (n > 0) {
			this.children = new CategoryNode[n];
			for (int i = 0; i < n; i++) {
				// Children share the owner and point back to this node as their parent.
				CategoryNode child = new CategoryNode(this.owner, this);
				child.read(in, byId);
				this.children[i] = child;
			}
		}
		// A node is registered after its subtree, so children enter the table before their parent.
		// A repeated id replaces the node stored earlier.
		byId.put(new Integer(this.id), this);
	}

	public CategoryNode[] getChildren() {
		return this.children;
	}

	/**
	 * Throws on a leaf, whose children are null; check getChildren first.
	 */
	public CategoryNode getChild(int index) {
		return this.children[index];
	}

	public CategoryNode getParent() {
		return this.parent;
	}

	/** The category id sent with a search. */
	public int getId() {
		return this.id;
	}

	public String getName() {
		return this.name;
	}

	public String toString() {
		return this.name;
	}

	/**
	 * Loads the icon from the "poi" store (or the jar). With a table the image is kept there by
	 * path and taken from it next time; null means load without keeping. No icon gives null.
	 */
	public Image loadImage(Hashtable cache) {
		if (this.iconPath == null || this.iconPath.length() == 0) {
			return null;
		}
		Image image = null;
		if (cache != null) {
			image = (Image) cache.get(this.iconPath);
		}
		if (image == null) {
			try {
				InputStream is = this.owner.openStream(this.iconPath);
				if (is != null) {
					// An image is cached only after it loads. On failure the error is logged and
					// null is returned, and the next call tries again.
					image = Image.createImage(is);
					is.close();
					if (cache != null) {
						cache.put(this.iconPath, image);
					}
				}
			} catch (Exception e) {
				Log.log("CategoryNode.loadImage(" + this.iconPath + "): " + e.toString());
			}
		}
		return image;
	}
}
