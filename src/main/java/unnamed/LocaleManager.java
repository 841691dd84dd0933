/*
 * Holds the app-wide locale state in statics: ten-entry keymaps (a plain one, a Unicode one and an
 * optional English default pair), the UI strings, a right-to-left flag, fonts and the screen size.
 * init detects the platform version, builds the fonts and loads the resources. refreshLocale
 * repeats the loading when the microedition.locale property changes, then clears the request cache
 * and resets the main screen. Both try the full locale, then its first two letters, then "en", for
 * keymaps and strings separately. init must run first, because refreshLocale relies on the
 * instance and the previous locale that it sets.
 */
package unnamed;

import com.sonyericsson.twitter.CachedRequest;
import com.sonyericsson.twitter.Twitter;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * Handles localizations
 */
public final class LocaleManager {
	/** default fonts (sizes) */
	public static Font smallFont, mediumFont, largeFont, boldFont;

	/** set on Java platform 8.5 and newer */
	public static boolean isNewPlatform = false;
	
	private static LocaleManager _instance;
	private static String locale;
	/**
	 * One entry per parsed line of the current .lang file, indexed by getString.
	 */
	private static Vector strings = new Vector();
	
	/**
	 * unicodeKeymap may be the same array as keymap when a language has no -U file, and the
	 * default pair stays null unless a non-English keymap was loaded.
	 */
	private static String []
	              	keymap = new String[10],
	                unicodeKeymap = new String[10],
	                defaultKeymap = null,
	                defaultUnicodeKeymap = null;

	public static boolean rightToLeft;

	/**
	 * Default size until changed elsewhere; ContainerScreen and TweetListItem read it when they
	 * are built or loaded.
	 */
	public static int screenWidth = 240,
	           screenHeight = 200;

	public static String getString (int index) {
		// Any index past the loaded strings yields the fixed placeholder "$NBR$USER" rather than
		// throwing, but a negative index still throws.
		if (index >= strings.size()) return "$NBR$USER";
		return (String) strings.elementAt(index);
	}

	public static boolean hasSeparateKeymap() {
		// Reference comparison: false only when unicodeKeymap has been made to share keymap's
		// array.
		if (keymap != unicodeKeymap) return true;
		return false;
	}

	public static String[] getKeymap (boolean unicode, boolean useDefaultOnly) {
		// The default pair is returned only once it has been loaded, so for English locales this
		// gives the current maps.
		if (useDefaultOnly && defaultKeymap != null) {
			if (unicode) return defaultUnicodeKeymap;
			return defaultKeymap;
		}
		if (unicode) return unicodeKeymap;
		return keymap;
	}

	private void loadDefaultKeymap() {
		defaultKeymap = new String [10];
		defaultUnicodeKeymap = new String [10];

		InputStream input = null;
		int length;
		try {
			input = getClass().getResourceAsStream("/keymap/en.keymap");
			// Reads the whole resource at once; a missing file gives a null stream and a
			// NullPointerException, which lands in the RuntimeException handler.
			byte [] data = new byte [length = input.available()];
			input.read (data);
			String keys = new String(data, "UTF-8");
			for (int i = 0; i < 10; i++) {
				// Cuts off the newline and the character before it, so the CRLF line "abc\r\n"
				// becomes "abc"; with fewer than ten lines, indexOf returns -1 and substring
				// throws.
				defaultKeymap[i] = keys.substring(0, keys.indexOf("\n") - 1);
				keys = keys.substring(keys.indexOf("\n") + 1);
			}
			input.close();
			input = getClass().getResourceAsStream("/keymap/en-U.keymap");
			data = new byte [length = input.available()];
			input.read (data);
			keys = new String(data, "UTF-8");
			for (int i = 0; i < 10; i++) {
				defaultUnicodeKeymap[i] = keys.substring(0, keys.indexOf("\n") - 1);
				keys = keys.substring(keys.indexOf("\n") + 1);
			}
			input.close();
			return;
		} catch (RuntimeException re) {
			System.out.println ("Default keymap not found");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException io) {
			io.printStackTrace();
		} finally {
			try {
				if (input != null) input.close();
			} catch (IOException e) {
					e.printStackTrace();					
			}
		}
	}

