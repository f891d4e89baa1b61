/*
 * Holds several kinds of record in one class, chosen by kind: a fixed-point 3D vector, a transform
 * whose fields act as a 3x4 matrix in transformPoint, a bounding sphere with an offset point, and
 * a resource entry that decodes a table of objects from a stream. The manager instance from the
 * default constructor branch caches entries in its 44-element children array. getChild builds a
 * missing entry with reader.createNode; group entries first fetch their dependency entries through
 * loadChildren. load then runs a state machine that decodes each value with readValue, and
 * back-references resolve across the dependency entries' slots before this entry's temporary
 * table.
 */
import java.util.Vector;

// ===== Resource manager with an object cache =====
public final class SceneNode {
    /**
     * In the manager this is the entry cache indexed by getChild; in a group entry it holds the
     * dependency entries whose slots readValue searches, in order, for back-references.
     */
    public SceneNode[] children;
    /**
     * Meaning depends on role: x/y/z for vectors; matrix cells in transformPoint; during load,
     * positionX is the slot count, positionY the next slot to fill, depth the temp table size,
     * extent the next temp index, and readIndex the getObject cursor.
     */
    public int positionX, positionY, depth, boundsSq, readIndex, radiusSq, scaleA, scaleD, extent, scaleE, scaleF;

    /**
     * Load state as used by load and getChild: 0 not loaded, 1 queued or about to seek, 2 or 3
     * from the leading flag, 4 reading values, 6 fully loaded.
     */
    public byte state;
    public byte kind;
    /**
     * Index into archive.values giving the stream position that load seeks to when starting from
     * state 1.
     */
    public short entry;
    /**
     * Stream behind every read helper; load sets it only while decoding and clears it afterwards.
     */
    public Player2 reader;
    /**
     * Number of used entries in childArray, or in children for a group entry; transformPoint also
     * uses it as a matrix cell.
     */
    public int childCount;
    public boolean dirty;
    /**
     * Point tested by isInBounds and written by computeDelta.
     */
    public SceneNode offset;

    /**
     * Every value decoded during load, stored in read order so later data can refer back to it;
     * dropped once loading finishes.
     */
    public Object[] tempSlots;

    /**
     * Final decoded objects of a loaded entry, returned by getObject and reached by other entries'
     * back-references.
     */
    public Object[] slots;

    public SceneNode[] childArray;

    public Player2 archive;

    public SceneNode parentNode, nodeX, nodeY;

    public Actor attachment, extraAttachment;

    // Constructors
    public SceneNode(int x, int y, int z, int type) {
        this.kind = (byte) type;
        this.positionX = x;
        this.positionY = y;
        this.depth = z;
    }

    /**
     * Kind 2 copies only the three coordinates; every other kind also copies extent, matching
     * assign.
     */
    public SceneNode(SceneNode source, int type) {
        this.kind = (byte) type;
        if (type != 2) {
            depth = source.depth; positionX = source.positionX; positionY = source.positionY; extent = source.extent;
            return;
        }
        positionX = source.positionX; positionY = source.positionY; depth = source.depth;
    }

    /**
     * Builds a sphere record: depth is the inner radius, positionX the outer radius (inner plus
     * padding), and boundsSq and readIndex their squares in 16.16 fixed point. For example, inner
     * 2.0 (0x20000) gives boundsSq 4.0 (0x40000).
     */
    public SceneNode(int inner, int padding, int capacity, SceneNode source, int type) {
        this.kind = (byte) type;
        childArray = null;
        depth = inner;
        boundsSq = (int)(((long)inner * inner) >> 16);
        positionY = padding;
        positionX = inner + padding;
        int outer = positionX;
        readIndex = (int)(((long)outer * outer) >> 16);
        extent = source.positionY;
        // The offset point is a kind-2 copy of a vector obtained from Player2, so it does not
        // share storage with that vector.
        offset = new SceneNode(Player2.obtainVector(), 2);
        if (capacity > 0) childArray = new SceneNode[capacity];
    }

