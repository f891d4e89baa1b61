import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes the bowling game's resource archive with placeholder data, in the format the engine reads.
 * Run: java tools/ArchiveBuilder.java OUTDIR  (writes OUTDIR/simsbowling and OUTDIR/sb.0, sb.1 ...)
 *
 * Format, as SceneNode and Player2 (kinds 24 and 40) read it; all ints big-endian:
 * - Resource "simsbowling": the archive name (Latin-1, then a 0). Chunk n is the resource "/" + name + "." + n.
 * - The chunks are one stream cut every CHUNK bytes: int chunkSize, int totalSize, var-short entry count,
 *   then one int offset per entry (absolute in the stream), then the entries.
 * - Entry: byte 0, int 0 (no extra var-shorts), int slotCount, int tempCount, then slotCount dynamic values.
 * - Var-short: bit 0 of each byte says another byte follows; 7 bits a byte, the last byte carries the sign.
 * - Value: var-short code 0 = new (then a type byte where the reader is dynamic), 1 = null,
 *   2 + k = the k-th slot of the dependency bundles in order, then the k-th new value of this entry.
 * Payloads (SceneNode.readValue and the readers it calls):
 * - 5 palette: var-short n, PNG PLTE payload (3n) + its CRC; 7 short[8n]: var-short n, 8n var-shorts;
 *   19 short[n]: var-short n, n var-shorts; 8 byte[]: int n, bytes; 9 int table: int n, n ints;
 *   21 string: var-short length, the bytes with their ending 0.
 * - Widget base: var-short x, y, w, h, byte (bit 0 visible). 20 text: base, string (21), font (15), byte align,
 *   var-short (unused), boolean multi-line. 3 image: base, dynamic Sprite2, byte stretch bits.
 *   11 frame: image fields, dynamic frame source, int frame.
 * - 15 font: type-16 metrics, dynamic type-6 glyph sheet, byte spacing. 16: type-7 glyph metrics, int char map size,
 *   var-short line height. 6 glyph sheet: type-7 metrics, dynamic Sprite2. Metrics, 8 shorts per glyph or frame:
 *   x, y, exact width, height, bearing, 0, advance, char code (glyphs sorted by code).
 * - 2 rect: base, boolean filled, var-short RGB565. 10 sound: int format (0 = audio/x-wav), int length, the bytes.
 * - 1/22/23/24 Sprite: widget base, byte id, var-short n, n dynamic child widgets in sibling order.
 * - 17 Element (clip): var-short n, n dynamic kind-3 tracks (none in these placeholders).
 * - 12 SpriteData: int length, an 8-bit indexed PNG (a palette swap replaces its PLTE payload and CRC).
 * - 25 BowlingScene text box: Sprite fields, dynamic caret widget, dynamic text, var-short max length, 3 booleans.
 */
public class ArchiveBuilder {
	static final String NAME = "sb";
	static final int CHUNK = 16384, W = 240, H = 320, BUNDLES = 54;