	private boolean loadKeymap (String language) {
		InputStream input = null;
		int length;
		try {
			input = getClass().getResourceAsStream("/keymap/" + language + ".keymap");
			byte [] data = new byte [length = input.available()];
			input.read (data);
			String keys = new String(data, "UTF-8");
			for (int i = 0; i < 10; i++) {
				// Parsed like the default keymap; a missing or short file ends in the
				// RuntimeException handler and a false result.
				keymap[i] = keys.substring(0, keys.indexOf("\n") - 1);
				keys = keys.substring(keys.indexOf("\n") + 1);
			}

			//right-to-left languages
			if (language.equals("ar") || language.equals("he")) {
				// Arabic and Hebrew entries are stored reversed and set the right-to-left flag,
				// and every other language clears the flag.
				rightToLeft = true;
				for (int i = 0; i < 10; i++) {
					keymap[i] = new StringBuffer(keymap[i]).reverse().toString();
				}
			} else
				rightToLeft = false;

			try {
				input.close();
			} catch (Exception e) { }

			// If the previous load made the two maps share one array, a fresh array is needed, or
			// the Unicode rows would overwrite keymap.
			if (unicodeKeymap == keymap) unicodeKeymap = new String[10];
			try {
				input = getClass().getResourceAsStream("/keymap/" + language + "-U.keymap");
				data = new byte [length = input.available()];
				input.read (data);
				keys = new String(data, "UTF-8");
				for (int i = 0; i < 10; i++) {
					unicodeKeymap[i] = keys.substring(0, keys.indexOf("\n") - 1);
					keys = keys.substring(keys.indexOf("\n") + 1);
				}

				//right-to-left languages
				if (language.equals("ar") || language.equals("he")) {
					rightToLeft = true;
					for (int i = 0; i < 10; i++) {
						unicodeKeymap[i] = new StringBuffer(unicodeKeymap[i]).reverse().toString();
					}
				} else
					rightToLeft = false;
			} catch (RuntimeException re) {
				//no separate unicode keymap: use the normal one
				unicodeKeymap = keymap;				
			}

			return true;
		} catch (EOFException eof) {
			return true;
		} catch (RuntimeException re) {
			System.out.println ("Keymap for " + language + " not found");
		} catch (IOException io) {
			System.out.println ("Keymap for " + language + " not found");
		} finally {
			try {
				input.close();
			} catch (Exception e) { }
		}
		return false;
	}