    public SceneNode(int type) {
        this.kind = (byte) type;
        switch (type) {
            case 0:
                state = 0;
                return;
            case 1:
                scaleA = positionX = childCount = scaleF = scaleD = positionY = 0;
                readIndex = scaleE = radiusSq = depth = extent = boundsSq = 0;
                return;
            case 2:
                positionX = positionY = depth = 0;
                return;
            case 3:
                childArray = null;
                depth = boundsSq = positionY = positionX = readIndex = extent = 0;
                offset = new SceneNode(2);
                return;
            case 4:
                // Kind 4 owns four separate zero vectors, so writes to one never show up in
                // another.
                nodeY = new SceneNode(2);
                nodeX = new SceneNode(2);
                parentNode = new SceneNode(2);
                offset = new SceneNode(2);
                positionY = 0;
                return;
            case 5:
                depth = positionX = positionY = extent = 0;
                return;
            default:
                // resource manager instance: 44 cached slots and its own reader
                children = new SceneNode[44];
                // A positionY of -1 makes getChild use the plain entry ids for slots 11 and 12.
                depth = -1;
                positionY = -1;
                reader = new Player2(new NullTermBytes().decode(Player2.findResource("simsbowling").data), 40);
                return;
        }
    }

    /**
     * Clears dirty on this node and, recursively, on the first childCount entries of childArray,
     * undoing what computeDelta sets.
     */
    public void invalidate() {
        this.dirty = false;
        for (int i = 0; i < childCount; i++) childArray[i].invalidate();
    }

    /**
     * Leaves an identity transform for transformPoint: the diagonal cells scaleA, scaleD and
     * radiusSq become 1 << scale, and all other cells, including translation, become 0.
     */
    public void reset(int scale) {
        this.scaleA = this.scaleD = this.radiusSq = 1 << scale;
        this.positionX = childCount = scaleF = positionY = 0;
        this.readIndex = scaleE = depth = extent = boundsSq = 0;
    }

    public Object getObject(int i) {
        // Passing -1 reads objects in sequence; getChild resets readIndex to 0 each time it
        // returns the entry.
        if (i == -1) i = readIndex++;
        return slots[i];
    }

    /**
     * Each square is shifted before summing, so with 16.16 coordinates and f 16 the sum stays in
     * 16.16 and is less likely to overflow int.
     */
    public int squaredLength(int f) {
        long lx = positionX, ly = positionY, lz = depth;
        return (int)((lx * lx) >> f) + (int)((ly * ly) >> f) + (int)((lz * lz) >> f);
    }

    /**
     * Sums, in 16.16 fixed point, the squared distance from offset to the axis-aligned box bounded
     * by box.node (upper) and box.pointA (lower); an axis inside the box adds nothing. The sphere
     * touches the box when this stays within boundsSq.
     */
    public boolean isInBounds(Player2 box) {
        int distSq = 0;
        SceneNode upper = box.node, lower = box.pointA;
        int px = offset.positionX, py = offset.positionY, pz = offset.depth;
        if (px > upper.positionX) { int d = px - upper.positionX; distSq += (int)(((long)d * d) >> 16); }
        else if (px < lower.positionX) { int d = px - lower.positionX; distSq += (int)(((long)d * d) >> 16); }
        if (py > upper.positionY) { int d = py - upper.positionY; distSq += (int)(((long)d * d) >> 16); }
        else if (py < lower.positionY) { int d = py - lower.positionY; distSq += (int)(((long)d * d) >> 16); }
        if (pz > upper.depth) { int d = pz - upper.depth; distSq += (int)(((long)d * d) >> 16); }
        else if (pz < lower.depth) { int d = pz - lower.depth; distSq += (int)(((long)d * d) >> 16); }
        return distSq <= boundsSq;
    }

    // Variable-length short: the low bit of each byte marks a following byte
    private short readVarShort() {
        // The first byte gives bits 0-6 through an arithmetic shift, so a negative final byte
        // sign-extends. For bytes 0x03 and 0x04: v = 1 with the continue bit set, then 1 | (4 << 6
        // & -128) = 257, and 0x04 has no continue bit, so the result is 257.
        byte b = readByte();
        int v = b >> 1;
        if ((b & 1) != 0) {
            b = readByte();
            v = (v & 127) | (b << 6 & -128);
            if ((b & 1) != 0)
                v = (v & 16383) | (readByte() << 13 & -16384);
        }
        return (short) v;
    }

    public void releaseSlot(int slotId) {
        SceneNode node = children[slotId];
        // Only a loaded entry (state 6) or one still queued or loading (any state other than 0 and
        // 6) needs work; an entry in state 0 is just dropped from the cache.
        if (node != null && (node.isLoaded() || (node.state != 6 && node.state != 0)))
            if (node.state == 6 || node.state == 0) {
                node.slots = null;
                node.state = 0;
            } else {
                // A queued entry is removed from the shared queue so it is not loaded after
                // release.
                Player2.root.queue.removeElement(node);
                node.state = 0;
            }
        children[slotId] = null;
        System.gc();
    }