	/**
	 * Bundles: ids, then "slot[-slot]=kind[:arg]". Dependencies are SceneNode.getChild's; a ref:D slot is the
	 * same slot of dependency bundle D (texts of the current language). Unlisted slots are null, unlisted
	 * bundles empty. The comments name the code that reads each bundle and the casts it makes.
	 */
	static final String[] TABLE = {
		"0: 0=loading 2=font",                                   // BS.advanceQueue: (Sprite) 0, (Animation) 1
		"3: 0-16=snd",                                            // Sprite3.playMusic: (Player2) sound grp
		"1: 0=aims:0 1=aims:41 2=aims:680 3=spread:6 4=tbl:9 5=spread:117 6=spread:27",  // Player2.loadTables kind 26
		"5-8: 0=gfx",                                            // Player2.loadTables: graphics kinds, get(-1)
		"11,44,46,48,50,52: 248-349=str",                        // in-game texts, read through 43
		"12,45,47,49,51,53: 0-63=str",                           // menu texts, read through the screens
		"13-16: 0=tbl:style",                                    // Player2.loadStyle: values {mirror, style}
		"17: 0=fref 30-31=tbl:9 32=tbl:mood",                    // 0: the font for 22-43; mood kind 14: (Player2) 30-32
		"22-41: 0=screen 16-63=ref:12",                          // MenuScreen: (Sprite) 0, (Animation) 1-4, bank 12
		"33: 5=box",                                             // name entry (MenuScreen kind 11): BowlingScene(0)
		// BowlingScene (loadResources, updateBackdrop, showPopup, setLabelText), Player2 (loadTables kind 8, label):
		// (Sprite) 4 14 15 23 24 167 168 170 172 243 246 247, (Element) 5-7 11-13 16-22 215-217, (Animation) 8-10
		// 171 173-214 244 245, (Widget) 219, (Sprite2) 165 242, (byte[]) 238-241, (Player2) 218, texts 253-289 334-
		// The result view's root (4) holds its background (where the lane view goes), text and buttons; the
		// replays view's root (23) its background (24).
		// The HUD's root (243) holds its panels (246) and its yes/no buttons (247).
		"43: 4=kids:14.8.9.10 5-7=clip 8=txt 9-10=img 11-13=clip 14-15=spr 16-22=clip 24=spr 23=kids:24"
			+ " 165=pic 167-168=spr 170=spr 171=frm 172=spr 173-183=frm 184-214=img 215-217=clip 218=tbl:view"
			+ " 219=img 238-241=pal 242=pic 243=kids:246.247 244-245=img 246=hud 247=buttons 248-349=ref:11",
	};

	static final Map<Integer, int[]> DEPS = new HashMap<>();
	static {
		DEPS.put(17, new int[] {0, 10});
		DEPS.put(18, new int[] {17});
		DEPS.put(21, new int[] {17, 18});
		DEPS.put(31, new int[] {17, 18, 12, 9});
		DEPS.put(32, new int[] {17, 18, 12, 9});
		for (int id : new int[] {22, 23, 24, 25, 26, 27, 28, 29, 30, 33, 34, 35, 36, 37, 38, 39, 40, 41})
			DEPS.put(id, new int[] {17, 18, 12});
		DEPS.put(43, new int[] {17, 11});
	}

	/** A value: its type code and payload; a value used twice is written once per bundle, then referred to. */
	static final class V {
		final int type;
		final Body body;
		Entry owner;
		int tempIndex;

		V(int type, Body body) {
			this.type = type;
			this.body = body;
		}
	}

	interface Body {
		void write(Entry e);
	}

	/** One bundle being written. */
	static final class Entry {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final List<V[]> deps = new ArrayList<>();
		int temps;

		/**
		 * Only the low 8 bits are written, so negative values wrap.
		 */
		void u8(int v) { out.write(v); }

		void i32(int v) { u8(v >>> 24); u8(v >>> 16); u8(v >>> 8); u8(v); }

		void raw(byte[] b) { out.write(b, 0, b.length); }

		/**
		 * Low 7-bit group first, each shifted up one with bit 0 set when a byte follows; the
		 * arithmetic shift leaves the sign in the last byte. 100 gives 0xC9 0x00, -1 gives 0xFE,
		 * 0xffff gives 0xFF 0xFF 0x06. Three bytes hold -1048576 to 1048575; beyond that high bits
		 * are lost.
		 */
		void vs(int v) {
			if (v >= -64 && v < 64) {
				u8(v << 1);
			} else if (v >= -8192 && v < 8192) {
				u8((v & 127) << 1 | 1);
				u8(v >> 7 << 1);
			} else {
				u8((v & 127) << 1 | 1);
				u8((v >> 7 & 127) << 1 | 1);
				u8(v >> 14 << 1);
			}
		}