	private boolean loadStrings (String language) {
		// Old strings are dropped before the file is even looked up, so a failed load leaves the
		// list empty for the caller's next fallback.
		strings.removeAllElements();
		System.gc();
		InputStream input;
		InputStreamReader reader;
		if ((input = getClass().getResourceAsStream("/lang/" + language + ".lang")) != null) {
		    try {
				reader = new InputStreamReader(input, "UTF-8");
				StringBuffer sb = new StringBuffer(500);
				boolean emptyLine = false, eof = false;
				int chars;
				try {
					chars = reader.read();
					emptyLine = true;
				} catch (IOException e) {
					e.printStackTrace();
					return false;
				}

				while (!eof) {
					while ((chars != 10) && (chars != 13)) {
						if ((chars == -1)) {
							eof = true;
							break;
						}
						emptyLine = false;
						sb.append ((char) chars);
						chars = reader.read();
					}
					// A bare line break toggles emptyLine, and every second one adds an empty
					// entry: CRLF text "a\r\n\r\nb" gives "a", "", "b", while LF text "a\n\nb"
					// gives only "a", "b".
					if (sb.length() == 0 && !eof) {
						if (emptyLine) {
							strings.addElement(""); //a new line
							emptyLine = false;
						} else emptyLine = true;
						chars = reader.read();
					} else if (sb.length() == 0 && eof) {
						break; //huh? EOF after a new line
					} else {
						strings.addElement (sb.toString());
						sb.setLength(0); //clear it
						chars = reader.read();
						if (eof) break; //stop here after the last line
					}
				}
				reader.close();
				// The result is true whenever the file exists, unless the very first read fails.
				return true;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return true;
		} else {
			System.out.println ("Couldn't find " + language + ".lang");
			return false;
		}
	}
    /**
     * Checks if the language setting has changed
     */
	public static void refreshLocale() {
        String oldLocale = locale;
        // Only a change in the property, ignoring case, triggers a reload; oldLocale must already
        // have been set by init.
        locale = System.getProperty("microedition.locale");
        if (!oldLocale.equalsIgnoreCase(locale)) {

    		for (int i = 0; i < 10; i++) {
    			keymap[i] = "";
                unicodeKeymap[i] = "";
    		}
    		// English locales count as using the default keymap, and so does a fallback to "en",
    		// so the separate default pair is loaded only for other languages.
    		boolean wasDefaultKeymapUsed = locale.startsWith("en");
    		// For a locale such as "pt-BR" this tries "pt-BR", then "pt", then "en"; a two-letter
    		// locale goes straight to "en" after its own file.
    		if (!_instance.loadKeymap(locale)) { //load keymap first
    			if (locale.length() > 2) {
    				if (!_instance.loadKeymap(locale.substring(0, 2))) { //load generic one if exists
                        _instance.loadKeymap("en"); //load keymap first
                        wasDefaultKeymapUsed = true;
                    }
    			} else {
    				_instance.loadKeymap("en"); //load keymap first
                    wasDefaultKeymapUsed = true;
                }
    		}
    		if (!wasDefaultKeymapUsed) {
    			_instance.loadDefaultKeymap(); //need this too
    		}
            if (!isNewPlatform) {
                // Older platforms drop the first character of key 0. The Unicode map is skipped
                // when it is the same array, so that row is not trimmed twice, and the default
                // pair is trimmed only when it was just reloaded here.
                keymap[0] = keymap[0].substring(1);
                if (unicodeKeymap != keymap) unicodeKeymap[0] = unicodeKeymap[0].substring(1);
                if (defaultKeymap != null && !wasDefaultKeymapUsed) {
                    defaultKeymap[0] = defaultKeymap[0].substring(1);
                    defaultUnicodeKeymap[0] = defaultUnicodeKeymap[0].substring(1);
                }
            }
    		if (!_instance.loadStrings(locale)) { //then the language strings
    			if (locale.length() > 2) {
    				if (!_instance.loadStrings(locale.substring(0, 2))) { //load generic one if exists
                        _instance.loadStrings("en"); //or English
                    }
    			} else {
                    _instance.loadStrings("en"); //or English
                }
    		}
    		CachedRequest.clearCache(); //reset cache
	    	Twitter.resetMainScreen();
		}
	}

	/**
	 * Detects the platform version, creates the fonts and loads the keymaps and language strings
	 */
	public static void init() {
        // For a value like "xx-8.5.1" the major part runs from index 3 to the first dot (8) and
        // the minor part lies between the first and second dots (5), which marks the new platform;
        // a missing property or a value without two dots leaves isNewPlatform false.
        String ver = System.getProperty("com.sonyericsson.java.platform");
        try {
            if (ver != null) {
                int idx0 = ver.indexOf("."),
                major = Integer.parseInt(ver.substring(3, idx0)),
                minor = Integer.parseInt (ver.substring(idx0+1, ver.indexOf(".", idx0+1)));
                if (major > 8 || (major == 8 && minor >= 5))
                    isNewPlatform = true;
            }
        } catch (Exception e) {
            System.out.println("Error parsing " + ver);
        }

		if (_instance == null) _instance = new LocaleManager();

		smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		mediumFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		largeFont =  Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
		Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, Font.SIZE_SMALL);
		Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, Font.SIZE_MEDIUM);
		Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, Font.SIZE_LARGE);
		Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
		boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);

        locale = System.getProperty("microedition.locale");
		// Rows are blanked first, so a failed load leaves empty strings rather than nulls.
		for (int i = 0; i < 10; i++) {
			keymap[i] = "";
            unicodeKeymap[i] = "";
		}
		boolean wasDefaultKeymapUsed = locale.startsWith("en");
		if (!_instance.loadKeymap(locale)) { //load keymap first
			if (locale.length() > 2) {
				if (!_instance.loadKeymap(locale.substring(0, 2))) { //load generic one if exists
                        _instance.loadKeymap("en"); //load keymap first
                        wasDefaultKeymapUsed = true;
                    }
			} else {
				_instance.loadKeymap("en"); //load keymap first
                wasDefaultKeymapUsed = true;
            }
		}
		if (!wasDefaultKeymapUsed) {
			_instance.loadDefaultKeymap(); //need this too
		}
        if (!isNewPlatform) { //older platforms: drop the first character of the first key
            keymap[0] = keymap[0].substring(1);
            if (unicodeKeymap != keymap) unicodeKeymap[0] = unicodeKeymap[0].substring(1);
            if (defaultKeymap != null) {
                defaultKeymap[0] = defaultKeymap[0].substring(1);
                defaultUnicodeKeymap[0] = defaultUnicodeKeymap[0].substring(1);
            }
        }
		if (!_instance.loadStrings(locale)) { //then the language strings
			if (locale.length() > 2) {
				if (!_instance.loadStrings(locale.substring(0, 2))) { //load generic one if exists
                        _instance.loadStrings("en"); //or English
                    }
			} else {
                _instance.loadStrings("en"); //or English
            }
		}
	}
}
