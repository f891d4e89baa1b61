import java.util.Vector;

/**
 * Base of every scene object. Kind 1 is a group: its members are ticked by update, and when it is
 * a loaded clip its members are kind-3 tracks. Kind 2 is a widget. Kind 3 is a track that animates
 * one property of its anchor widget from a keyframe track (Player2.newTrack layout).
 */
public class Element
{
  public byte kind;
  // [0..3] the value applied, [4..7] the base value stored when a clip starts
  public int[] slots;
  /**
   * 1 when the track's values are relative. getRect then adds the base values in slots 4..7.
   */
  public int hasOffset;
  public Vector members;
  public Widget anchor;
  public byte property;
  public short[] track;

  public Element(int kind)
  {
    this.kind = (byte)kind;
    slots = new int[8];
    if (kind == 1)
    {
      members = new Vector(0, 8);
    }
  }

  /**
   * Kind 1: a var-short count, then that many dynamic values (the tracks). Kind 3: the anchor
   * widget (dynamic), a byte property id, a boolean for relative values and a type-19 track.
   */
  public void readState(SceneNode reader)
  {
    if (kind == 1)
    {
      int n = reader.readShort();
      for (int i = 0; i < n; i++)
      {
        Element member = (Element)reader.readValue((byte)0, true, false);
        add(member);
        // The group takes the anchor of the first member that has a non-null one. Null members are
        // skipped by add.
        if (anchor == null && member != null)
        {
          anchor = member.anchor;
        }
      }
      return;
    }
    anchor = (Widget)reader.readValue((byte)0, true, false);
    property = reader.readByte();
    hasOffset = reader.readBoolean() ? 1 : 0;
    track = (short[])reader.readValue((byte)19, false, false);
  }

  public final void add(Element member)
  {
    if (member != null && !members.contains(member))
    {
      members.addElement(member);
    }
  }

  public final void remove(Element member)
  {
    members.removeElement(member);
  }

  /**
   * Registers this element with the scene's tick group.
   */
  public final void activate()
  {
    Player2.root.scene.cursor.add(this);
  }

  public final void deactivate()
  {
    Player2.root.scene.cursor.remove(this);
  }

  /**
   * Ticks every member; a copy is walked so members may leave the group while ticking.
   */
  public final void update(int time, int dt)
  {
    Element[] list = new Element[members.size()];
    members.copyInto(list);
    for (int i = 0; i < list.length; i++)
    {
      list[i].tick(time, dt);
    }
  }

  public void tick(int time, int dt)
  {
    if (kind == 1)
    {
      update(time, dt);
    }
  }

  /**
   * Moves every track of this clip that drives from over to target.
   */
  public final void attach(Widget target, Widget from)
  {
    for (int i = 0; i < members.size(); i++)
    {
      Element track = (Element)members.elementAt(i);
      if (track.anchor == from)
      {
        track.anchor = target;
      }
    }
    anchor = target;
  }

  /**
   * Length of a clip: the last key time over its tracks.
   */
  public final int length()
  {
    int end = 0;
    for (int i = 0; i < members.size(); i++)
    {
      short[] t = ((Element)members.elementAt(i)).track;
      // Key i's time sits at t[7 + i], so with t[0] keys the last time is t[6 + t[0]]. A track
      // with no keys adds nothing, and an empty group has length 0.
      if (t != null && t[0] > 0 && t[6 + t[0]] > end)
      {
        end = t[6 + t[0]];
      }
    }
    return end;
  }

  /**
   * Kind 1 applies each track at time; kind 3 reads the key values at time, stepping linearly
   * between keys, and hands them to the anchor. With begin set the anchor first stores its base
   * values.
   */
  public final void apply(int time, boolean begin)
  {
    if (kind == 1)
    {
      for (int i = 0; i < members.size(); i++)
      {
        ((Element)members.elementAt(i)).apply(time, begin);
      }
      return;
    }
    if (anchor == null || track == null)
    {
      return;
    }
    if (begin)
    {
      anchor.applyProperty(property, false, this);
    }
    // A time before the first key uses the first key's values.
    int key = Player2.findKey(time, track);
    if (key < 0)
    {
      key = 0;
    }
    Player2.getKeyValues(key, slots, 0, track);
    int next = key + 1;
    // Values are stepped only between a key and a strictly later next key. Example: keys at 100
    // and 300 holding 10 and 30 give 10 + 20 * 100 / 200 = 20 at time 200. The division truncates.
    if (next < track[0] && track[7 + next] > track[7 + key] && time > track[7 + key])
    {
      int[] to = new int[4];
      Player2.getKeyValues(next, to, 0, track);
      int span = track[7 + next] - track[7 + key];
      int at = time - track[7 + key];
      // Clamped so a value never passes the next key's value.
      if (at > span)
      {
        at = span;
      }
      // track[1] is the number of values per key. It must stay within 4, the size of both slots
      // 0..3 and the to array.
      for (int i = 0; i < track[1]; i++)
      {
        slots[i] += (to[i] - slots[i]) * at / span;
      }
    }
    // A negative track[3] scales the values up by that many bits. For example, -4 multiplies each
    // by 16.
    if (track[3] < 0)
    {
      for (int i = 0; i < track[1]; i++)
      {
        slots[i] <<= -track[3];
      }
    }
    anchor.applyProperty(property, true, this);
  }

  public void applyProperty(int key, boolean write, Element element)
  {
  }

  public final short[] getRect()
  {
    int[] s = slots;
    if (hasOffset != 0)
    {
      // The relative form adds the base half of slots to the applied half, and each sum is cut to
      // short.
      return Player2.makeShortQuad((short)(s[0] + s[4]), (short)(s[1] + s[5]), (short)(s[2] + s[6]), (short)(s[3] + s[7]));
    }
    return Player2.makeShortQuad((short)s[0], (short)s[1], (short)s[2], (short)s[3]);
  }

  public final void storeRect(short x, short y, short w, short h)
  {
    // Fills the base half that getRect adds when hasOffset is set.
    slots[4] = x;
    slots[5] = y;
    slots[6] = w;
    slots[7] = h;
  }
}
