package unnamed;

/**
 * Each row holds three strings; the flag is text, so readers must parse it as a boolean rather
 * than test it for null.
 */
public class LocaleTable {

	/**
	 * Each entry holds a locale code, a display name and a boolean flag
	 * written as text.
	 */
	public static final String[][] LOCALES =
	{
		{ "enuk", "English(UK)", "true" },
		{ "enus", "English(US)", "true" },
		{ "he", "\u05f3\u00a2\u05f3\u2018\u05f3\u00a8\u05f3\u2122\u05f3\u00d7", "false" },
		{ "de", "German", "true" },
		{ "fi", "Finnish", "true" },
		{ "fr", "French", "true" },
		{ "it", "Italian", "true" },
		{ "es", "Espa\u00f1ol", "true" }		
	};
}