		/**
		 * Codes: 1 null, 2 + k for the k-th slot of all dependency bundles in order (null slots
		 * count too), then this entry's own new values by tempIndex. Values match by identity, not
		 * content.
		 */
		void val(V v, boolean dynamic) {
			if (v == null) { vs(1); return; }
			if (v.owner == this) { vs(2 + depSlots() + v.tempIndex); return; }
			int base = 0;
			for (V[] d : deps) {
				for (int i = 0; i < d.length; i++)
					if (d[i] == v) { vs(2 + base + i); return; }
				base += d.length;
			}
			vs(0);
			if (dynamic) u8(v.type);
			// Owner and index are set before the body is written, so a value is numbered ahead of
			// the values inside it. A value written by an earlier bundle that is not a dependency
			// is written again here.
			v.owner = this;
			v.tempIndex = temps++;
			v.body.write(this);
		}

		int depSlots() {
			int n = 0;
			for (V[] d : deps) n += d.length;
			return n;
		}
	}

	static final V[][] slots = new V[BUNDLES][];
	static final V[] shared = new V[4];   // font; per bundle: sound, blank picture, frame sheet

	public static void main(String[] args) throws IOException {
		File dir = new File(args.length > 0 ? args[0] : ".");
		dir.mkdirs();
		// Rows run in order: ref and fref read slots built by earlier rows, and a later row for a
		// bundle adds to its slots.
		for (String row : TABLE) {
			// Only the first colon splits, so kind:arg cells keep theirs.
			String[] head = row.split(":", 2);
			for (int id : ids(head[0])) slots[id] = build(id, head[1].trim().split(" +"));
		}
		byte[][] body = new byte[BUNDLES][];
		byte[] empty = null;
		for (int id = 0; id < BUNDLES; id++) {
			if (slots[id] == null) {
				// All empty bundles share this one array, which lets the index below store it
				// once.
				if (empty == null) empty = entry(new Entry(), new V[0]);
				body[id] = empty;
				continue;
			}
			Entry e = new Entry();
			// The dependency order fixes the reference numbering; a bundle without slots adds no
			// numbers.
			for (int d : DEPS.getOrDefault(id, new int[0])) e.deps.add(slots[d] != null ? slots[d] : new V[0]);
			body[id] = entry(e, slots[id]);
		}
		// Header and index, then each distinct entry once.
		Entry all = new Entry();
		all.vs(BUNDLES);
		// The header is measured here, then discarded: two ints, the count (one byte while BUNDLES
		// < 64) and an int per offset, so the first entry sits at 8 + 1 + 216 = 225.
		int at = 8 + all.out.size() + 4 * BUNDLES;
		all.out.reset();
		// Keyed by array identity, as byte[] has no content equality, so only the shared empty
		// body is stored once for many ids.
		Map<byte[], Integer> placed = new HashMap<>();
		List<byte[]> order = new ArrayList<>();
		int[] offset = new int[BUNDLES];
		for (int id = 0; id < BUNDLES; id++) {
			Integer p = placed.get(body[id]);
			if (p == null) { placed.put(body[id], p = at); order.add(body[id]); at += body[id].length; }
			offset[id] = p;
		}
		all.i32(CHUNK);
		all.i32(at);
		all.vs(BUNDLES);
		for (int o : offset) all.i32(o);
		for (byte[] b : order) all.raw(b);
		byte[] data = all.out.toByteArray();
		// A 20000-byte stream would give sb.0 of 16384 bytes and sb.1 of 3616.
		for (int n = 0; n * CHUNK < data.length; n++)
			write(new File(dir, NAME + "." + n), data, n * CHUNK, Math.min(CHUNK, data.length - n * CHUNK));
		byte[] name = (NAME + "\0").getBytes("ISO-8859-1");
		write(new File(dir, "simsbowling"), name, 0, name.length);
	}

	static byte[] entry(Entry e, V[] s) {
		for (V v : s) e.val(v, true);
		byte[] values = e.out.toByteArray();
		Entry h = new Entry();
		// Values are written first, since the temp count in this header is known only afterwards;
		// the slot count includes null slots.
		h.u8(0);
		h.i32(0);
		h.i32(s.length);
		h.i32(e.temps);
		h.raw(values);
		return h.out.toByteArray();
	}

