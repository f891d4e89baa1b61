/*
 * A reusable character buffer; its append calls return the same item so that calls can be chained.
 */
package unnamed;

/**
 * A growable run of characters; the append calls change this item and return it.
 */
public class TextItem
{
  /**
   * Count of valid characters; chars beyond it are stale leftovers from earlier contents.
   */
  public short length;
  private char[] chars;

  public TextItem()
  {
    chars = new char[16];
  }

  public char charAt(int index)
  {
    return chars[index];
  }

  /** Empties the item for reuse. */
  public TextItem clear()
  {
    // Keeps the array, so refilling a cleared item allocates nothing unless it outgrows the old
    // capacity.
    length = 0;
    return this;
  }

  public TextItem append(String s)
  {
    for( int i = 0; i < s.length(); i++ )
    {
      put(s.charAt(i));
    }
    return this;
  }

  public TextItem append(TextItem t)
  {
    for( int i = 0; i < t.length; i++ )
    {
      put(t.chars[i]);
    }
    return this;
  }

  public TextItem appendInt(int value)
  {
    return append(Integer.toString(value));
  }

  private void put(char c)
  {
    if( length == chars.length )
    {
      // Doubles the capacity when it is full: the 17th character grows the array from 16 to 32.
      char[] more = new char[length * 2];
      System.arraycopy(chars, 0, more, 0, length);
      chars = more;
    }
    chars[length++] = c;
  }

  public String toString()
  {
    return new String(chars, 0, length);
  }
}