    public void load() {
        // The archive field holds the context that supplies the stream and entry table for this
        // node.
        Player2 ctx = archive;
        ctx.openStream();
        Player2 active = ctx.stream;
        // Only a fresh request seeks; a resumed load keeps the stream where it is.
        if (state == 1) active.seekTo(ctx.values[entry]);
        reader = active;
        // A true flag moves to state 2, which skips both decoding stages and leaves the entry
        // without slots.
        if (state == 1) state = (byte)(readBoolean() ? 2 : 3);
        int count = 0;
        if (state == 3) {
            int n = readInt();
            // These leading shorts are consumed but not kept.
            for (int i = 0; i < n; i++) readShort();
            int sz = readInt();
            count = sz;
            positionX = sz; slots = new Object[sz];
            depth = readInt(); tempSlots = new Object[depth];
            // extent restarts the temp index used by readValue, and positionY restarts the fill
            // position, so the back-reference numbering begins at 0 for each entry.
            extent = positionY = 0;
            state = 4;
        }
        if (state == 4) {
            // count comes from the header read just above, so this loop fills slots only when the
            // header stage ran in the same call.
            while (positionY < count) {
                slots[positionY] = readValue((byte) 0, true, true);
                positionY++;
            }
            readIndex = 0; tempSlots = null;
            state = 6;
        }
        reader = null;
        if (Player2.enabled) Runtime.getRuntime().gc();
    }

    public boolean isLoaded() {
        return state == 6;
    }

    // Code 0 reads a new value, 1 is null, anything else refers back to an already read value
    public Object readValue(byte fixedType, boolean dynamic, boolean share) {
        short code = readShort();
        if (code == 0) {
            // When dynamic is false the caller fixes the type and no type byte is read, as for the
            // metrics and sprite of a glyph sheet.
            byte t = dynamic ? readByte() : fixedType;
            // The temp index is reserved before the value's contents are read, so nested values
            // read inside it get later indexes and the outer value keeps its own.
            int idx = extent++;
            Object[] arr = tempSlots;
            Object val = switch (t) {
                case -6 -> new Integer(readInt());
                case -4 -> new Short(readShort());
                case -3 -> new Byte(readByte());
                case -2 -> new Boolean(readBoolean());
                case 1 -> { Sprite sprite = new Sprite(1); sprite.readState(this); yield sprite; }
                case 2 -> { Animation animation = new Animation(2); animation.readState(this); yield animation; }
                case 3 -> { Animation animation = new Animation(1); animation.readState(this); yield animation; }
                case 4 -> {
                    SpriteData data = new SpriteData(1);
                    if (data.mode != 1) data.parse(this);
                    else data.parseCompact(this);
                    yield data;
                }
                // Length is three bytes per counted item plus 4; a count of 2 reads 10 bytes.
                case 5 -> readBytes(((readShort() * 3) + 4));
                case 6 -> {
                    GlyphSheet sheet = new GlyphSheet();
                    sheet.metrics = (short[]) readValue((byte) 7, false, false);
                    sheet.sprite = (Sprite2) readValue((byte) -21, true, false);
                    yield sheet;
                }
                // Reads eight shorts per count, so a count of 3 gives 24.
                case 7 -> readShortArray(readShort() << 3);
                case 8 -> Player2.readBlock(this);
                case 9 -> { Player2 node = new Player2(39); node.load(this); yield node; }
                case 10 -> { Player2 node = new Player2(17); node.load(this); yield node; }
                case 11 -> { Animation animation = new Animation(3); animation.readState(this); yield animation; }
                case 12 -> {
                    SpriteData data = new SpriteData(0);
                    if (data.mode != 1) data.parse(this);
                    else data.parseCompact(this);
                    yield data;
                }
                case 13 -> { short[] shortArray = new short[2]; shortArray[0] = readShort(); shortArray[1] = readShort(); yield shortArray;}
                // Each byte is masked to 0-255 before widening, so these three values are never
                // negative.
                case 14 -> { short[] shortArray = new short[3]; shortArray[0] = ((short)(readByte() & 0xFF)); shortArray[1] = ((short)(readByte() & 0xFF)); shortArray[2] = ((short)(readByte() & 0xFF)); yield shortArray;}
                case 15 -> { Player2 node = new Player2(33); node.load(this); yield node; }
                // Only the first entry of charMap is read; the rest stay zero.
                case 16 -> { Player2 fontData = new Player2(31); fontData.patternKeys = (short[]) readValue((byte) 7, false, false); fontData.charMap = new short[readInt()]; fontData.charMap[0] = readShort(); yield fontData; }
                case 17 -> { Element element = new Element(1); element.readState(this); yield element; }
                case 18 -> { Element element = new Element(3); element.readState(this); yield element; }
                case 19 -> readShortArray(readShort());
                case 20 -> { Animation animation = new Animation(0); animation.readState(this); yield animation; }
                case 21 -> { NullTermBytes shortString = new NullTermBytes(); short length = readShort(); shortString.bytes = null; shortString.bytes = readBytes(length); yield shortString;}
                case 22 -> { Sprite sprite = new Sprite(2); sprite.readState(this); yield sprite; }
                case 23 -> { Sprite sprite = new Sprite(3); sprite.readState(this); yield sprite; }
                case 24 -> { Sprite sprite = new Sprite(0); sprite.readState(this); yield sprite; }
                case 25 -> { BowlingScene scene = new BowlingScene(0); scene.readState(this); yield scene; }
                default -> null;
            };
            arr[idx] = val;
            return val;
        }
        if (code == 1) return null;
        // Back-references start at code 2 and walk the dependency entries in order. For example,
        // with children holding 5 and 3 slots, code 9 gives 7, which passes the first child (7 - 5
        // = 2) and returns the second child's slots[2].
        short remaining = (short) (code - 2);
        int cnt = childCount;
        for (int i = 0; i < cnt; i++) {
            SceneNode child = children[i];
            if (child != null) {
                if (remaining < child.positionX)
                    return child.slots[remaining];
                remaining -= child.positionX;
            }
        }
        // An index beyond every dependency falls into this entry's own temp table, and one past
        // its size yields null.
        return (remaining < depth) ? tempSlots[remaining] : null;
    }