	static void write(File f, byte[] b, int off, int len) throws IOException {
		try (FileOutputStream o = new FileOutputStream(f)) {
			o.write(b, off, len);
		}
	}

	static int[] ids(String s) {
		List<Integer> l = new ArrayList<>();
		for (String p : s.split(",")) {
			String[] r = p.trim().split("-");
			for (int i = Integer.parseInt(r[0]); i <= Integer.parseInt(r[r.length - 1]); i++) l.add(i);
		}
		return l.stream().mapToInt(Integer::intValue).toArray();
	}

	/** Fills a bundle's slots from its table row. */
	static V[] build(int id, String[] cells) {
		// Starts from the slots earlier rows gave this bundle.
		List<V> s = new ArrayList<>(slots[id] != null ? java.util.Arrays.asList(slots[id]) : List.of());
		// Sound, blank picture and frame sheet are shared within one bundle only; the font in
		// shared[0] is shared by all.
		shared[1] = shared[2] = shared[3] = null;
		List<String> parents = new ArrayList<>();
		for (String c : cells) {
			String[] kv = c.split("=");
			String[] ka = kv[1].split(":");
			for (int i : ids(kv[0])) {
				while (s.size() <= i) s.add(null);
				switch (ka[0]) {
				// The very object in bundle D's slot, so it is written as a reference where D is a
				// dependency, or anew otherwise. D needs more than i slots.
				case "ref": s.set(i, slots[Integer.parseInt(ka[1])][i]); break;
				case "str": s.set(i, str("T" + id + "." + i)); break;
				case "loading": {
					// This kind fills slots 0 and 1 wherever it is listed.
					V text = text(id, 1, 0, H / 2 - 10, W, 20);
					s.set(0, sprite(1, 0, 0, 0, W, H, text));
					while (s.size() < 2) s.add(null);
					s.set(1, text);
					break;
				}
				case "screen": {
					V[] kids = {text(id, 1, 0, 0, W, 20), text(id, 2, 0, 24, W, H - 48), text(id, 3, 0, H - 20, W / 2, 20),
						text(id, 4, W / 2, H - 20, W / 2, 20)};
					s.set(0, sprite(1, 0, 0, 0, W, H, kids));
					for (int k = 0; k < 4; k++) { while (s.size() <= k + 1) s.add(null); s.set(k + 1, kids[k]); }
					break;
				}
				case "gfx":
					// Replaces every slot given so far with the 18 character graphics.
					s.clear();
					s.addAll(gfx());
					break;
				case "kids":
					// Deferred to the loop below, so the children may be named later in the row.
					parents.add(i + ":" + ka[1]);
					break;
				default:
					s.set(i, make(id, i, ka[0], ka.length > 1 ? ka[1] : null));
				}
			}
		}
		// A sprite whose children are other slots of the bundle (kids:a.b.c), made once those exist.
		for (String c : parents) {
			String[] k = c.split("[:.]");
			V[] kids = new V[k.length - 1];
			for (int j = 1; j < k.length; j++) kids[j - 1] = s.get(Integer.parseInt(k[j]));
			s.set(Integer.parseInt(k[0]), sprite(1, 0, 0, 0, W, H, kids));
		}
		return s.toArray(new V[0]);
	}

