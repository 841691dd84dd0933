/*
 * Loads locale-dependent strings and number-key labels from bundled resources and keeps them in
 * static tables for the rest of the program. init reads the platform version and the device
 * locale, then loads a keymap and a language file, each by trying the full locale, then its first
 * two characters, then English. updateLocale repeats this when the locale property changes and
 * then asks Twitter2 to reload its texts. A keymap gives ten labels plus an optional Unicode
 * variant, and when a non-English keymap is found the English labels are also kept as alternates;
 * strings are read by index through getEntry.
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

public final class LanguageResources
{
  public static final Font fontSmall =
    Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  public static final Font fontMedium =
    Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
  public static final Font fontLarge =
    Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
  
  public static final Font fontMediumBold;

  static
  {
    Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    fontMediumBold =
      Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
  }

  /**
   * Set by init when the platform property reports version 8.5 or later; while false, the first
   * label of each loaded table loses its first character.
   */
  private static boolean newPlatform = false;
  
  private static LanguageResources instance;
  
  private static String locale;
  /**
   * Language strings in file line order; getEntry indexes into it.
   */
  private static Vector entries = new Vector();
  
  /**
   * Ten labels per table, filled from the ten lines of a keymap file; keyLabelsUnicode may be the
   * same array as keyLabels when no Unicode file exists.
   */
  private static String[] keyLabels = new String[10];
  private static String[] keyLabelsUnicode = new String[10];
  

  /**
   * Alternate tables hold the English keymaps and stay null until loadKeymaps runs.
   */
  private static String[] altKeyLabels = null;
  private static String[] altKeyLabelsUnicode = null;
  
  /**
   * True after loading an ar or he keymap, whose labels are stored reversed.
   */
  private static boolean rightToLeft;
  
  public static String getEntry(int idx)
  {
    // An index past the end, for example when no language file was read, yields the literal text
    // shown rather than throwing; a negative index still throws.
    if (idx >= entries.size()) return "$NBR$USER";
    return (String)entries.elementAt(idx);
  }
  
  public static boolean hasSeparateKeymap()
  {
    // Compares references: the tables are shared when loadKeymap found no Unicode file for the
    // locale.
    if (keyLabels != keyLabelsUnicode) return true;
    return false;
  }
  
  public static String[] getKeyLabels(boolean unicode, boolean alt)
  {
    String[] keyLabelsTable = null;
    
    // Alternate tables are used only when requested and loaded; otherwise the primary ones are
    // returned.
    if (alt && altKeyLabels != null)
    {
      if (unicode) keyLabelsTable = altKeyLabelsUnicode;
      else keyLabelsTable = altKeyLabels;
    }
    else
    {
      if (unicode) keyLabelsTable = keyLabelsUnicode;
      else keyLabelsTable = keyLabels;
    }
    
    return keyLabelsTable;
  }
  
  /**
   * Loads the English keymap and its Unicode variant into newly allocated alternate tables; a
   * missing resource makes getResourceAsStream return null, and the resulting NullPointerException
   * is caught as a RuntimeException.
   */
  private static void loadKeymaps()
  {
    altKeyLabels = new String[10];
    altKeyLabelsUnicode = new String[10];
    
    InputStream is = null;
    try
    {
      is = instance.getClass().getResourceAsStream("/keymap/en.keymap");
      // The whole resource is read into one buffer sized by available(); the loop repeats read
      // until that many bytes arrived.
      byte[] buf = new byte[is.available()];
      int bytesRead = 0;
      int size = buf.length;
      while (bytesRead < size)
      {
        bytesRead += is.read(buf, bytesRead, size - bytesRead);
      }
      
      String data = new String(buf, "UTF-8");
      for (int i=0 ; i<10 ; i++)
      {
        // Each label is the text before the next newline minus one character, which drops the
        // carriage return of a CRLF line; e.g. "abc\r\ndef" gives "abc" and leaves "def".
        altKeyLabels[i] = data.substring(0, data.indexOf("\n")-1);
        data = data.substring(data.indexOf("\n")+1);
      }
      
      is.close();
      
      is = instance.getClass().getResourceAsStream("/keymap/en-U.keymap");
      buf = new byte[is.available()];
      bytesRead = 0;
      size = buf.length;
      while (bytesRead < size)
      {
        bytesRead += is.read(buf, bytesRead, size - bytesRead);
      }
      
      data = new String(buf, "UTF-8");
      for (int i=0 ; i<10 ; i++)
      {
        altKeyLabelsUnicode[i] = data.substring(0, data.indexOf("\n")-1);
        data = data.substring(data.indexOf("\n")+1);
      }
      
      is.close();
    }
    catch (RuntimeException re)
    {
      System.out.println("Default keymap not found");
    }
    catch (UnsupportedEncodingException uee)
    {
      uee.printStackTrace();
    }
    catch (IOException ioe)
    {
      ioe.printStackTrace();
    }
    finally
    {
      try
      {
        if (is != null) is.close();
      }
      catch(IOException ioe)
      {
        ioe.printStackTrace();
      }
    }
  }
  
  /**
   * Returns false when the locale's main keymap is missing or unreadable, which makes callers fall
   * back to a shorter locale or English; a missing Unicode variant only makes keyLabelsUnicode
   * share keyLabels.
   */
  private boolean loadKeymap(String locale)
  {
    InputStream is = null;
    
    try
    {
      is = getClass().getResourceAsStream("/keymap/" + locale + ".keymap");
      byte[] buf = new byte[is.available()];
      int bytesRead = 0;
      int size = buf.length;
      while (bytesRead < size)
      {
        bytesRead += is.read(buf, bytesRead, size - bytesRead);
      }
      
      String data = new String(buf, "UTF-8");
      for (int i=0 ; i<10 ; i++)
      {
        keyLabels[i] = data.substring(0, data.indexOf("\n")-1);
        data = data.substring(data.indexOf("\n")+1);
      }
      
      // For ar and he the labels are reversed character by character and rightToLeft is set; any
      // other locale clears it.
      if (locale.equals("ar") || locale.equals("he"))
      {
        rightToLeft = true;
        for (int i=0 ; i<10 ; i++)
        {
          keyLabels[i] = new StringBuffer(keyLabels[i]).reverse().toString();
        }
      }
      else rightToLeft = false;
      
      try
      {
        is.close();
      }
      catch (Exception e)
      {
        // oh well
      }
      
      try
      {
        is = getClass().getResourceAsStream("/keymap/" + locale + "-U.keymap");
        // If an earlier load left the two tables shared, a new array is made so the Unicode labels
        // do not overwrite keyLabels.
        if (keyLabelsUnicode == keyLabels) keyLabelsUnicode = new String[10];
        buf = new byte[is.available()];
        bytesRead = 0;
        size = buf.length;
        while (bytesRead < size)
        {
          bytesRead += is.read(buf, bytesRead, size - bytesRead);
        }
        
        data = new String(buf, "UTF-8");
        for (int i=0 ; i<10 ; i++)
        {
          keyLabelsUnicode[i] = data.substring(0, data.indexOf("\n")-1);
          data = data.substring(data.indexOf("\n")+1);
        }
        
        if (locale.equals("ar") || locale.equals("he"))
        {
          rightToLeft = true;
          for (int i=0 ; i<10 ; i++)
          {
            keyLabelsUnicode[i] = new StringBuffer(keyLabelsUnicode[i]).reverse().toString();
          }
        }
        else rightToLeft = false;
      }
      catch (RuntimeException re)
      {
        // No Unicode keymap: both names refer to the same table, which hasSeparateKeymap detects.
        keyLabelsUnicode = keyLabels;
      }
      finally
      {
        try
        {
          is.close();
        }
        catch(Exception ioe)
        {
          // oh well
        }
      }
    }
    catch (EOFException eofe)
    {
      return true;
    }
    catch (RuntimeException re)
    {
      System.out.println("Keymap for " + locale + " not found");
      return false;
    }
    catch (IOException ioe)
    {
      System.out.println("Keymap for " + locale + " not found");
      return false;
    }
    finally
    {
      try
      {
        is.close();
      }
      catch(Exception ioe)
      {
        // oh well
      }
    }
    
    return true;
  }
  
  /**
   * Returns false only when the file is missing or its first read fails; later read errors are
   * printed and still return true, keeping the entries read so far.
   */
  private boolean loadLanguage(String locale)
  {
    entries.removeAllElements();
    
    boolean endOfFile = false;
    InputStream resource = null;
    if ((resource = getClass().getResourceAsStream("/lang/" + locale + ".lang")) == null)
    {
      System.out.println("Couldn't find " + locale + ".lang");
      return false;
    }
    try
    {
      InputStreamReader locIn = new InputStreamReader(resource, "UTF-8");
      StringBuffer line = new StringBuffer(500);
      int c = 0;
      boolean lastCharWasNewLine = true;
      try
      {
        c = locIn.read();
      }
      catch (IOException ioe)
      {
        ioe.printStackTrace();
        return false;
      }
      while (!endOfFile)
      {
        // Collects one line up to \r, \n or end of input.
        while (c != '\n' && c != '\r')
        {
          if (c == -1)
          {
            endOfFile = true;
            break;
          }
          lastCharWasNewLine = false;
          line.append((char)c);
          c = locIn.read();
        }
        // With CRLF text the \n after a line end is swallowed by setting lastCharWasNewLine, and a
        // second break in a row adds an empty entry, so each physical line, blank or not, becomes
        // one entry; e.g. "a\r\n\r\nb" gives "a", "", "b".
        if (line.length() == 0 && !endOfFile)
        {
          if (lastCharWasNewLine)
          {
            entries.addElement("");
            lastCharWasNewLine = false;
          }
          else lastCharWasNewLine = true;
          c = locIn.read();
          continue;
        }
        // A non-empty last line without a trailing break is still stored; an empty one at end of
        // input ends the loop without adding an entry.
        if (line.length() != 0 || !endOfFile)
        {
          entries.addElement(line.toString());
          line.setLength(0);
          c = locIn.read();
          if (endOfFile) break;
        }
        else
        {
          break;
        }
      }
      
      locIn.close();
    }
    catch (RuntimeException re)
    {
      re.printStackTrace();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return true;
  }
  
  public static void updateLocale()
  {
    // init must have run first, since the old locale is dereferenced here.
    String oldLocale = locale;
    locale = System.getProperty("microedition.locale");
    
    // Nothing reloads when the locale is unchanged, ignoring case.
    if (!oldLocale.equalsIgnoreCase(locale))
    {
      for (int i=0 ; i<10 ; i++)
      {
        keyLabels[i] = "";
        keyLabelsUnicode[i] = "";
      }
      
      // skipKeymaps means English labels are already primary, so no alternate English tables are
      // loaded; it also becomes true when the fallback ended at English.
      boolean skipKeymaps = locale.startsWith("en");
      // Load the keymap
      if (!instance.loadKeymap(locale))
      {
        if (locale.length() > 2)
        {
          if (!instance.loadKeymap(locale.substring(0,2)))
          {
            instance.loadKeymap("en");
            skipKeymaps = true;
          }
        }
        else
        {
          instance.loadKeymap("en");
          skipKeymaps = true;
        }
      }
      
      if (!skipKeymaps) loadKeymaps();
      
      // On older platforms the first label of each loaded table loses its first character; the
      // Unicode table is trimmed only when separate, so a shared table is not cut twice.
      if (!newPlatform)
      {
        keyLabels[0] = keyLabels[0].substring(1);
        if (hasSeparateKeymap()) keyLabelsUnicode[0] = keyLabelsUnicode[0].substring(1);
        // Alternates are trimmed only when loadKeymaps ran in this call, since tables left from an
        // earlier locale were already trimmed.
        if (!skipKeymaps && altKeyLabels != null)
        {
          altKeyLabels[0] = altKeyLabels[0].substring(1);
          altKeyLabelsUnicode[0] = altKeyLabelsUnicode[0].substring(1);
        }
      }
      
      if (!instance.loadLanguage(locale))
      {
        if (locale.length() > 2)
        {
          if (!instance.loadLanguage(locale.substring(0,2)))
          {
            instance.loadLanguage("en");
          }
        }
        else
        {
          instance.loadLanguage("en");
        }
      }
      
      // Texts elsewhere are rebuilt only after a real locale change.
      Twitter2.reloadTexts();
    }
  }
  
  /**
   * Synchronized so concurrent calls do not interleave their writes to the static tables.
   */
  public static synchronized void init()
  {
    String platform = System.getProperty("com.sonyericsson.java.platform");
    try
    {
      if (platform != null)
      {
        // The version is read after the first three characters; e.g. "XX-8.5.1" gives major 8,
        // minor 5 and sets newPlatform, while "XX-8.4.2" leaves it false. A value with fewer than
        // two dots throws and only prints a message.
        int dot1 = platform.indexOf(".");
        int majorVersion = Integer.parseInt(platform.substring(3,dot1));
        int dot2 = platform.indexOf(".", dot1+1);
        int minorVersion = Integer.parseInt(platform.substring(dot1+1, dot2));
        
        if (majorVersion > 8 || (majorVersion == 8 && minorVersion >= 5))
        {
          newPlatform = true;
        }
      }
    }
    catch (RuntimeException re)
    {
      System.out.println("Error parsing " + platform);
    }
    catch (Exception e)
    {
      System.out.println("Error parsing " + platform);
    }
    
    if (instance == null)
    {
      // The instance lets instance methods use getClass to load resources.
      instance = new LanguageResources();
    }
    
    locale = System.getProperty("microedition.locale");
    
    for (int i=0 ; i<10 ; i++)
    {
      keyLabels[i] = "";
      keyLabelsUnicode[i] = "";
    }
    
    boolean skipKeymaps = locale.startsWith("en");
    // Load the keymap
    if (!instance.loadKeymap(locale))
    {
      if (locale.length() > 2)
      {
        if (!instance.loadKeymap(locale.substring(0,2)))
        {
          instance.loadKeymap("en");
          skipKeymaps = true;
        }
      }
      else
      {
        instance.loadKeymap("en");
        skipKeymaps = true;
      }
    }
    
    // Alternate English tables are loaded only when the locale's own non-English keymap was found.
    if (!skipKeymaps) loadKeymaps();
    
    if (!newPlatform)
    {
      keyLabels[0] = keyLabels[0].substring(1);
      if (hasSeparateKeymap()) keyLabelsUnicode[0] = keyLabelsUnicode[0].substring(1);
      if (altKeyLabels != null)
      {
        altKeyLabels[0] = altKeyLabels[0].substring(1);
        altKeyLabelsUnicode[0] = altKeyLabelsUnicode[0].substring(1);
      }
    }
    
    // Same fallback as the keymap: full locale, then two characters, then English.
    if (!instance.loadLanguage(locale))
    {
      if (locale.length() > 2)
      {
        if (!instance.loadLanguage(locale.substring(0,2)))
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
  
  public static boolean isNewPlatform()
  {
    return newPlatform;
  }
  
  public static boolean isRightToLeft()
  {
    return rightToLeft;
  }
}
