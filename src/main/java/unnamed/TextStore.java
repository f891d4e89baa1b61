package unnamed;

import java.io.IOException;

import javax.microedition.midlet.MIDlet;

/**
 * The text table, resource 519, in UTF-8 lines: the language count, then for each language a
 * line "code fontIndex textCount" followed by its texts, one a line. Text 0 names the language.
 */
public class TextStore
{
  private static String[] codes;
  private static int[] fontIndex;
  private static String[][] texts;
  private static int current = -1;
  private static int revision;

  /** The language count: the table's first line. */
  public static int parseCount(byte[] table)
  {
    int count = 0;
    // Reads digits up to the first non-digit: "3" gives 3, and a table not starting with a digit
    // gives 0.
    for( int i = 0; i < table.length && table[i] >= '0' && table[i] <= '9'; i++ )
    {
      count = count * 10 + table[i] - '0';
    }
    return count;
  }

  public static void init(MIDlet midlet) throws IOException
  {
    String[] lines = split(new String(PlatformUtil.readResource(519), "UTF-8"));
    // Only ASCII digits are read, so the platform encoding used by getBytes does not matter here.
    int count = parseCount(lines[0].getBytes());
    codes = new String[count];
    fontIndex = new int[count];
    texts = new String[count][];
    int line = 1;
    for( int lang = 0; lang < count; lang++ )
    {
      // The head's spaces become line breaks so split can cut it: "a 1 40" gives a, 1 and 40.
      String[] head = split(lines[line++].replace(' ', '\n'));
      codes[lang] = head[0];
      fontIndex[lang] = Integer.parseInt(head[1]);
      texts[lang] = new String[Integer.parseInt(head[2])];
      for( int id = 0; id < texts[lang].length; id++ )
      {
        // Lines are taken in order, so each language's text count must match its lines, or the
        // table runs out.
        texts[lang][id] = lines[line++];
      }
    }
  }

  /** The lines of s; a last line needs no line end. */
  static String[] split(String s)
  {
    java.util.Vector parts = new java.util.Vector();
    int start = 0;
    // "a\nb" and "a\nb\n" both give a and b. An empty line stays, and a '\r' before a line end
    // stays in the line.
    for( int end; (end = s.indexOf('\n', start)) >= 0; start = end + 1 )
    {
      parts.addElement(s.substring(start, end));
    }
    if( start < s.length() )
    {
      parts.addElement(s.substring(start));
    }
    String[] out = new String[parts.size()];
    parts.copyInto(out);
    return out;
  }

  /**
   * The saved language when it is valid; otherwise -1-n, n being the language of the phone's
   * locale (or 0), which means the player should choose.
   */
  public static int readLanguage(int saved) throws IOException
  {
    if( saved >= 0 && saved < codes.length )
    {
      return saved;
    }
    String locale = System.getProperty("microedition.locale");
    for( int lang = 0; locale != null && lang < codes.length; lang++ )
    {
      // The first code the locale starts with wins.
      if( locale.startsWith(codes[lang]) )
      {
        // Language 0 gives -1 and language 2 gives -3. The result is also -1 when nothing matches.
        return -1 - lang;
      }
    }
    return -1;
  }

  public static TextItem readText(int lang, int id, TextItem reuse)
  {
    TextItem item = (reuse == null) ? new TextItem() : reuse.clear();
    return item.append(texts[lang][id]);
  }

  public static TextItem readText(int id, TextItem reuse)
  {
    // current is -1 until setLanguage succeeds, and before that this throws.
    return readText(current, id, reuse);
  }

  /** Makes lang the current language; the revision moves only when the texts change. */
  public static boolean setLanguage(int lang)
  {
    if( lang < 0 || lang >= texts.length )
    {
      return false;
    }
    if( lang != current )
    {
      current = lang;
      // Callers can compare getRevision values to see that the language changed.
      revision++;
    }
    return true;
  }

  public static int getRevision()
  {
    return revision;
  }

  /** The language the texts are set to. */
  public static int getLanguage()
  {
    return current;
  }

  public static int getFontIndex(int lang)
  {
    return fontIndex[lang];
  }
}
