/*
 * Runs a falling-block puzzle in which one Game object is the session and each Player owns a
 * second Game object as its board. newSession builds the boards, then simulateStep or replayStep
 * advance them each frame through step, which spawns, drops, locks and clears rows and raises
 * flags in player.events for the screen to act on. Inputs are written into each board's log as
 * {code, time} pairs so that replayStep can play them back at the same board times. The static
 * helpers build the screen's resource bank, keep the shared running vector of tickers against the
 * context's timer pool, and redraw panels and HUD labels from board state. Which fields matter
 * depends on whether the object is a session or a board.
 */
import java.util.Random;
import java.util.Vector;

/**
 * The falling-block game. One object is either the session (mode, stage, rounds, players) or a
 * player's board (the piece, hold, queue, matrix, score); the statics are the rules and the
 * screen's plumbing, with the receiver passed last.
 */
public final class Game
{
    /**
     * Read for its context (timer pool, pressed keys, features), so it must be set before
     * loadResources, registerTimer, stopEffect or resetInput run.
     */
    public static RaceMIDlet app;

    //  the tickers the frame loop advances
    public static Vector running = new Vector();

    /**
     * Loaded by the first label() call and then shared by every later label.
     */
    public static Player2 font;

    //  session
    public int mode;
    /**
     * 1 in mode 5 and 0 in every other mode, as newSession sets it.
     */
    public int stage;
    /**
     * On the session this is the lane whose turn it is in mode 4, or the staged round index in
     * mode 5. On player 0's board it holds the winner of a duel: 1 for player 0, 2 for player 1.
     */
    public int round;
    /**
     * 5 in mode 5, else 1; finish compares round against it to decide between ending the game and
     * pausing for the next round.
     */
    public int roundCount;
    /**
     * A session holds every player; a board holds only its owner at index 0, which owner() reads.
     */
    public Player[] players;
    /**
     * clearRows sets it to twice the new round number when a staged round is passed.
     */
    public int garbageRows;         //  garbage rows a staged round starts with
    public int replay;
    public boolean hintsEnabled;
    /**
     * Milliseconds of play before time runs out: 90000 in mode 1, 120000 in mode 3, and 0 (no
     * limit) otherwise.
     */
    public int timeLimit;
    public int kind;                //  session: the duel's kind; board: 0 idle, 1 waiting, 2 falling,
                                    //  3 clearing, 4 landed, 5 cpu falling, 6 over

    //  board
    public Route route;
    /**
     * The held piece; null until the first hold, in which case hold takes the next queued piece
     * instead.
     */
    public Route altRoute;
    public Route path;              //  the cpu's chosen place
    public Route hint;
    /**
     * Four upcoming pieces, with [0] the next one createRoute hands out.
     */
    public Route[] queue;
    /**
     * In mode 4 the cpu board shares player 0's Layout object, so a lock on either board changes
     * both.
     */
    public Layout layout;
    public boolean muted;
    public int result;              //  points of the last clear
    public int combo;               //  rows of the last clear
    public int outcome;             //  1 won, 2 time up, 3 lost the duel, 4 topped out
    /**
     * Board time in ms, advanced by step and clamped to timeLimit; log entries and replay are
     * keyed on it.
     */
    public int time;
    /**
     * Set on each spawn and cleared by hold, so only one hold is allowed per piece.
     */
    public boolean canSwap;
    /**
     * int[]{code, time} entries: 0/1 move left/right, 3/4 turn, 5 hard drop, 7/8 soft drop on/off;
     * 6 and 2 come from the screen's hold. Null while replayStep plays an entry, so nothing is
     * recorded twice.
     */
    public Vector log;
    public int swapCooldown;
    public int points;
    public int shown;               //  points the score label shows
    public int rowsCleared;         //  rows cleared (mode 2 counts up from -40)
    public boolean cpu;
    public boolean softDropping;
    /**
     * Gravity time gathered in ms; step drops a row for each full interval it holds and keeps the
     * remainder.
     */
    public int fall;
    /**
     * One ms counter reused by state: the wait before a spawn (100), the row-clear pause (300),
     * the lock delay (500, or 300 for the cpu).
     */
    public int delay;
    public int level;
    /**
     * Index of the next log entry replayStep has not yet played.
     */
    public int logIndex;
    public int seen;                //  log entries already shown
    public int think;               //  the cpu's time since its last move
    /**
     * Both boards get the same seed, so both draw the same sequence of pieces.
     */
    public Random random;
    /**
     * The first bagCount entries are the types not yet drawn from the current bag.
     */
    public int[] bag = new int[7];
    public int bagCount;

    // Four cells (row, column) of each piece type 0..6 in each direction, in its 4x4 box.
    private static final String PIECES =
        "101112130212223220212223011121310102111201021112010211120102111201101112011112211011122101101121"
      + "010210110111122211122021001011210001111202111221101121220110112000101112010211211011122201112021"
      + "02101112011121221011122000011121";

    /**
     * Indexed by rows cleared (capped at 4) and multiplied by level + 1; for example 2 rows at
     * level 3 give 300 * 4 = 1200.
     */
    private static final int[] CLEAR_POINTS = { 0, 100, 300, 500, 800 };

    // Resource layout: first id, last id, type (0 timer, 1 group, 2 label, 3 text, 4 clip,
    // 5 box), x, y, width, height, the modes it is shown in (bit m for mode m); each next id of a
    // range sits 12 lower. On the 240 x 320 screen the board stands at 62, 12 (110 x 220), the
    // hold left of it, the queue right of it and mode 3's rival board, small, below the queue.
    // The label frames (54 on), caption over value, stand left of the board; in modes 3 and 4 the
    // screen moves them to y 235, the first to x + 179. Labels of different modes share a place.
    private static final short[] RESOURCES = {
        1, 1, 1, 62, 12, 110, 220, 63,      4, 4, 2, 0, 0, 120, 10, 63,
        5, 5, 1, 208, 188, 22, 42, 8,       6, 6, 1, 1, 1, 20, 40, 8,
        7, 7, 1, 180, 12, 52, 168, 63,      8, 8, 1, 180, 12, 52, 168, 16,
        9, 9, 1, 5, 14, 36, 36, 63,
        10, 10, 2, 0, 60, 60, 10, 8,        11, 18, 3, 0, 0, 0, 0, 0,
        24, 25, 0, 0, 0, 0, 0, 0,           26, 29, 4, 0, 0, 0, 0, 0,
        30, 30, 0, 0, 0, 0, 0, 0,           32, 32, 0, 0, 0, 0, 0, 0,
        39, 39, 1, 179, 11, 50, 50, 63,     40, 40, 1, 4, 13, 38, 38, 63,
        41, 45, 0, 0, 0, 0, 0, 0,
        46, 47, 4, 0, 0, 0, 0, 0,           48, 48, 0, 0, 0, 0, 0, 0,
        49, 49, 4, 0, 0, 0, 0, 0,           50, 50, 5, 62, 232, 110, 2, 63,
        51, 52, 1, 184, 188, 20, 8, 63,     53, 53, 2, 120, 0, 120, 10, 63,
        54, 54, 1, 0, 60, 60, 22, 0,        55, 55, 1, 0, 84, 60, 22, 0,
        56, 56, 1, 0, 108, 60, 22, 0,       57, 57, 1, 0, 132, 60, 22, 16,
        59, 59, 2, 0, 60, 60, 10, 16,       60, 60, 2, 0, 72, 60, 10, 0,
        63, 68, 3, 0, 0, 0, 0, 0,           69, 69, 2, 0, 262, 120, 10, 63,
        70, 70, 2, 120, 262, 120, 10, 63,   72, 72, 2, 0, 72, 60, 10, 8,
        73, 80, 4, 0, 0, 0, 0, 0,
        81, 81, 0, 0, 0, 0, 0, 0,           83, 84, 0, 0, 0, 0, 0, 0,
        85, 85, 2, 0, 72, 60, 10, 16,       86, 86, 2, 0, 84, 60, 10, 24,
        87, 87, 2, 0, 96, 60, 10, 0,        88, 93, 1, 16, 164, 10, 6, 0,
        94, 94, 0, 0, 0, 0, 0, 0,           95, 95, 2, 0, 84, 60, 10, 16,
        96, 96, 2, 62, 235, 110, 10, 63,    97, 97, 0, 0, 0, 0, 0, 0,
        99, 99, 2, 62, 100, 110, 48, 63,    100, 100, 0, 0, 0, 0, 0, 0,
        101, 102, 3, 0, 0, 0, 0, 0,         106, 109, 4, 0, 0, 0, 0, 0,
        110, 110, 1, 62, 100, 110, 16, 0,   111, 111, 2, 62, 247, 110, 10, 63,
        112, 112, 0, 0, 0, 0, 0, 0,         127, 129, 0, 0, 0, 0, 0, 0,
        130, 135, 4, 0, 0, 0, 0, 0,         136, 141, 5, 4, 164, 4, 4, 63,
        150, 152, 0, 0, 0, 0, 0, 0,         153, 156, 4, 0, 0, 0, 0, 0,
        157, 160, 5, 234, 64, 4, 4, 63,     161, 164, 0, 0, 0, 0, 0, 0,
        165, 165, 4, 0, 0, 0, 0, 0,         166, 167, 0, 0, 0, 0, 0, 0,
        184, 184, 0, 0, 0, 0, 0, 0,         185, 185, 1, 62, 232, 110, 2, 63,
        198, 199, 4, 0, 0, 0, 0, 0,         200, 200, 0, 0, 0, 0, 0, 0,
        202, 202, 0, 0, 0, 0, 0, 0,         203, 208, 5, 30, 164, 6, 6, 0
    };