    public byte[] readBytes(int n) {
        Player2 s = reader;
        byte[] b = new byte[n];
        s.readFully(b, 0, n);
        return b;
    }

    public short readShort() { return readVarShort(); }

    public byte readByte() { return reader.getByteValue(); }

    public void setDefaults() {
        positionX = depth = positionY = extent = 0;
        // 0x10000000 is 1 << 28, the same scale that transformInto shifts its products by.
        depth = 0x10000000;
    }

    public boolean readBoolean() { return reader.getByteValue() != 0; }

    private short[] readShortArray(int n) {
        short[] values = new short[n];
        for (int i = 0; i < n; i++) values[i] = readVarShort();
        return values;
    }

    public int readInt() { return reader.getIntValue(); }

    /**
     * Multiplies each coordinate by factor and shifts right by shift using long arithmetic; factor
     * 0x8000 with shift 16 halves the vector.
     */
    public SceneNode scaled(int factor, int shift) {
        return Player2.obtainVector(
                (int)(((long)positionX * factor) >> shift),
                (int)(((long)positionY * factor) >> shift),
                (int)(((long)depth * factor) >> shift));
    }

    public SceneNode getChild(int i, boolean async) {
        SceneNode node = children[i];
        if (node == null) {
            switch (i) {
                case 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 13, 14, 15, 16, 19, 20:
                    node = reader.createNode(i);
                    break;
                case 11, 12:
                    int entryId = i;
                    if (-1 != positionY)
                        entryId = 44 + (positionY * 2) + (i - 11);
                    node = reader.createNode(entryId);
                    break;
                case 17:
                    // Group entries load their listed dependency slots first, so their
                    // back-references can reach those entries' objects.
                    node = loadChildren(i, 2, new int[]{0, 10}, async);
                    break;
                case 18:
                    node = loadChildren(i, 1, new int[]{17}, async);
                    break;
                case 21:
                    node = loadChildren(i, 2, new int[]{17, 18}, async);
                    break;
                case 31:
                case 32:
                    node = loadChildren(i, 4, new int[]{17, 18, 12, 9}, async);
                    break;
                case 22:
                case 23:
                case 24:
                case 25:
                case 26:
                case 27:
                case 28:
                case 29:
                case 30:
                case 33:
                case 34:
                case 35:
                case 36:
                case 37:
                case 38:
                case 39:
                case 40:
                case 41:
                    node = loadChildren(i, 3, new int[]{17, 18, 12}, async);
                    break;
                case 43:
                    node = loadChildren(i, 2, new int[]{17, 11}, async);
                    break;
            }
        }
        // Because of operator precedence this is true only for state 0: loaded entries and ones
        // already queued or loading are left alone.
        if (node.state != 6 && node.state != 0 ? false : true && !node.isLoaded()) {
            if (Player2.enabled) Runtime.getRuntime().gc();
            if (async) {
                Vector queue = Player2.root.queue;
                // Async requests are marked and queued on the shared queue instead of loading now;
                // sync requests load before returning.
                node.state = 1;
                queue.addElement(node);
            } else {
                node.state = 1;
                node.load();
            }
        }
        node.readIndex = 0;
        // The entry is cached even when it came from the cache, so later calls return the same
        // object.
        children[i] = node;
        return node;
    }