	static V make(int id, int slot, String kind, String arg) {
		switch (kind) {
		case "snd": return sound();
		case "font": return font();
		// Needs bundle 0 built first; this is the same object the labels take, so bundles
		// depending on 17 refer to the font by slot.
		case "fref": return slots[0][2];
		case "spr": return sprite(1, 0, 0, 0, W, H);
		case "box": {
			// BowlingScene.readState kind 0: Sprite fields, caret widget, text, scale (the name's 6 bytes in
			// option.bin0), shift, shift lock, digits only.
			V caret = new V(2, e -> { base(e, 0, 0, 2, 20); e.u8(1); e.vs(0xffff); });
			V name = label("", 0, 0, 200, 20);
			// Id 0 and no children end the Sprite fields; then caret, text, max length 6 and three
			// false booleans.
			return new V(25, e -> { base(e, 20, 100, 200, 24); e.u8(0); e.vs(0); e.val(caret, true); e.val(name, true);
				e.vs(6); e.u8(0); e.u8(0); e.u8(0); });
		}
		case "txt": return text(id, slot, 0, 0, W, 20);
		case "img": return image(0, 0, 8, 8, blank());
		case "pic": return pic(W, H, 4, null, false);
		case "frm": return frame(0, 0, 8, 8, sheet());
		case "clip": return new V(17, e -> e.vs(0));
		// Themes 0 to 3: slots 238 to 241 get themes 2, 3, 0 and 1.
		case "pal": return palette(slot % 4);
		case "spread": {
			// The AI's spreads (prepareThrow): every spread, percent and frame band the same; the score
			// thresholds (tbl:9) stay 0, so every player is in the top tier.
			byte[] b = new byte[Integer.parseInt(arg)];
			java.util.Arrays.fill(b, (byte) 16);
			return bytes(b);
		}
		case "aims": return aims(Integer.parseInt(arg));
		case "tbl":
			if (arg.equals("style")) return ints(0, 0);
			if (arg.equals("view")) return view();
			if (arg.equals("mood")) return moods();
			return ints(new int[Integer.parseInt(arg)]);
		case "hud": {
			// BS.loadResources kind 8: child 0 a Sprite whose child 0 is an Animation; child 1 a Sprite with
			// Animations at 1 to 3.
			V lane = sprite(1, 0, 0, 0, W, H, image(0, 0, 8, 8, blank()));
			V track = sprite(1, 0, 0, 0, W, H, image(0, 0, 8, 8, blank()), image(0, 0, 8, 8, blank()),
				image(0, 0, 8, 8, blank()), image(0, 0, 8, 8, blank()));
			return sprite(1, 0, 0, 0, W, H, lane, track);
		}
		case "buttons":
			// Options panel, a left-right list (type 23); BS.handleEvent kind 8 tells its buttons apart by id 22 and 23.
			return sprite(23, 0, 0, H - 40, W, 40, sprite(1, 22, 0, 0, W / 2, 40, text(id, slot, 0, 0, W / 2, 20)),
				sprite(1, 23, W / 2, 0, W / 2, 40, text(id, slot, 0, 0, W / 2, 20)));
		}
		throw new IllegalArgumentException(kind);
	}

	/** Character graphics (Player2.loadTables): 3 Animations, a short[], 6 short[], then twice a Sprite2 and 3 palettes. */
	static List<V> gfx() {
		List<V> l = new ArrayList<>();
		// Slots 0-2 are images over pics 0, 1, 0; 3-9 short arrays; 10 and 14 the pics; 11-13 and
		// 15-17 palettes 0-2. The images come first, so the pics are written inside them and slots
		// 10 and 14 become references.
		V[] pics = {pic(16, 16, 4, null, false), pic(16, 16, 4, null, false)};
		for (int i = 0; i < 3; i++) l.add(image(0, 0, 16, 16, pics[i % 2]));
		for (int i = 0; i < 7; i++) l.add(shorts(new short[4]));
		for (int i = 0; i < 2; i++) {
			l.add(pics[i]);
			for (int j = 0; j < 3; j++) l.add(palette(j));
		}
		return l;
	}