    // ---------------------------------------------------------------- resources and scene

    /**
     * Builds the screen's bank for a mode: slot 0 is the root group, every other slot is the
     * object the screen reads under that id. Id 57 is a label in mode 4 and a frame elsewhere.
     */
    public static SceneNode loadResources(int mode)
    {
        SceneNode bank = new SceneNode(0);

        // Large enough for every id in RESOURCES; the last range ends at id 208.
        Object[] slots = new Object[209];

        Sprite root = new Sprite(0);

        // The root covers the whole 240 x 320 screen.
        root.setBounds((short) 0, (short) 0, (short) 240, (short) 320);

        slots[0] = root;

        // Each RESOURCES entry is 8 shorts, and every id from its first to its last gets an
        // object.
        for(int e = 0; e < RESOURCES.length; e += 8)
        {
            for(int id = RESOURCES[e]; id <= RESOURCES[e + 1]; id++)
            {
                // The one per-mode override of a type: id 57 becomes a label only in mode 4.
                int type = (id == 57 && mode == 4) ? 2 : RESOURCES[e + 2];

                short x = RESOURCES[e + 3];
                // Each id after the first in a range sits 12 lower; in the range 88..93 at y 164,
                // id 90 lands at 164 + 24 = 188.
                short y = (short) (RESOURCES[e + 4] + 12 * (id - RESOURCES[e]));
                short w = RESOURCES[e + 5];
                short h = RESOURCES[e + 6];

                // Stays null for timers, texts and clips (types 0, 3, 4), which are stored in the
                // slot but never placed in the tree.
                Widget widget = null;

                switch(type)
                {
                    case 0:
                        Timer timer = new Timer();

                        // Timers start in the pool; getTimer later moves them to running through
                        // registerTimer.
                        app.context.timerPool.addElement(timer);

                        slots[id] = timer;
                        break;

                    case 1:
                        Sprite group = new Sprite(0);

                        // A frame shows one of two boxes: getChild(0) normally, getChild(1) moved.
                        box(group, 0, 0, w, h, 0x606060, false);
                        box(group, 0, 0, w, h, 0x8080c0, false).setVisible(false);

                        widget = group;
                        break;

                    case 2:
                        Animation label = label();

                        // A label taller than one line wraps its text (the result banner).
                        label.animated = h > 10;

                        label.setSequence(new NullTermBytes(text(id)));

                        widget = label;
                        break;

                    case 3:
                        slots[id] = new NullTermBytes(text(id));
                        break;

                    case 4:
                        slots[id] = new Animation(3);
                        break;

                    default:
                        // Type 5 and any other type become a filled gray box.
                        widget = box(null, 0, 0, w, h, 0x808080, true);
                        break;
                }

                if(widget != null)
                {
                    widget.setBounds(x, y, w, h);
                    // Bit m of the mask shows the widget in mode m: 63 shows it in modes 0 to 5, 8
                    // only in mode 3, 16 only in mode 4.
                    widget.setVisible((RESOURCES[e + 7] >> mode & 1) != 0);
                    // The second board's group lies inside group 5, shown only with two boards.
                    widget.setParent(id == 6 ? (Sprite) slots[5] : root);

                    slots[id] = widget;
                }
            }
        }

        // The bank exposes the slots by id, which getResource reads through getObject.
        bank.slots = slots;
        bank.state = 6;

        return bank;
    }

    //  a text label in the font the suite's archive holds (bundle 0, slot 2), read as 001 reads it
    public static Animation label()
    {
        Animation label = new Animation(0);

        // The font is fetched only once, on the first call.
        if(font == null) { font = (Player2) new SceneNode(6).getChild(0, false).getObject(2); }

        label.renderer = font;

        return label;
    }

    //  placeholder text of a resource id
    private static byte[] text(int id)
    {
        return ("003 res " + id + "\0").getBytes();
    }

    public static byte[] getString(byte id)
    {
        // Like text, the id in decimal followed by a NUL byte for NullTermBytes.
        return ("003 string " + id + "\0").getBytes();
    }

    public static Object getResource(int id, SceneNode resources)
    {
        return resources.getObject(id);
    }

    public static Timer getTimer(SceneNode resources, int id)
    {
        // The cast fails if the id does not hold a Timer.
        Timer timer = (Timer) resources.getObject(id);

        // Registered paused: the screen sets running the ones it starts (loopTimer, hudTimer).
        timer.paused = true;

        registerTimer(timer);

        return timer;
    }

    public static Skin loadSkin(byte id, boolean shared, GameContext context)
    {
        return new Skin(id);
    }

    //  a filled or outlined box
    public static Animation box(Sprite parent, int x, int y, int w, int h, int rgb, boolean fill)
    {
        // animated is used as the fill flag: true fills the box, false draws only its outline.
        Animation box = new Animation(2);

        box.animated = fill;

        color(box, rgb);

        box.setBounds((short) x, (short) y, (short) w, (short) h);

        if(parent != null) { box.setParent(parent); }

        return box;
    }

    private static void color(Animation box, int rgb)
    {
        // frameOffsets[0..2] hold red, green and blue as 0..255; for example 0x8080c0 gives 128,
        // 128, 192.
        box.frameOffsets[0] = (short) ((rgb >> 16) & 255);
        box.frameOffsets[1] = (short) ((rgb >> 8) & 255);
        box.frameOffsets[2] = (short) (rgb & 255);

        box.repaintArea();
    }

    public static Animation createLabel(int slot, int captionId, RaceScreen screen)
    {
        // Slot 0 takes frame id 54 and slot 3 frame id 57.
        Sprite frame = (Sprite) getResource(54 + slot, screen.resources);

        // Two lines: the caption, then its value under it.
        NullTermBytes text = (NullTermBytes) getResource(captionId, screen.resources);

        Animation caption = label();

        // The frame is split into two equal lines, so a 22-high frame gives 11-high caption and
        // value lines.
        short line = (short) (frame.height / 2);

        caption.setBounds((short) 0, (short) 0, frame.width, line);

        caption.setSequence(text);

        caption.setParent(frame);

        Animation value = label();

        value.setBounds((short) 0, line, frame.width, line);

        value.setParent(frame);

        // Only the value label is returned; the caller sets its number later, while the caption
        // already holds its text.
        return value;
    }

    public static Widget getChild(int index, Sprite group)
    {
        return group.getChild(index);
    }

    public static void addChild(Sprite parent, Element child)
    {
        ((Widget) child).setParent(parent);
    }

    public static void swapElement(Element old, Element replacement)
    {
        // The new widget takes the old one's position and parent, and the old one is taken out of
        // the tree.
        Widget oldWidget = (Widget) old;
        Widget newWidget = (Widget) replacement;
        Sprite parent = oldWidget.parent;

        newWidget.setPosition(oldWidget.posX, oldWidget.posY);

        oldWidget.setParent(null);

        newWidget.setParent(parent);
    }

    public static void wrapElement(Panel wrapper, Element child)
    {
        Widget widget = (Widget) child;

        widget.setParent(wrapper);

        widget.setPosition((short) 0, (short) 0);
    }

