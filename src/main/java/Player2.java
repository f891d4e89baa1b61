/*
 * A single class whose byte tag `kind`, set by every constructor, decides which of many roles an
 * instance plays. With kind 29 it is a record-store file that reads and writes big-endian values
 * through a byte buffer behind a 4-byte CRC-32 header. With kind 24 it is a chunked jar resource
 * stream. With kind 27 it runs the match: the aim/throw state machine that raises scene events.
 * Other kinds are players that score rolls onto GameState2 cards, lifetime stats (kind 36), mood
 * (kind 14), the options record, AI aim tables (kind 26), a font, a sound channel and a save
 * manager. Most instance methods reach shared state through the static `root`, whose `scene` holds
 * the match, stats, options, replay index, cheats and resource banks. Static helpers cover 16.16
 * fixed-point math, keyframe tracks, object pools and zero-terminated byte text.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class Player2 extends DataPipe {
  /**
   * Index of the top free entry in vectorPool; obtainVector pops while it is 0 or more and
   * otherwise allocates a fresh node. The static block starts it at -1.
   */
  public static int vectorPoolTop;
  public SceneNode transform;
  public static byte[] linkTableA;
  /**
   * Per-slot, per-file save requests as flushSaves reads them: column 0 is the match state file, 1
   * the options file, 2 the replay file. Kind 38 allocates one slot row of three flags.
   */
  public boolean[][] pendingSaves;
  public Player2 poorThresholds;
  public int mark;
  public int[] records;
  public GlyphSheet font;
  /**
   * Role selector, fixed at construction; almost every method branches on it, so the same field
   * names hold unrelated data in different roles.
   */
  public byte kind;
  /**
   * For a player, the bit mask carried into the next roll (bit n for pin n). For the options
   * record, a short written first to the options file; 191 is its default, and 0 is what
   * setSoundOn(false) leaves.
   */
  public short pinState;
  public Player2 owner;
  public Player2[] channels;
  public byte[] rawBuffer;
  public int laneSpan;
  public InputStream resourceStream;
  public GameState2 game;
  public static BowlingScene mainScene;
  public boolean flagged;
  /**
   * Shared by several roles: the match's stored aim word during replays, a player's number, the
   * stats' count of 1000-point games, and the recorder's pin-buffer size.
   */
  public int savedState;
  public boolean[] newUnlocks;
  public SoundClip clip;
  /**
   * For a kind-29 file, the high-water mark of written bytes. For a kind-24 stream, the chunk
   * size. For a player, 1 marks a player whose aim prepareThrow generates from the AI tables.
   */
  public int limit;
  public int stepTime;
  public byte category;
  public BowlingScene scene;
  public int curveBias;
  /**
   * For a kind-24 stream, the read offset inside the current chunk, which openChunk resets to 0.
   * For players and the match, the play mode copied from the options.
   */
  public int position;
  public int[] values;
  public int ballMass;
  public boolean ready;
  public int startDepth;
  public Player2 scoreThresholds;
  /**
   * For a kind-24 stream, the number of the chunk now open. For a kind-29 file, the record's size.
   * For a match or player, the style value that picks a resource bank in loadStyle.
   */
  public int index;
  public int previous;
  public short[] patternKeys;
  public int slideFactor;
  public static int[] scratchInts;
  public GameState2 secondGame;
  public Actor actor;
  public SceneNode node;
  public short previousPins;
  /**
   * Pool popped by obtainTransform from transformPoolTop downward; when the top is below 0, a new
   * node is made instead.
   */
  public static SceneNode[] transformPool;
  public int[] spareVariance;
  public int[] splitPercent;
  public static Sprite2 sharedSprite;
  public static boolean spareFlag;
  /**
   * Parent index of each entry, walked by reachesRoot; -1 ends the chain. With the table set
   * below, 2 leads to 0, 0 leads to 1, and 1 leads to -1.
   */
  public static byte[] parentLinks;
  public boolean[] unlocked;
  public Vector queue;
  public int count;
  public Player2 stream;
  public boolean replaying;
  public boolean pending;
  public byte[][] spriteFrames;
  public Player2 menuObject;
  public Player2 fontData;
  public boolean firstTurn;
  public NullTermBytes name;
  public static int transformPoolTop;
  public int counter;
  public Sprite2[] sprites;
  public static Object lock;
  public Animation[] animations;
  public Player2 moodDeltas;
  public short[][] shapes;
  public boolean skipped;
  public SoundPlayer soundPlayer;
  public int thirdMark;
  public Animation marker;
  public static boolean defaultOn;
  public int sampleFrames;
  public HandlerPool bank;
  public int baseIndex;
  /**
   * For the match, the state of the throw cycle. Values 1 to 4 are the aiming steps (isAiming,
   * advanceAim), 5 means the ball is rolling (launch), and 6 means an aim is being generated
   * (prepareThrow). 13 and 14 follow a roll, 15 is set when the card is over or a replay is
   * loaded, and 16 shows a replay preview. The states that wait on the scene are each entered with
   * a sendEvent call.
   */
  public int state;
  public static SimsBowling app;
  public static byte[] linkTableB;
  public Player2 slotRecord;
  public Player2 mood;
  /**
   * For the match, the packed aim word: bits 24..31 read by topByte, 16..23 by highByte, 8..15 by
   * midByte, 0..7 by lowByte. For a kind-29 file it is the cursor, counted from the start of the
   * buffer, header included. For mood it is the 0..1000 mood value; for stats, the medal level
   * saved before the latest game.
   */
  public int status;
  public boolean active;
  public boolean fresh;
  public int pinSpacing;
  public static SceneNode[] vectorPool;
  public static boolean enabled = true;
  public SceneNode pointA;
  public int rollDamping;
  public SimsBowling host;
  public GameState2 thirdGame;
  public Player2 soundManager;
  public int pinRadius;
  public int sampleCount;
  public SceneNode pointC;
  /**
   * For stats, games played per mode. For the recorder, pin samples, five ints per pin (see
   * pinSlot). For AI tables, the frame thresholds for each variance band.
   */
  public int[] gamesPlayed;
  public byte[] stateBytes;
  public int spin;
  /**
   * For stats, the last five scores of each of the three modes (index mode*5+0..4, oldest first),
   * -1 when empty. For AI tables, the base spread for each tier.
   */
  public int[] history;
  public static SimsBowling appInstance;
  public int cleanGames;
  public int[] baseVariance;
  public int[] variancePercent;
  public short[] charMap;
  /**
   * Three flags per mode at mode*3+0..2 for the bronze, silver and gold thresholds in awardMedal.
   */
  public boolean[] medals;
  public static Image sharedImage;
  public int[] extraValues;
  /**
   * Holds the scene, the random generator state (counter), the sound manager and the menu object
   * for the static helpers and for every instance.
   */
  public static Player2 root;
  public static Object registry;
  /**
   * For a kind-29 file: 0 opens the record for reading, 1 or 2 for writing, and close stores the
   * buffer only when this is not 0.
   */
  public byte loadMode;
  public SceneNode bundle;

  static {
    scratchInts = new int[8];
    byte[] pathTable = { -1, -1, 7, 0, 1, 7, 0, 6, 0 };
    byte[] iconTable = { 9, 21, 23, 21, 25, 21, 25, 25, 5, 23, 23, 25, 23, 5, 23, 23, 23, 9, 23, 21, 25, -1, 9, 21,
        23, 16, 9, 23, 21 };
    byte[] linkTable = { -1, 7, -1, 11, 3, 9, 2, -1, -1, -1, 11, -1, 10, 9 };
    byte[] laneTable = { -1, 0, 5, 5, 5, -1, 0, 0, 0, 5, 5 };
    byte[] menuLinks = { -1, -1, -1, -1, -1, 16, -1, 4, 21, -1, -1, 7, -1, -1, -1, -1, -1, -1, -1, 7, -1, -1, -1,
        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 0, -1, 7, -1, -1, -1, 7, -1, -1, -1, -1, -1 };
    SceneNode[] vectors = new SceneNode[100];
    for (int i = 0; i < 100; i++) {
      vectors[i] = new SceneNode(2);
    }
    vectorPool = vectors;
    vectorPoolTop = -1;
    SceneNode[] smallPool = new SceneNode[20];
    for (int i = 0; i < 20; i++) {
      smallPool[i] = new SceneNode(1);
    }
    SceneNode[] transforms = new SceneNode[50];
    for (int i = 0; i < 50; i++) {
      transforms[i] = new SceneNode(5);
    }
    transformPool = transforms;
    transformPoolTop = -1;
    defaultOn = true;
    byte[] emptyLinks = { -1, -1, -1, -1, -1, -1, -1 };
    byte[] thirdLinks = { 2, 2, -1, 0 };
    linkTableB = thirdLinks;
    byte[] firstLinks = { -1, -1, -1, 1 };
    linkTableA = firstLinks;
    byte[] layoutTable = { 4, 5, 4, 6, -1, -1, -1, -1, 6, 5, 5, 5, 5, 6, 6 };
    // Only this table and linkTableA and linkTableB stay reachable after class setup; reachesRoot
    // walks parentLinks.
    byte[] parents = { 1, -1, 0, 1 };
    parentLinks = parents;
    byte[] pairTable = { 1, -1 };
    byte[] tripleTable = { -1, -1, -1 };
    lock = new Object();
    spareFlag = false;
  }

  /**
   * Builds a date record in the kind-15 layout (values[0] year, [1] month, [2] day) with the time
   * fields zeroed. read uses it to rebuild the date saved with the mood so that dayNumber can
   * compare it with today.
   */
  private Player2(int month, int day, int year, int type) {
    this.kind = (byte) type;
    values = new int[6];
    values[1] = month;
    values[2] = day;
    values[0] = year;
    values[3] = 0;
    values[4] = 0;
    values[5] = 0;
  }

  /**
   * For kind 35 the text comes from the resource bank whose id is in resources.depth. Each known
   * bank id gives a base object number, and index is added to it; for example, bank 43 with index
   * 2 fetches object 336. An id not listed keeps base at -1. Other kinds return name.
   */
  public final NullTermBytes label() {
    if (this.kind != 35) {
      return name;
    }
    SceneNode resources = root.scene.resources;
    int base = -1;
    int bankId = resources.depth;
    SceneNode textBank = resources.getChild(bankId, true);
    if (bankId == 22) {
      base = 25;
    }
    if (bankId == 43) {
      base = 334;
    }
    if (bankId == 37) {
      base = 18;
    }
    if (bankId == 28) {
      base = 22;
    }
    return (NullTermBytes) textBank.getObject(base + index);
  }

  /**
   * On the stats record (kind other than 14) this updates best scores, totals, history, medals and
   * unlocks, then forwards the same game to the mood record. On the mood record (kind 14) it turns
   * medals, perfect games, wins and score bands into mood changes through applyMood.
   */
  private void recordGame(int mode, GameState2 result, boolean won) {
    if (this.kind != 14) {
      int score = result.current;
      int clean = 1;
      previous = -1;
      // The medal level is taken before awardMedal runs, so the mood branch and hasNews can
      // compare it with the level after this game.
      status = medalLevel(mode);
      if (mode == 0 || mode == 2 || mode == 1) {
        // Only a strictly higher score replaces the record. previous keeps the beaten record, or
        // -1 when nothing was beaten, and the card is kept as that mode's best game.
        if (records[mode] < score) {
          previous = records[mode];
          records[mode] = score;
          switch (mode) {
            case 0:
              game = result;
              break;
            case 1:
              secondGame = result;
              break;
            case 2:
              thirdGame = result;
              break;
            default:
              break;
          }
          // setDirty only records a pending save while the match is a streak, target or timed
          // game.
          root.scene.saveData.setDirty(true);
        }
        gamesPlayed[mode]++;
        values[mode] += score;
        // keep the last five scores of each mode
        for (int i = 1; i < 5; i++) {
          // Shifts the mode's five history cells one place toward the front, so the oldest score
          // drops out. For mode 1, cells 6..9 move to 5..8 and the new score goes to cell 9.
          history[i - 1 + mode * 5] = history[mode * 5 + i];
        }
        history[mode * 5 + 4] = score;
        switch (mode) {
          case 0:
            // Same thresholds that medalScore reports for each mode and tier.
            awardMedal(mode, score, 150, 200, 250);
            break;
          case 1:
            awardMedal(mode, score, 150, 250, 500);
            break;
          case 2:
            awardMedal(mode, score, 100, 200, 300);
            break;
          default:
            break;
        }
      }
      if (mode == 1) {
        // In mode 1, mark keeps the highest counts[0] of any card recorded.
        int best = result.counts[0];
        if (best > mark) {
          mark = best;
        }
      }
      if (mode == 0) {
        // A mode 0 game counts as clean only when each of frames 0..9 has a first mark of 10 (a
        // strike code from applyRoll) or a second mark of 11 (a spare code). The first open frame
        // ends the check.
        for (int frameNo = 0; frameNo <= 9; frameNo++) {
          if (result.markAt(frameNo, 0) != 10 && result.markAt(frameNo, 1) != 11) {
            clean = 0;
            break;
          }
        }
        if (clean != 0) {
          cleanGames++;
        }
      }
      // A 300 game raises the perfect-game count and unlocks entry 2. newUnlocks marks entries
      // unlocked by this game, which hasNews reports.
      if (mode == 0 && score == 300) {
        count++;
        if (!unlocked[2]) {
          unlocked[2] = true;
          newUnlocks[2] = true;
        }
      }
      if (mode == 1 && score == 1000) {
        savedState++;
        if (!unlocked[3]) {
          unlocked[3] = true;
          newUnlocks[3] = true;
        }
      }
      // A spare code on the second roll of card frame 12 in mode 1 raises position.
      if (mode == 1 && result.markAt(12, 1) == 11) {
        position++;
      }
      // The mood branch runs after count and savedState were raised above, so it sees stats.count
      // == 1 on the first perfect game.
      mood.recordGame(mode, result, won);
      // applyMood caps mood at 1000, so status/100 >= 10 only holds at the cap.
      if (mood.status / 100 >= 10 && !unlocked[4]) {
        unlocked[4] = true;
        newUnlocks[4] = true;
      }
      return;
    }
    // Mood branch: every reason number below selects a row of three deltas in moodDeltas, picked
    // by the current mood level.
    Player2 stats = root.scene.stats;
    int score = result.current;
    if (stats.status != stats.medalLevel(mode)) {
      int level = stats.medalLevel(mode);
      int reason;
      // A level that differs from the one saved before the game means a medal changed. Gold (2)
      // gives reason 21, silver 20, and otherwise 19.
      if (2 == level) {
        reason = 21;
      } else if (1 == level) {
        reason = 20;
      } else {
        reason = 19;
      }
      applyMood(reason);
    }
    if (mode == 0 && 300 == score) {
      int reason;
      // The stats branch has already counted this game, so a count of 1 means the first perfect
      // game, giving reason 8; any later one gives 11.
      if (1 == stats.count) {
        reason = 8;
      } else {
        reason = 11;
      }
      applyMood(reason);
    } else if (1 == mode && 1000 == score) {
      int reason;
      if (1 == stats.savedState) {
        reason = 9;
      } else {
        reason = 12;
      }
      applyMood(reason);
    }
    if (won) {
      applyMood(22);
    }
    // Both bands are looked up at mode*3 + moodLevel(). For example, mode 2 with mood 500 reads
    // entry 7. Scores above the upper table set ready, and scores at or below the lower table set
    // flagged.
    ready = result.current > scoreThresholds.values[mode * 3 + moodLevel()];
    flagged = result.current <= poorThresholds.values[mode * 3 + moodLevel()];
    if (ready) {
      applyMood(1);
    } else if (flagged) {
      applyMood(14);
    } else {
      applyMood(0);
    }
    // pending starts true in the kind-14 constructor or comes back from a save through read, and
    // reason 13 is applied once for it.
    if (pending) {
      applyMood(13);
      pending = false;
    }
  }

  /**
   * Builds out from source with the first occurrence of the token replaced by value. The token is
   * the number 999 made into text by the same NullTermBytes(int) constructor that names players.
   */
  public static void replacePlaceholder(NullTermBytes out, NullTermBytes source, NullTermBytes value) {
    NullTermBytes token = new NullTermBytes(999);
    byte[] text = source.bytes;
    byte[] pattern = token.bytes;
    int matched = 0;
    int found;
    search: {
      // An empty token matches at offset 0.
      if (pattern[0] == 0) {
        found = 0;
      } else {
        // Plain scan: at each start byte equal to the token's first byte, bytes are compared until
        // they differ. Reaching the token's terminator first means a full match at start.
        for (int start = 0; text[start] != 0; start++) {
          if (text[start] == pattern[0]) {
            int pos = start;
            do {
              if (pattern[matched] == 0) {
                found = start;
                break search;
              }
            } while (text[pos++] == pattern[matched++]);
            // Resetting matched lets the next start position compare from the token's first byte
            // again.
            matched = 0;
          }
        }
        found = -1;
      }
    }
    out.copyFrom(source.substring(0, found));
    out.append(value.bytes);
    // The tail after the token is appended only when source still has bytes after it.
    if (found + lengthOf(token.bytes) < lengthOf(source.bytes)) {
      out.append(source.substring(found + lengthOf(token.bytes), -1).bytes);
    }
  }

  /**
   * Draws uniformly from [low, high] without the excluded value when it lies in range. The range
   * is shrunk by one, and draws at or above the excluded value move up one. Example: low 0, high
   * 3, excluded 1 draws 0..2, and 1 becomes 2, 2 becomes 3, giving 0, 2 or 3 with equal odds. An
   * excluded value outside the range changes nothing.
   */
  private static short randomExcluding(short low, short high, short excluded) {
    boolean inRange = excluded >= low && excluded <= high;
    if (inRange) {
      high--;
    }
    short value = randomShort(low, high);
    if (inRange && value >= excluded) {
      value++;
    }
    return value;
  }

  /**
   * Accepts an empty configuration name or one equal to the fixed text; any other name fails.
   */
  public static boolean checkConfig(BowlingScene current) {
    NullTermBytes actual = new NullTermBytes(current.config.name);
    NullTermBytes expected = new NullTermBytes(fromString("..."));
    boolean empty = actual.bytes[0] == 0;
    if (!empty && !actual.contentEquals(expected)) {
      return false;
    }
    return true;
  }

  // 0..255 to 16.16 fixed point 0..1
  public static int toFixedUnit(int value) {
    // Example: 255 gives 65536 (1.0) and 128 gives 8388608/255 = 32896.
    return (value << 16) / 255;
  }

  // 0..255 to 16.16 fixed point -1..1
  public static int toFixedSigned(int value) {
    // Example: 0 gives -65536, 255 gives 65536, and 128 gives 16777216/255 - 65536 = 65793 - 65536
    // = 257.
    return (value << 16) * 2 / 255 - 65536;
  }

  /**
   * Align 0 gives 0, align 1 half the difference, and any other value the full difference.
   * Example: size 100, available 60, align 1 gives 20.
   */
  public static short alignOffset(byte align, short size, short available) {
    short offset = 0;
    if (align != 0) {
      offset = (short) (size - available);
      if (align == 1) {
        offset >>= 1;
      }
    }
    return offset;
  }

  /**
   * Table-driven CRC-32 with the reflected polynomial 0xEDB88320, starting from all ones and
   * inverting at the end. The 256-entry table is rebuilt on every call.
   */
  private static long crc32(byte[] data, int offset, int length) {
    long[] table = new long[256];
    for (int n = 0; n < 256; n++) {
      long c = n;
      for (int k = 0; k < 8; k++) {
        if ((c & 1L) != 0L) {
          c = 0xedb88320L ^ c >> 1;
        } else {
          c >>= 1;
        }
      }
      table[n] = c;
    }
    long crc = 4294967295L;
    for (int i = offset; i < length + offset; i++) {
      // Masking with 0xff after the XOR keeps only the low eight bits, so a negative data byte
      // picks the same table entry as its unsigned value.
      crc = table[(int) (crc ^ data[i]) & 0xff] ^ crc >> 8;
    }
    return crc ^ 0xffffffffL;
  }

  /**
   * Tests fixed bit combinations of a ten-bit mask. Each group needs bit 0 set, some given bits
   * set and a bit between them clear, and at least one other listed bit clear. The result feeds
   * applyRoll's result code 11.
   */
  public static boolean isSplit(short pins) {
    if (isPinUp(pins, 0) && (isPinUp(pins, 5) && isPinUp(pins, 8) && !isPinUp(pins, 9)
        && (!isPinUp(pins, 1) || !isPinUp(pins, 2) || !isPinUp(pins, 3) || !isPinUp(pins, 4) || !isPinUp(pins, 6)
            || !isPinUp(pins, 7))
        || isPinUp(pins, 3) && isPinUp(pins, 7) && !isPinUp(pins, 6)
            && (!isPinUp(pins, 1) || !isPinUp(pins, 2) || !isPinUp(pins, 4) || !isPinUp(pins, 5)
                || !isPinUp(pins, 8) || !isPinUp(pins, 9))
        || isPinUp(pins, 4)
            && (isPinUp(pins, 2) && isPinUp(pins, 7) && !isPinUp(pins, 5)
                && (!isPinUp(pins, 3) || !isPinUp(pins, 6) || !isPinUp(pins, 1))
                || isPinUp(pins, 1) && isPinUp(pins, 8) && !isPinUp(pins, 3)
                    && (!isPinUp(pins, 5) || !isPinUp(pins, 9) || !isPinUp(pins, 2)))
        || isPinUp(pins, 4) && (!isPinUp(pins, 8)
            && (!isPinUp(pins, 1) || !isPinUp(pins, 2) || !isPinUp(pins, 3) || !isPinUp(pins, 6))
            && isPinUp(pins, 5) && isPinUp(pins, 7)
            || !isPinUp(pins, 7) && (!isPinUp(pins, 1) || !isPinUp(pins, 2) || !isPinUp(pins, 5) || !isPinUp(pins, 9))
                && isPinUp(pins, 3) && isPinUp(pins, 8)))) {
      return true;
    }
    return false;
  }

  /**
   * Tests bit `pin` of the mask. Example: mask 5 (binary 101) is true for pins 0 and 2 and false
   * for pin 1.
   */
  public static boolean isPinUp(short pins, int pin) {
    if ((pins >> pin & 1) != 0) {
      return true;
    }
    return false;
  }

  /**
   * Counts set bits among bits 0..9 only; higher bits are ignored. Example: 1023 gives 10.
   */
  private static int countPins(short pins) {
    int total = 0;
    for (int i = 0; i < 10; i++) {
      if ((pins & 1) != 0) {
        total++;
      }
      pins >>= 1;
    }
    return total;
  }

  /**
   * Bytes are OR'd unmasked, so each argument must be 0..255 or it spills into the neighbouring
   * byte.
   */
  private static int packAim(int top, int high, int mid, int low) {
    return 0 | top << 24 | high << 16 | mid << 8 | low;
  }

  /**
   * With write true, the store is deleted first so it holds just the new record; a length of -1
   * writes the whole array. With write false, the last record (id getNextRecordID()-1) is
   * returned. Every failure is caught, so a failed read returns the data argument unchanged.
   */
  private static byte[] storeRecord(NullTermBytes recordName, byte[] data, int length, boolean write) {
    String storeName = toJavaString(recordName);
    RecordStore store = null;
    storeName.length();
    if (write) {
      try {
        RecordStore.deleteRecordStore(storeName);
      } catch (Throwable e) {}
    }
    try {
      store = RecordStore.openRecordStore(storeName, write);
      if (write) {
        if (length == -1) {
          length = data.length;
        }
        store.addRecord(data, 0, length);
      } else {
        data = store.getRecord(store.getNextRecordID() - 1);
      }
    } catch (Throwable e) {}
    try {
      if (store != null) {
        store.closeRecordStore();
      }
    } catch (Throwable e) {}
    return data;
  }

  /**
   * Mirror 1 inverts the top, mid and low bytes of the aim but keeps the high one (the power);
   * other values return the aim unchanged.
   */
  private static int mirrorAim(int aim, int mirror) {
    if (1 == mirror) {
      // Example: 0x10FF2080 becomes 0xEFFFDF7F. Top 0x10 becomes 0xEF, high 0xFF stays, mid 0x20
      // becomes 0xDF, and low 0x80 becomes 0x7F.
      aim = packAim(255 - ((aim & ~0xffffff) >> 24 & 0xff), (aim & 0xff0000) >> 16, 255 - ((aim & 0xff00) >> 8),
          255 - (aim & 0xff));
    }
    return aim;
  }

  /**
   * Each byte up to the terminator becomes a char 0..255; nothing after the first zero is read.
   */
  public static String toJavaString(NullTermBytes text) {
    char[] chars = new char[lengthOf(text.bytes)];
    for (int i = 0; i < lengthOf(text.bytes); i++) {
      chars[i] = (char) (text.bytes[i] & 0xff);
    }
    return new String(chars);
  }

  /**
   * Writes each char as two bytes, high byte first, and returns the offset just past the last one.
   * Example: "A" at offset 0 writes 0 then 65 and returns 2.
   */
  public static int writeChars(String text, byte[] out, int offset) {
    int length = text.length();
    for (int i = 0; i < length; i++) {
      char ch = text.charAt(i);
      out[offset] = (byte) (ch >>> 8);
      int low = offset + 1;
      offset = low + 1;
      out[low] = (byte) (ch & 0xff);
    }
    return offset;
  }

  public static NullTermBytes fromString(String text) {
    byte[] bytes = text.getBytes();
    NullTermBytes result = new NullTermBytes();
    result.assign(bytes, 0, bytes.length);
    return result;
  }

  /**
   * The array must hold a zero byte; without one the loop runs past the end and throws
   * ArrayIndexOutOfBoundsException.
   */
  public static int lengthOf(byte[] text) {
    int length;
    for (length = 0; text[length] != 0; length++) {}
    return length;
  }

  /**
   * Copies at most max bytes and stops right after copying a terminator. When src has no zero
   * among those bytes, dest is not terminated by this call.
   */
  public static void copyText(byte[] dest, byte[] src, int destOffset, int srcOffset, int max) {
    for (int i = 0; i < max; i++) {
      dest[destOffset + i] = src[srcOffset + i];
      if (src[srcOffset + i] == 0) {
        return;
      }
    }
  }

  // writes the decimal digits right-aligned ending at index 15, returns the first index
  public static int formatInt(byte[] out, int value) {
    // out must hold at least 16 bytes. Example: -42 writes the terminator at 15, '2' at 14, '4' at
    // 13 and '-' at 12, and returns 12.
    boolean negative = false;
    if (value < 0) {
      negative = true;
      value = -value;
    }
    int at = 15;
    out[15] = 0;
    do {
      at--;
      out[at] = (byte) (48 + value % 10);
      value /= 10;
    } while (value != 0);
    if (negative) {
      at--;
      out[at] = 45;
    }
    return at;
  }

  public static int min(int a, int b) {
    if (a < b) {
      return a;
    }
    return b;
  }

  public static int max(int a, int b) {
    if (a > b) {
      return a;
    }
    return b;
  }

  /**
   * Linear congruential step (multiplier 214013, increment 2531011) on root.counter, using bits
   * 16..30 modulo the range size. Equal bounds return low without advancing the generator.
   * Example: bounds 0 and 3 take the 15 bits modulo 4.
   */
  public static short randomShort(short low, short high) {
    if (high == low) {
      return low;
    }
    int next = root.counter * 214013 + 2531011;
    root.counter = next;
    return (short) (low + (next >> 16 & 0x7fff) % (high - low + 1));
  }

  /**
   * During a replay the recorded aim in savedState is read instead of the live one, so the
   * replayed throw gets the same impulse.
   */
  public final int midByte() {
    int bits;
    if (replaying) {
      bits = savedState;
    } else {
      bits = status;
    }
    return (bits & 0xff00) >> 8;
  }

  /**
   * counter holds the bundle id given to initGraphics or to the (value, type) constructor, and
   * that slot is handed back to the resource bank.
   */
  private void releaseBundle() {
    bundle = null;
    for (int i = 0; i < shapes.length; i++) {
      shapes[i] = null;
    }
    root.scene.resources.releaseSlot(counter);
  }

  /**
   * Mood bands: below 400 gives 0, 400..699 gives 1, 700 and up gives 2. Example: 650 gives 1.
   */
  private int moodLevel() {
    if (400 > status) {
      return 0;
    }
    if (700 > status) {
      return 1;
    }
    return 2;
  }

  /**
   * Recorder layout: five ints per pin (x, y, depth, two angles) and ten pins per sampled frame.
   * Frames at or before status share slot 0. Example: status 37, frame 40, pin 2 gives 3*50 + 10 =
   * 160.
   */
  private int pinSlot(int pin, int frameNo) {
    int offset;
    if (frameNo <= status) {
      offset = 0;
    } else {
      offset = frameNo - status;
    }
    return offset * 10 * 5 + pin * 5;
  }

  /**
   * Saves the match only when it is not a single-shot game. The checks below run in order, so a
   * state one step produces can still be handled by a later check before the card is written.
   */
  public final void saveMatch() {
    BowlingScene current = root.scene;
    Player2 match = current.game;
    if (!match.game.isSingleShot()) {
      if (match.state == 5) {
        // State 5 is the rolling ball; update simulates it to rest and resolves the throw, which
        // may leave the state at 8, 13 or 14.
        match.update();
      }
      if (12 == match.state) {
        match.resumeTurn();
      }
      if (8 == match.state) {
        match.afterBonus();
      }
      if (10 == match.state) {
        match.setSkipped(false);
      }
      if (5 == match.state || 13 == match.state || 14 == match.state) {
        match.finishThrow();
      }
      Player2 stats = current.stats;
      // The buffer size is 695 plus the grownMarks totals of the match card and the three
      // best-game cards, so it grows with those cards.
      int grown = match.game.grownMarks() + stats.game.grownMarks() + stats.secondGame.grownMarks() + stats.thirdGame.grownMarks();
      Player2 file = new Player2(fileName(0, stateBytes[0]), (byte) 1, 695 + grown, 29);
      // The short and int here sit in front of the match and stats data; loading must read them in
      // this order.
      file.setShortValue((short) 79);
      file.setIntValue(1048565);
      match.write(file);
      current.stats.write(file);
      file.close();
      pending = false;
    }
  }

  /**
   * Resets the pins the actor shows, then picks the next state. A generating player (limit 1) goes
   * to 6; otherwise the state becomes 1 unless already aiming. previous keeps that choice for
   * continueTurn. Replays and the game-over state 15 stop right after the pin reset.
   */
  private void beginTurn() {
    actor.advance(topFixed(), displayPins());
    root.scene.sendEvent(1, game.standingPins());
    if (!replaying && 15 != state) {
      boolean limited = 1 == currentPlayer().limit;
      if (limited) {
        state = 6;
      } else if (!isAiming()) {
        state = 1;
      }
      previous = state;
      // The ready-flag turn either waits for the other players (state 8) in a multiplayer target
      // or timed game once player 0 has finished, or goes to state 11 with event 15.
      if (isBonusTurn() && !skipped) {
        if (game.isMultiplayer() && game.players[0].game.finished && !pending
            && (game.isTargetMode() || game.isTimedMode())) {
          pending = true;
          state = 8;
          root.scene.sendEvent(21, 1);
          return;
        }
        state = 11;
        root.scene.sendEvent(15, 0);
        return;
      }
      if (game.phase == 1 && game.finished) {
        state = 9;
        root.scene.sendEvent(21, 0);
        return;
      }
      continueTurn();
    }
  }

  /**
   * Each replay entry is 8 bytes: a category byte, then the match's int aim word, short pin mask
   * and mark byte, as writeReplayEntry writes them. The file is positioned at 8 times the chosen
   * entry number.
   */
  public final void loadReplay(boolean preview) {
    Player2 file = new Player2(fileName(2, stateBytes[2]), (byte) 0, 29);
    file.seekTo(8 * root.scene.replayIndex.status + file.tell());
    root.scene.replayIndex.category = file.getByteValue();
    // A preview skips the aim, shows the saved pins through state 16 (displayPins returns
    // counter), and does not start play.
    if (preview) {
      Player2 match = root.scene.game;
      file.getIntValue();
      match.counter = file.getShortValue();
      match.state = 16;
      match.actor.advance(match.topFixed(), match.displayPins());
    } else {
      Player2 match = root.scene.game;
      match.savedState = file.getIntValue();
      match.limit = file.getShortValue();
      match.mark = file.getByteValue();
      if (match.game != null) {
        match.game.dispose();
        match.game = null;
      }
      // A full load puts the aim in savedState and the pins in limit, so topByte and displayPins
      // read them while replaying. A replay card is made, and beginTurn then resets the pins for
      // the replayed throw.
      match.game = new GameState2(3);
      match.state = 15;
      match.flagged = false;
      match.replaying = true;
      match.beginTurn();
    }
    file.close();
  }

  public final GameState2 currentGame() {
    return currentPlayer().game;
  }

  /**
   * Order matters. A card that is over ends the match (state 15, event 3). A finished current
   * player waits in state 8 unless it is a streak game still in phase 0. Otherwise the next turn
   * starts.
   */
  private void finishThrow() {
    if (this.game.over) {
      state = 15;
      root.scene.saveData.setDirty(true);
      root.scene.sendEvent(3, 0);
      return;
    }
    GameState2 card = this.game;
    if (card.players[card.current].game.finished && (!this.game.isStreakMode() || this.game.phase == 1)) {
      pending = true;
      state = 8;
      root.scene.sendEvent(21, 1);
      return;
    }
    nextTurn();
  }

  public final void resolveThrow() {
    // While replaying, ready is only true when update has simulated the ball to rest. The replay
    // then ends and the saved state comes back; otherwise the replayed throw is launched.
    if (replaying) {
      if (ready) {
        replaying = false;
        state = previous;
        if (14 == state) {
          finishThrow();
          return;
        }
        actor.advance(topFixed(), displayPins());
        root.scene.sendEvent(1, displayPins());
        root.scene.sendEvent(2, 0);
        return;
      }
      launch();
      return;
    }
    Player2 player = currentPlayer();
    // The actor's pin mask is used unless cheat 0 is armed. The cheat forces all ten bits with no
    // foul and no gutter, and disarms itself.
    short pins = actor.buildMask();
    boolean fullPower = isFullPower();
    boolean gutter = actor.inGutter;
    Player2 cheats = root.scene.cheats;
    if (cheats.unlocked[0]) {
      pins = 1023;
      fullPower = false;
      gutter = false;
      cheats.unlocked[0] = false;
    }
    GameState2 card = this.game;
    // Cards of type 4 only apply the roll and restore the earlier pin mask; no stats or mood are
    // touched.
    if (card.type != 4) {
      short knocked = pins;
      boolean wasFullPower = fullPower;
      player.applyRoll(pins, gutter, fullPower);
      GameState2 result = player.game;
      Player2 stats = root.scene.stats;
      boolean singleShot = card.phase == 1;
      if (!singleShot) {
        boolean limited = 1 == player.limit;
        if (!limited) {
          int stage = card.stage;
          int streak = result.streak;
          int frameNo = result.frame;
          // In stages 0 and 2, stats.index keeps the longest streak and stats.counter the longest
          // in stage 2. A streak of 5 unlocks entry 0.
          if (stage == 0 || stage == 2) {
            if (stage == 2 && stats.counter < streak) {
              stats.counter = streak;
            }
            if (stats.index < streak) {
              stats.index = streak;
            }
            if (streak >= 5 && !stats.unlocked[0]) {
              stats.unlocked[0] = true;
              stats.newUnlocks[0] = true;
            }
          }
          if (stage == 2 && frameNo > stats.state) {
            stats.state = frameNo;
          }
          if (result.result == 9) {
            stats.limit++;
            if (!stats.unlocked[1]) {
              stats.unlocked[1] = true;
              stats.newUnlocks[1] = true;
            }
          }
          Player2 moodState = stats.mood;
          Player2 bonusCheats = root.scene.cheats;
          // Cheats 1 and 2 move mood by their stored amounts once, clamped to 1000 and 0; cheat 1
          // wins when both are armed.
          if (bonusCheats.unlocked[1]) {
            bonusCheats.unlocked[1] = false;
            int raised = moodState.status + bonusCheats.values[1];
            int capped = 1000;
            if (raised < 1000) {
              capped = raised;
            }
            moodState.status = capped;
          } else if (bonusCheats.unlocked[2]) {
            bonusCheats.unlocked[2] = false;
            int lowered = moodState.status - bonusCheats.values[2];
            int floored = 0;
            if (lowered > 0) {
              floored = lowered;
            }
            moodState.status = floored;
          }
          int outcome = result.result;
          Player2 statsNow = root.scene.stats;
          // 23 means no mood change; each handled outcome code maps to a reason row. Outcome 9
          // gives reason 7 the first time stats.limit reaches 1 and 10 afterwards.
          int reason = 23;
          switch (outcome) {
            case 1:
              reason = 17;
              break;
            case 2:
              reason = 15;
              break;
            case 3:
              reason = 2;
              break;
            case 4:
              reason = 5;
              break;
            case 5:
              reason = 3;
              break;
            case 6:
            case 7:
            case 8:
              reason = 4;
              break;
            case 9:
              if (1 == statsNow.limit) {
                reason = 7;
                break;
              }
              reason = 10;
              break;
            case 10:
              reason = 16;
              break;
            default:
              break;
          }
          int change = 0;
          if (23 != reason) {
            change = moodState.applyMood(reason);
          }
          int streakNow = result.streak;
          // Every streak that is a multiple of five adds reason 6 on top of the outcome's change.
          if (streakNow != 0 && streakNow % 5 == 0) {
            change += moodState.applyMood(6);
          }
          if (change != 0) {
            // The total change is turned into feedback: 10 or more gives 1, 1..9 gives 0, -9..-1
            // gives 2, and -10 or less gives 3. Example: -12 gives 3.
            int feedback;
            if (10 <= change) {
              feedback = 1;
            } else if (change > 0) {
              feedback = 0;
            } else if (-10 < change) {
              feedback = 2;
            } else {
              feedback = 3;
            }
            root.scene.sendEvent(23, feedback);
          }
        }
      }
      // Sets the mask carried into the next roll. Type 10 keeps the knocked mask unless a new
      // frame began, the throw was a foul, or all ten fell. Type 2 keeps it unless all ten fell or
      // it was a foul. Type 9 uses the target pins. Every other type starts from 0.
      if (!result.finished) {
        byte type = card.type;
        short standing;
        if (type != 10) {
          if (type != 2) {
            if (type != 9) {
              standing = 0;
            } else {
              standing = result.targetPins();
            }
          } else {
            short left = knocked;
            if (10 - countPins(knocked) == 0 || wasFullPower) {
              left = 0;
            }
            standing = left;
          }
        } else {
          short left = knocked;
          if (result.roll == 0 || wasFullPower || countPins(knocked) == 10) {
            left = 0;
          }
          standing = left;
        }
        player.pinState = standing;
      }
      // When the card is over and not single-shot, the stats record the first player's card. It
      // counts as a win only when lastPhase is 2 and player 0 scored more than player 1.
      card.over = card.checkOver();
      if (card.over) {
        boolean single = card.phase == 1;
        if (!single) {
          Player2 first = card.players[0];
          boolean won = false;
          if (2 == card.lastPhase && first.game.current > card.players[1].game.current) {
            won = true;
          }
          stats.recordGame(card.stage, first.game, won);
        }
      }
    } else {
      player.applyRoll(pins, gutter, fullPower);
      player.pinState = player.previousPins;
    }
    // After a human throw the replay data is kept: the aim word in savedState, the player's
    // position in mark and the shown pins in limit. A replay category is picked from the outcome
    // code (3..4 gives 0, 5..9 gives 1, else 2).
    if (!replaying) {
      boolean limited = 1 == player.limit;
      if (!limited) {
        savedState = status;
        mark = player.position;
        short shown;
        if (fullPower) {
          shown = 1023;
        } else {
          shown = this.game.standingPins();
        }
        limit = shown;
        GameState2 result = player.game;
        Player2 replayIndex = root.scene.replayIndex;
        switch (result.result) {
          case 3:
          case 4:
            replayIndex.category = 0;
            break;
          case 5:
          case 6:
          case 7:
          case 8:
          case 9:
            replayIndex.category = 1;
            break;
          default:
            replayIndex.category = 2;
            break;
        }
        replayIndex.loadMode = replayIndex.category;
      }
    }
    short knocked = pins;
    boolean limited = 1 == player.limit;
    boolean perfect;
    // All ten bits down without foul or gutter, for a human player outside style 3, sets flagged;
    // afterRoll then starts an automatic replay.
    if (!limited && index != 3 && countPins(knocked) == 10 && !fullPower && !gutter) {
      perfect = true;
    } else {
      perfect = false;
    }
    flagged = perfect;
    int outcome = currentPlayer().game.result;
    boolean currentLimited = 1 == currentPlayer().limit;
    // The throw ends at once for a generating player while skipping, for outcome 0, or for a
    // finished card with no replay due; otherwise state 13 waits for the scene.
    if (currentLimited && skipped || outcome == 0 || this.game.over && !flagged) {
      finishThrow();
      return;
    }
    state = 13;
    root.scene.sendEvent(17, 0);
  }

  public final boolean isAiming() {
    if (state >= 1 && state <= 4) {
      return true;
    }
    return false;
  }

  /**
   * Copies mode, style, lanes, counts and records from the options. Mode 1 always gets two
   * players; otherwise one player is used only when the lane setting is 4. loadModeSettings must
   * run first because the player count tests values[1].
   */
  public final void setupMatch() {
    position = root.scene.options.position;
    Player2 options = root.scene.options;
    int style;
    if (position == 0) {
      style = options.count;
    } else {
      style = options.status;
    }
    index = style;
    loadModeSettings();
    loadPlayCounts();
    loadRecords();
    if (1 == position) {
      count = 2;
      return;
    }
    if (4 != values[1]) {
      count = 2;
      return;
    }
    count = 1;
  }

  /**
   * Every chunk but the last holds limit bytes, and the last gets the rest of the total in status.
   * Example: total 10000, chunk 4096 gives chunk 2 a size of 10000 - 8192 = 1808. The path is the
   * base name followed by the chunk number as text.
   */
  private void openChunk(int chunk) {
    int chunkSize = this.limit;
    if (chunkSize > 0) {
      int fullChunks = status / chunkSize;
      int size;
      if (chunk < fullChunks) {
        size = chunkSize;
      } else {
        size = status - fullChunks * chunkSize;
      }
      counter = size;
    }
    position = 0;
    String path = toJavaString(name.concatCopy(new NullTermBytes(chunk).bytes));
    // This class's loader finds the jar's resources; a null result leaves resourceStream null and
    // later reads fail quietly.
    InputStream in = Player2.class.getResourceAsStream(path);
    if (in == null) {
      resourceStream = null;
      return;
    }
    resourceStream = in;
  }

  /**
   * True when the match card has changed since clearChanged and the game is a streak, target or
   * timed game.
   */
  public final boolean hasPendingBonus() {
    if (root.scene.game.game.changed && isSpecialGame()) {
      return true;
    }
    return false;
  }

  /**
   * Slots that loadTables fills from the bundle: three animations, six shapes, two sprites and
   * three frame sets per sprite. counter keeps the bundle id for releaseBundle.
   */
  private void initGraphics(int bundleId) {
    shapes = new short[6][];
    this.counter = bundleId;
    animations = new Animation[3];
    sprites = new Sprite2[2];
    spriteFrames = new byte[6][];
  }

  private void initLabel(int labelLimit) {
    savedState = 2;
    this.limit = labelLimit;
    name = new NullTermBytes(fromString(""));
    status = 2;
    position = 0;
    previousPins = 0;
    pinState = 0;
    ready = true;
    index = 4;
  }

  /**
   * Outside replays, the top byte of the aim is reset to 0x80 while the lower three bytes are
   * kept. Example: 0x12FF8080 becomes 0x80FF8080.
   */
  private void nextTurn() {
    game.nextTurn();
    if (!replaying) {
      status = status & 0xffffff | 0x80000000;
    }
    beginTurn();
  }

  /**
   * Mode 1 copies two lane values from options.history. Otherwise values[0] takes options.state
   * and values[1] the lane for the chosen style. A lane of 5 is replaced by a random lane 0..3
   * other than values[0].
   */
  private void loadModeSettings() {
    Player2 options = root.scene.options;
    if (1 == position) {
      for (int i = 0; i < 2; i++) {
        values[i] = options.history[i];
      }
    } else {
      values[0] = options.state;
      if (1 == index) {
        values[1] = options.baseIndex;
      } else if (2 == index) {
        values[1] = options.mark;
      }
      if (index == 0) {
        values[1] = options.counter;
      }
      if (5 == values[1]) {
        values[1] = randomExcluding((short) 0, (short) 3, (short) values[0]);
      }
    }
  }

  /**
   * Clears ready, then resets the actor's pins and gives it the impulse from the aim bytes: top,
   * high and mid scaled to 0..1, and low to -1..1. A human player already in state 5 only gets
   * event 27 during a replay. Any other call enters state 5 and sends event 9.
   */
  public final void launch() {
    ready = false;
    actor.advance(topFixed(), displayPins());
    actor.addImpulse(topFixed(), toFixedUnit(highByte()), toFixedUnit(midByte()), toFixedSigned(lowByte()));
    if (5 == state) {
      boolean limited = 1 == currentPlayer().limit;
      if (!limited) {
        if (5 == state && replaying) {
          root.scene.sendEvent(27, 0);
        }
        return;
      }
    }
    state = 5;
    root.scene.sendEvent(9, 0);
  }

  public final void afterBonus() {
    if (game.isMultiplayer() && game.players[0].game.finished) {
      state = 10;
      root.scene.sendEvent(21, 2);
      return;
    }
    nextTurn();
  }

  public final void advanceClock(int time) {
    if (!actor.settled) {
      actor.simulate(time);
    }
  }

  /**
   * Uses the lookup that load builds: charMap[1] is the first character code, charMap[2] the
   * number of codes, and charMap[3..] the glyph for each code. Example: first code 32 and 'A' (65)
   * read charMap[36]. Codes out of range, or entries left at -1 (which read as 255), mean no
   * glyph.
   */
  private int glyphIndex(byte ch) {
    short offset = (short) ((ch & 0xff) - (charMap[1] & 0xff));
    if (offset >= 0 && offset < (charMap[2] & 0xff)) {
      return charMap[3 + offset] & 0xff;
    }
    return 255;
  }

  /**
   * Mode 1 copies both records from the options; otherwise records[0] becomes 0 when
   * options.pending is set and 1 when it is not.
   */
  public final void loadRecords() {
    Player2 options = root.scene.options;
    if (1 == position) {
      for (int i = 0; i < 2; i++) {
        records[i] = options.records[i];
      }
    } else {
      int[] target = records;
      int value;
      if (options.pending) {
        value = 0;
      } else {
        value = 1;
      }
      target[0] = value;
    }
  }

  /**
   * Close errors are printed and ignored, and the stream reference is dropped in both cases.
   */
  private void closeStream() {
    try {
      resourceStream.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
    resourceStream = null;
  }

  public final int textWidth(NullTermBytes text) {
    return measure(text, 0, lengthOf(text.bytes), true);
  }

  public final int topFixed() {
    return toFixedUnit(topByte());
  }

  /**
   * History cells become -1 so prepareThrow's average skips them, and status 3 means no medal,
   * matching medalLevel. New best-game cards and a new mood record replace the old ones.
   */
  private void resetStats() {
    cleanGames = 0;
    count = 0;
    index = 0;
    savedState = 0;
    position = 0;
    counter = 0;
    state = 0;
    mark = 0;
    limit = 0;
    previous = -1;
    game = null;
    secondGame = null;
    thirdGame = null;
    for (int i = 0; i < records.length; i++) {
      records[i] = 0;
    }
    for (int i = 0; i < gamesPlayed.length; i++) {
      gamesPlayed[i] = 0;
    }
    for (int i = 0; i < values.length; i++) {
      values[i] = 0;
    }
    for (int i = 0; i < history.length; i++) {
      history[i] = -1;
    }
    status = 3;
    for (int i = 0; i < 9; i++) {
      medals[i] = false;
    }
    for (int i = 0; i < 5; i++) {
      unlocked[i] = false;
      newUnlocks[i] = false;
    }
    game = new GameState2(1);
    secondGame = new GameState2(7);
    thirdGame = new GameState2(6);
    mood = new Player2(14);
  }

  /**
   * Returns the highest medal flag set for the mode: 2 for gold, 1 for silver, 0 for bronze, 3 for
   * none. Example: mode 1 with only medals[3] set gives 0.
   */
  public final int medalLevel(int mode) {
    int level = 3;
    int base = mode * 3;
    if (medals[base + 2]) {
      level = 2;
    } else if (medals[base + 1]) {
      level = 1;
    } else if (medals[base + 0]) {
      level = 0;
    }
    return level;
  }

  /**
   * Flags all three files of slot 0. flushSaves resets the options, replay index, stats and match
   * before writing, so the files written hold those reset values.
   */
  public final void saveAll() {
    for (int i = 0; i < 3; i++) {
      for (int j = 0; j < 1; j++) {
        pendingSaves[j][i] = true;
      }
    }
    flushSaves();
  }

  public final boolean isBundleLoaded() {
    if (bundle != null && bundle.isLoaded()) {
      return true;
    }
    return false;
  }

  /**
   * Recursive search of a sorted key table, stepping up or down and halving the step, which never
   * drops below 1. The key must be present. The 41-key table starts at 20 with step 10 and the
   * 680-key table at 340 with step 170.
   */
  private int search(short[] keys, short key, int at, int step) {
    if (keys[at] == key) {
      return at;
    }
    int next;
    if (keys[at] <= key) {
      next = at + step;
    } else {
      next = at - step;
    }
    int half = step / 2;
    if (half == 0) {
      half++;
    }
    return search(keys, key, next, half);
  }

  private boolean isSpecialGame() {
    Player2 match = root.scene.game;
    GameState2 current = null;
    if (match != null) {
      current = match.game;
    }
    if (current != null && (current.isStreakMode() || current.isTargetMode() || current.isTimedMode())) {
      return true;
    }
    return false;
  }

  public final boolean isSettled() {
    return actor.settled;
  }

  /**
   * previous stores the current state so resolveThrow can restore it when the replay ends.
   */
  public final void startReplay() {
    flagged = false;
    replaying = true;
    previous = state;
    launch();
  }

  private void clearData() {
    for (int i = 0; i < stateBytes.length; i++) {
      stateBytes[i] = 0;
    }
  }

  /**
   * Stores the skip choice. An unskipped ready-flag turn goes to state 11 with event 15; otherwise
   * event 21/3 is sent when skipping and the next turn starts.
   */
  public final void setSkipped(boolean skip) {
    this.skipped = skip;
    if (isBonusTurn() && !skip) {
      state = 11;
      root.scene.sendEvent(15, 0);
      return;
    }
    if (skip) {
      root.scene.sendEvent(21, 3);
    }
    nextTurn();
  }

  /**
   * Base name for the file type followed by the slot number as text, e.g. type 0, slot 0 gives
   * state.bin0. An unknown type gives just the number.
   */
  public final NullTermBytes fileName(int type, byte slot) {
    NullTermBytes path = new NullTermBytes(new NullTermBytes());
    switch (type) {
      case 0:
        {
          path.append(fromString("state.bin").bytes);
          break;
        }
      case 1:
        {
          path.append(fromString("option.bin").bytes);
          break;
        }
      case 2:
        {
          path.append(fromString("replay.bin").bytes);
          break;
        }
      default:
        break;
    }
    path.append(new NullTermBytes(slot).bytes);
    return path;
  }

  public static void clearChanged() {
    root.scene.game.game.changed = false;
  }

  /**
   * Converts elapsed time to a recorded frame number, clamped to the last frame captured. Example:
   * time 400 with stepTime 40 gives 10, or index if that is lower.
   */
  public final int sampleIndex(int time) {
    int slot = time / stepTime;
    if (slot > index) {
      slot = index;
    }
    return slot;
  }

  private void initPlayer(int number, int playerLimit, int style, int pos, int initialStatus, int gameType) {
    savedState = number;
    this.limit = playerLimit;
    // The player's name is its number, turned into text.
    name = new NullTermBytes(fromString("").concatCopy(new NullTermBytes(number).bytes));
    this.status = initialStatus;
    position = pos;
    previousPins = 0;
    pinState = 0;
    ready = true;
    index = style;
    createGame(gameType);
  }

  public final int fontHeight() {
    return fontData.charMap[0];
  }

  /**
   * Writes the options file in a fixed field order, which is its layout; the buffer holds 42 bytes
   * after the header.
   */
  public final void saveOptions() {
    Player2 file = new Player2(fileName(1, stateBytes[1]), (byte) 1, 42, 29);
    Player2 options = root.scene.options;
    Player2 match = root.scene.game;
    file.setShortValue(options.pinState);
    int activeFlag;
    if (options.active) {
      activeFlag = 1;
    } else {
      activeFlag = 0;
    }
    file.setByteValue((byte) activeFlag);
    int flaggedFlag;
    if (options.flagged) {
      flaggedFlag = 1;
    } else {
      flaggedFlag = 0;
    }
    file.setByteValue((byte) flaggedFlag);
    file.setByteValue((byte) options.position);
    file.setByteValue((byte) options.count);
    file.setByteValue((byte) options.status);
    file.setByteValue((byte) options.counter);
    file.setByteValue((byte) options.baseIndex);
    file.setByteValue((byte) options.mark);
    for (int i = 0; i < 2; i++) {
      file.setByteValue((byte) options.history[i]);
      file.setByteValue((byte) options.gamesPlayed[i]);
      file.setByteValue((byte) options.records[i]);
    }
    // In a streak, target or timed game, the live match's style, mode, lanes, play counts, records
    // and player count are copied into the options first, so the saved file carries them.
    if (root.scene.saveData.isSpecialGame()) {
      options.limit = match.index;
      options.savedState = match.position;
      for (int i = 0; i < 2; i++) {
        options.extraValues[i] = match.values[i];
        options.values[i] = match.gamesPlayed[i];
        options.variancePercent[i] = match.records[i];
      }
      options.previous = match.count;
    }
    file.setByteValue((byte) options.limit);
    file.setByteValue((byte) options.savedState);
    for (int i = 0; i < 2; i++) {
      file.setByteValue((byte) options.extraValues[i]);
      file.setByteValue((byte) options.values[i]);
      file.setByteValue((byte) options.variancePercent[i]);
    }
    file.setByteValue((byte) options.previous);
    file.setByteValue((byte) options.state);
    options.slotRecord.write(file);
    file.setByteValue((byte) options.index);
    int pendingFlag;
    if (options.pending) {
      pendingFlag = 1;
    } else {
      pendingFlag = 0;
    }
    file.setByteValue((byte) pendingFlag);
    // The name is padded with spaces to six bytes, and the int written before it is the unpadded
    // length. Example: "Ann" writes 3, then "Ann" and three spaces.
    NullTermBytes playerName = options.name;
    int nameLength = lengthOf(playerName.bytes);
    int padding = 6 - nameLength;
    NullTermBytes padded = new NullTermBytes(playerName);
    for (int i = 0; i < padding; i++) {
      padded.append(fromString(" ").bytes);
    }
    file.setIntValue(nameLength);
    file.setStringValue(padded);
    file.close();
  }

  /**
   * Frames at or before baseIndex share slot 0, and later frames are clamped to the last slot.
   * Example: baseIndex 37, sampleFrames 123, frame 200 gives 163, clamped to 122.
   */
  private int frameSlot(int frameNo) {
    int slot;
    if (frameNo <= baseIndex) {
      slot = 0;
    } else {
      slot = frameNo - baseIndex;
    }
    if (slot >= sampleFrames) {
      slot = sampleFrames - 1;
    }
    return slot;
  }

  /**
   * The range is open at low and closed at high; for example, (0, 5] accepts marks 1 to 5.
   */
  public final boolean markBetween(int low, int high) {
    if (mark > low && mark <= high) {
      return true;
    }
    return false;
  }

  /**
   * Reports news when not in a single-shot game and either the medal level changed since the last
   * game or any newUnlocks flag is set. The loop latches anyNew at 1 once one flag is found.
   */
  public final boolean hasNews() {
    int anyNew = 0;
    boolean levelChanged = status != medalLevel(root.scene.game.game.stage);
    for (int i = 0; i < 5; i++) {
      if (anyNew == 0 && !newUnlocks[i]) {
        anyNew = 0;
      } else {
        anyNew = 1;
      }
    }
    boolean single = root.scene.game.game.phase == 1;
    if (!single && (levelChanged || anyNew != 0)) {
      return true;
    }
    return false;
  }

  /**
   * Resets all live state to defaults first, then writes each flagged file for slot 0 in order:
   * options, replay file, match state. It clears every flag at the end.
   */
  public final void flushSaves() {
    BowlingScene current = root.scene;
    current.loading = true;
    current.options.clear();
    current.replayIndex.clear();
    current.stats.dispose();
    current.stats.resetStats();
    current.replayIndex.status = 0;
    current.game.setupMatch();
    current.game.startMatch();
    current.game.game.changed = false;
    for (int i = 0; i < 1; i++) {
      if (pendingSaves[i][1]) {
        stateBytes[1] = (byte) i;
        saveOptions();
      }
    }
    for (int i = 0; i < 1; i++) {
      if (pendingSaves[i][2]) {
        stateBytes[2] = (byte) i;
        // An empty replay file of 90 bytes: ten 8-byte entries written from the cleared index,
        // then ten unlock flags. The second clear undoes the flags writeReplayEntry set, so every
        // flag is saved as 0.
        Player2 file = new Player2(fileName(2, stateBytes[2]), (byte) 1, 90, 29);
        Player2 replayIndex = root.scene.replayIndex;
        replayIndex.clear();
        for (int j = 0; j < 10; j++) {
          replayIndex.writeReplayEntry(file);
        }
        replayIndex.clear();
        replayIndex.writeUnlocks(file);
        file.close();
      }
    }
    for (int i = 0; i < 1; i++) {
      if (pendingSaves[i][0]) {
        stateBytes[0] = (byte) i;
        saveMatch();
      }
    }
    for (int i = 0; i < pendingSaves.length; i++) {
      for (int j = 0; j < pendingSaves[i].length; j++) {
        pendingSaves[i][j] = false;
      }
    }
  }

  /**
   * Masking off the low 24 bits and then the shifted result with 0xff gives 0..255 even when bit
   * 31 is set.
   */
  public final int topByte() {
    int bits;
    if (replaying) {
      bits = savedState;
    } else {
      bits = status;
    }
    return (bits & ~0xffffff) >> 24 & 0xff;
  }

  /**
   * Sets only the highest tier reached and leaves lower flags as they were. Example: mode 2 with
   * score 250 reaches 200 but not 300, so medals[7] (silver) is set.
   */
  private void awardMedal(int mode, int score, int bronze, int silver, int gold) {
    int base = mode * 3;
    if (score >= bronze) {
      if (score >= silver) {
        if (score >= gold) {
          medals[base + 2] = true;
          return;
        }
        medals[base + 1] = true;
        return;
      }
      medals[base + 0] = true;
    }
  }

  /**
   * Flat index into the 13 x 3 x 3 = 117 spareVariance entries. Example: (4, 1, 2) gives 36 + 3 +
   * 2 = 41.
   */
  private static int varianceIndex(int target, int attempt, int tier) {
    return target * 3 * 3 + attempt * 3 + tier;
  }

  /**
   * Ten flag bytes, one per replay slot; the kind-13 replay index owns a ten-entry unlocked array.
   */
  private void writeUnlocks(DataPipe out) {
    for (int i = 0; i < 10; i++) {
      int flag;
      if (unlocked[i]) {
        flag = 1;
      } else {
        flag = 0;
      }
      out.setByteValue((byte) flag);
    }
  }

  /**
   * True only outside single-shot games when the current player's ready flag is still set;
   * continueTurn clears it once used.
   */
  private boolean isBonusTurn() {
    Player2 player = currentPlayer();
    if (!game.isSingleShot()) {
      return player.ready;
    }
    return false;
  }

  /**
   * Style 4 keeps the current mirror and style values. Any other style reads them from object 0 of
   * resource bank 13 + style, and prepareThrow uses them as mirror (status) and aim style
   * (counter).
   */
  public final void loadStyle() {
    if (4 != index) {
      Player2 style = (Player2) root.scene.resources.getChild(13 + index, true).getObject(0);
      status = style.values[0];
      counter = style.values[1];
    }
  }

  /**
   * State 16 shows the preview pins and a replay shows the recorded pins; otherwise the card's
   * standing pins are shown.
   */
  public final short displayPins() {
    if (16 == state) {
      return (short) counter;
    }
    if (replaying) {
      return (short) limit;
    }
    return game.standingPins();
  }

  /**
   * In state 5 the throw is simulated to rest in steps of 1000 at once. ready is raised around it
   * so that resolveThrow, during a replay, ends the replay instead of launching it again.
   */
  public final void update() {
    active = false;
    if (isAiming()) {
      active = true;
    }
    if (11 == state) {
      continueTurn();
      return;
    }
    if (12 == state) {
      resumeTurn();
      return;
    }
    if (5 == state) {
      ready = true;
      while (!actor.settled) {
        advanceClock(1000);
      }
      resolveThrow();
      ready = false;
      return;
    }
    if (13 == state) {
      afterRoll();
    }
  }

  /**
   * Integer mean of the mode's scores; 0 when no game was played. Example: total 450 over 3 games
   * gives 150.
   */
  public final int average(int mode) {
    if (gamesPlayed[mode] != 0) {
      return values[mode] / gamesPlayed[mode];
    }
    return 0;
  }

  /**
   * Each glyph has eight metric shorts from glyph*8. Entry 2 is used for the last character when
   * exact is set, entry 6 otherwise, and entry 4 is added for every glyph except the first.
   * Newlines, -1 and characters without a glyph add nothing.
   */
  private int glyphWidth(GlyphSheet sheet, byte ch, boolean first, boolean last, boolean exact) {
    int width = 0;
    short[] metrics = sheet.metrics;
    int glyph = glyphIndex(ch);
    if (ch != -1 && ch != 10 && glyph != 255) {
      int base = glyph << 3;
      if (last && exact) {
        width = metrics[base + 2];
      } else {
        width = metrics[base + 6];
      }
      if (!first) {
        width += metrics[base + 4];
      }
    }
    return width;
  }

  public final int lowByte() {
    int bits;
    if (replaying) {
      bits = savedState;
    } else {
      bits = status;
    }
    return bits & 0xff;
  }

  public final int recordAt(int frameNo) {
    return records[frameSlot(frameNo)];
  }

  public final void applyOptionSprites() {
    applySprites(root.scene.options.slotRecord);
  }

  public final void vibrate(int duration) {
    if (ready) {
      Display.getDisplay(root.host).vibrate(duration);
      System.currentTimeMillis();
    }
  }

  /**
   * In write modes the CRC-32 of every byte after the header, up to the write mark, is put into
   * the first four bytes by rewinding the cursor to 0. Then the whole buffer is stored as the
   * record. Read-only files are just released.
   */
  public final void close() {
    if (loadMode != 0) {
      int checksum = (int) crc32(stateBytes, headerSize(), limit - headerSize());
      status = 0;
      setIntValue(checksum);
      storeRecord(name, stateBytes, limit, true);
    }
    stateBytes = null;
    name = null;
  }

  /**
   * While replaying, returns the recorded mark; otherwise returns the current player's position.
   */
  public final int bestValue() {
    if (replaying) {
      return mark;
    }
    GameState2 card = this.game;
    return card.players[card.current].position;
  }

  /**
   * Clears the last match and its flags, snapshots mood into mood.counter, and builds a new card
   * from the mode settings. The aim is set to 0x80FF8080 (-2130739072 as an int), the same bytes
   * the kind-27 constructor uses. nextTurn then starts the first turn.
   */
  public final void startMatch() {
    dispose();
    fresh = true;
    firstTurn = true;
    pending = false;
    skipped = false;
    Player2 stats = root.scene.stats;
    stats.newUnlocks[0] = false;
    stats.newUnlocks[1] = false;
    Player2 moodState = stats.mood;
    moodState.counter = moodState.status;
    actor.advance(topFixed(), (short) 0);
    limit = 1023;
    mark = 0;
    savedState = 0;
    replaying = false;
    game = newGame(index, position, count, values, gamesPlayed, records);
    state = 0;
    status = -2130739072;
    nextTurn();
  }

  /**
   * Mode 0 loads the record and sets ready only when the record is longer than the header and its
   * stored checksum matches the rest. A missing record also leaves ready false. Modes 1 and 2
   * allocate size plus the header, place the cursor after the header and are ready at once.
   */
  private void open(NullTermBytes path, byte mode, int size, boolean create) {
    rawBuffer = new byte[4];
    this.loadMode = mode;
    index = -1;
    this.name = new NullTermBytes(path);
    switch (this.loadMode) {
      case 0:
        {
          if (index < 0) {
            NullTermBytes recordName = this.name;
            int recordSize = 0;
            RecordStore store = null;
            try {
              store = RecordStore.openRecordStore(toJavaString(recordName), true);
              recordSize = store.getRecordSize(store.getNextRecordID() - 1);
            } catch (Throwable e) {}
            try {
              if (store != null) {
                store.closeRecordStore();
              }
            } catch (Throwable e) {}
            index = recordSize;
          }
          counter = index;
          stateBytes = new byte[counter];
          stateBytes = storeRecord(this.name, null, 0, false);
          int loaded;
          if (stateBytes == null) {
            loaded = -1;
          } else {
            counter = stateBytes.length;
            index = counter;
            loaded = counter;
            limit = loaded;
            status = headerSize();
          }
          if (loaded == -1) {
            ready = false;
            return;
          }
          boolean valid;
          if (index > headerSize()) {
            // the first int of the record holds the checksum of the rest
            int checksum = (int) crc32(stateBytes, headerSize(), limit - headerSize());
            // The cursor is moved to 0 to read the stored checksum, then back past the header so
            // reads start at the data.
            status = 0;
            int stored = getIntValue();
            status = headerSize();
            if (checksum == stored) {
              valid = true;
            } else {
              valid = false;
            }
          } else {
            valid = false;
          }
          ready = valid;
          return;
        }
      case 1:
      case 2:
        {
          int header = headerSize();
          counter = size + header;
          stateBytes = new byte[counter];
          index = header;
          status = header;
          limit = header;
          ready = true;
          break;
        }
      default:
        break;
    }
  }

  /**
   * Adds the delta for the reason at the current mood level, clamps the result to 0..1000 and
   * returns the change actually made. Example: mood 990 with delta +30 becomes 1000 and returns
   * 10.
   */
  private int applyMood(int reason) {
    int before = this.status;
    int current = this.status;
    Player2 deltas = this.moodDeltas;
    int slot = reason * 3 + moodLevel();
    int raised = current + deltas.values[slot];
    int capped = 1000;
    if (raised < 1000) {
      capped = raised;
    }
    int result = 0;
    if (capped > 0) {
      result = capped;
    }
    this.status = result;
    return this.status - before;
  }

  /**
   * Mode 1 copies both play counts from the options. Otherwise the first lane comes from
   * options.index, and the second is drawn from the same pair (0-1 or 2-3) as values[1], avoiding
   * the first lane. With values[1] 4 the second lane is 0. Example: values[1] 2 and first lane 3
   * always give 2.
   */
  public final void loadPlayCounts() {
    Player2 options = root.scene.options;
    if (1 == position) {
      for (int i = 0; i < 2; i++) {
        gamesPlayed[i] = options.gamesPlayed[i];
      }
    } else {
      gamesPlayed[0] = options.index;
      if (4 != values[1]) {
        int lane = values[1];
        boolean near = lane >= 0 && lane <= 1;
        int low;
        if (near) {
          low = 0;
        } else {
          low = 2;
        }
        short lowValue = (short) low;
        int high;
        if (near) {
          high = 1;
        } else {
          high = 3;
        }
        gamesPlayed[1] = randomExcluding(lowValue, (short) high, (short) gamesPlayed[0]);
        return;
      }
      gamesPlayed[1] = 0;
    }
  }

  /**
   * Reads across chunk boundaries and opens the next chunk when the current one runs out. Read
   * failures are caught: position and remaining still advance by the amount requested, and the
   * call always returns length.
   */
  public final int readFully(byte[] buffer, int offset, int length) {
    int remaining = length;
    int end = offset + length;
    do {
      int available = counter - position;
      if (available <= 0) {
        closeStream();
        index++;
        openChunk(index);
        available = counter;
      }
      int chunk = available;
      if (remaining < available) {
        chunk = remaining;
      }
      int wanted = chunk;
      done: {
        try {
          int read = 0;
          do {
            read += resourceStream.read(buffer, end - remaining + read, wanted - read);
            if (read == wanted) {
              break done;
            }
          } while (read >= 0);
          throw new IOException();
        } catch (Exception e) {}
      }
      position += wanted;
      remaining -= wanted;
    } while (remaining > 0);
    return length;
  }

  /**
   * Frame sets sit three per sprite, so sprite 1 with frame set 2 uses spriteFrames[5].
   */
  private void assignSprite(byte animationSlot, byte spriteSlot, byte frameSet) {
    sprites[spriteSlot].setPalette(spriteFrames[spriteSlot * 3 + frameSet]);
    animations[animationSlot].repaintArea();
  }

  /**
   * Sets options.state and picks a random lane 0..3 other than it for all three per-style lane
   * fields. It then reloads the match's mode settings so values[] follows.
   */
  public final void setStyle(int value) {
    this.state = value;
    short picked = randomExcluding((short) 0, (short) 3, (short) value);
    counter = picked;
    baseIndex = picked;
    mark = picked;
    root.scene.game.loadModeSettings();
  }

  /**
   * Reads a player in the order the default write branch uses after its first byte: number,
   * position, status, card, two pin masks, style. The name is rebuilt from the number.
   */
  public final void readPlayer(DataPipe in, int gameType) {
    createGame(gameType);
    savedState = in.getByteValue();
    name = null;
    name = new NullTermBytes(fromString("").concatCopy(new NullTermBytes(savedState).bytes));
    position = in.getByteValue();
    status = in.getByteValue();
    game.read(in);
    previousPins = in.getShortValue();
    pinState = in.getShortValue();
    index = in.getByteValue();
  }

  /**
   * Restores the state chosen in beginTurn. A ready-flag turn for a human player on the match's
   * first turn goes to state 12 instead. A finished single-shot card goes to state 9.
   */
  public final void continueTurn() {
    state = previous;
    if (isBonusTurn()) {
      currentPlayer().ready = false;
      if (firstTurn) {
        boolean limited = 1 == currentPlayer().limit;
        if (!limited) {
          firstTurn = false;
          state = 12;
          prepareThrow();
          return;
        }
      }
      if (game.phase == 1 && game.finished) {
        state = 9;
      }
    }
    prepareThrow();
  }

  public final void setDirty(boolean dirty) {
    if (isSpecialGame()) {
      this.pending = dirty;
    }
  }

  /**
   * State 6 builds an aim for a generating player from the AI tables. Every other state only
   * resets the shown pins and sends event 4 (state 1) or 2.
   */
  private void prepareThrow() {
    if (6 == state) {
      Player2 player = currentPlayer();
      short pins = displayPins();
      Player2 tables = root.scene.aiTables;
      int style = player.counter;
      int mirror = player.status;
      short side = randomShort((short) 0, (short) 1);
      int standing = countPins(pins);
      int base;
      // A lookup by pin pattern is used when more than three bits are set, or exactly four with
      // bit 0 set. Otherwise the default aim for the player's style and a random side is taken.
      if (3 < standing && (4 != standing || isPinUp(pins, 0))) {
        boolean symmetric;
        // A mask is symmetric when bits 1/2, 3/5, 7/8 and 6/9 match pairwise. Only those patterns
        // use the 41-entry table and are flipped by mirrorAim.
        if (isPinUp(pins, 1) == isPinUp(pins, 2) && isPinUp(pins, 3) == isPinUp(pins, 5)
            && isPinUp(pins, 7) == isPinUp(pins, 8) && isPinUp(pins, 6) == isPinUp(pins, 9)) {
          symmetric = true;
        } else {
          symmetric = false;
        }
        if (symmetric) {
          int slot = tables.search(tables.patternKeys, pins, 20, 10) * 2 + side;
          base = mirrorAim(tables.extraValues[slot], mirror);
        } else {
          // Asymmetric aims are stored for both mirror settings, 680 * 2 entries apart, instead of
          // being flipped with mirrorAim.
          int slot = tables.search(tables.charMap, pins, 340, 170) * 2 + mirror * 680 * 2 + side;
          base = tables.records[slot];
        }
      } else {
        base = mirrorAim(tables.values[style * 2 + side], mirror);
      }
      int aim = base;
      boolean[] jitter = new boolean[4];
      for (int i = 0; i < jitter.length; i++) {
        jitter[i] = false;
      }
      for (int i = 0; i < jitter.length; i++) {
        jitter[i] = false;
      }
      // Two different aim bytes out of four are chosen for jitter. If the second draw (0..2) hits
      // the first choice it moves up one, so it can never repeat it. Example: first 2, second 2
      // becomes 3.
      short first = randomShort((short) 0, (short) 3);
      jitter[first] = true;
      int second = randomShort((short) 0, (short) 2);
      if (jitter[second]) {
        second++;
      }
      jitter[second] = true;
      int[] parts = new int[4];
      parts[0] = (aim & ~0xffffff) >> 24 & 0xff;
      parts[1] = (aim & 0xff0000) >> 16;
      parts[2] = (aim & 0xff00) >> 8;
      parts[3] = aim & 0xff;
      for (int part = 0; part < 4; part++) {
        if (jitter[part]) {
          GameState2 matchGame = root.scene.game.game;
          int stage = matchGame.stage;
          Player2 stats = root.scene.stats;
          int sum = 0;
          int games = 0;
          // Averages the four newest history scores of the current stage (cells 1..4), skipping
          // -1. With none stored the average is 0.
          for (int k = 1; k < 5; k++) {
            int past = stats.history[stage * 5 + k];
            if (-1 != past) {
              sum += past;
              games++;
            }
          }
          int averageScore;
          if (games != 0) {
            averageScore = sum / games;
          } else {
            averageScore = 0;
          }
          int level = 2;
          int tier;
          // The tier is the highest level whose threshold the average reaches, or 3 when none.
          // Example: thresholds 100, 150, 200 with average 160 give tier 1.
          while (true) {
            if (level < 0) {
              tier = 3;
              break;
            }
            if (tables.scoreThresholds.values[stage * 3 + level] <= averageScore) {
              tier = level;
              break;
            }
            level--;
          }
          int tierIndex = tier;
          GameState2 playerGame = root.scene.game.currentPlayer().game;
          int streak = playerGame.streak;
          int spread;
          // Streak games widen the base spread by the streak: spread = base +
          // streak*base*percent/100. Example: base 10, percent 20, streak 3 gives 16.
          if (matchGame.isStreakMode()) {
            int baseSpread = tables.history[tier];
            spread = streak * baseSpread * tables.variancePercent[tier] / 100 + baseSpread;
          } else if (matchGame.isTargetMode()) {
            spread = tables.spareVariance[varianceIndex(playerGame.stage, playerGame.phase, tier)];
          } else {
            int frameNo = playerGame.frame;
            int band;
            // The band is the first of the three whose frame threshold exceeds the current frame,
            // and never above 2.
            for (band = 0; frameNo >= tables.gamesPlayed[band * 3 + tierIndex] && band < 2; band++) {}
            int baseSpread = tables.baseVariance[band * 3 + tierIndex];
            spread = streak * baseSpread * tables.splitPercent[band * 3 + tierIndex] / 100 + baseSpread;
          }
          // Each chosen byte moves by a random amount in [-spread, spread] and is clamped to
          // 0..255, so packAim gets valid bytes.
          parts[part] = randomShort((short) -spread, (short) spread) + parts[part];
          if (parts[part] > 255) {
            parts[part] = 255;
          } else if (parts[part] < 0) {
            parts[part] = 0;
          }
        }
      }
      // The generated aim goes into the live aim word. A skipping player throws at once; otherwise
      // event 20 lets the scene show the aim.
      this.status = packAim(parts[0], parts[1], parts[2], parts[3]);
      if (skipped) {
        launch();
        return;
      }
      root.scene.sendEvent(20, 0);
      return;
    }
    actor.advance(topFixed(), displayPins());
    if (1 == state) {
      root.scene.sendEvent(4, 0);
      return;
    }
    root.scene.sendEvent(2, 0);
  }

  /**
   * Records one sample per call: the ball position at values[index*3]. Pin positions and angles
   * are recorded only for frame 0 and from frame status onward. The first frame each watched
   * condition holds is kept, and the value gathered in cleanGames is stored per frame slot.
   */
  public final void captureFrame() {
    previous++;
    index++;
    Actor ball = actor.ball;
    int base = index * 3;
    int[] track = values;
    ball.readPose(node, transform);
    track[base + 0] = node.positionX;
    track[base + 1] = node.positionY;
    track[base + 2] = node.depth;
    // mark, state and thirdMark hold 500000 until their condition first holds; then they keep that
    // frame number.
    if (ball.pose.depth < ball.config.index && mark == 500000) {
      mark = index;
    }
    if (ball.pose.positionY < ball.config.baseIndex && state == 500000) {
      state = index;
    }
    if (actor.hitFlag && thirdMark == 500000) {
      thirdMark = index;
    }
    if (index >= status || index == 0) {
      for (int pin = 0; pin < 10; pin++) {
        Actor pinActor = actor.parts[pin];
        int slot = pinSlot(pin, index);
        int[] pinTrack = this.gamesPlayed;
        pinActor.readPose(node, transform);
        pinTrack[slot + 0] = node.positionX;
        pinTrack[slot + 1] = node.positionY;
        pinTrack[slot + 2] = node.depth;
        SceneNode angles = this.pointA;
        transform.transformInto(this.pointA, 16);
        int upX = this.pointA.positionX;
        int upY = this.pointA.positionY;
        int upZ = this.pointA.depth;
        // Length of the up vector's x/z part in 16.16. Below 10 the pin is treated as upright,
        // with both angles 0.
        int horizontal = sqrt(16, (int) ((long) upX * upX >> 16) + (int) ((long) upZ * upZ >> 16));
        if (horizontal > 10) {
          // tilt from the vertical and heading, both in 16.16 radians
          angles.depth = (205887 >> 1) - atan(16, (int) (((long) upY << 16) / horizontal));
          int absX;
          if (upX < 0) {
            absX = -upX;
          } else {
            absX = upX;
          }
          int heading;
          if (absX > 10) {
            int absZ;
            if (upZ < 0) {
              absZ = -upZ;
            } else {
              absZ = upZ;
            }
            int absXAgain;
            if (upX < 0) {
              absXAgain = -upX;
            } else {
              absXAgain = upX;
            }
            heading = atan(16, (int) (((long) absZ << 16) / absXAgain));
            if (heading < 0) {
              heading = -heading;
            }
            // Folds the first-quadrant angle into a heading from 0 to about 2*pi (411775) by the
            // signs of x and z. Near x = 0 it uses pi/2 (102944) or 3*pi/2 (308831).
            if (upX <= 0 || upZ > 0) {
              if (upX < 0 && upZ <= 0) {
                heading = 205887 - heading;
              } else if (upX < 0 && upZ >= 0) {
                heading = 205887 + heading;
              } else {
                heading = 411775 - heading;
              }
            }
          } else if (upZ <= 0) {
            heading = 102944;
          } else {
            heading = 308831;
          }
          angles.positionY = heading;
        } else {
          angles.depth = 0;
          angles.positionY = 0;
        }
        angles.positionX = 0;
        pinTrack[slot + 3] = this.pointA.positionY;
        pinTrack[slot + 4] = this.pointA.depth;
      }
    }
    // Stores what cleanGames gathered since the last capture for this frame slot, then restarts
    // it.
    records[frameSlot(index)] = cleanGames;
    cleanGames = 0;
  }

  /**
   * Scores one roll onto the player's card. knocked is the rise in set bits since the last mask,
   * or 0 for a foul. Example: 7 bits before and 9 now give 2. Record codes 10, 11 and 12 mark
   * strike, spare and foul; result codes 1, 2, 3, 10 and 11 report foul, gutter, all ten, no pins
   * and a split.
   */
  private void applyRoll(short pins, boolean gutter, boolean foul) {
    GameState2 card = this.game;
    short before = previousPins;
    int beforeCount = countPins(before);
    int afterCount = countPins(pins);
    int knocked;
    if (foul) {
      knocked = 0;
    } else {
      knocked = afterCount - beforeCount;
    }
    boolean split = isSplit(pins);
    byte type = card.type;
    if (type != 1) {
      // Type 6: a first-roll strike moves to the next frame. A second roll either completes the
      // spare or sets finished, so the first open frame ends the card.
      if (type == 6) {
        int down = knocked;
        card.result = 0;
        if (card.roll == 0) {
          if (down == 10) {
            card.markStrike();
            card.record(10);
            card.lastRoll = card.roll;
            card.lastFrame = card.frame;
            card.frame++;
            card.advance(true);
            return;
          }
          card.streak = 0;
          if (foul) {
            card.result = 1;
            card.record(12);
          } else {
            if (gutter) {
              card.result = 2;
            } else if (split) {
              card.result = 11;
            } else if (down == 0) {
              card.result = 10;
            }
            card.record(down);
          }
          card.lastRoll = card.roll;
          card.roll++;
          return;
        }
        if (card.pinsAt(card.frame, card.roll - 1) + down == 10) {
          card.markSpare(before);
          card.record(11);
          card.lastFrame = card.frame;
          card.frame++;
          card.lastRoll = card.roll;
          card.roll = 0;
        } else {
          if (foul) {
            card.result = 1;
            card.record(12);
          } else {
            if (gutter) {
              card.result = 2;
            } else if (down == 0) {
              card.result = 10;
            }
            card.record(down);
          }
          card.finished = true;
        }
        card.advance(false);
        return;
      }
      // Types other than 1, 6 and 7 only set the result code and mark a spare; no score is
      // recorded here.
      if (type != 7) {
        int down = knocked;
        card.result = 0;
        if (knocked == 10) {
          card.result = 3;
          return;
        }
        if (countPins(before) + down == 10) {
          card.markSpare(before);
          return;
        }
        if (foul) {
          card.result = 1;
          return;
        }
        if (gutter) {
          card.result = 2;
          return;
        }
        if (before == 0 && split) {
          card.result = 11;
          return;
        }
        if (down == 0) {
          card.result = 10;
        }
      } else {
        int down = knocked;
        card.result = 0;
        // Type 7: each stage allows up to three tries to knock exactly the pins still needed.
        // Success awards points, counts the try number, and moves to the next stage; 13 stages end
        // the card. A third miss in a stage ends it too.
        int target = 10 - countPins(card.targetPins());
        card.lastPhase = card.phase;
        card.phase++;
        if (!foul && target - knocked == 0) {
          card.markSpare(before);
          card.record(11);
          card.award(card.stage, card.pointsFor(card.stage, card.phase));
          switch (card.phase - 1) {
            case 0:
              card.counts[0]++;
              break;
            case 1:
              card.counts[1]++;
              break;
            case 2:
              card.counts[2]++;
              break;
            default:
              break;
          }
          card.phase = 0;
          card.stage++;
          if (card.stage == 13) {
            card.finished = true;
          } else {
            card.lastFrame = card.frame;
            card.frame++;
          }
        } else if (foul) {
          card.result = 1;
        } else if (gutter) {
          card.result = 2;
        } else if (down == 0) {
          card.result = 10;
        }
        if (card.phase == 3) {
          card.finished = true;
          return;
        }
      }
    } else {
      int down = knocked;
      card.result = 0;
      // Type 1: ten frames. Strikes before frame 9 move on at once, and the tenth frame allows a
      // second and third ball after a strike or spare.
      done: {
        if (card.roll == 0) {
          int code = down;
          if (foul) {
            card.streak = 0;
            card.result = 1;
            code = 12;
          } else if (down == 10) {
            card.markStrike();
            code = 10;
          } else {
            if (split) {
              card.result = 11;
              // A split on a first ball sets bit frame*2 + roll of flags[31]; for example, frame 4
              // sets bit 8.
              int bit = 1 << card.frame * 2 + card.roll;
              int[] flags = card.flags;
              flags[31] = bit | flags[31];
            } else if (down == 0) {
              card.result = 10;
            }
            card.streak = 0;
          }
          card.record(code);
          if (down == 10) {
            boolean lastFrame = card.frame == 9;
            if (!lastFrame) {
              card.nextFrame();
              break done;
            }
          }
          card.lastRoll = card.roll;
          card.roll++;
          // Earlier frames are rescored once their bonus can be counted: after a spare in the last
          // frame, or after two strikes in a row.
          if (card.frame > 0 && card.markAt(card.frame - 1, 1) == 11
              || card.frame > 1 && card.markAt(card.frame - 1, 0) == 10 && card.markAt(card.frame - 2, 0) == 10) {
            card.rescore();
          }
        } else if (card.roll == 1) {
          // A spare needs the first ball's pins plus this roll to reach ten.
          boolean spare = card.pinsAt(card.frame, 0) + down == 10;
          int code = down;
          if (card.frame == 9) {
            if (foul) {
              card.streak = 0;
              card.result = 1;
              card.record(12);
              if (card.markAt(card.frame, 0) == 10) {
                card.lastRoll = card.roll;
                card.roll++;
                if (card.markAt(card.frame - 1, 0) == 10) {
                  card.rescore();
                }
              } else {
                card.finished = true;
                card.rescore();
              }
            } else if (card.markAt(card.frame, 0) == 10) {
              if (down == 10) {
                card.markStrike();
                code = 10;
              } else {
                card.streak = 0;
              }
              card.record(code);
              card.lastRoll = card.roll;
              card.roll++;
              if (card.markAt(card.frame - 1, 0) == 10) {
                card.rescore();
              }
            } else if (spare) {
              card.markSpare(before);
              card.record(11);
              card.lastRoll = card.roll;
              card.roll++;
              if (card.markAt(card.frame - 1, 0) == 10) {
                card.rescore();
              }
            } else {
              if (split && card.markAt(card.frame, 0) == 10) {
                card.result = 11;
              } else if (down == 0) {
                card.result = 10;
              }
              card.streak = 0;
              card.record(down);
              card.finished = true;
              card.rescore();
            }
          } else {
            if (foul) {
              card.result = 1;
              code = 12;
            } else if (spare) {
              card.markSpare(before);
              code = 11;
            } else if (down == 0) {
              card.result = 10;
            }
            card.record(code);
            card.nextFrame();
          }
        } else if (card.roll == 2) {
          int code = down;
          int secondMark = card.markAt(card.frame, 1);
          if (foul) {
            card.streak = 0;
            card.result = 1;
            code = 12;
          } else if (secondMark != 10 && secondMark != 11 || down != 10) {
            if (secondMark != 11 && secondMark != 10 && card.pinsAt(card.frame, 1) + down == 10) {
              card.markSpare(before);
              code = 11;
            } else if (down == 0) {
              card.result = 10;
            }
          } else {
            card.markStrike();
            code = 10;
          }
          card.record(code);
          card.finished = true;
          card.rescore();
        }
      }
      // A gutter ball is scored like any other roll, then its result is changed to 2 and the
      // streak is reset.
      if (gutter) {
        card.streak = 0;
        card.result = 2;
        return;
      }
    }
  }

  /**
   * value is OR'd without masking, so it must be 0..255.
   */
  public final void setLowByte(int value) {
    status = status & ~0xff | value;
  }

  /**
   * In state 2 at full power the throw resolves at once as a foul, with the top byte copied into
   * the mid byte and the low byte centred at 128. State 4 launches the ball, and other states
   * advance one aiming step. An event then matches the new state.
   */
  public final void advanceAim() {
    if (2 == state && isFullPower()) {
      status = topByte() << 8 | status & ~0xff00;
      setLowByte(128);
      root.scene.sendEvent(6, 2);
      root.scene.sendEvent(8, 0);
      resolveThrow();
    } else if (4 == state) {
      launch();
    } else {
      state++;
    }
    switch (state) {
      case 1:
        root.scene.sendEvent(4, 0);
        return;
      case 2:
        root.scene.sendEvent(5, 0);
        return;
      case 3:
        root.scene.sendEvent(6, 0);
        return;
      case 4:
        root.scene.sendEvent(7, 0);
        return;
      default:
        if (!isFullPower()) {
          root.scene.sendEvent(8, 0);
        }
        return;
    }
  }

  /**
   * Only channel 0 exists (the kind-20 constructor makes one), and it is stopped while holding the
   * sound manager's monitor.
   */
  public final void stopAll() {
    synchronized (getSoundManager()) {
      for (int i = 0; i < 1; i++) {
        channels[i].stop();
      }
    }
  }

  /**
   * Same thresholds as awardMedal; an unknown mode or level gives 0.
   */
  public final int medalScore(int mode, int level) {
    int score = 0;
    switch (mode) {
      case 0:
        if (level == 0) {
          score = 150;
          break;
        }
        if (level == 1) {
          score = 200;
          break;
        }
        if (level == 2) {
          score = 250;
        }
        break;
      case 1:
        if (level == 0) {
          score = 150;
          break;
        }
        if (level == 1) {
          score = 250;
          break;
        }
        if (level == 2) {
          score = 500;
        }
        break;
      case 2:
        if (level == 0) {
          score = 100;
          break;
        }
        if (level == 1) {
          score = 200;
          break;
        }
        if (level == 2) {
          score = 300;
        }
        break;
      default:
        break;
    }
    return score;
  }

  /**
   * High aim byte of 240 or more out of 255; resolveThrow passes it to applyRoll as a foul.
   */
  public final boolean isFullPower() {
    if (highByte() >= 240) {
      return true;
    }
    return false;
  }

  /**
   * A negative length measures up to the terminator. Trailing characters without a glyph are left
   * out so that the last measured glyph gets the exact width. Example: "AB\n" measures A as first
   * and B as last.
   */
  public final int measure(NullTermBytes text, int offset, int length, boolean exact) {
    Player2 glyphs = this.fontData;
    GlyphSheet sheet = font;
    int remaining = length;
    int width = 0;
    int pos = offset;
    if (length < 0) {
      remaining = lengthOf(text.bytes) - offset;
    }
    if (remaining > 0) {
      boolean first = true;
      byte ch;
      // trailing characters without a glyph are not measured
      do {
        ch = text.bytes[offset + remaining - 1];
      } while ((ch == -1 || ch == 10 || glyphs.glyphIndex(ch) == 255) && --remaining > 0);
      while (remaining-- > 0) {
        int sum = width;
        int at = pos;
        pos++;
        byte current = text.bytes[at];
        boolean isFirst = first;
        boolean isLast;
        if (remaining <= 0) {
          isLast = true;
        } else {
          isLast = false;
        }
        width = sum + glyphs.glyphWidth(sheet, current, isFirst, isLast, exact);
        first = false;
      }
    }
    return width;
  }

  /**
   * Rewrites one entry of the 90-byte replay file. The first 80 bytes are read, the entry at
   * replayIndex.counter is replaced with the current match's, and the unlock flags are written
   * last. writeReplayEntry also marks that slot used and advances counter.
   */
  public final void storeReplayEntry() {
    byte[] entries = new byte[90];
    for (int i = 0; i < entries.length; i++) {
      entries[i] = 0;
    }
    Player2 file = new Player2(fileName(2, stateBytes[2]), (byte) 0, 29);
    file.seekTo(file.tell());
    for (int i = 0; i < 80; i++) {
      entries[i] = file.getByteValue();
    }
    file.close();
    Player2 out = new Player2(fileName(2, stateBytes[2]), (byte) 1, 90, 29);
    Player2 replayIndex = root.scene.replayIndex;
    int entryStart = 8 * root.scene.replayIndex.counter;
    for (int i = 0; i < entryStart; i++) {
      out.setByteValue(entries[i]);
    }
    replayIndex.writeReplayEntry(out);
    for (int i = entryStart + 8; i < 80; i++) {
      out.setByteValue(entries[i]);
    }
    replayIndex.writeUnlocks(out);
    out.close();
  }

  public final int highByte() {
    int bits;
    if (replaying) {
      bits = savedState;
    } else {
      bits = status;
    }
    return (bits & 0xff0000) >> 16;
  }

  /**
   * Steps status through 0..9 with wrap-around: 0 backwards gives 9, and 9 forwards gives 0.
   */
  public final void cycle(boolean back) {
    if (back) {
      status--;
      if (-1 == status) {
        status = 9;
        return;
      }
    } else {
      status++;
      if (10 == status) {
        status = 0;
      }
    }
  }

  /**
   * A flagged throw is replayed first; otherwise the throw is finished at once.
   */
  public final void afterRoll() {
    state = 14;
    if (flagged) {
      startReplay();
      return;
    }
    finishThrow();
  }

  /**
   * Opens the chunked stream once; reset then, for kind 40, reads a count of ints from it into
   * values.
   */
  public final void openStream() {
    if (stream != null) {
      return;
    }
    stream = new Player2(name, 24);
    reset();
  }

  /**
   * Game types 0 and 4 make card type 1, 1 makes 7, 2 makes 6 and 3 makes 8; any other type leaves
   * no card.
   */
  public final void createGame(int type) {
    if (game != null) {
      game = null;
    }
    if (type != 0 && 4 != type) {
      if (1 == type) {
        game = new GameState2(7);
        return;
      }
      if (2 == type) {
        game = new GameState2(6);
        return;
      }
      if (3 == type) {
        game = new GameState2(8);
      }
      return;
    }
    game = new GameState2(1);
  }

  public final void setSoundOn(boolean on) {
    if (on) {
      boolean set = pinState != 0;
      if (!set) {
        // 191 sets bits 0..5 and 7.
        pinState = 191;
        return;
      }
    }
    if (!on && pinState != 0) {
      pinState = 0;
    }
  }

  /**
   * Counts unlocked entries from the start and stops at the first locked one. Example: true, true,
   * false, true gives 2.
   */
  public final void countUnlocked() {
    int total;
    for (total = 0; total < 10 && unlocked[total]; total++) {}
    counter = total;
  }

  /**
   * Restores the saved state, except that a single-shot card (phase 1) goes to state 9, then
   * prepares the throw.
   */
  public final void resumeTurn() {
    state = previous;
    if (game.phase == 1) {
      state = 9;
    }
    prepareThrow();
  }

  /**
   * Sets up the fields the chosen role uses; kinds not listed get two plain vectors.
   */
  public Player2(int type) {
    this.kind = (byte) type;
    switch (type) {
      case 1:
        soundPlayer = new SoundPlayer();
        return;
      case 2:
        history = null;
        gamesPlayed = null;
        records = null;
        extraValues = null;
        values = null;
        variancePercent = null;
        pinState = 191;
        flagged = true;
        active = true;
        position = 0;
        count = 0;
        status = 0;
        counter = 0;
        baseIndex = 0;
        mark = 0;
        state = 4;
        savedState = 0;
        limit = 0;
        previous = -1;
        index = 0;
        history = new int[2];
        gamesPlayed = new int[2];
        records = new int[2];
        for (int i = 0; i < 2; i++) {
          history[i] = -1;
          gamesPlayed[i] = -1;
          records[i] = 1;
        }
        extraValues = new int[2];
        values = new int[2];
        variancePercent = new int[2];
        for (int i = 0; i < 2; i++) {
          extraValues[i] = -1;
          values[i] = -1;
          variancePercent[i] = 1;
        }
        // Options defaults: lanes and play counts -1, records 1, and an empty name. slotRecord
        // holds the two sprite frame choices (kind 6).
        slotRecord = new Player2(6);
        name = fromString("");
        return;
      case 3:
      case 12:
      case 16:
      case 21:
      case 22:
      case 23:
      case 25:
      case 28:
      case 32:
      case 33:
      case 42:
      case 43:
      case 44:
      case 45:
        return;
      case 5:
        node = new SceneNode(obtainVector(), 2);
        pointA = new SceneNode(obtainVector(), 2);
        return;
      case 6:
        stateBytes = new byte[2];
        clearData();
        return;
      case 8:
        pointA = new SceneNode(obtainVector(), 2);
        node = new SceneNode(obtainVector(), 2);
        return;
      case 9:
        counter = 0;
        status = 0;
        pointA = new SceneNode(2);
        pointC = new SceneNode(2);
        node = new SceneNode(2);
        return;
      case 11:
        initGraphics(7);
        return;
      case 13:
        unlocked = new boolean[10];
        category = 3;
        loadMode = 3;
        counter = -1;
        return;
      case 14:
        {
          // Mood tables come from resource bank 17: objects 30, 31 and 32 are the lower bands,
          // upper bands and per-reason deltas.
          pending = true;
          SceneNode tables = root.scene.resources.getChild(17, true);
          moodDeltas = (Player2) tables.getObject(32);
          scoreThresholds = (Player2) tables.getObject(31);
          poorThresholds = (Player2) tables.getObject(30);
          return;
        }
      case 15:
        {
          values = new int[6];
          Calendar now = Calendar.getInstance();
          // Calendar.MONTH counts from 0, so one is added to store months as 1..12 like the date
          // constructor.
          values[1] = now.get(Calendar.MONTH) + 1;
          values[2] = now.get(Calendar.DAY_OF_MONTH);
          values[0] = now.get(Calendar.YEAR);
          values[3] = now.get(Calendar.HOUR_OF_DAY);
          values[4] = now.get(Calendar.MINUTE);
          values[5] = now.get(Calendar.SECOND);
          return;
        }
      case 17:
        clip = new SoundClip();
        return;
      case 18:
        unlocked = new boolean[4];
        values = new int[4];
        return;
      case 19:
        initGraphics(8);
        return;
      case 20:
        {
          channels = null;
          bank = new HandlerPool();
          // The manager registers itself on root before it builds its channel, so getSoundManager
          // returns this instance from then on.
          root.soundManager = this;
          Player2[] created = new Player2[1];
          for (int i = 0; i < 1; i++) {
            created[i] = new Player2(1);
          }
          channels = created;
          return;
        }
      case 26:
        values = new int[4];
        // AI table sizes: 41 symmetric keys with two aims each (82), and 680 asymmetric keys with
        // two sides for each of two mirror settings (2720).
        extraValues = new int[82];
        records = new int[2720];
        history = new int[3];
        variancePercent = new int[3];
        spareVariance = new int[117];
        baseVariance = new int[9];
        splitPercent = new int[9];
        gamesPlayed = new int[9];
        patternKeys = new short[41];
        charMap = new short[680];
        return;
      case 27:
        values = null;
        gamesPlayed = null;
        records = null;
        state = 17;
        previous = 17;
        position = 0;
        index = 0;
        count = 1;
        mark = 0;
        limit = 1023;
        counter = 1023;
        fresh = true;
        firstTurn = true;
        values = new int[2];
        gamesPlayed = new int[2];
        records = new int[2];
        for (int i = 0; i < 2; i++) {
          values[i] = 0;
          gamesPlayed[i] = 0;
          records[i] = 1;
        }
        // Starting aim bytes: 0x80, 0xFF, 0x80 and 0x80.
        status = status & 0xffffff | 0x80000000;
        status = status & ~0xff0000 | 0xff0000;
        status = status & ~0xff00 | 0x8000;
        setLowByte(128);
        actor = new Actor(4);
        return;
      case 30:
        queue = new Vector(0, 32);
        return;
      case 31:
        charMap = null;
        return;
      case 34:
        spin = 0;
        mark = 65536;
        ballMass = 10;
        node = new SceneNode(obtainVector(), 2);
        pointA = new SceneNode(new SceneNode(0, -642908, 0, 2), 2);
        previous = 6554;
        rollDamping = -32506;
        baseIndex = -1311;
        startDepth = -1255427;
        counter = 98;
        savedState = 393216;
        curveBias = 0;
        laneSpan = 69075;
        limit = -1255427;
        cleanGames = 65143;
        pinSpacing = 33;
        state = 196608;
        status = 9830;
        sampleFrames = -26214400;
        thirdMark = -393216;
        pinRadius = 34;
        position = 9568;
        index = -1255427;
        count = -759038;
        stepTime = -938842;
        slideFactor = 4588;
        sampleCount = 1310720;
        return;
      case 35:
        initLabel(1);
        counter = 2;
        return;
      case 36:
        records = new int[3];
        gamesPlayed = new int[3];
        values = new int[3];
        history = new int[15];
        medals = new boolean[9];
        unlocked = new boolean[5];
        newUnlocks = new boolean[5];
        // resetStats fills the arrays allocated just above.
        resetStats();
        return;
      case 37:
        initGraphics(5);
        return;
      case 38:
        stateBytes = new byte[3];
        pendingSaves = new boolean[1][3];
        for (int i = 0; i < pendingSaves.length; i++) {
          for (int j = 0; j < pendingSaves[i].length; j++) {
            pendingSaves[i][j] = false;
          }
        }
        return;
      case 39:
        values = null;
        return;
      case 41:
        initGraphics(6);
        return;
      default:
        pointA = new SceneNode(2);
        node = new SceneNode(2);
        return;
    }
  }

  /**
   * Kind 24 opens "/" + path + "." + chunk number. For example, path "lane" gives "/lane.0" first.
   * The first two ints are the chunk size and the total size; a chunk size of 0 or larger than the
   * total means one chunk. Other kinds open a kind-24 stream on the path.
   */
  public Player2(NullTermBytes path, int type) {
    this.kind = (byte) type;
    if (type != 24) {
      values = null;
      name = new NullTermBytes(path);
      openStream();
      return;
    }
    stateBytes = new byte[4];
    name = new NullTermBytes();
    name.copyFrom(singleByte((byte) 47).concatCopy(path.bytes).concatCopy(singleByte((byte) 46).bytes));
    openChunk(0);
    if (resourceStream != null) {
      // Temporary sizes let readFully read the 8-byte header before the real chunk size is known.
      status = 4096;
      counter = status;
      int chunkSize = getIntValue();
      int totalSize = getIntValue();
      position += 8;
      if (chunkSize == 0 || totalSize < chunkSize) {
        chunkSize = totalSize;
      }
      counter = chunkSize;
      status = totalSize;
      limit = chunkSize;
      // seekTo(0) reopens chunk 0 and sets position from the start again.
      seekTo(0);
    }
  }

  public final void stop() {
    if (kind != 1) {
      vibrate(0);
      return;
    }
    soundPlayer.stop();
  }

  /**
   * The 4-byte header holds the CRC-32 that close writes and open checks.
   */
  private static int headerSize() {
    return 4;
  }

  private Player2(NullTermBytes path, byte mode, int size, int type) {
    this.kind = (byte) type;
    open(path, mode, size, true);
  }

  /**
   * Replay recorder: step is the sample time in milliseconds, also kept in 16.16 seconds as (step
   * << 16)/1000, e.g. step 40 gives 2621. Buffers hold 123 frame slots, 123*50 = 6150 pin ints and
   * 480 ball ints (160 positions).
   */
  public Player2(int step, Actor source, int type) {
    this.kind = (byte) type;
    values = null;
    gamesPlayed = null;
    records = null;
    actor = source;
    savedState = 6150;
    sampleCount = 480;
    sampleFrames = 123;
    this.stepTime = step;
    counter = (step << 16) / 1000;
    limit = 0;
    count = 0;
    baseIndex = 37;
    thirdMark = 500000;
    mark = 500000;
    state = 500000;
    index = -1;
    position = -1;
    status = 37;
    cleanGames = 0;
    transform = new SceneNode(5);
    pointA = new SceneNode(2);
    node = new SceneNode(2);
    records = newZeroed(sampleFrames);
    gamesPlayed = newZeroed(savedState);
    values = newZeroed(sampleCount);
  }

  public Player2(NullTermBytes path, byte mode, int type) {
    this.kind = (byte) type;
    open(path, mode, 1024, true);
  }

  public final void refreshMarker() {
    if (kind != 8) {
      if (marker.visible) {
        placeMarker(node);
        aimMarker(pointA);
      }
      return;
    }
    placeMarker(pointA);
    aimMarker(node);
  }

  public Player2(int number, int style, int pos, int gameType, int type) {
    this.kind = (byte) type;
    initPlayer(number, 1, style, pos, 2, gameType);
    counter = 2;
    loadStyle();
  }

  /**
   * For a file, the offset past the header. For a stream, the absolute offset: position plus chunk
   * number times chunk size.
   */
  public final int tell() {
    if (kind != 24) {
      return status - headerSize();
    }
    return position + index * limit;
  }

  public final void setOwner(Player2 newOwner) {
    this.owner = newOwner;
    SoundPlayer player = this.soundPlayer;
    SoundClip clip;
    if (newOwner != null) {
      clip = newOwner.clip;
    } else {
      clip = null;
    }
    player.setClip(clip);
  }

  public final void applySprites(Player2 slots) {
    assignSprite((byte) 1, (byte) 0, slots.stateBytes[0]);
    assignSprite((byte) 2, (byte) 1, slots.stateBytes[1]);
  }

  public final Player2 player(int number) {
    return game.players[number];
  }

  public final Player2 currentPlayer() {
    GameState2 card = this.game;
    return card.players[card.current];
  }

  public static Player2 getSoundManager() {
    if (root.soundManager == null) {
      root.soundManager = new Player2(20);
    }
    return root.soundManager;
  }

  public static Player2 getMenuObject() {
    if (root.menuObject == null) {
      root.menuObject = new Player2(43);
    }
    return root.menuObject;
  }

  /**
   * Day count that treats January and February as months 13 and 14 of the previous year. Only
   * differences between two calls are used, in read, to count days since the mood was saved.
   */
  private static int dayNumber(Player2 date) {
    int month = date.values[1];
    int adjustedMonth = month;
    int year = date.values[0];
    int adjustedYear = year;
    if (month < 3) {
      adjustedMonth = month + 12;
      adjustedYear = year - 1;
    }
    return date.values[2] + (153 * adjustedMonth - 457) / 5 + 365 * adjustedYear + adjustedYear / 4 + 1721116;
  }

  public final byte getByteValue() {
    byte type = this.kind;
    if (type != 24) {
      if (type != 29) {
        return super.getByteValue();
      }
      return this.stateBytes[status++];
    }
    // Reaching the end of a chunk opens the next before reading. Read failures are caught and
    // still advance position.
    if (position >= counter) {
      closeStream();
      index++;
      openChunk(index);
    }
    byte[] buffer = this.stateBytes;
    done: {
      try {
        int read;
        do {
          read = resourceStream.read(buffer, 0, 1);
          if (read >= 1) {
            break done;
          }
        } while (read >= 0);
        throw new IOException();
      } catch (Exception e) {}
    }
    position++;
    return buffer[0];
  }

  public final int getIntValue() {
    byte type = this.kind;
    if (type != 24) {
      if (type != 29) {
        return super.getIntValue();
      }
      byte[] data = this.stateBytes;
      int at = this.status;
      // Big-endian: the first byte is the most significant.
      int value = (data[at] & 0xff) << 24 | (data[at + 1] & 0xff) << 16 | (data[at + 2] & 0xff) << 8
          | data[at + 3] & 0xff;
      this.status += 4;
      return value;
    }
    byte[] data = this.stateBytes;
    readFully(data, 0, 4);
    return (data[0] & 0xff) << 24 | (data[1] & 0xff) << 16 | (data[2] & 0xff) << 8 | data[3] & 0xff;
  }

  public final int charWidth(byte ch, boolean first, boolean last) {
    return fontData.glyphWidth(font, ch, first, last, true);
  }

  public Player2(int value, int type) {
    this.kind = (byte) type;
    if (type != 4) {
      if (type != 0 && type != 35) {
        initGraphics(value);
        return;
      }
      initLabel(value);
      return;
    }
    shapes = new short[6][];
    this.counter = value;
  }

  /**
   * The node points back to this archive and stores the entry id it was made for.
   */
  public final SceneNode createNode(int id) {
    SceneNode created = new SceneNode(0);
    created.archive = this;
    created.entry = (short) id;
    return created;
  }

  /**
   * Track 0 is the ball path; tracks 1..10 are pins 0..9, which also fill the angle node from the
   * recorded tilt and heading.
   */
  public final void fillNodes(byte track, int frameNo, SceneNode at, SceneNode angles) {
    if (track == 0) {
      int base = frameNo * 3;
      int[] path = values;
      at.positionX = path[base + 0];
      at.positionY = path[base + 1];
      at.depth = path[base + 2];
      return;
    }
    int slot = pinSlot(track - 1, frameNo);
    int[] pinTrack = this.gamesPlayed;
    angles.positionX = 0;
    angles.positionY = pinTrack[slot + 3];
    angles.depth = pinTrack[slot + 4];
    at.positionX = pinTrack[slot + 0];
    at.positionY = pinTrack[slot + 1];
    at.depth = pinTrack[slot + 2];
  }

  public final void placeMarker(SceneNode target) {
    if (this.kind != 8) {
      BowlingScene view = root.scene.getOverlay();
      node.assign(target);
      if (9 == view.getMode()) {
        Widget indicator = this.marker;
        // A depth of -6553600 (-100.0 in 16.16) hides the marker.
        boolean offLane = target.depth == -6553600;
        indicator.setVisible(!offLane);
        if (this.marker.visible) {
          short[] screen = toPair(view.projectPoint(node));
          screen[0] -= 47;
          screen[1] -= 47;
          this.marker.setPosition(screen[0], screen[1]);
        }
      }
      return;
    }
    pointA.assign(target);
    Widget indicator = this.marker;
    boolean offLane = target.depth == -6553600;
    indicator.setVisible(!offLane);
    if (this.marker.visible) {
      BowlingScene view = root.scene.getOverlay();
      int frameNo = 0;
      if (9 != view.getMode()) {
        int depth = pointA.depth;
        if (depth < 0) {
          depth = -depth;
        }
        // The frame grows with distance: 1 + floor(|depth|*14/17) in 16.16 (1114112 is 17 << 16),
        // clamped to 14. Example: depth 8.5 (557056) gives 1 + 7 = 8.
        frameNo = 1 + ((int) (((long) (depth * 14) << 16) / 1114112) >> 16);
        if (15 <= frameNo) {
          frameNo = 14;
        }
      }
      this.marker.setFrame(frameNo);
      short[] screen = toPair(root.scene.getOverlay().projectPoint(pointA));
      screen[0] -= 16;
      screen[1] -= 16;
      this.marker.setPosition(screen[0], screen[1]);
    }
  }

  public Player2(SceneNode first, SceneNode second, int type) {
    this.kind = (byte) type;
    pointA = new SceneNode(first, 2);
    node = new SceneNode(second, 2);
  }

  /**
   * Kind 39 reads a count and that many big-endian ints. Kind 33 loads a font and builds its
   * character map once. Other kinds read a type code, which picks the media type of a sound clip,
   * and then the clip's bytes.
   */
  public final void load(SceneNode data) {
    byte type = this.kind;
    if (type != 39) {
      if (type != 33) {
        String mime;
        switch (data.readInt()) {
          case 0:
            mime = "audio/x-wav";
            break;
          case 1:
            mime = "audio/midi";
            break;
          case 2:
            mime = "Undefined";
            break;
          case 3:
            mime = "audio/vnd.qcelp";
            break;
          case 4:
            mime = "audio/aac";
            break;
          case 5:
            mime = "audio/x-tone-seq";
            break;
          case 6:
            mime = "application/x-smaf";
            break;
          case 7:
            mime = "text/x-imelody";
            break;
          case 8:
            mime = "audio/mpeg";
            break;
          case 9:
            mime = "Undefined";
            break;
          case 10:
            mime = "audio/amr";
            break;
          case 11:
            mime = "Undefined";
            break;
          case 12:
            mime = "Undefined";
            break;
          default:
            mime = "Undefined";
            break;
        }
        clip = new SoundClip();
        clip.locator = mime;
        clip.data = readBlock(data);
        return;
      }
      this.fontData = (Player2) data.readValue((byte) 16, false, false);
      font = (GlyphSheet) data.readValue((byte) 6, true, false);
      loadMode = data.readByte();
      font.metrics = this.fontData.patternKeys;
      short[] metrics = font.metrics;
      int glyphs = font.glyphCount();
      Player2 glyphData = this.fontData;
      // A zero count in charMap[2] means the map has not been built. Codes in range without a
      // glyph stay -1, which glyphIndex reads as 255.
      if (glyphData.charMap[2] == 0) {
        // build the character to glyph lookup once
        int firstChar = metrics[7] & 0xff;
        // The character code is metrics entry 7 of each glyph, and the last glyph has the highest
        // code.
        int lastChar = metrics[(glyphs - 1 << 3) + 7] & 0xff;
        short[] map = glyphData.charMap;
        for (int ch = firstChar; ch <= lastChar; ch++) {
          map[3 + ch - firstChar] = -1;
        }
        for (int glyph = 0; glyph < glyphs; glyph++) {
          map[3 + (metrics[(glyph << 3) + 7] & 0xff) - firstChar] = (short) glyph;
        }
        map[1] = (short) firstChar;
        map[2] = (short) (lastChar - firstChar + 1);
      }
      return;
    }
    this.counter = data.readInt();
    int entries = this.counter;
    byte[] raw = new byte[entries * 4];
    data.reader.readFully(raw, 0, entries * 4);
    int[] decoded = new int[entries];
    int out = 0;
    int in = 0;
    int end = entries << 2;
    while (in < end) {
      int second = in + 1;
      int third = second + 1;
      // raw[in] is the sign-carrying top byte, so no mask is needed once it is shifted by 24.
      int value = (raw[second] & 0xff) << 16 | raw[in] << 24 | (raw[third] & 0xff) << 8;
      int fourth = third + 1;
      in = fourth + 1;
      decoded[out] = value | raw[fourth] & 0xff;
      out++;
    }
    values = decoded;
  }

  /**
   * Picks the marker frame from pitch and heading in degrees. Pitch is capped at 90 and split into
   * rings (pitch/24 + 1). Rings 1 to 3 use eight 45-degree sectors (frame ring + 3*sector), and
   * ring 4 uses twelve 30-degree sectors starting at frame 25. Example: pitch 30, heading 100
   * gives ring 2, sector 2, frame 8.
   */
  public final void aimMarker(SceneNode direction) {
    if (this.kind != 8) {
      pointA.assign(direction);
      if (9 == root.scene.getOverlay().getMode()) {
        int pitch = toDegrees(16, pointA.depth) >> 16;
        if (pitch > 90) {
          pitch = 90;
        }
        int frameNo = 0;
        if (pitch != 0) {
          int ring = pitch / 24 + 1;
          int heading = toDegrees(16, pointA.positionY) >> 16;
          if (4 != ring) {
            int sector = (heading + 22) % 360;
            if (sector < 0) {
              sector += 360;
            }
            frameNo = ring + sector / 45 * 3;
          } else {
            int sector = (heading + 15) % 360;
            if (sector < 0) {
              sector += 360;
            }
            frameNo = 25 + sector / 30;
          }
        }
        marker.setFrame(frameNo);
      }
      return;
    }
    node.assign(direction);
  }

  public Player2(int number, int playerLimit, int style, int pos, int initialStatus, int gameType, int type) {
    this.kind = (byte) type;
    initPlayer(number, playerLimit, style, pos, initialStatus, gameType);
  }

  public final int readBytes(byte[] out, int length) {
    if (this.kind != 24) {
      System.arraycopy(stateBytes, status, out, 0, length);
      status += length;
      return length;
    }
    // Reads on from the stream's current position into the start of out.
    return readFully(out, 0, length);
  }

  /**
   * Writing past the high-water mark raises it, so close checksums and stores everything written.
   */
  public final int writeBytes(byte[] data, int length) {
    if (this.kind != 24) {
      System.arraycopy(data, 0, stateBytes, status, length);
      status += length;
      if (status > limit) {
        limit = status;
        index = status;
      }
      return length;
    }
    return 0;
  }

  public final short getShortValue() {
    byte type = this.kind;
    if (type != 24) {
      if (type != 29) {
        return super.getShortValue();
      }
      short value = (short) (((this.stateBytes[status] & 0xff) << 8) + (this.stateBytes[status + 1] & 0xff));
      status += 2;
      return value;
    }
    byte[] data = this.stateBytes;
    readFully(data, 0, 2);
    return (short) (data[0] << 8 | data[1] & 0xff);
  }

  public final NullTermBytes getStringValue() {
    if (kind != 29) {
      return super.getStringValue();
    }
    // A big-endian short length, then that many bytes, then a terminator added here.
    short length = getShortValue();
    byte[] text = new byte[length + 1];
    if (length != 0) {
      readBytes(text, length);
    }
    text[length] = 0;
    return new NullTermBytes(text);
  }

  public final void setByteValue(byte value) {
    if (kind != 29) {
      super.setByteValue(value);
      return;
    }
    // rawBuffer is allocated (4 bytes) in open, so the setters need a file opened with open.
    rawBuffer[0] = value;
    writeBytes(rawBuffer, 1);
  }

  public final void setShortValue(short value) {
    if (kind != 29) {
      super.setShortValue(value);
      return;
    }
    rawBuffer[0] = (byte) (0xff & value >> 8);
    rawBuffer[1] = (byte) (0xff & value);
    writeBytes(rawBuffer, 2);
  }

  public final void setIntValue(int value) {
    if (this.kind != 29) {
      super.setIntValue(value);
      return;
    }
    byte[] buffer = rawBuffer;
    buffer[0] = (byte) (0xff & value >> 24);
    buffer[1] = (byte) (0xff & value >> 16);
    buffer[2] = (byte) (0xff & value >> 8);
    buffer[3] = (byte) (0xff & value);
    writeBytes(buffer, 4);
  }

  public final void setStringValue(NullTermBytes text) {
    if (kind != 29) {
      super.setStringValue(text);
      return;
    }
    text.writeTo(this, true);
  }

  /**
   * Each role drops its own references. Graphics kinds detach their animations when the bundle is
   * loaded, then clear every slot and release the bundle.
   */
  public final void dispose() {
    byte type = this.kind;
    if (type == 8) {
      marker = null;
      return;
    }
    if (type == 5) {
      marker = null;
      return;
    }
    if (type == 4) {
      releaseBundle();
      return;
    }
    if (type == 27) {
      if (game != null) {
        game.dispose();
        game = null;
      }
      return;
    }
    if (type == 35) {
      name = null;
      name = null;
      name = null;
      game = null;
      return;
    }
    if (type == 36) {
      game = null;
      secondGame = null;
      thirdGame = null;
      mood = null;
      return;
    }
    if (type == 0) {
      name = null;
      game = null;
      return;
    }
    for (int i = 0; i < 3; i++) {
      if (isBundleLoaded() && animations[i] != null) {
        animations[i].setParent(null);
      }
    }
    for (int i = 0; i < animations.length; i++) {
      animations[i] = null;
    }
    charMap = null;
    for (int i = 0; i < sprites.length; i++) {
      sprites[i] = null;
    }
    for (int i = 0; i < spriteFrames.length; i++) {
      spriteFrames[i] = null;
    }
    releaseBundle();
  }

  public final void read(DataPipe in) {
    byte type = this.kind;
    // Restores the match state, aim word and card, then starts the turn again without a replay.
    if (type == 27) {
      state = in.getByteValue();
      status = in.getIntValue();
      if (game != null) {
        game.dispose();
        game = null;
      }
      GameState2 loaded = newGame(in.getByteValue(), in.getByteValue(), in.getByteValue(), null, null, null);
      loaded.read(in);
      game = loaded;
      flagged = false;
      replaying = false;
      beginTurn();
      return;
    }
    if (type == 14) {
      status = in.getShortValue();
      counter = in.getShortValue();
      pending = in.getByteValue() == 1;
      ready = in.getByteValue() == 1;
      flagged = in.getByteValue() == 1;
      Player2 savedDate = new Player2(in.getByteValue(), in.getByteValue(), in.getShortValue(), 15);
      // Days since the saved date; each full week beyond the first seven days applies reason 18
      // once. Example: 20 days applies it twice (20 to 13 to 6).
      int days = dayNumber(new Player2(15)) - dayNumber(savedDate);
      // mood drops for every week without play
      while (7 < days) {
        days -= 7;
        applyMood(18);
      }
      return;
    }
    if (type == 6) {
      for (int i = 0; i < 2; i++) {
        stateBytes[i] = in.getByteValue();
      }
      return;
    }
    // Stats fields in the same order as the kind-36 write branch.
    for (int i = 0; i < 3; i++) {
      records[i] = in.getIntValue();
      gamesPlayed[i] = in.getIntValue();
      values[i] = in.getIntValue();
    }
    for (int i = 0; i < 15; i++) {
      history[i] = in.getIntValue();
    }
    status = in.getByteValue();
    for (int i = 0; i < 9; i++) {
      medals[i] = in.getByteValue() == 1;
    }
    for (int i = 0; i < 5; i++) {
      unlocked[i] = in.getByteValue() == 1;
    }
    cleanGames = in.getIntValue();
    count = in.getIntValue();
    index = in.getShortValue();
    savedState = in.getIntValue();
    position = in.getIntValue();
    counter = in.getShortValue();
    state = in.getShortValue();
    mark = in.getShortValue();
    limit = in.getShortValue();
    newUnlocks[0] = in.getByteValue() == 1;
    newUnlocks[1] = in.getByteValue() == 1;
    game.read(in);
    secondGame.read(in);
    thirdGame.read(in);
    mood.read(in);
  }

  /**
   * Writes the fields of this instance's role; the default branch is a player's byte fields, its
   * card and its pin masks.
   */
  public final void write(DataPipe out) {
    byte type = this.kind;
    if (type == 27) {
      out.setByteValue((byte) state);
      out.setIntValue(status);
      game.write(out);
      return;
    }
    if (type == 14) {
      out.setShortValue((short) status);
      out.setShortValue((short) counter);
      out.setByteValue((byte) (pending ? 1 : 0));
      out.setByteValue((byte) (ready ? 1 : 0));
      out.setByteValue((byte) (flagged ? 1 : 0));
      Player2 today = new Player2(15);
      out.setByteValue((byte) today.values[1]);
      out.setByteValue((byte) today.values[2]);
      out.setShortValue((short) today.values[0]);
      return;
    }
    if (type == 6) {
      for (int i = 0; i < 2; i++) {
        out.setByteValue(stateBytes[i]);
      }
      return;
    }
    if (type == 36) {
      for (int i = 0; i < 3; i++) {
        out.setIntValue(records[i]);
        out.setIntValue(gamesPlayed[i]);
        out.setIntValue(values[i]);
      }
      for (int i = 0; i < 15; i++) {
        out.setIntValue(history[i]);
      }
      out.setByteValue((byte) status);
      for (int i = 0; i < 9; i++) {
        out.setByteValue((byte) (medals[i] ? 1 : 0));
      }
      for (int i = 0; i < 5; i++) {
        out.setByteValue((byte) (unlocked[i] ? 1 : 0));
      }
      out.setIntValue(cleanGames);
      out.setIntValue(count);
      out.setShortValue((short) index);
      out.setIntValue(savedState);
      out.setIntValue(position);
      out.setShortValue((short) counter);
      out.setShortValue((short) state);
      out.setShortValue((short) mark);
      out.setShortValue((short) limit);
      out.setByteValue((byte) (newUnlocks[0] ? 1 : 0));
      out.setByteValue((byte) (newUnlocks[1] ? 1 : 0));
      game.write(out);
      secondGame.write(out);
      thirdGame.write(out);
      mood.write(out);
      return;
    }
    out.setByteValue((byte) limit);
    out.setByteValue((byte) savedState);
    out.setByteValue((byte) position);
    out.setByteValue((byte) status);
    game.write(out);
    out.setShortValue(previousPins);
    out.setShortValue(pinState);
    out.setByteValue((byte) index);
  }

  /**
   * The replay index writes its category byte, then the match writes its aim, pins and mark: 8
   * bytes per entry. The slot is marked used unless the category is 3, and counter moves to the
   * next slot.
   */
  private void writeReplayEntry(DataPipe out) {
    if (kind != 27) {
      out.setByteValue(category);
      root.scene.game.writeReplayEntry(out);
      boolean[] used = unlocked;
      int slot = this.counter;
      used[slot] = 3 != category;
      this.counter++;
      return;
    }
    out.setIntValue(savedState);
    out.setShortValue((short) limit);
    out.setByteValue((byte) mark);
  }

  /**
   * Kind 40 skips two ints, reads a short count and then that many ints from the stream. Other
   * kinds reset the cursor fields.
   */
  public final void reset() {
    if (this.kind != 40) {
      ready = false;
      counter = 0;
      pending = false;
      status = 0;
      limit = 0;
      return;
    }
    SceneNode reader = new SceneNode(0);
    reader.reader = stream;
    reader.readInt();
    reader.readInt();
    short total = reader.readShort();
    values = new int[total + 1];
    for (int i = 0; i < total; i++) {
      values[i] = reader.readInt();
    }
  }

  public final void loadTables() {
    byte type = this.kind;
    if (type == 8) {
      marker = (Animation) root.scene.resources.getChild(43, true).getObject(171);
      return;
    }
    // Graphics kinds read bundle objects in a fixed order: three animations, the char map, six
    // shapes, then each sprite followed by its three frame sets.
    if (type != 26) {
      bundle.readIndex = 0;
      for (int i = 0; i < 3; i++) {
        animations[i] = (Animation) bundle.getObject(-1);
      }
      this.charMap = (short[]) bundle.getObject(-1);
      for (int i = 0; i < 2; i++) {
        for (int j = 0; j < 3; j++) {
          short[] shape = (short[]) bundle.getObject(-1);
          shapes[(byte) i * 3 + (byte) j] = shape;
        }
      }
      for (int i = 0; i < 2; i++) {
        sprites[i] = (Sprite2) bundle.getObject(-1);
        for (int j = 0; j < 3; j++) {
          byte[] frames = (byte[]) bundle.getObject(-1);
          spriteFrames[(byte) i * 3 + (byte) j] = frames;
        }
      }
      return;
    }
    // Kind 26 unpacks the AI tables from resource bank 1. The default aims come first: two styles
    // by two sides, four bytes each, stored at style*2 + side as prepareThrow reads them.
    SceneNode tables = root.scene.resources.getChild(1, true);
    byte[] defaultAims = (byte[]) tables.getObject(0);
    byte[] patterns = (byte[]) tables.getObject(1);
    byte[] layouts = (byte[]) tables.getObject(2);
    byte[] spreads = (byte[]) tables.getObject(3);
    byte[] targets = (byte[]) tables.getObject(5);
    byte[] frameTable = (byte[]) tables.getObject(6);
    scoreThresholds = (Player2) tables.getObject(4);
    int at = 0;
    for (int i = 0; i < 2; i++) {
      for (int j = 0; j < 2; j++) {
        int aim = packAim(defaultAims[at] & 0xff, defaultAims[at + 1] & 0xff, defaultAims[at + 2] & 0xff, defaultAims[at + 3] & 0xff);
        values[i * 2 + j] = aim;
        at += 4;
      }
    }
    for (int i = 0; i < 41; i++) {
      short[] keys = patternKeys;
      int start = i * 10;
      int next = start + 1;
      // Each pattern record is 10 bytes: a big-endian pin key, then two packed aims of 4 bytes each.
      short high = (short) ((short) patterns[start] << 8);
      int cursor = next + 1;
      keys[i] = (short) (high | patterns[next] & 0xff);
      for (int j = 0; j < 2; j++) {
        int aim = packAim(patterns[cursor] & 0xff, patterns[cursor + 1] & 0xff, patterns[cursor + 2] & 0xff,
            patterns[cursor + 3] & 0xff);
        extraValues[i * 2 + j] = aim;
        cursor += 4;
      }
    }
    // 680 records of 18 bytes: a big-endian key, then four aims stored at mirror*1360 + key*2 +
    // side, matching the lookup in prepareThrow.
    for (int i = 0; i < 680; i++) {
      short[] keys = this.charMap;
      int start = i * 18;
      int next = start + 1;
      short high = (short) ((short) layouts[start] << 8);
      int cursor = next + 1;
      keys[i] = (short) (high | layouts[next] & 0xff);
      for (int j = 0; j < 2; j++) {
        for (int k = 0; k < 2; k++) {
          int aim = packAim(layouts[cursor] & 0xff, layouts[cursor + 1] & 0xff, layouts[cursor + 2] & 0xff,
              layouts[cursor + 3] & 0xff);
          records[j * 680 * 2 + i * 2 + k] = aim;
          cursor += 4;
        }
      }
    }
    int spreadAt = 0;
    // Pairs of base spread and percent, one pair per tier.
    for (int i = 0; i < 3; i++) {
      history[i] = spreads[spreadAt];
      int[] percents = this.variancePercent;
      int next = spreadAt + 1;
      spreadAt = next + 1;
      percents[i] = spreads[next];
    }
    int targetAt = 0;
    for (int i = 0; i < 13; i++) {
      for (int j = 0; j < 3; j++) {
        for (int k = 0; k < 3; k++) {
          spareVariance[varianceIndex(i, j, k)] = targets[targetAt++];
        }
      }
    }
    int frameAt = 0;
    // Triples of base spread, percent and frame threshold for each band and tier.
    for (int i = 0; i < 3; i++) {
      for (int j = 0; j < 3; j++) {
        baseVariance[i * 3 + j] = frameTable[frameAt];
        int[] percents = splitPercent;
        int next = frameAt + 1;
        percents[i * 3 + j] = frameTable[next];
        int[] thresholds = this.gamesPlayed;
        int last = next + 1;
        frameAt = last + 1;
        thresholds[i * 3 + j] = frameTable[last];
      }
    }
  }

  /**
   * Kind 10 restarts the recorder and captures frame 0 at once. Kind 13 empties the replay index
   * with category 3. Other kinds restore the option defaults.
   */
  public final void clear() {
    byte type = this.kind;
    if (type == 10) {
      limit = 0;
      count = counter;
      thirdMark = 500000;
      mark = 500000;
      state = 500000;
      index = -1;
      position = -1;
      previous = 0;
      cleanGames = 0;
      captureFrame();
      return;
    }
    if (type == 13) {
      for (int i = 0; i < unlocked.length; i++) {
        unlocked[i] = false;
      }
      category = 3;
      counter = 0;
      return;
    }
    pinState = 191;
    active = true;
    ready = false;
    flagged = true;
    state = 4;
    slotRecord.clearData();
    index = 0;
    pending = false;
    position = 0;
    count = 0;
    status = 0;
    counter = 0;
    baseIndex = 0;
    mark = 0;
    savedState = 0;
    limit = 0;
    previous = -1;
    for (int i = 0; i < 2; i++) {
      history[i] = -1;
      gamesPlayed[i] = -1;
      records[i] = 1;
      extraValues[i] = -1;
      values[i] = -1;
      variancePercent[i] = 1;
    }
    name = null;
    name = fromString("");
  }

  /**
   * A negative length draws up to the terminator. Codes 10, 13, 29 and 31 and characters without a
   * glyph are skipped. The first drawn glyph is shifted left by its entry 4, and each glyph
   * advances x by entries 6 and 4.
   */
  public final void drawText(Sprite2 target, NullTermBytes text, short x, short y, int offset, int length) {
    Player2 glyphs = this.fontData;
    GlyphSheet sheet = font;
    int remaining = length;
    // A length of 0, or a negative length with nothing left before the terminator, draws nothing;
    // a negative length draws up to the terminator.
    if (length == 0) {
      return;
    }
    if (length < 0) {
      remaining = lengthOf(text.bytes) - offset;
      if (remaining == 0) {
        return;
      }
    }
    int pos = offset;
    boolean first = true;
    do {
      int at = pos;
      pos++;
      byte ch = text.bytes[at];
      if (ch != 10 && ch != 13 && ch != 31 && ch != 29) {
        int glyph = glyphs.glyphIndex(ch);
        if (glyph != 255) {
          short drawX = x;
          short[] metrics = sheet.metrics;
          int base = glyph << 3;
          if (first) {
            drawX = (short) (x - metrics[base + 4]);
          }
          sheet.drawGlyph(glyph, target, drawX, y, metrics[base + 6], metrics[base + 7], false, false);
          x = (short) (drawX + metrics[base + 6] + metrics[base + 4]);
          first = false;
        }
      }
    } while (--remaining != 0);
  }

  // fixed-point arctangent with the given number of fraction bits
  private static int atan(int shift, int value) {
    int magnitude;
    if (value < 0) {
      magnitude = -value;
    } else {
      magnitude = value;
    }
    // For |x| > 1, atan(x) = +/-pi/2 - atan(1/x). 4611686018427387904 is 2^62, so the division and
    // shift give 1/x in the same fixed-point format.
    if (magnitude > 1 << shift) {
      boolean negative = value < 0;
      if (!negative) {
        int pi;
        if (shift == 16) {
          pi = 205887;
        } else if (shift < 16) {
          pi = 205887 >> 16 - shift;
        } else {
          pi = 205887 << shift - 16;
        }
        return (pi >> 1) - atan(shift, (int) (4611686018427387904L / value >> 62 - 2 * shift));
      }
      int pi;
      if (shift == 16) {
        pi = 205887;
      } else if (shift < 16) {
        pi = 205887 >> 16 - shift;
      } else {
        pi = 205887 << shift - 16;
      }
      return -(pi >> 1) - atan(shift, (int) (4611686018427387904L / value >> 62 - 2 * shift));
    }
    // Odd polynomial in x with five coefficients held in 16.16 and rescaled to the requested
    // fraction bits, evaluated by Horner's rule on x squared.
    int square = (int) ((long) value * value >> shift);
    int c1;
    if (shift == 16) {
      c1 = 1365;
    } else if (shift < 16) {
      c1 = 1365 >> 16 - shift;
    } else {
      c1 = 1365 << shift - 16;
    }
    int term = (int) ((long) c1 * square >> shift);
    int c2;
    if (shift == 16) {
      c2 = 5579;
    } else if (shift < 16) {
      c2 = 5579 >> 16 - shift;
    } else {
      c2 = 5579 << shift - 16;
    }
    term = (int) ((long) (term - c2) * square >> shift);
    int c3;
    if (shift == 16) {
      c3 = 11805;
    } else if (shift < 16) {
      c3 = 11805 >> 16 - shift;
    } else {
      c3 = 11805 << shift - 16;
    }
    term = (int) ((long) (term + c3) * square >> shift);
    int c4;
    if (shift == 16) {
      c4 = 21646;
    } else if (shift < 16) {
      c4 = 21646 >> 16 - shift;
    } else {
      c4 = 21646 << shift - 16;
    }
    term = (int) ((long) (term - c4) * square >> shift);
    int c5;
    if (shift == 16) {
      c5 = 65527;
    } else if (shift < 16) {
      c5 = 65527 >> 16 - shift;
    } else {
      c5 = 65527 << shift - 16;
    }
    return (int) ((long) (term + c5) * value >> shift);
  }

  /**
   * 32768 is 0.5 in 16.16, so half is half the distance from bottom to top.
   */
  public static SceneNode midpoint(SceneNode low, SceneNode high, int depth) {
    int top = high.extent + high.positionX;
    int bottom = low.extent - low.positionX;
    int half = (int) ((long) (top - bottom) * 32768 >> 16);
    SceneNode center = new SceneNode(new SceneNode(0, half + bottom, 0, 2), 2);
    return new SceneNode(half, high.positionY, depth, center, 3);
  }

  /**
   * Multiplies the angle by 180/pi in the same fixed-point format. Example: pi at 16 bits (205887)
   * gives about 180 << 16.
   */
  private static int toDegrees(int shift, int angle) {
    int halfTurn = 180 << shift;
    int pi;
    if (shift == 16) {
      pi = 205887;
    } else if (shift < 16) {
      pi = 205887 >> 16 - shift;
    } else {
      pi = 205887 << shift - 16;
    }
    return (int) ((long) (int) (((long) halfTurn << shift) / pi) * angle >> shift);
  }

  // track layout: [0] key count, [1] channels, [2] value width, [3] shift, [5] loop time, [6] last key, [7..] key times
  public static int findKey(int time, short[] track) {
    // Fast path from the cached key (track[6]): the last key returned, or the one after it, is
    // checked before searching. A hit on the next key updates the cache.
    if (track[6] != -1) {
      short last = track[6];
      short next;
      if (last < track[0] - 1) {
        next = (short) (last + 1);
      } else {
        next = 0;
      }
      short candidate = next;
      if (track[7 + last] <= time && (next == 0 || track[7 + next] > time)) {
        return last;
      }
      short after;
      if (candidate < track[0] - 1) {
        after = (short) (candidate + 1);
      } else {
        after = 0;
      }
      if (track[7 + candidate] <= time && (after == 0 || track[7 + after] > time)) {
        track[6] = candidate;
        return candidate;
      }
    }
    int mid = track[0] >> 1;
    int high = track[0] - 1;
    int low = 0;
    while (high != low) {
      short key = track[7 + mid];
      if (key < time) {
        low = mid;
        int step = high - mid >> 1;
        if (step <= 0) {
          step = 1;
        }
        mid += step;
        continue;
      }
      if (key <= time) {
        track[6] = (short) mid;
        return mid;
      }
      high = mid - 1;
      mid = high - (high - low >> 1);
    }
    // A time before the first key clears the cache. A looping track (track[5] not 0) retries at
    // the loop time once; otherwise -1 is returned.
    if (low == 0 && track[7] > time) {
      track[6] = -1;
      if (track[5] != 0 && track[5] != time) {
        return findKey(track[5], track);
      }
      return -1;
    }
    track[6] = (short) low;
    return low;
  }

  /**
   * Width 4 stores two shorts, width 2 one short, and width 1 packs two bytes per short: even byte
   * indexes in the high half, odd ones in the low half. Example: width 1, byte index 4 goes to the
   * high byte of data short 2.
   */
  public static void setKey(int keyIndex, short time, int[] input, short[] track) {
    track[7 + keyIndex] = time;
    for (int i = 0; i < track[1]; i++) {
      input[i] >>= -track[3];
    }
    int dataStart = 7 + track[0];
    short width = track[2];
    int at = keyIndex * (width * track[1]);
    if (width > 1) {
      at = (at >> 1) + dataStart;
    }
    for (int i = 0; i < track[1]; i++) {
      int value = input[i];
      if (width == 4) {
        track[at++] = (short) (value >> 16);
        track[at] = (short) value;
      } else if (width == 2) {
        track[at] = (short) value;
      } else {
        int cell = dataStart + (at >> 1);
        track[cell] = (short) (track[cell] & 255 << ((at & 1) << 3) | (value & 0xff) << ((~at & 1) << 3));
      }
      at++;
    }
  }

  /**
   * A pooled or new transform is reset with depth 1 << 28 and the other three fields 0.
   */
  public static SceneNode obtainTransform() {
    SceneNode result;
    if (transformPoolTop >= 0) {
      result = transformPool[transformPoolTop--];
    } else {
      result = new SceneNode(5);
    }
    result.depth = 268435456;
    result.positionX = 0;
    result.positionY = 0;
    result.extent = 0;
    return result;
  }

  /**
   * Reads in the same layout setKey writes, after clamping the key; width-1 values come back
   * sign-extended from the stored byte.
   */
  public static void getKeyValues(int keyIndex, int[] out, int outOffset, short[] track) {
    short keys = track[0];
    short width = track[2];
    short channelCount = track[1];
    int dataStart = 7 + keys;
    int at = clampKey(keyIndex, track) * width * channelCount;
    if (width > 1) {
      at = (at >> 1) + dataStart;
    }
    for (int i = 0; i < channelCount; i++) {
      int value;
      if (width == 4) {
        value = track[at++] << 16 | track[at] & 0xffff;
      } else if (width == 2) {
        value = track[at];
      } else {
        value = (byte) (track[dataStart + (at >> 1)] >> ((~at & 1) << 3));
      }
      at++;
      out[i + outOffset] = value;
    }
  }

  /**
   * A positive depth only walks up from to, a negative one only up from from, and 0 walks both at
   * once. Each node left gets event -128/0 going up. Nodes entered get -128/1 after the recursion
   * returns, so they run from the top down to the target.
   */
  public static void moveFocus(Widget from, Widget to, int depth) {
    if (from == to) {
      return;
    }
    int remaining = depth;
    Widget entered = null;
    if (depth <= 0) {
      from.dispatchEvent(from, -128, 0);
      from = from.parent;
      remaining = depth + 1;
    }
    if (depth >= 0) {
      entered = to;
      to = to.parent;
      remaining--;
    }
    moveFocus(from, to, remaining);
    if (entered != null) {
      entered.dispatchEvent(entered, -128, 1);
    }
  }

  public static short[] copy4(short[] src, short[] dst) {
    dst[0] = src[0];
    dst[1] = src[1];
    dst[2] = src[2];
    dst[3] = src[3];
    return dst;
  }

  /**
   * Event -2 pushes focusNode on the scene's task stack through its previous link. The node then
   * gets event -118 with the top of the stack.
   */
  public static void pushFocus(byte focusKind, FocusNode focusNode, int event) {
    BowlingScene current = root.scene;
    if (event == -2) {
      focusNode.previous = current.pendingTask;
      current.pendingTask = focusNode;
    }
    current.focusKind = focusKind;
    root.scene.setFocus(current);
    focusNode.dispatchEvent(current.pendingTask, -118, event);
  }

  /**
   * Popping refocuses the node below with focus kind 1. With none below, the stack is emptied and
   * the top node is detached and closed.
   */
  public static void popFocus(int event) {
    BowlingScene current = root.scene;
    FocusNode top = current.pendingTask;
    FocusNode below = top.previous;
    if (below != null) {
      pushFocus((byte) 1, below, event);
      return;
    }
    root.scene.setFocus(current);
    current.pendingTask = null;
    top.setParent(null);
    top.close();
  }

  /**
   * Game type 0 makes a type 10 card; types 1 and 2 make types 9 and 2 with the mode, player count
   * and per-player arrays. Types 3 and 4 make fixed cards, and other types give null.
   */
  private static GameState2 newGame(int type, int playMode, int count, int[] styles, int[] lanes, int[] statuses) {
    if (type == 0) {
      return new GameState2(0, playMode, count, styles, lanes, statuses, 10);
    }
    if (1 == type) {
      return new GameState2(playMode, count, styles, lanes, statuses, 9);
    }
    if (2 == type) {
      return new GameState2(playMode, count, styles, lanes, statuses, 2);
    }
    if (3 == type) {
      return new GameState2(4);
    }
    if (4 == type) {
      return new GameState2(3);
    }
    return null;
  }

  public static SceneNode obtainVector() {
    return obtainVector(0, 0, 0);
  }

  /**
   * Header: [0] keys, [1] channels, [2] bytes per value, [3] shift, [4] set to 1, [5] loop time,
   * [6] cached key. Then one time per key and the packed values. Example: 4 keys of width 2 with 3
   * channels give 7 + 4 + 12 = 23 shorts.
   */
  public static short[] newTrack(short keys, byte width, byte shift, byte channelCount) {
    short[] track = new short[(keys * width * channelCount + 1 >> 1) + (7 + keys)];
    track[0] = keys;
    track[2] = (short) width;
    track[3] = (short) shift;
    track[1] = (short) channelCount;
    track[4] = 1;
    track[5] = 0;
    track[6] = -1;
    return track;
  }

  /**
   * Looping tracks (track[5] not 0) wrap an index below range to the last key and one above to the
   * first; others clamp. Example: 5 keys, index -1 gives 4 when looping and 0 otherwise.
   */
  public static int clampKey(int keyIndex, short[] track) {
    short keys = track[0];
    if (keyIndex < 0) {
      int clamped;
      if (track[5] != 0) {
        clamped = keys - 1;
      } else {
        clamped = 0;
      }
      keyIndex = clamped;
    } else if (keyIndex >= keys) {
      int clamped;
      if (track[5] != 0) {
        clamped = 0;
      } else {
        clamped = keys - 1;
      }
      keyIndex = clamped;
    }
    return keyIndex;
  }

  public static boolean sameColor(short[] first, short[] second) {
    if (second[0] == first[0] && second[1] == first[1] && second[2] == first[2]) {
      return true;
    }
    return false;
  }

  public static SceneNode obtainVector(int x, int y, int z) {
    if (vectorPoolTop >= 0) {
      SceneNode vector = vectorPool[vectorPoolTop--];
      vector.positionX = x;
      vector.positionY = y;
      vector.depth = z;
      return vector;
    }
    return new SceneNode(x, y, z, 2);
  }

  public static short[] makeShortQuad(short a, short b, short c, short d) {
    short[] quad = new short[4];
    quad[0] = a;
    quad[1] = b;
    quad[2] = c;
    quad[3] = d;
    return quad;
  }

  /**
   * Shifting before the root keeps the fixed-point format. Example: 4.0 at 16 bits (4 << 16) gives
   * 2 << 16.
   */
  public static int sqrt(int shift, int value) {
    return (int) Math.sqrt((long) value << shift);
  }

  public static short[] copy3(short[] src, short[] dst) {
    dst[0] = src[0];
    dst[1] = src[1];
    dst[2] = src[2];
    return dst;
  }

  public static byte[] readBlock(SceneNode data) {
    return data.readBytes(data.readInt());
  }

  public static short[][] newShortTable(int length) {
    short[][] table = new short[length][];
    for (int i = 0; i < length; i++) {
      table[i] = new short[4];
    }
    return table;
  }

  public static short[] toPair(short[] src) {
    short[] pair = new short[2];
    pair[0] = src[0];
    pair[1] = src[1];
    return pair;
  }

  /**
   * A file just sets its cursor after the header. A stream finds the chunk and offset, and an
   * offset past the end lands at the end of the last chunk. A forward move inside the open chunk
   * skips ahead; any other move reopens the chunk. Example: size 10000, chunk size 4096, offset
   * 5000 gives chunk 1, offset 904.
   */
  public final void seekTo(int offset) {
    if (this.kind != 24) {
      this.status = headerSize() + offset;
      return;
    }
    int size = this.status;
    int chunkSize = this.limit;
    int chunk;
    int within;
    if (offset >= size) {
      chunk = (size - 1) / chunkSize;
      within = size - chunk * chunkSize;
    } else {
      chunk = offset / chunkSize;
      within = offset % chunkSize;
    }
    if (chunk == index && within >= position) {
      within -= position;
    } else {
      index = chunk;
      closeStream();
      openChunk(index);
    }
    int done = 0;
    int step = -1;
    try {
      for (; done < within && step != 0; step = (int) resourceStream.skip(within - done), done += step) {}
    } catch (Exception e) {
      e.printStackTrace();
    }
    position += done;
  }

  /**
   * A one-character zero-terminated text; the stream constructor uses it to wrap the path in '/'
   * and '.'.
   */
  private static NullTermBytes singleByte(byte value) {
    byte[] text = new byte[2];
    text[0] = value;
    text[1] = 0;
    return new NullTermBytes(text);
  }

  public static short[] copy2(short[] src, short[] dst) {
    dst[0] = src[0];
    dst[1] = src[1];
    return dst;
  }

  private static int[] newZeroed(int length) {
    int[] zeroed = new int[length];
    for (int i = 0; i < length; i++) {
      zeroed[i] = 0;
    }
    return zeroed;
  }

  public static NullTermBytes[] newTexts(int length) {
    NullTermBytes[] texts = new NullTermBytes[length];
    for (int i = 0; i < length; i++) {
      texts[i] = new NullTermBytes();
    }
    return texts;
  }

  /**
   * Maps key codes 4, 5 and 7 to 1, 0 and 2; every other code gives 3.
   */
  public static int keyDirection(byte key) {
    int direction;
    switch (key) {
      case 4:
        direction = 1;
        break;
      case 5:
        direction = 0;
        break;
      case 7:
        direction = 2;
        break;
      default:
        direction = 3;
        break;
    }
    return direction;
  }

  /**
   * Follows parent links from `from` until it reaches `to` (true) or the -1 end (false). Example
   * with the table set at class load: 2 to 0 to 1 reaches 1.
   */
  public static boolean reachesRoot(byte from, byte to) {
    byte[] links = parentLinks;
    for (; from != to; from = links[from]) {
      if (from == -1) {
        return false;
      }
    }
    return true;
  }

  public static short[] makeShortPair(short a, short b) {
    short[] pair = new short[2];
    pair[0] = a;
    pair[1] = b;
    return pair;
  }

  public boolean paused;
  public static BowlingCanvas canvas;

  /**
   * Reads the jar resource "/" + name whole; the bytes come back as the clip's data.
   */
  public static SoundClip findResource(String name) {
    SoundClip resource = new SoundClip();
    resource.locator = name;
    try {
      // A missing resource gives a null stream. The failed read is caught, and the clip then gets
      // an empty byte array. Reading stops at the first read that returns 0 or less.
      InputStream in = Player2.class.getResourceAsStream("/" + name);
      java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
      byte[] buffer = new byte[256];
      int read;
      while ((read = in.read(buffer)) > 0) {
        out.write(buffer, 0, read);
      }
      in.close();
      resource.data = out.toByteArray();
    } catch (Exception e) {
      resource.data = new byte[0];
    }
    return resource;
  }

  /** Save manager (kind 38): while locked, save(false) writes nothing. */
  public boolean locked;

  public final void setLocked(boolean locked) {
    this.locked = locked;
  }

  /** A match begun and not finished is kept in state.bin0, to be continued. */
  public final boolean hasSave() {
    GameState2 match = root.scene.game.game;
    return !match.isSingleShot() && match.changed && !match.finished;
  }

  /**
   * force writes even while locked; the match is saved only under the conditions in saveMatch.
   */
  public final void save(boolean force) {
    if (force || !locked) {
      saveMatch();
    }
  }

  /** Match (kind 27): the lane palette, 0 to 3, of the first player's lane. */
  public final int themeIndex() {
    return gamesPlayed[0];
  }
}
