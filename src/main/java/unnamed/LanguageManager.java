/*
 * Loads locale-specific UI strings and keypad character tables from bundled resources and serves
 * them through static accessors. init, or refreshLocale after a locale change, reads the device
 * locale and loads the key tables, falling back from the full locale to its two-letter prefix and
 * then to "en". When the active tables are not English it also loads an English default pair. It
 * trims the first key row on older platforms, then loads the string list with the same fallback.
 * All state is static and shared, so getString, getKeymap and isRightToLeft return whatever the
 * last load left, and init must run before refreshLocale because both use the single instance.
 */
package unnamed;

import com.sonyericsson.twitter.Twitter2;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Class that implements the general access to language string resources
 * and loading of them.
 */
public final class LanguageManager {
  
  public static final Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  
  public static final Font mediumFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
  
  public static final Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
  
  private static final Font tinyBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
  
  public static final Font mediumBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
  
  private static final Font largeBoldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
	
	/**
	 * Set only by init from the platform property; stays false when the property is absent or
	 * unparsable.
	 */
	private static boolean newPlatform = false;
	
	/**
	 * Created by init and used to call the instance loaders and to reach classpath resources.
	 */
	private static LanguageManager instance;

	// Current locale
	private static String locale;

	// Ordered list with String objects, each entry representing text in the language file
	private static Vector languageStrings = new Vector();

	// Keymap tables
	private static String[] keymap = new String[10];
	/**
	 * May be the very same array object as keymap when no separate unicode file exists;
	 * hasSeparateKeymap relies on that identity.
	 */
	private static String[] unicodeKeymap = new String[10];
	/**
	 * Both defaults stay null until loadDefaultKeymap runs, and getKeymap then falls back to the
	 * active tables.
	 */
	private static String[] defaultKeymap = null;
	private static String[] defaultUnicodeKeymap = null;

	/**
	 * Set by each keymap load, so it reflects the language whose tables were loaded last.
	 */
	private static boolean rightToLeft;
    
    /**
     * Method to retrieve a string that is and will be used when showing text 
     * on screen
     * @param resourceID ID of the string that will be retrieved
     * @return The wanted String
     */
    public static final String getString(int resourceID) {
		// An ID past the end yields a fixed placeholder instead of throwing; a negative ID still
		// throws from elementAt.
		if (resourceID >= languageStrings.size())
			return "$NBR$USER";
		else
			return (String) languageStrings.elementAt(resourceID);
    }
	
	public static boolean hasSeparateKeymap() {
		// Compares array identity, not contents: false exactly when loadKeymap aliased the unicode
		// table to the normal one.
		return keymap != unicodeKeymap;
	}
	
	public static String[] getKeymap(boolean latin1, boolean defaultLanguage) {
		// latin1 true selects the unicode table; the default tables are returned only when asked
		// for and already loaded.
		if (!defaultLanguage || defaultKeymap == null)
			return latin1 ? unicodeKeymap : keymap;
		else
			return latin1 ? defaultUnicodeKeymap : defaultKeymap;
	}
	