    public static void setVisible(boolean visible, Element element)
    {
        ((Widget) element).setVisible(visible);
    }

    public static void setPosition(short x, short y, Element element)
    {
        ((Widget) element).setPosition(x, y);
    }

    public static void setSize(short w, short h, Element element)
    {
        ((Widget) element).setSize(w, h);
    }

    public static short[] getBounds(Element element)
    {
        return ((Widget) element).getBounds();
    }

    public static void setBounds(short[] b, Panel panel)
    {
        panel.setBounds(b[0], b[1], b[2], b[3]);
    }

    public static short getLabelY(Animation label)
    {
        return label.posY;
    }

    public static void relayout(Element element)
    {
        Animation label = (Animation) element;

        // Setting the same sequence again makes the label lay out its text anew.
        label.setSequence(label.sequence);
    }

    public static void addAnimation(Panel panel, int key, Animation clip)
    {
        // Each clip is stored as a pair {Integer key, clip} in the panel's list.
        panel.clips.addElement(new Object[] { new Integer(key), clip });
    }

    public static int getPanelCount(RaceScreen screen)
    {
        return getPlayerCount(screen.session);
    }

    public static void enableFeature(byte feature, GameContext context)
    {
        // One bit per feature id in the context's feature mask.
        context.features |= 1 << feature;
    }

    // ---------------------------------------------------------------- text and input

    public static void setText(NullTermBytes text, Animation label)
    {
        label.setSequence(text);
    }

    public static void showMessage(int softKey, NullTermBytes label, int eventId, Screen screen)
    {
        screen.softLabels[softKey] = label;
        screen.softEvents[softKey] = eventId;
    }

    public static void clearArray(boolean[] array, int from, int to)
    {
        for(int i = from; i < to; i++) { array[i] = false; }
    }

    public static void mapKey(int code, int target, GameContext context)
    {
        context.keyMap[code] = (short) target;
    }

    public static void resetInput(RaceScreen screen)
    {
        GameContext context = app.context;

        // Clears every held key so that no press outlives the reset.
        clearArray(context.pressedKeys, 0, context.pressedKeys.length);

        context.pressedCount = 0;

        screen.repeatKey = 0;
        screen.buttonHeld[0] = false;
        screen.buttonHeld[1] = false;

        // Ends a soft drop on player 0's board; setSoftDrop logs code 8 only if one was running.
        setSoftDrop(false, screen.session.players[0].board);
    }

    public static int mirrorKey(int key)
    {
        // Swaps the two horizontal keys (3 and 4, and 11 and 13) and leaves every other key as it
        // is.
        switch(key)
        {
            case 3: return 4;
            case 4: return 3;
            case 11: return 13;
            case 13: return 11;
            default: return key;
        }
    }

    public static void announce(byte soundId, Announcer announcer)
    {
        announcer.play(soundId);
    }

    public static void pause(int ms)
    {
        try
        {
            // An interrupted sleep just returns early.
            Thread.sleep(ms);
        }
        catch(InterruptedException e)
        {
        }
    }

    // ---------------------------------------------------------------- timers and effects

    public static boolean isStopped(Timer timer)
    {
        // A timer counts as stopped when it is missing, paused, or no longer in running.
        return timer == null || timer.paused || !running.contains(timer);
    }

    public static void setTimer(Timer timer, int elapsed)
    {
        timer.elapsed = elapsed;

        // The new time takes effect at once through sync rather than waiting for the next tick.
        timer.sync(0, 0);
    }

    //  stops the timer and hands it back to the pool
    public static void setTimer(Timer timer, Vector pool)
    {
        // Removed from running before pooling; the contains check keeps a timer from entering the
        // pool twice.
        running.removeElement(timer);

        if(timer != null && !pool.contains(timer)) { pool.addElement(timer); }
    }

    public static void registerTimer(Ticker ticker)
    {
        // A ticker is never both pooled and running, and adding it twice does not double its
        // ticks.
        app.context.timerPool.removeElement(ticker);

        if(!running.contains(ticker)) { running.addElement(ticker); }
    }

    //  advances every registered ticker by one frame
    public static void tick(int delta)
    {
        // Walks backwards and rechecks the size because a tick may remove tickers from running;
        // indices past the shrunken end are skipped.
        for(int i = running.size() - 1; i >= 0; i--)
        {
            if(i < running.size()) { ((Ticker) running.elementAt(i)).tick(delta); }
        }
    }

    public static int getTimerSpeed(Timer timer)
    {
        return timer.speed;
    }

    public static void setTimerSpeed(int speed, Timer timer)
    {
        timer.speed = speed;
    }

    public static Easing defaultEasing()
    {
        return new Easing();
    }

    public static void addTransition(Transition transition, Timer timer)
    {
        timer.transitions.addElement(transition);

        // The new transition is applied at the timer's current time right away, not only on the
        // next tick.
        transition.apply(timer.elapsed);
    }

    //  the timer each effect runs on
    private static Timer effectTimer(int id, RaceScreen s)
    {
        // Ids with no timer return null, and startEffect and stopEffect then only do their extra
        // steps.
        switch(id)
        {
            case 1: return s.endGauge;
            case 2: return s.startGauge;
            case 3: return s.queueGauge;
            case 4: return s.pieceFrameTimers[0];
            case 5: return s.pieceFrameTimers[1];
            case 6: case 8: return s.sidePanelGauges[0];
            case 7: case 9: return s.sidePanelGauges[1];
            case 10: return s.steerGauges[0];
            case 11: return s.steerGauges[1];
            case 12: case 13: return s.turnGauge;
            case 14: return s.duelTimer;
            case 15: return s.auxTimer;
            case 17: return s.energyGauge;
            case 22: case 23: return s.boostGauge;
            case 24: return s.timeGauge;
            case 31: return s.hardDropTimer;
            case 32: return s.roundGauge;
            case 33: return s.nextRoundTimer;
            case 34: return s.bannerTimer;
            case 35: return s.hintTimer;
            default: return null;
        }
    }

    public static void startEffect(byte id, RaceScreen s)
    {
        Timer timer = effectTimer(id, s);

        if(timer == null) { return; }

        // The waits (2, 12, 13, 32, 33) and the round banner (34) are asked for every frame:
        // a running one is left alone.
        boolean wait = id == 2 || id == 12 || id == 13 || id == 32 || id == 33 || id == 34;

        if(wait && !isStopped(timer)) { return; }

        // By default an effect restarts from 0 running forward at 1.0 (65536 in 16.16).
        int elapsed = 0;
        int speed = 65536;

        switch(id)
        {
            case 2:
            case 32:
                // Records which wait is running and sets the screen's phase to 1 while it runs.
                s.pendingAction = id;
                s.phase = 1;
                break;

            case 6: case 7: case 8: case 9:
                s.sidePanelEffect = id;
                // Ids 6 and 8 work on side panel 0, and 7 and 9 on panel 1, by (id - 6) & 1.
                setVisible(true, s.sidePanels[(id - 6) & 1]);
                break;

            case 12:
            case 13:
                // 12 runs the gauge up to 1650 and 13 back down to 0, both through 825.
                s.pendingAction = id;
                // Both the gauge and its copy start from the gauge's current time, so switching
                // between 12 and 13 reverses it from where it stands instead of jumping.
                elapsed = s.turnGauge.elapsed;
                speed = id == 12 ? 65536 : -65536;
                s.turnGaugeCopy.elapsed = elapsed;
                s.turnGaugeCopy.speed = speed;
                s.turnGaugeCopy.paused = false;
                registerTimer(s.turnGaugeCopy);
                break;

            case 33:
                s.pendingAction = 33;
                // Runs the next-round timer backwards from 0.
                speed = -65536;
                break;

            case 24:
                // A time flash that is already running keeps its time, so passing a second marker
                // does not restart it.
                if(!isStopped(timer)) { elapsed = timer.elapsed; }
                break;

            default:
                break;
        }

        // speed, elapsed and paused are all set before registering, so the first tick already runs
        // with the new values.
        timer.speed = speed;
        timer.elapsed = elapsed;
        timer.paused = false;

        registerTimer(timer);

        timer.sync(0, 0);
    }

