package unnamed;

/**
 * Receives the text entered in a text box, with the id given when the box was shown and whether
 * the user confirmed it.
 */
public interface TextEntryListener {
	/**
	 * text is handed over even when confirmed is false.
	 */
	public abstract void onTextEntered(String text, int id, boolean confirmed);
}