	/** The silent sound shared by the slots of a bundle: a WAV of 0.1 s, 8 kHz, 8-bit mono. */
	static V sound() {
		if (shared[1] != null) return shared[1];
		int n = 800;
		byte[] w = new byte[44 + n];
		System.arraycopy("RIFF----WAVEfmt ".getBytes(), 0, w, 0, 16);
		// Little-endian (offset, value) pairs of the WAV header: RIFF size 36 + n = 836, fmt size
		// 16, PCM with 1 channel, 8000 Hz, 8000 bytes/s, block align 1 with 8 bits, data size n.
		int[] le = {4, 36 + n, 16, 16, 20, 0x10001, 24, 8000, 28, 8000, 32, 0x80001, 40, n};
		for (int i = 0; i < le.length; i += 2)
			for (int k = 0; k < 4; k++) w[le[i] + k] = (byte) (le[i + 1] >> 8 * k);
		System.arraycopy("data".getBytes(), 0, w, 36, 4);
		// 0x80 is silence in unsigned 8-bit PCM.
		java.util.Arrays.fill(w, 44, w.length, (byte) 0x80);
		return shared[1] = new V(10, e -> { e.i32(0); e.i32(w.length); e.raw(w); });
	}

	/**
	 * AI aim tables (Player2.loadTables, prepareThrow): centred aims (0x80 bytes); the 41 and 680 keys are the
	 * pin layouts prepareThrow looks up (more than 3 standing, 4 only with the head pin; symmetric or not),
	 * sorted for its search. 42 layouts are symmetric: the head pin with 1, 2 and 4 ({0,1,2,4}) is left out.
	 */
	static V aims(int keys) {
		// Records of 4, 10 or 18 bytes; the key fills the first two, big-endian, the rest stays
		// 0x80.
		int rec = keys == 0 ? 4 : keys == 41 ? 10 : 18;
		byte[] b = new byte[keys == 0 ? 16 : keys * rec];
		java.util.Arrays.fill(b, (byte) 0x80);
		int k = 0;
		// Bit i of p is pin i, pin 0 the head pin; pins 1/2, 3/5, 7/8 and 6/9 mirror. Of 848
		// layouts with over 3 pins, 722 remain once 4-pin ones need the head pin; 42 are
		// symmetric, less 23 gives 41, and the other 680 fill the large table. Rising p keeps keys
		// sorted.
		for (int p = 0; p < 1024 && keys > 0; p++) {
			int n = Integer.bitCount(p);
			boolean sym = pin(p, 1) == pin(p, 2) && pin(p, 3) == pin(p, 5) && pin(p, 7) == pin(p, 8) && pin(p, 6) == pin(p, 9);
			if (n > 3 && (n != 4 || pin(p, 0) == 1) && sym == (keys == 41) && p != 23) {
				b[k * rec] = (byte) (p >> 8);
				b[k++ * rec + 1] = (byte) p;
			}
		}
		return bytes(b);
	}

	static int pin(int p, int i) {
		return p >> i & 1;
	}

	static V str(String s) {
		return new V(21, e -> { e.vs(s.length() + 1); for (char c : s.toCharArray()) e.u8(c); e.u8(0); });
	}

	static V text(int id, int slot, int x, int y, int w, int h) {
		return label("T" + id + "." + slot, x, y, w, h);
	}

	static V label(String text, int x, int y, int w, int h) {
		V s = str(text);
		V f = slots[0] != null ? slots[0][2] : font();
		// Multi-line when taller than 20.
		return new V(20, e -> { base(e, x, y, w, h); e.val(s, false); e.val(f, false); e.u8(0); e.vs(0); e.u8(h > 20 ? 1 : 0); });
	}

	static void base(Entry e, int x, int y, int w, int h) {
		e.vs(x); e.vs(y); e.vs(w); e.vs(h); e.u8(1);
	}

	static V sprite(int type, int id, int x, int y, int w, int h, V... kids) {
		return new V(type, e -> { base(e, x, y, w, h); e.u8(id); e.vs(kids.length); for (V k : kids) e.val(k, true); });
	}

	static V image(int x, int y, int w, int h, V pic) {
		return new V(3, e -> { base(e, x, y, w, h); e.val(pic, true); e.u8(0); });
	}