    public static void stopEffect(byte id, RaceScreen s)
    {
        Timer timer = effectTimer(id, s);

        if(id >= 6 && id <= 9)
        {
            // sidePanelEffect is cleared only if this effect is the current one, but the panel is
            // hidden either way.
            if(s.sidePanelEffect == id) { s.sidePanelEffect = 0; }

            setVisible(false, s.sidePanels[(id - 6) & 1]);
        }

        if((id == 12 || id == 13) && s.turnGaugeCopy != null)
        {
            // The gauge's copy is stopped along with the gauge.
            setTimer(s.turnGaugeCopy, app.context.timerPool);
        }

        if(timer != null) { setTimer(timer, app.context.timerPool); }
    }

    // ---------------------------------------------------------------- panels

    private static boolean onBoard(Panel panel)
    {
        // Panels of kind 4 and above sit on the board in matrix coordinates; the others are
        // preview slots.
        return panel.kind >= 4;
    }

    public static void showRoute(Route route, boolean ghost, Panel panel)
    {
        panel.route = route;

        // A null route hides the panel, and the loop below is skipped.
        panel.setVisible(route != null);

        if(route == null) { return; }

        for(int k = 0; k < 4; k++)
        {
            panel.cells[k].animated = !ghost;

            // A ghost is an outline in skin color 8; a piece is filled with its type's color.
            color(panel.cells[k], panel.skin.colors[ghost ? 8 : route.type]);
        }

        placeCells(panel);
    }

    private static void placeCells(Panel panel)
    {
        Route route = panel.route;
        // The minimum row and column over the four cells let a preview shift its piece to the
        // slot's corner.
        int minR = 3;
        int minC = 3;
        int maxR = 0;

        for(int k = 0; k < 4; k++)
        {
            minR = Math.min(minR, cellRow(route.type, route.direction, k));
            maxR = Math.max(maxR, cellRow(route.type, route.direction, k));
            minC = Math.min(minC, cellColumn(route.type, route.direction, k));
        }

        int cell = panel.cell;

        for(int k = 0; k < 4; k++)
        {
            int r = cellRow(route.type, route.direction, k);
            int col = cellColumn(route.type, route.direction, k);

            if(onBoard(panel))
            {
                // On the board each cell keeps its place inside the 4x4 box, and the panel itself
                // carries the board position.
                panel.cells[k].setPosition((short) (col * cell), (short) (r * cell));
            }
            else
            {
                // In a preview the piece's top and leftmost cells sit 2 pixels from the slot's
                // edge.
                panel.cells[k].setPosition((short) (2 + (col - minC) * cell), (short) (2 + (r - minR) * cell));
            }
        }

        if(onBoard(panel))
        {
            // Matrix rows 0 to 19 are hidden above the screen and column offsets are -1, so with
            // cell 11 a piece at column 4, row 21 is placed at 33, 11.
            panel.setBounds(
                (short) ((route.column - 1) * cell), 
                (short) ((route.row - 20) * cell), 
                (short) (4 * cell), 
                (short) ((maxR + 1) * cell)
            );
        }
    }

    public static void layoutPanel(Panel panel)
    {
        if(panel.route != null) { placeCells(panel); }
    }

    public static void scrollPanel(Panel panel)
    {
        layoutPanel(panel);
    }

    //  lights the cells of a dropped piece on the board
    public static void placeRoute(boolean on, Route route, Panel panel)
    {
        for(int k = 0; k < 4; k++)
        {
            // Matrix row 20 is the first shown row; cells outside the shown 20 x 10 area are
            // skipped.
            int row = route.row + rowOffset(k, route) - 20;
            int column = route.column + columnOffset(k, route);

            if(row >= 0 && row < 20 && column >= 0 && column < 10)
            {
                Animation cell = (Animation) panel.rows[row].getChild(column);

                cell.setVisible(true);

                // on paints the cells white for a lock flash; otherwise they take the piece color.
                color(cell, on ? 0xffffff : panel.skin.colors[route.type]);
            }
        }
    }

    //  redraws a board panel from its layout
    public static void refreshPanel(Panel panel)
    {
        Layout layout = panel.layout;

        for(int r = 0; r < 20; r++)
        {
            // Only layout rows 20 to 39 are drawn, onto panel rows 0 to 19.
            Layout.Row row = layout.rows[20 + r];

            for(int c = 0; c < 10; c++)
            {
                Animation cell = (Animation) panel.rows[r].getChild(c);

                // Bit c of a row mask is column c, so a full row is 1023.
                boolean filled = (row.mask & (1 << c)) != 0;

                cell.setVisible(filled);

                if(filled)
                {
                    // Full rows and every cell in panel mode 7 are drawn gray in place of their
                    // stored colors.
                    color(cell, panel.mode == 7 || row.mask == 1023 ? 0xc0c0c0 : panel.skin.colors[row.colors[c]]);
                }
            }
        }

        color(panel.frame, panel.highlight ? 0xffff00 : 0x404040);

        // Clearing dirty stops updatePlayer from redrawing again until the board changes.
        layout.dirty = false;
    }

    public static void resetPanel(Panel panel)
    {
        panel.mode = 0;

        // The drop markers are hidden along with the mode reset.
        for(int k = 0; k < 4; k++) { panel.markers[k].setVisible(false); }

        refreshPanel(panel);
    }

    public static void activatePanel(Panel panel)
    {
        panel.highlight = false;
        panel.state = 0;

        panel.setVisible(true);
    }

    public static void destroyPanel(Panel panel)
    {
        Vector pool = app.context.timerPool;

        if(panel.fadeTimer != null) { setTimer(panel.fadeTimer, pool); }

        if(panel.delayTimer != null) { setTimer(panel.delayTimer, pool); }

        if(panel.timer != null) { setTimer(panel.timer, pool); }

        panel.setParent(null);
    }

    public static boolean isPanelBusy(Panel panel)
    {
        // Busy for the first 300 ms of a running fade.
        return !isStopped(panel.fadeTimer) && panel.fadeTimer.elapsed < 300;
    }

    public static void refreshMarker(Panel panel)
    {
        panel.repaintArea();
    }

    // ---------------------------------------------------------------- pieces

    private static int cellRow(int type, int direction, int k)
    {
        // PIECES holds two digit characters per cell at type * 32 + direction * 8 + k * 2: the
        // row, then the column.
        return PIECES.charAt(type * 32 + direction * 8 + k * 2) - '0';
    }

    private static int cellColumn(int type, int direction, int k)
    {
        return PIECES.charAt(type * 32 + direction * 8 + k * 2 + 1) - '0';
    }

    public static int rowOffset(int k, Route route)
    {
        return cellRow(route.type, route.direction, k);
    }

    public static int columnOffset(int k, Route route)
    {
        // The -1 lines up the box's column 1 with route.column.
        return cellColumn(route.type, route.direction, k) - 1;
    }

    //  the piece type; bit 8 would hide the cell
    public static int cellFlags(int k, int direction, Route route)
    {
        return route.type;
    }

    public static int directionIndex(Route route)
    {
        return route.direction;
    }

    private static boolean fits(Layout layout, int type, int direction, int row, int column)
    {
        for(int k = 0; k < 4; k++)
        {
            int r = row + cellRow(type, direction, k);
            int c = column + cellColumn(type, direction, k) - 1;

            // The walls and the matrix floor block a piece; rows above the top (r < 0) are open.
            if(c < 0 || c > 9 || r > 39) { return false; }

            // Cells above the matrix are not checked against the masks.
            if(r >= 0 && (layout.rows[r].mask & (1 << c)) != 0) { return false; }
        }
        return true;
    }

    private static boolean fits(Game board, int direction, int row, int column)
    {
        return fits(board.layout, board.route.type, direction, row, column);
    }

    //  the next piece from the queue; the queue is refilled from a shuffled bag of the 7 types
    public static Route createRoute(Game board)
    {
        Route next = board.queue[0];

        // Hands out queue[0] and moves the rest of the queue up one place.
        for(int i = 0; i < board.queue.length - 1; i++) { board.queue[i] = board.queue[i + 1]; }

        // A new bag is made only once the old one is empty, so every 7 draws from a fresh bag give
        // each type once.
        if(board.bagCount == 0)
        {
            for(int i = 0; i < 7; i++) { board.bag[i] = i; }

            board.bagCount = 7;
        }

        // >>> 1 makes the random value non-negative before the modulo.
        int pick = (board.random.nextInt() >>> 1) % board.bagCount;

        board.queue[board.queue.length - 1] = new Route(board.bag[pick]);

        // The last undrawn type moves into the picked place, so the undrawn types always fill the
        // front of the bag.
        board.bag[pick] = board.bag[--board.bagCount];

        return next;
    }