	/**
	 * Method to load the default (english) keymap to support fallback languages
	 */
	private static void loadDefaultKeymap() {
		// Allocated before reading, so after a failed load both defaults are non-null arrays of
		// null entries.
		defaultKeymap = new String[10];
		defaultUnicodeKeymap = new String[10];

		int filesize = 0;
		int position = 0;
		 // Normal keymap
		InputStream is = null;
		try {
			is = 
				instance.getClass().getResourceAsStream("/keymap/en.keymap");
			// available() is taken as the full resource size, and the loop reads until that many
			// bytes are in the buffer.
			filesize = is.available();
			byte[] img = new byte[filesize];

			while (position < filesize)
			{
				int ret = is.read(img, position, filesize - position);
				position += ret;
			}

			String keymapstring = new String(img, "UTF-8");
			for (int cc = 0; cc < 10; cc++)
			{
				// Each row ends one character before its newline: for "abc\r\ndef" indexOf finds
				// 4, so the row is "abc". Fewer than ten lines makes substring throw, which the
				// RuntimeException handler catches.
				String toAdd = keymapstring.substring(0, keymapstring.indexOf("\n")-1);
				defaultKeymap[cc] = toAdd;
				keymapstring = keymapstring.substring(keymapstring.indexOf("\n") + 1);
			}

			is.close();

			 // Unicode keymap
			position = 0;
			is = 
				instance.getClass().getResourceAsStream("/keymap/en-U.keymap");
			filesize = is.available();
			byte[] img2 = new byte[filesize];

			while (position < filesize)
			{
				int ret = is.read(img2, position, filesize - position);
				position += ret;
			}

			String keymapstring2 = new String(img2, "UTF-8");
			for (int cc = 0; cc < 10; cc++)
			{
				String toAdd = keymapstring2.substring(0, keymapstring2.indexOf("\n")-1);
				defaultUnicodeKeymap[cc] = toAdd;
				keymapstring2 = keymapstring2.substring(keymapstring2.indexOf("\n") + 1);
			}

			is.close();
			
		} catch (RuntimeException rte) {
		  // A missing resource gives a null stream, and the resulting NullPointerException lands
		  // here.
		  System.out.println("Default keymap not found");
		} catch (UnsupportedEncodingException ue) {
			ue.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} finally {
		  try {
				if (is != null)
					is.close();
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
	}

	/**
	 * Method to load the keymap of the given language
	 *
	 * @param lang The Language
	 * @return true if the keymap loaded successfully, otherwise False.
	 */
	private boolean loadKeymap(String lang)
	{
		int filesize = 0;
		int position = 0;
		 // Normal keymap
		InputStream is = null;
		try
		{
			is = 
				getClass().getResourceAsStream("/keymap/" + lang + ".keymap");
			// A missing file gives a null stream, so available() throws a NullPointerException,
			// caught below to return false.
			filesize = is.available();
			byte[] img = new byte[filesize];

			while (position < filesize)
			{
				int ret = is.read(img, position, filesize - position);
				position += ret;
			}

			String keymapstring = new String(img, "UTF-8");
			for (int cc = 0; cc < 10; cc++)
			{
				String toAdd = keymapstring.substring(0, keymapstring.indexOf("\n")-1);
				keymap[cc] = toAdd;
				keymapstring = keymapstring.substring(keymapstring.indexOf("\n") + 1);
			}

			// Right-to-left languages get each row reversed, so "abc" becomes "cba".
			if (lang.equals("ar") || lang.equals("he"))
			{
				rightToLeft = true;
				// Reverse the keymap
				for (int cc = 0; cc < 10; cc++)
				{
					keymap[cc] = new StringBuffer(keymap[cc]).reverse().toString();
				}
			}
			else
			{
				rightToLeft = false;
			}

			try
			{
				is.close();
			}
			catch (Exception psex)
			{
			}

			try
			{
				 // Unicode keymap
				position = 0;
				// The arrays are separated again before loading, otherwise writing unicode rows
				// would also overwrite the normal rows through the shared reference.
				if (unicodeKeymap == keymap)
					unicodeKeymap = new String[10];
				is = 
					getClass().getResourceAsStream("/keymap/" + lang + "-U.keymap");
				filesize = is.available();
				byte[] img2 = new byte[filesize];

				while (position < filesize)
				{
					int ret = is.read(img2, position, filesize - position);
					position += ret;
				}

				String keymapstring2 = new String(img2, "UTF-8");
				for (int cc = 0; cc < 10; cc++)
				{
					String toAdd = keymapstring2.substring(0, keymapstring2.indexOf("\n")-1);
					unicodeKeymap[cc] = toAdd;
					keymapstring2 = keymapstring2.substring(keymapstring2.indexOf("\n") + 1);
				}

				if (lang.equals("ar") || lang.equals("he"))
				{
					rightToLeft = true;
					// Reverse the keymap
					for (int cc = 0; cc < 10; cc++)
					{
						unicodeKeymap[cc] = new StringBuffer(unicodeKeymap[cc]).reverse().toString();
					}
				}
				else
				{
					rightToLeft = false;
				}
			}
			catch (RuntimeException rte)
			{
				// If no separate keymap exists, use normal keymap
				unicodeKeymap = keymap;
			}

			try
			{
				is.close();
			}
			catch (Exception psex)
			{
			}
		}
		catch (EOFException eof)
		{
			// Reaching end of stream counts as a successful load, with whatever rows were filled.
			return true;
		}
		catch (RuntimeException rte)
		{
			// False makes the caller try the next fallback locale.
			System.out.println("Keymap for " + lang + " not found");
			try
			{
				is.close();
			}
			catch (Exception ioe)
			{
			}
			return false;
		}
		catch (IOException ioe)
		{
			System.out.println("Keymap for " + lang + " not found");
			try
			{
				is.close();
			}
			catch (Exception ioe2)
			{
			}
			return false;
		}
		 finally
		{
			try
			{
				is.close();
			}
			catch (Exception ioe)
			{
			}
		}

		return true;
	}

	/**
	* Method to load the phrases of the given language.
	*
	* @param lang The Language
	* @return true if the language file loaded successfully, otherwise False.
	* @see #loadKeymap(String)
	*/
	private boolean loadLanguage(String lang)
	{
		// Cleared first, so string IDs are positions in the file that loaded last.
		languageStrings.removeAllElements();

		InputStream phraseFile =
				getClass().getResourceAsStream("/lang/" + lang + ".lang");

		if (phraseFile == null)
		{
			System.out.println("Couldn't find " + lang + ".lang");
			return false;
		}

		try
		{
			InputStreamReader streamReader = new InputStreamReader(phraseFile, "UTF-8");
			StringBuffer stringBuf = new StringBuffer(500);

			int readvalue;
			boolean eof = false;
			// Starts true so a terminator at the very start of the file adds one empty string.
			boolean lastmultiline = true;

			try
			{
				readvalue = streamReader.read();
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				return false;
			}

			while (!eof)
			{
				// Both '\n' and '\r' end a line, so a CRLF pair shows up here as two terminators.
				while (readvalue != '\n' && readvalue != '\r')
				{
					if (readvalue == -1)
					{
						eof = true;
						break;
					}
					lastmultiline = false;
					stringBuf.append((char) readvalue);
					readvalue = streamReader.read();
				}

				// Consecutive terminators toggle lastmultiline and every second one adds an empty
				// entry. "a\r\n\r\nb" gives "a", "", "b", while "a\n\nb" gives just "a", "b".
				if (stringBuf.length() == 0 && !eof)
				{
					if (lastmultiline)
					{
						languageStrings.addElement("");
						lastmultiline = false;
					}
					else
						lastmultiline = true;

					readvalue = streamReader.read();
					continue;
				}
				else if (stringBuf.length() == 0 && eof)
				{
					break;
				}
				// A non-empty line becomes the next string ID, including a last line that ends at
				// end of file without a terminator.
				languageStrings.addElement(stringBuf.toString());
				stringBuf.setLength(0);

				readvalue = streamReader.read();

				if (eof)
					break;
			}
			streamReader.close();
		}
		catch (java.lang.RuntimeException rte)
		{
			rte.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return true;
	}
	
	public static void refreshLocale() {
	  String oldLocale = locale;
	  
		locale = System.getProperty("microedition.locale");
		
		// Nothing reloads when the locale is unchanged, compared without regard to case.
		if (!oldLocale.equalsIgnoreCase(locale)) {
			for (int cc = 0; cc < 10; cc++) {
				keymap[cc] = "";
				unicodeKeymap[cc] = "";
			}

			boolean defaultKeymapNeeded = false;

			// An English locale loads English tables, so no separate default pair is needed.
			if (locale.startsWith("en"))
				defaultKeymapNeeded = true;

			// The fallback order is full locale, then its first two characters, then "en". For
			// "sv-SE" that means "sv-SE", "sv", "en".
			if (!instance.loadKeymap(locale)) {
				if (locale.length() > 2) {
					if (!instance.loadKeymap(locale.substring(0, 2))) {
						instance.loadKeymap("en");
						defaultKeymapNeeded = true;
					}
				} else {
					instance.loadKeymap("en");
					defaultKeymapNeeded = true;
				}
			}

			// Skipped when English is active, so the default tables loaded earlier are left
			// untouched.
			if (!defaultKeymapNeeded)
				loadDefaultKeymap();

			// The first character of row 0 is removed on older platforms.
			if (!newPlatform) {
				// Drop the first character of the first key's mapping on older platforms
				keymap[0] = keymap[0].substring(1);
				if (unicodeKeymap != keymap)
					unicodeKeymap[0] = unicodeKeymap[0].substring(1);
				// Default tables are trimmed only when just reloaded; trimming tables kept from an
				// earlier call would remove a second character.
				if (!defaultKeymapNeeded && defaultKeymap != null) {
					defaultKeymap[0] = defaultKeymap[0].substring(1);
					defaultUnicodeKeymap[0] = defaultUnicodeKeymap[0].substring(1);
				}
			}

			if (!instance.loadLanguage(locale)) {
				if (locale.length() > 2) {
					if (!instance.loadLanguage(locale.substring(0, 2))) {
						instance.loadLanguage("en");
					}
				} else {
					instance.loadLanguage("en");
				}
			}

			// Runs only after a real locale change, once both tables and strings are reloaded.
			Twitter2.languageUpdate();
		}
	}
	
	/**
	 * If the application use strings directly, use this method to make sure
	 * the resources are loaded.
	 */
	public synchronized static void init()
	{
		String javaPlatform = System.getProperty("com.sonyericsson.java.platform");
		try
		{
			if (javaPlatform != null)
			{
				int firstDot = javaPlatform.indexOf(".");
				// The major version lies between index 3 and the first dot, and the minor version
				// runs to the next dot. "AB-8.5.1" gives 8 and 5, so newPlatform; "AB-8.4.1" does
				// not. A value without two dots throws and is caught below.
				int majorRev = Integer.parseInt(javaPlatform.substring(3, firstDot));
				int minorRev = Integer.parseInt(javaPlatform.substring(firstDot + 1, javaPlatform.indexOf(".", firstDot + 1)));
				if (majorRev > 8 || (majorRev == 8 && minorRev >= 5))
					newPlatform = true;
			}
		}
		catch (RuntimeException rte)
		{
			System.out.println("Error parsing " + javaPlatform);
		}
		catch (Exception ed)
		{
			System.out.println("Error parsing " + javaPlatform);
		}

		// Repeated init calls reuse one instance but reload all tables and strings.
		if (instance == null) {
			instance = new LanguageManager();
		}

		locale = System.getProperty("microedition.locale");

		for (int cc = 0; cc < 10; cc++)
		{
			keymap[cc] = "";
			unicodeKeymap[cc] = "";
		}

		boolean defaultKeymapNeeded = false;

		if (locale.startsWith("en"))
			defaultKeymapNeeded = true;

		if (!instance.loadKeymap(locale))
		{
			if (locale.length() > 2)
			{
				if (!instance.loadKeymap(locale.substring(0, 2)))
				{
					instance.loadKeymap("en");
					defaultKeymapNeeded = true;
				}
			}
			else
			{
				instance.loadKeymap("en");
				defaultKeymapNeeded = true;
			}
		}

		if (!defaultKeymapNeeded)
			loadDefaultKeymap();

		if (!newPlatform)
		{
			// Drop the first character of the first key's mapping on older platforms
			keymap[0] = keymap[0].substring(1);
			if (unicodeKeymap != keymap)
				unicodeKeymap[0] = unicodeKeymap[0].substring(1);
			// Unlike refreshLocale, init checks only for null, because the defaults exist only if
			// loadDefaultKeymap ran just above.
			if (defaultKeymap != null) {
				defaultKeymap[0] = defaultKeymap[0].substring(1);
				defaultUnicodeKeymap[0] = defaultUnicodeKeymap[0].substring(1);
			}
		}

		if (!instance.loadLanguage(locale))
		{
			if (locale.length() > 2)
			{
				if (!instance.loadLanguage(locale.substring(0, 2)))
				{
					instance.loadLanguage("en");
				}
			}
			else
			{
				instance.loadLanguage("en");
			}
		}

	}
	
	/**
	 * Returns true if the Sony Ericsson Java platform version is 8.5 or later.
	 *
	 * @return True if the platform version is 8.5 or later
	 */
	public static boolean isNewPlatform() {
		return newPlatform;
	}
	
	/**
	 * Returns true if the current language is right-to-left formatting
	 * @return True if current language is right-to-left formatting
	 */
	public static boolean isRightToLeft() {
		return rightToLeft;
	}
	
	
}