	static V frame(int x, int y, int w, int h, V sheet) {
		V pic = blank();
		return new V(11, e -> { base(e, x, y, w, h); e.val(pic, true); e.u8(0); e.val(sheet, true); e.i32(0); });
	}

	/**
	 * The mood's change for each reason of Player2.applyMood (24 reasons, the same for the three mood
	 * levels): good throws and games raise it, fouls, gutters, misses, poor games and a week away lower it.
	 */
	static V moods() {
		int[] byReason = {0, 20, 10, 5, 5, 15, 10, 20, 50, 50, 10, 30, 30, 0, -20, -5, -5, -10, -20, 10, 20, 30, 10, 0};
		int[] v = new int[72];
		// 72 = 24 reasons x 3 levels, a reason's levels adjacent: entries 3 to 5 are reason 1's
		// 20.
		for (int i = 0; i < v.length; i++) v[i] = byReason[i / 3];
		return ints(v);
	}

	static V bytes(byte[] b) { return new V(8, e -> { e.i32(b.length); e.raw(b); }); }

	static V ints(int... v) { return new V(9, e -> { e.i32(v.length); for (int x : v) e.i32(x); }); }

	static V shorts(short[] v) { return new V(19, e -> { e.vs(v.length); for (short x : v) e.vs(x); }); }

	static V metrics(short[] m) { return new V(7, e -> { e.vs(m.length >> 3); for (short x : m) e.vs(x); }); }

	/** The blank picture shared by one bundle's images. */
	static V blank() {
		if (shared[2] == null) shared[2] = pic(8, 8, 4, null, false);
		return shared[2];
	}

	/** A blank strip of 40 frames of 8x8, 8 to a row, for the frame Animations. */
	static V sheet() {
		if (shared[3] == null) {
			short[] m = new short[40 * 8];
			// Frame i sits at column i % 8, row i / 8, with code i: frame 9 is at (8, 8).
			for (int i = 0; i < 40; i++) cell(m, i, i % 8 * 8, i / 8 * 8, 8, 8, 8, i);
			V p = blank();
			V ms = metrics(m);
			shared[3] = new V(6, e -> { e.val(ms, false); e.val(p, true); });
		}
		return shared[3];
	}

	static void cell(short[] m, int i, int x, int y, int w, int h, int adv, int code) {
		short[] c = {(short) x, (short) y, (short) w, (short) h, 0, 0, (short) adv, (short) code};
		System.arraycopy(c, 0, m, i * 8, 8);
	}

	/** Font: chars 32 to 126 as blank boxes, 6x10 cells on a 16-column sheet. */
	static V font() {
		if (shared[0] != null) return shared[0];
		int n = 95;
		short[] m = new short[n * 8];
		byte[] px = new byte[96 * 60];
		for (int i = 0; i < n; i++) {
			// 16 cells of 6 px a row over 6 rows make the 96 x 60 sheet; glyph 0 (space) stays
			// blank, the others get a 5 x 8 box of index 1.
			int x = i % 16 * 6, y = i / 16 * 10;
			cell(m, i, x, y, 5, 10, 6, 32 + i);
			for (int yy = 1; yy < 9 && i > 0; yy++)
				for (int xx = 0; xx < 5; xx++) px[(y + yy) * 96 + x + xx] = 1;
		}
		V ms = metrics(m);
		V pic = pic(96, 60, 2, px, true);
		// ms is written new in data and as a reference in the sheet, so it appears once per
		// bundle.
		V data = new V(16, e -> { e.val(ms, false); e.i32(3 + n); e.vs(10); });
		V sheet = new V(6, e -> { e.val(ms, false); e.val(pic, true); });
		return shared[0] = new V(15, e -> { e.val(data, false); e.val(sheet, true); e.u8(1); });
	}