    //  the ghost: the current piece dropped as far as it goes
    public static Route getHintRoute(Player player)
    {
        Game board = player.board;

        // One Route object is reused for the ghost, so panels that hold it see its updates.
        if(board.hint == null) { board.hint = new Route(0); }

        Route route = board.route;
        Route hint = board.hint;

        if(route != null)
        {
            hint.type = route.type;
            hint.column = route.column;
            hint.direction = route.direction;
            // landingRow reads board.route, so the ghost follows the current piece.
            hint.row = landingRow(board);
        }
        return hint;
    }

    private static int landingRow(Game board)
    {
        Route route = board.route;
        int row = route.row;

        // Moves down one row at a time until the next row would not fit.
        while(fits(board, route.direction, row + 1, route.column)) { row++; }

        return row;
    }

    //  0 left, 1 right, 2 clockwise, 3 counter-clockwise; a blocked move or turn does nothing
    public static void steer(int direction, Game board)
    {
        Route route = board.route;

        // Moves are taken only while a piece is falling (2), landed (4) or cpu-falling (5).
        if(route == null || route.done || (board.kind != 2 && board.kind != 4 && board.kind != 5)) { return; }

        int column = route.column + (direction == 0 ? -1 : direction == 1 ? 1 : 0);
        // A counter-clockwise turn adds 3 modulo 4, so direction 0 becomes 3. There are no wall
        // kicks: a blocked turn or move is dropped.
        int turn = (route.direction + (direction == 2 ? 1 : direction == 3 ? 3 : 0)) & 3;

        if(fits(board, turn, route.row, column))
        {
            route.column = column;
            route.direction = turn;

            // Turns log as 3 and 4 because code 2 is taken by the new-piece entry; replayStep maps
            // them back by subtracting 1.
            logEvent(direction < 2 ? direction : direction + 1, board.time, board.log);

            moved(board);
        }
    }

    private static void moved(Game board)
    {
        Route route = board.route;

        // blocked marks a piece that cannot fall another row.
        route.blocked = !fits(board, route.direction, route.row + 1, route.column);

        // A landed piece moved over a gap goes back to falling.
        if(board.kind == 4 && !route.blocked) { board.kind = 2; }

        // The ghost is refreshed only once getHintRoute has made it.
        if(board.hint != null) { getHintRoute(owner(board)); }
    }

    //  hard drop: the piece falls to its landing row and is locked by the next step
    public static void hardDrop(Game board)
    {
        Route route = board.route;

        if(route == null || route.done || (board.kind != 2 && board.kind != 4 && board.kind != 5)) { return; }

        int row = landingRow(board);

        // Two points per row dropped; a drop of 15 rows scores 30.
        board.points += 2 * (row - route.row);

        route.row = row;
        route.blocked = true;
        // done makes the next step lock the piece without more gravity.
        route.done = true;

        logEvent(5, board.time, board.log);

        Player player = owner(board);

        player.events[13] = true;
    }

    public static void setSoftDrop(boolean softDropping, Game board)
    {
        // The log gets an entry only when the state changes, so repeated calls record nothing.
        if(board.softDropping != softDropping) { logEvent(softDropping ? 7 : 8, board.time, board.log); }

        // A soft drop falls its rows from the press: the gravity time gathered before is dropped.
        if(softDropping && !board.softDropping) { board.fall = 0; }

        board.softDropping = softDropping;
    }

    //  a move or turn is made: a landed piece gets its full lock delay again
    public static void confirmTurn(Player player)
    {
        // In the landed state this restarts the 500 ms count before the lock.
        player.board.delay = 0;
    }

    public static void commitMove(Player player)
    {
        player.board.delay = 0;
    }

    public static void logEvent(int code, int time, Vector log)
    {
        if(log != null) { log.addElement(new int[] { code, time }); }
    }

    // ---------------------------------------------------------------- the step

    //  the player playing a board (a board keeps its player in players[0])
    private static Player owner(Game board)
    {
        return board.players[0];
    }

    public static void simulateStep(int delta, Game session)
    {
        int count = getPlayerCount(session);

        for(int i = 0; i < count; i++)
        {
            // In mode 4 only the lane whose turn it is (session.round) is stepped.
            if(session.mode != 4 || i == session.round) { step(session, session.players[i], delta); }
        }
    }

    //  plays the recorded inputs of each board at their times, then steps
    public static void replayStep(int delta, Game session)
    {
        for(int i = 0; i < getPlayerCount(session); i++)
        {
            Game board = session.players[i].board;

            while(board.logIndex < board.log.size())
            {
                int[] event = (int[]) board.log.elementAt(board.logIndex);

                // Entries are played up to the board's current time; later ones wait for a later
                // frame.
                if(event[1] > board.time) { break; }

                board.logIndex++;

                // The recorded inputs are played without being recorded again; the hold's own
                // entries (6, 2) are shown by the step.
                Vector log = board.log;

                // Nulling the log makes logEvent skip recording while the entry is played.
                board.log = null;

                switch(event[0])
                {
                    case 0: case 1: steer(event[0], board); break;
                    // Turn codes 3 and 4 become steer directions 2 and 3.
                    case 3: case 4: steer(event[0] - 1, board); break;
                    case 5: hardDrop(board); break;
                    case 6: hold(board); break;
                    case 7: case 8: setSoftDrop(event[0] == 7, board); break;
                    default: break;
                }

                // The log is put back before the next entry is read.
                board.log = log;
            }
        }

        simulateStep(delta, session);
    }

    //  the hold as the screen's key 7 does it
    private static void hold(Game board)
    {
        if(!board.canSwap) { return; }

        Route held = board.altRoute;

        board.altRoute = board.route;
        // With an empty hold the next queued piece comes in instead.
        board.route = held == null ? createRoute(board) : held;

        // The held piece goes back to its spawn state (column 4, row 19, direction 0), so taking
        // it out again starts it over.
        board.altRoute.column = 4;
        board.altRoute.row = 19;
        board.altRoute.blocked = false;
        board.altRoute.done = false;
        board.altRoute.direction = 0;
        board.canSwap = false;
    }

    private static void step(Game session, Player player, int delta)
    {
        Game board = player.board;

        // Idle (0) and over (6) boards do not advance, and their time stands still.
        if(board.kind <= 0 || board.kind == 6) { return; }

        board.time += delta;

        // Time is checked before anything else, so a board that reaches the limit does not move in
        // that frame.
        if(session.timeLimit > 0 && board.time >= session.timeLimit)
        {
            board.time = session.timeLimit;

            // Rows filled before the time's end are cleared and scored.
            for(int i = 0; i < getPlayerCount(session); i++)
            {
                if(session.players[i].board.kind == 3) { clearRows(session, session.players[i]); }
            }

            session.players[0].events[10] = true;

            // Outcome 2 is time up; in mode 3 finish picks the winner by score.
            finish(session, player, 2);

            return;
        }

        switch(board.kind)
        {
            case 1:
                board.delay += delta;

                // In mode 4 a waiting board does not spawn here; resetLane spawns it once its turn
                // action has run.
                if(board.delay >= 100 && session.mode != 4) { spawn(session, player); }
                return;

            case 3:
                board.delay += delta;

                // After 300 ms of showing full rows they are cleared.
                if(board.delay >= 300) { clearRows(session, player); }
                return;

            default:
                break;
        }

        // The screen's hold logs 6 (hold changed) and 2 (a new piece): both are shown.
        while(board.seen < board.log.size())
        {
            // seen remembers how far the log was read, so each entry raises its events once.
            int code = ((int[]) board.log.elementAt(board.seen++))[0];

            if(code == 6) { player.events[4] = true; }

            if(code == 2)
            {
                player.events[1] = true;

                board.fall = 0;

                // A new piece from the hold starts falling with no gravity time gathered.
                if(board.kind == 4) { board.kind = 2; }

                moved(board);
            }
        }

        Route route = board.route;

        // A hard-dropped piece is locked at the start of the next step.
        if(route.done)
        {
            lock(session, player);

            return;
        }

        if(board.kind == 5) { steerCpu(board, delta); }

        // Gravity speeds up with the level, and soft drop falls every 30 ms.
        int interval = Math.max(60, 1000 - board.level * 90);

        // The gravity interval is max(60, 1000 - 90 * level): 1000 ms at level 0, 550 at level 5,
        // and at least 60. A soft drop caps it at 30.
        if(board.softDropping) { interval = Math.min(interval, 30); }

        board.fall += delta;

        // A long frame can drop several rows: with delta 100 and a 30 ms soft drop, three rows
        // fall and 10 ms carry over.
        while(board.fall >= interval && !route.done)
        {
            board.fall -= interval;

            if(fits(board, route.direction, route.row + 1, route.column))
            {
                route.row++;

                // A soft drop scores a point for each row it falls.
                if(board.softDropping) { board.points++; }

                player.events[14] = true;

                moved(board);
            }
            else
            {
                board.fall = 0;

                // When the fall is blocked the piece lands and its lock delay starts from 0.
                if(board.kind == 2) { board.kind = 4; board.delay = 0; }

                break;
            }
        }

        if(board.kind == 4)
        {
            // blocked is checked again because a move may have opened a gap under the piece.
            route.blocked = !fits(board, route.direction, route.row + 1, route.column);

            if(!route.blocked)
            {
                board.kind = 2;
            }
            else
            {
                board.delay += delta;

                // A piece resting 500 ms is locked; a move resets delay through confirmTurn or
                // commitMove.
                if(board.delay >= 500) { lock(session, player); }
            }
        }
        else if(board.kind == 5 && !fits(board, route.direction, route.row + 1, route.column))
        {
            board.delay += delta;

            // The cpu piece locks after 300 ms without a row to fall into.
            if(board.delay >= 300) { lock(session, player); }
        }
    }