    public void transformInto(SceneNode out, int shift) {
        int px = positionX, py = positionY, pz = depth;
        int ex = extent, ey = -positionY, ez = -extent;
        // Products are in 28-bit fixed point, so each term is shifted by 28 before summing.
        out.positionX = (int)(((long)pz * ez) >> 28) - (int)(((long)px * ey) >> 28)
                - (int)(((long)ex * pz) >> 28) + (int)(((long)py * px) >> 28);
        out.positionY = (int)(((long)pz * pz) >> 28) - (int)(((long)py * ey) >> 28)
                + (int)(((long)ex * ez) >> 28) - (int)(((long)px * px) >> 28);
        out.depth = (int)(((long)pz * px) >> 28) - (int)(((long)ex * ey) >> 28)
                - (int)(((long)py * ez) >> 28) + (int)(((long)px * pz) >> 28);
        // The results are then shifted by 28 - shift, keeping shift fractional bits; shift 16
        // shifts by 12 and gives 16.16 results.
        int r = 28 - shift;
        out.positionX >>= r;
        out.positionY >>= r;
        out.depth >>= r;
    }

    private SceneNode loadChildren(int slotIndex, int numSlots, int[] slotTypes, boolean async) {
        // The group gets exactly numSlots dependencies, fetched in the listed order, and that
        // order is the order readValue searches for back-references.
        SceneNode group = reader.createNode(slotIndex);
        group.childCount = numSlots;
        group.children = new SceneNode[group.childCount];
        for (int i = 0; i < numSlots; i++) {
            int slot = slotTypes[i];
            group.children[i] = getChild(slot, async);
        }
        return group;
    }

    public void computeDelta(SceneNode mid, SceneNode delta) {
        int weight = extent;
        // offset is mid plus delta scaled by extent as a 16.16 factor: an extent of 0x8000 adds
        // half of delta.
        offset.positionX = mid.positionX + (int)(((long)delta.positionX * weight) >> 16);
        offset.positionY = mid.positionY + (int)(((long)delta.positionY * weight) >> 16);
        offset.depth = mid.depth + (int)(((long)delta.depth * weight) >> 16);
        // Marks the node changed; invalidate clears the mark again.
        dirty = true;
    }

    public boolean addChild(SceneNode src) {
        // No capacity check here: once childCount reaches the capacity given to the constructor,
        // the store throws ArrayIndexOutOfBoundsException.
        this.childArray[this.childCount++] = src;
        return true;
    }

    public SceneNode addedTo(SceneNode g) {
        // Returns a separate vector from Player2 and leaves both inputs unchanged, unlike
        // translate, which changes this node in place.
        return Player2.obtainVector(positionX + g.positionX, positionY + g.positionY, depth + g.depth);
    }

    public SceneNode translate(SceneNode g) {
        positionX += g.positionX; positionY += g.positionY; depth += g.depth;
        return this;
    }

    public SceneNode assign(SceneNode g) {
        // Mirrors the copy constructor: kind 2 copies three coordinates, every other kind also
        // copies extent.
        if (kind != 2) { depth = g.depth; positionX = g.positionX; positionY = g.positionY; extent = g.extent; return this; }
        positionX = g.positionX; positionY = g.positionY; depth = g.depth;
        return this;
    }

    /**
     * Applies the fields as a row-major 3x4 matrix: rows (scaleA, scaleF, readIndex | depth),
     * (positionX, scaleD, scaleE | extent), (childCount, positionY, radiusSq | boundsSq), with
     * products shifted by f. After reset(f) the point comes back unchanged.
     */
    public void transformPoint(SceneNode out, int px, int py, int pz, int f) {
        out.positionX = (int)(((long)scaleA  * px) >> f) + (int)(((long)scaleF * py) >> f)
                + (int)(((long)readIndex * pz) >> f) + depth;
        out.positionY = (int)(((long)positionX  * px) >> f) + (int)(((long)scaleD * py) >> f)
                + (int)(((long)scaleE * pz) >> f) + extent;
        out.depth = (int)(((long)childCount * px) >> f) + (int)(((long)positionY * py) >> f)
                + (int)(((long)radiusSq * pz) >> f) + boundsSq;
    }
}