	/**
	 * Lane view table (BS.projectPoint, 55 ints = 11 rows of y and four x edges, near to far): a plain
	 * perspective over the 240x320 screen, so that projected points land on it.
	 */
	static V view() {
		int[] t = new int[55];
		for (int r = 0; r < 11; r++) {
			int half = 100 - 8 * r, gutter = 10 - r / 2;
			// Row r: y, outer left, inner left, inner right, outer right; the gutter narrows by 1
			// every two rows.
			t[r * 5] = 200 - 12 * r;
			t[r * 5 + 1] = 216 - half - gutter;
			t[r * 5 + 2] = 216 - half;
			t[r * 5 + 3] = 216 + half;
			t[r * 5 + 4] = 216 + half + gutter;
		}
		return ints(t);
	}

	static int[] colours(int theme) {
		int g = 0x40 + 0x30 * theme;
		// Index 0 is a grey rising 0x30 per theme, 0x40 to 0xD0 for themes 0 to 3 (theme 4 would
		// wrap); then black, mid grey, white.
		return new int[] {g << 16 | g << 8 | g, 0, 0x808080, 0xffffff};
	}

	static V palette(int theme) {
		byte[] p = plte(colours(theme));
		CRC32 crc = new CRC32();
		// The CRC covers type and payload as a PNG chunk's does, so payload and CRC can replace a
		// picture's PLTE data unchanged.
		crc.update("PLTE".getBytes(), 0, 4);
		crc.update(p);
		return new V(5, e -> { e.vs(4); e.raw(p); e.i32((int) crc.getValue()); });
	}

	static byte[] plte(int[] c) {
		byte[] p = new byte[c.length * 3];
		for (int i = 0; i < c.length; i++) { p[i * 3] = (byte) (c[i] >> 16); p[i * 3 + 1] = (byte) (c[i] >> 8); p[i * 3 + 2] = (byte) c[i]; }
		return p;
	}

	/** A SpriteData: an 8-bit indexed PNG, all pixels index 0 unless px is given; index 0 clear if t0. */
	static V pic(int w, int h, int n, byte[] px, boolean t0) {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		png.write(0x89); png.write('P'); png.write('N'); png.write('G');
		png.write(13); png.write(10); png.write(26); png.write(10);
		Entry ih = new Entry();
		// Width, height, bit depth 8, colour type 3 (indexed), then default compression and filter
		// and no interlace.
		ih.i32(w); ih.i32(h); ih.u8(8); ih.u8(3); ih.u8(0); ih.u8(0); ih.u8(0);
		chunk(png, "IHDR", ih.out.toByteArray());
		int[] c = colours(0);
		int[] pal = new int[n];
		// n must be at most 4, the colours there are.
		System.arraycopy(c, 0, pal, 0, n);
		chunk(png, "PLTE", plte(pal));
		// A tRNS of one 0 makes index 0 fully transparent; the other indexes stay opaque.
		if (t0) chunk(png, "tRNS", new byte[] {0});
		// Each row is filter byte 0 (none) then w indexes; px, when given, needs w * h bytes.
		byte[] raw = new byte[(w + 1) * h];
		for (int y = 0; y < h; y++)
			if (px != null) System.arraycopy(px, y * w, raw, y * (w + 1) + 1, w);
		Deflater d = new Deflater(9);
		d.setInput(raw);
		d.finish();
		byte[] buf = new byte[raw.length + 64];
		int len = d.deflate(buf);
		d.end();
		byte[] z = new byte[len];
		System.arraycopy(buf, 0, z, 0, len);
		chunk(png, "IDAT", z);
		chunk(png, "IEND", new byte[0]);
		byte[] b = png.toByteArray();
		return new V(12, e -> { e.i32(b.length); e.raw(b); });
	}

	static void chunk(ByteArrayOutputStream o, String type, byte[] data) {
		Entry c = new Entry();
		c.i32(data.length);
		c.raw(type.getBytes());
		c.raw(data);
		CRC32 crc = new CRC32();
		// The CRC skips the length and covers type and data only.
		crc.update(c.out.toByteArray(), 4, data.length + 4);
		c.i32((int) crc.getValue());
		o.write(c.out.toByteArray(), 0, c.out.size());
	}
}