    //  writes the piece into the matrix; full rows are cleared after a short delay
    private static void lock(Game session, Player player)
    {
        Game board = player.board;
        Route route = board.route;
        Layout layout = board.layout;
        boolean hidden = true;

        for(int k = 0; k < 4; k++)
        {
            int r = route.row + rowOffset(k, route);
            int c = route.column + columnOffset(k, route);

            // Cells above the matrix are not written but are still counted in hidden.
            if(r >= 0)
            {
                layout.rows[r].mask |= 1 << c;
                layout.rows[r].colors[c] = (byte) route.type;

                // layout.start is the topmost filled row, so later scans start there.
                if(r < layout.start) { layout.start = r; }
            }

            // A piece with any cell in row 20 or below is visible, and the game goes on.
            if(r >= 20) { hidden = false; }
        }

        route.done = true;
        route.blocked = true;
        layout.dirty = true;

        player.events[3] = true;

        // A piece locked wholly above the shown rows ends the game.
        if(hidden)
        {
            lose(session, player);

            return;
        }

        int full = 0;

        // Rows above layout.start hold nothing, so the count starts there.
        for(int r = layout.start; r < 40; r++)
        {
            if(layout.rows[r].mask == 1023) { full++; }
        }

        board.delay = 0;
        // With full rows the board shows them for 300 ms (3), else it waits 100 ms to spawn (1).
        board.kind = full > 0 ? 3 : 1;

        // In mode 4 a lock with no rows ends the turn at once; with rows, clearRows ends it after
        // the clear.
        if(session.mode == 4 && full == 0) { endTurn(session, player); }
    }

    private static void clearRows(Game session, Player player)
    {
        Game board = player.board;
        Layout layout = board.layout;
        int full = 0;

        // Works from the bottom up: full counts the full rows below, and each other row moves down
        // by that many. If rows 39 and 38 are full, row 37 goes to 39 and row 36 to 38.
        for(int r = 39; r >= 0; r--)
        {
            if(layout.rows[r].mask == 1023)
            {
                full++;
            }
            else if(full > 0)
            {
                // The mask and colors are copied together so the cells keep their piece colors.
                layout.rows[r + full].mask = layout.rows[r].mask;

                System.arraycopy(layout.rows[r].colors, 0, layout.rows[r + full].colors, 0, 10);
            }
        }

        // The top rows left empty by the shift get a clear mask; their colors stay, but the mask
        // hides them.
        for(int r = 0; r < full; r++) { layout.rows[r].mask = 0; }

        // The stack's top moves down by the rows cleared, never below 40.
        layout.start = Math.min(40, layout.start + full);
        layout.dirty = true;

        int level = board.level;

        board.combo = full;
        // Points use the level before this clear: 4 rows at level 2 give 800 * 3 = 2400.
        board.result = CLEAR_POINTS[full > 4 ? 4 : full] * (level + 1);
        board.points += board.result;
        board.rowsCleared += full;
        // Mode 2 counts from -40, so adding 40 gives the actual rows; 25 rows cleared is -15, and
        // (-15 + 40) / 10 is level 2.
        board.level = session.mode == 2 ? (board.rowsCleared + 40) / 10 : board.rowsCleared / 10;

        // A staged round plays at the level of its round number.
        if(session.mode == 5) { board.level = session.round; }

        player.events[0] = true;
        player.events[15] = true;

        if(full == 4) { player.events[5] = true; }

        // Events 11 and 12 are raised only when the level changes.
        if(board.level != level)
        {
            player.events[11] = true;
            player.events[12] = true;
        }

        board.delay = 0;
        // kind is set to waiting before finish, which may then set it to 0 or 6.
        board.kind = 1;

        // Mode 2 ends at its 40th row; a staged round ends at 10 rows.
        if(session.mode == 2 && board.rowsCleared >= 0)
        {
            finish(session, player, 1);
        }
        else if(session.mode == 5 && board.rowsCleared >= 10)
        {
            // The next round starts with 2 garbage rows per round passed.
            session.round++;

            session.garbageRows = 2 * session.round;

            finish(session, player, 1);
        }
        else if(session.mode == 4)
        {
            endTurn(session, player);
        }
    }

    //  the next piece; one that does not fit tops the board out
    private static void spawn(Game session, Player player)
    {
        Game board = player.board;

        board.route = createRoute(board);
        board.canSwap = true;
        board.fall = 0;
        board.delay = 0;
        board.kind = board.cpu ? 5 : 2;

        // The new piece is tested in direction 0 at its spawn place; a blocked spawn loses.
        if(!fits(board, 0, board.route.row, board.route.column))
        {
            lose(session, player);

            return;
        }

        moved(board);

        player.events[1] = true;

        if(board.cpu)
        {
            // The cpu plans its whole placement once, on spawn.
            board.path = planCpu(board);

            // The cpu's place is drawn on player 0's board: only in mode 4, where they share it.
            player.events[2] = session.mode == 4;
        }
    }

    //  mode 4: the turn passes to the other lane, whose turn action (12 or 13) opens it
    private static void endTurn(Game session, Player player)
    {
        // Turns alternate between lanes 0 and 1.
        session.round = 1 - session.round;

        player.board.kind = 1;
        player.events[1] = true;
    }

    private static void lose(Game session, Player player)
    {
        if(session.mode == 3 || session.mode == 4)
        {
            // The other player wins: board.round 2 on player 0's board names player 1 the winner.
            boolean first = player == session.players[0];

            // The loser's player 0 board records the winner: 2 when player 0 lost, 1 when player 1
            // lost.
            session.players[0].board.round = first ? 2 : 1;

            finish(session, session.players[first ? 1 : 0], 1);

            // In mode 4 player 0's board outcome is 3 when player 0 lost and 1 when it won.
            if(session.mode == 4) { session.players[0].board.outcome = first ? 3 : 1; }

            // The losing board is over even if finish changed nothing else.
            player.board.kind = 6;

            return;
        }

        // Losing a staged round ends the whole campaign, not just the round.
        if(session.mode == 5) { session.round = session.roundCount; }

        finish(session, player, 4);
    }

    //  ends the game (or a staged round) for the board, raising the finish on player 0
    private static void finish(Game session, Player player, int outcome)
    {
        if(session.mode == 3 && outcome == 2)
        {
            // Time up on two boards: the higher score wins.
            Game first = session.players[0].board;
            Game second = session.players[1].board;

            // Strictly higher points are needed, so a tie goes to player 0.
            first.round = second.points > first.points ? 2 : 1;

            // The outcome is written on the winner's board.
            player = session.players[first.round - 1];
        }

        player.board.outcome = outcome;

        for(int i = 0; i < getPlayerCount(session); i++)
        {
            // Boards stop for good (6) unless a staged round with rounds left remains, in which
            // case they go idle (0) until resetBoard.
            if(session.mode != 5 || session.round >= session.roundCount)
            {
                session.players[i].board.kind = 6;
            }
            else
            {
                session.players[i].board.kind = 0;
            }
        }

        // The finish flag is always raised on player 0, whichever board finished.
        session.players[0].events[17] = true;
    }

