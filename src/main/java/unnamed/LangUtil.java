/*
 * Answers two questions about a language code by scanning static string tables in order: whether
 * text in that language runs left to right, and which secondary language goes with it. When the
 * code is not found, each method logs the miss and returns a default: true for direction, and the
 * code itself for the secondary language.
 */
package unnamed;

public class LangUtil
{
    
     
    public static final boolean isLeftToRight(String lang)
    {
    boolean leftToRight;
    boolean langExists;
    String[][] localeCodes;

    langExists = false;
    leftToRight = true;

    localeCodes = LocaleTable.LOCALES;
    for (int i = 0; i < localeCodes.length; ++i)
    {
	if (localeCodes[i][0].equals(lang))
	{
	    langExists = true;
	    // Column 2 holds the direction flag, and any value other than "false" (ignoring case)
	    // counts as left to right. The loop stops at the first matching row.
	    leftToRight = !localeCodes[i][2].toLowerCase().equals("false");
	    break;
	}
    }

    if (langExists != true)
    {
	Log.print("isLeftToRight: Language code <" + lang + "> not found, defaulting to true");
    }

    return leftToRight;
    }
    
    
 

    public static final String getSecondaryLang(String lang)
    {
    String secondaryLang;

    secondaryLang = null;

    // search secondary languages
    for (int i = 0; i < StringPairTable.entries.length; ++i)
    {
	// The loop does not stop at a match, so if a primary code appears in several rows, the
	// secondary language from the last of them is returned.
	if (StringPairTable.entries[i][0].compareTo(lang) == 0)
	    secondaryLang = StringPairTable.entries[i][1];
    }

    // If no secondary language is defined for the given primary language, 
	// the primary language is taken as second language too

    if (secondaryLang == null)
    {
	secondaryLang = lang;		
	Log.print("getSecondaryLang: secondary language not defined for primary language <" + lang + ">, using primary language");
    }

    return secondaryLang;
    }

    
}