    // ---------------------------------------------------------------- the cpu player

    //  the place with the lowest stack and fewest holes, rows cleared counting most
    private static Route planCpu(Game board)
    {
        Route best = null;
        int bestScore = Integer.MIN_VALUE;
        Layout layout = board.layout;
        Route route = board.route;

        // Every direction and every column from -1 to 9 is tried, and places that do not fit are
        // dropped by the reach check.
        for(int dir = 0; dir < 4; dir++)
        {
            for(int column = -1; column < 10; column++)
            {
                // Only places reached by turning where it spawned, then moving across.
                boolean reached = true;

                // A place counts only if the piece fits at its spawn row across every column
                // between the spawn column and the target.
                for(int c = Math.min(column, route.column); c <= Math.max(column, route.column); c++)
                {
                    reached &= fits(layout, route.type, dir, route.row, c);
                }

                if(!reached) { continue; }

                int row = route.row;

                // The piece drops straight down from the spawn row.
                while(fits(layout, route.type, dir, row + 1, column)) { row++; }

                // The masks are copied so the matrix is not changed by the trial.
                int[] masks = new int[40];

                for(int r = 0; r < 40; r++) { masks[r] = layout.rows[r].mask; }

                for(int k = 0; k < 4; k++)
                {
                    int r = row + cellRow(route.type, dir, k);

                    if(r >= 0) { masks[r] |= 1 << (column + cellColumn(route.type, dir, k) - 1); }
                }

                // Full rows count for, the stack's height, holes and bumps against.
                int score = 0;
                int covered = 0;
                int[] heights = new int[10];

                for(int r = 0; r < 40; r++)
                {
                    // A row the placement fills adds 76 and is skipped, so it adds neither to
                    // heights nor to covered.
                    if(masks[r] == 1023) { score += 76; continue; }

                    for(int c = 0; c < 10; c++)
                    {
                        if((masks[r] & (1 << c)) != 0)
                        {
                            // A column's height is taken from its topmost filled cell: a cell in
                            // row 37 gives 3.
                            if(heights[c] == 0) { heights[c] = 40 - r; }
                        }
                        else if((covered & (1 << c)) != 0)
                        {
                            // Each empty cell under a filled cell in the same column is a hole and
                            // costs 36.
                            score -= 36;
                        }
                    }

                    // covered gathers the columns that have a filled cell above the current row.
                    covered |= masks[r];
                }

                for(int c = 0; c < 10; c++)
                {
                    // Each unit of height costs 51, so a column of height 3 costs 153, and each
                    // step between neighbouring columns costs 18.
                    score -= 51 * heights[c];

                    if(c > 0) { score -= 18 * Math.abs(heights[c] - heights[c - 1]); }
                }

                // Only a strictly higher score replaces the best, so ties keep the first place
                // found.
                if(score > bestScore)
                {
                    bestScore = score;
                    best = new Route(route.type);
                    best.column = column;
                    best.row = row;
                    best.direction = dir;
                }
            }
        }
        // Null if no place is reachable; steerCpu then does nothing and gravity alone moves the
        // piece.
        return best;
    }

    //  one move toward the planned place every 150 ms, then the drop
    private static void steerCpu(Game board, int delta)
    {
        Route path = board.path;
        Route route = board.route;

        board.think += delta;

        // Acts at most once every 150 ms of board time.
        if(path == null || board.think < 150) { return; }

        board.think = 0;

        // The column and direction before this move; if the move leaves them unchanged, the piece
        // is either in place or blocked.
        int column = route.column;
        int direction = route.direction;

        // Turns clockwise until the direction matches, then moves across: from column 4, direction
        // 0 to column 2, direction 1 takes a turn, two moves and a drop, one per 150 ms.
        if(direction != path.direction)
        {
            steer(2, board);
        }
        else if(column != path.column)
        {
            steer(column > path.column ? 0 : 1, board);
        }

        // Dropped once in place, or where a move is blocked.
        if(route.column == column && route.direction == direction) { hardDrop(board); }
    }

    // ---------------------------------------------------------------- session

    /**
     * A new session in a mode with its boards: mode 3 and 4 add a cpu player, whose board in mode
     * 4 shares the matrix of player 0.
     */
    public static Game newSession(int mode, long seed)
    {
        Game session = new Game();

        session.mode = mode;
        session.hintsEnabled = true;
        // Limits in ms: 90 seconds in mode 1 and 120 in mode 3; the other modes have no limit.
        session.timeLimit = mode == 1 ? 90000 : mode == 3 ? 120000 : 0;
        session.roundCount = mode == 5 ? 5 : 1;
        session.stage = mode == 5 ? 1 : 0;
        session.kind = 1;

        int count = isTwoPlayer(session) ? 2 : 1;

        session.players = new Player[count];

        for(int i = 0; i < count; i++)
        {
            Game board = new Game();

            // Player 1 in mode 4 shares player 0's matrix, so both boards play on one stack.
            board.layout = i == 1 && mode == 4 ? session.players[0].board.layout : new Layout();
            // The same seed for both boards gives both players the same piece order.
            board.random = new Random(seed);
            board.queue = new Route[4];
            board.log = new Vector();
            board.cpu = i == 1;
            board.rowsCleared = mode == 2 ? -40 : 0;
            board.players = new Player[1];

            Player player = new Player(session, board, i == 0 ? 1 : 0);

            board.players[0] = player;
            session.players[i] = player;

            // Four draws fill the queue; their returns are discarded, since the queue starts out
            // empty.
            for(int q = 0; q < 4; q++) { createRoute(board); }

            board.route = createRoute(board);
            board.canSwap = true;
            // In mode 4 the cpu board starts waiting for its turn; otherwise the cpu falls in
            // state 5 and player 0 in state 2.
            board.kind = i == 1 && mode == 4 ? 1 : board.cpu ? 5 : 2;

            // The cpu's first piece is planned here, because spawn is not called for it.
            if(board.cpu) { board.path = planCpu(board); }
        }
        return session;
    }

    //  a staged round's start: the matrix holds only its garbage rows, each with one gap
    public static void resetBoard(int garbage, Game board)
    {
        Layout layout = board.layout;

        for(int r = 0; r < 40; r++)
        {
            // Each garbage row is full but for one gap at column (r * 7) % 10: row 39 has its gap
            // at 3 and row 38 at 6.
            layout.rows[r].mask = r >= 40 - garbage ? 1023 & ~(1 << ((r * 7) % 10)) : 0;

            for(int c = 0; c < 10; c++) { layout.rows[r].colors[c] = 7; }
        }

        // Filled rows start at the garbage's top, so lock and clearRows scan from there.
        layout.start = 40 - garbage;
        layout.dirty = true;

        board.rowsCleared = 0;
        board.time = 0;
        board.outcome = 0;
        // The level follows the session's round number.
        board.level = owner(board).session.round;
        board.altRoute = null;
        board.route = createRoute(board);
        board.canSwap = true;
        board.kind = 2;

        owner(board).events[1] = true;
    }

    public static void setBoardActive(boolean active, Game board)
    {
        // A board that is over stays over; otherwise it falls (cpu 5, player 2) or waits (1).
        if(board.kind != 6) { board.kind = active ? (board.cpu ? 5 : 2) : 1; }
    }

    public static boolean isCampaign(Game session)
    {
        return session.mode == 5;
    }

    public static boolean hasLevel(Game session)
    {
        return session.mode != 4;
    }

    public static boolean hasClock(Game session)
    {
        return session.mode != 4;
    }

    public static boolean isTwoPlayer(Game session)
    {
        return session.mode == 3 || session.mode == 4;
    }

    public static boolean clearedFourRows(byte lane, Game session)
    {
        // Lanes beyond the player count report false.
        return lane < session.players.length && session.players[lane].board.combo == 4;
    }

    public static int getPlayerCount(Game session)
    {
        return session.players.length;
    }

    public static int getBestScore(Game session)
    {
        int best = 0;

        for(int i = 0; i < session.players.length; i++) { best = Math.max(best, session.players[i].board.points); }

        return best;
    }

    // ---------------------------------------------------------------- lanes and the HUD

    //  shows the lane's next queue; in mode 4 the lane's turn starts once its turn action (12 for
    //  lane 1, 13 for lane 0) has run, not on the reset a row clear asks for. False once it
    //  cannot play.
    public static boolean resetLane(byte lane, RaceScreen s)
    {
        Game session = s.session;

        // A lane without a player, or one that is over, cannot play.
        if(lane >= session.players.length) { return false; }

        Player player = session.players[lane];
        Game board = player.board;

        if(board.kind == 6) { return false; }

        // Mode 5 shows the queue again as mode 4 does, when play goes on after a round's result.
        if(session.mode == 5) { setLaneOpen(lane, true, s); }

        // Lane 0's turn action is 13 and lane 1's is 12; only when the matching action is pending
        // does the waiting board of the current lane spawn.
        if(session.mode == 4 && board.kind == 1 && session.round == lane && s.pendingAction == 13 - lane)
        {
            setLaneOpen(lane, true, s);

            spawn(session, player);

            // The event is cleared because the route and ghost panels are set here directly.
            player.events[1] = false;

            if(lane == 0 && s.routePanel != null)
            {
                showRoute(board.route, false, s.routePanel);

                if(session.hintsEnabled) { showRoute(getHintRoute(player), true, s.hintPanel); }
            }
        }

        // False if the lane's preview slots were never built.
        if(s.slotPanels[lane][0] == null) { return false; }

        for(int i = 0; i < 4; i++) { showRoute(board.queue[i], false, s.slotPanels[lane][i]); }

        // The queue is shown again whenever the lane can play.
        return board.kind != 6;
    }

    public static void setLaneOpen(byte lane, boolean open, RaceScreen s)
    {
        s.laneFlags[lane] = open;

        // The lane's queue frame is resource 7 + lane.
        setVisible(open, (Element) getResource(7 + lane, s.resources));
    }

    public static boolean isLaneBlocked(byte lane, RaceScreen s)
    {
        return s.session.players[lane].board.kind == 6;
    }

    public static void setLaneReady(byte lane, boolean ready, RaceScreen s)
    {
        s.laneFlags[lane] = ready;
    }

    //  per frame: redraws a changed board and ends the lock flash and drop markers
    public static void updatePlayer(byte lane, int delta, boolean playing, RaceScreen s)
    {
        Panel panel = s.boardPanels[lane];

        if(panel == null) { return; }

        // Points change on drops as well as on clears: the score labels show them at once.
        for(int i = 0; i < s.session.players.length; i++)
        {
            Game board = s.session.players[i].board;

            // shown trails points, so the labels change only on frames where the score changed.
            if(board.shown != board.points)
            {
                board.shown = board.points;

                // In mode 3 only the second player's own label changes; everything else goes
                // through updateScore.
                if(i == 1 && s.session.mode == 3) { refreshPlayer((byte) 1, s); } else { updateScore(s); }
            }
        }

        if(panel.layout.dirty) { refreshPanel(panel); }

        // The lock flash on lane 0 is hidden after 200 ms and its timer goes back to the pool.
        if(lane == 0 && s.lockFlashPanel.timer.elapsed > 200 && !isStopped(s.lockFlashPanel.timer))
        {
            setTimer(s.lockFlashPanel.timer, app.context.timerPool);

            setVisible(false, s.lockFlashPanel);
        }

        // Panel mode 3 returns to normal after 300 ms of fade; mode 7 only hides its markers.
        if(panel.mode == 3 && panel.fadeTimer.elapsed > 300) { resetPanel(panel); }

        if(panel.mode == 7 && panel.fadeTimer.elapsed > 300) { for(int k = 0; k < 4; k++) { panel.markers[k].setVisible(false); } }
    }

    private static void show(Animation label, int value)
    {
        if(label != null) { label.setSequence(new NullTermBytes(value)); }
    }

    public static void refreshPlayer(byte lane, RaceScreen s)
    {
        if(lane >= s.session.players.length) { return; }

        Game board = s.session.players[lane].board;

        // Lane 0's score goes to scoreLabel and lane 1's to resource 86.
        show(lane == 0 ? s.scoreLabel : (Animation) getResource(86, s.resources), board.points);

        if(s.boardPanels[lane] != null) { s.boardPanels[lane].layout.dirty = true; }
    }

    //  score HUD: mode 0 moves to its next target and each mode's row marker follows the rows
    public static void updateScore(RaceScreen s)
    {
        Game session = s.session;
        Game board = session.players[0].board;

        if(session.mode == 0)
        {
            while(board.points >= s.targetScore)
            {
                // Targets step by 500 up to 1000, then jump to 5000, then rise by 5000: at 1200
                // points the target goes from 1000 to 5000.
                s.targetScore = s.targetScore < 1000 ? s.targetScore + 500 : (s.targetScore < 5000 ? 5000 : s.targetScore + 5000);
            }

            show(s.targetLabel, s.targetScore);
        }

        if(session.mode == 0 || session.mode == 2)
        {
            // The marker stays above the rows cleared, in steps of 10.
            while(s.rowMarker <= board.rowsCleared) { s.rowMarker += 10; }

            // Mode 2 shows the rows still to clear (-rowsCleared, never below 0); mode 0 shows the
            // rows cleared.
            show(s.progressLabel, session.mode == 2 ? Math.max(0, -board.rowsCleared) : board.rowsCleared);
        }

        if(session.mode == 4)
        {
            show(s.playerLabel, board.points);
            show(s.rivalScoreLabel, session.players[1].board.points);
            show(s.bestScoreLabel, getBestScore(session));
        }

        refreshPlayer((byte) 0, s);
    }

    //  timed modes: passing a remaining-time marker flashes the time twice
    public static void updateTimerDisplay(RaceScreen s)
    {
        if(!s.timedRace) { return; }

        // Remaining ms for player 0's board, which is the clock every label uses.
        int remaining = s.session.timeLimit - s.session.players[0].board.time;

        if(s.timeMarker > 0 && remaining <= s.timeMarker)
        {
            // Each marker passed sets the next one lower: above 30999 it drops by 30000, then
            // 10999, then 999, then -1, after which no flash happens. 60999 steps to 30999, 10999,
            // 999, then -1.
            s.timeMarker = s.timeMarker > 30999 ? s.timeMarker - 30000 : s.timeMarker > 10999 ? 10999 : s.timeMarker > 999 ? 999 : -1;

            s.flashAgain = true;

            startEffect((byte) 24, s);
        }

        show(s.timeLeftLabel, remaining / 1000);
    }

    //  the clock label, once a second: time left when timed, else time played
    public static void updateClock(RaceScreen s)
    {
        int time = s.session.players[0].board.time;

        // Adding 999 rounds the time left up: 1500 ms left shows 2.
        show(s.clockLabel, (s.timedRace ? s.session.timeLimit - time + 999 : time) / 1000);

        updateTimerDisplay(s);
    }

    public static void updateLevel(RaceScreen s)
    {
        show(s.playerLabel, s.session.players[0].board.level);
    }

    public static void updateRounds(RaceScreen s)
    {
        // The label shows rounds counted from 1.
        if(s.session.mode == 5) { show(s.progressLabel, s.session.round + 1); }
    }

    public static void applyResult(int result, RaceScreen s)
    {
        show(s.resultLabel, result);
    }

    public static void showFourRows(boolean shown, RaceScreen s)
    {
        setVisible(shown, s.fourRowsFrame);
    }

    public static void setMode(int mode, RaceScreen s)
    {
        for(int i = 0; i < 2; i++)
        {
            if(s.boardPanels[i] != null)
            {
                s.boardPanels[i].mode = mode;
                // Marking the layouts dirty makes updatePlayer redraw them in the new mode's
                // colors.
                s.boardPanels[i].layout.dirty = true;
            }
        }
    }

    //  the board is lit once its game is over
    public static boolean isBoardHighlighted(RaceScreen s)
    {
        // Highlighted once player 0's board is over.
        return s.session.players[0].board.kind == 6;
    }

    public static void setHintShown(boolean shown, RaceScreen s)
    {
        // Read by resetLane before it shows the ghost.
        s.session.hintsEnabled = shown;
    }
}
