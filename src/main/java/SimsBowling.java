/*
 * Runs the bowling game as a MIDlet, with one game thread driving it. Lifecycle callbacks and
 * input are turned into commands and placed in an eight-slot queue of longs by enqueueCommand.
 * Each command sits in the high word and a key code in the low word. The run loop drains that
 * queue under Player2.lock, handling key press (0), release (1), pause (2) and resume (4). While
 * not halted it advances the game clock, auto-repeats a held key, repaints and loads queued scene
 * nodes. startGame must build Player2.root, the renderer and the scene before the thread starts,
 * because run uses them.
 */
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class SimsBowling extends MIDlet implements Runnable
{
    /**
     * Game clock origin: elapsed game time is the current millisecond count minus timeBase, and
     * startApp pushes it forward by any paused span.
     */
    public int timeBase = (int)System.currentTimeMillis();
    public boolean busy;
    public Thread gameThread;
    public boolean paused;
    public boolean restored;
    public boolean savedPaused;
    public volatile boolean halted;
    public volatile boolean quitting;
    public boolean pausing;
    /**
     * -1 means not paused; otherwise the clock reading taken at the first pauseApp.
     */
    public int pauseTime;
    public String platformUrl;
    public int queueSize;
    /**
     * Command queue, with queueSize the number of valid entries from index 0; both are guarded by
     * synchronizing on this array.
     */
    public long eventQueue[];
    public boolean platformRequested;
    public boolean resumePending;
    public boolean initPending;
    public int lastCommand;

    public SimsBowling()
    {
        initPending = true;
        pauseTime = -1;
        eventQueue = new long[8];
        platformUrl = "";
        lastCommand = -1;
        // Static references are set in the constructor so they exist before startApp runs.
        Player2.app = this;
        Player2.appInstance = this;
    }

    /**
     * Returns 0 for none, 1 for static, 2 for wap, 3 for wapstatic, comparing the property
     * case-insensitively; a blank or absent URI turns wap into 0 and wapstatic into 1.
     */
    public final int getMoreGamesMode()
    {
        String impl = getAppProperty("MoreGames_Impl");
        if(impl == null) {
            return 0;
        }
        impl = impl.toLowerCase();
        if(!impl.equals("static") && !impl.equals("wap") && !impl.equals("wapstatic")) {
            return 0;
        }
        if(impl.equals("static")) {
            return 1;
        }
        String uri = getAppProperty("MoreGames_WAP_URI");
        if(impl.equals("wap")) {
            return uri != null && !uri.trim().equals("") ? 2 : 0;
        }
        if(impl.equals("wapstatic")) {
            return uri != null && !uri.trim().equals("") ? 3 : 1;
        } else {
            return 0;
        }
    }

    public final void startApp()
    {
        // Excludes the paused span from game time, e.g. paused at 5000 and resumed at 8000 adds
        // 3000, so elapsed time resumes where it stopped.
        if(pauseTime != -1) {
            timeBase += (int)System.currentTimeMillis() - pauseTime;
            pauseTime = -1;
        }
        startGame();
    }

    public final void startGame()
    {
        // initPending stays true until run shows the canvas, so setup happens once. Later calls
        // while pausing or halted post the resume command 4 instead.
        if(gameThread == null && initPending) {
            gameThread = new Thread(this);
            Player2.root = new Player2(30);
            Player2.root.host = this;
            int screenSpec[] = new int[3];
            screenSpec[0] = 240;
            screenSpec[1] = 320;
            screenSpec[2] = 16;
            Player2.sharedSprite = null;
            Player2.sharedSprite = new ClipRenderer(screenSpec);
            Player2.mainScene = new BowlingScene(1);
            gameThread.start();
        } else
        if(pausing || halted) {
            enqueueCommand(-1, 4);
        }
    }

    public final void pauseApp()
    {
        int now = (int)System.currentTimeMillis();
        // Only the first pause time is kept, so repeated pauseApp calls do not move it.
        if(pauseTime == -1) {
            pauseTime = now;
        }
        // No pause command is posted before run has shown the canvas or once quitting has begun.
        if(!halted && !initPending && !quitting) {
            paused = true;
            enqueueCommand(-1, 2);
        }
    }

    public final void destroyApp(boolean unconditional)
    {
        // The quitting guard makes saveOnExit run once even if exitGame already started shutdown.
        if(!quitting) {
            quitting = true;
            Player2.mainScene.saveOnExit();
        }
    }

    public final void exitGame()
    {
        quitting = true;
        Player2.mainScene.saveOnExit();
        Player2.getSoundManager().bank.closeAll();
        System.gc();
        // The platform request is made before notifyDestroyed, and any failure is ignored so exit
        // still proceeds.
        if(platformRequested) {
            try {
                platformRequest(platformUrl);
            } catch(Exception exception) { }
        }
        notifyDestroyed();
    }

    /**
     * Maps each code to a two-letter tag, with unknown codes becoming "en". The Force-Locale
     * property then decides: absent or "auto" gives the detected language, or "menu" when there is
     * none. "auto-xx" gives the detected language only if it is listed, otherwise xx. Any other
     * value is returned as given. Example: "auto-fr", device "de-DE" and codes {3,5} give {en,
     * fr}; "de" is not listed, so "fr".
     */
    public final String decodeLocales(byte codes[], int count)
    {
        String locales[] = new String[count];
        for(int j = 0; j < count; j++) {
            switch(codes[j]) {
            case 3:
                locales[j] = "en";
                break;

            case 4:
                locales[j] = "es";
                break;

            case 5:
                locales[j] = "fr";
                break;

            case 6:
                locales[j] = "da";
                break;

            case 7:
                locales[j] = "de";
                break;

            case 8:
                locales[j] = "it";
                break;

            case 9:
                locales[j] = "pt";
                break;

            case 10:
                locales[j] = "nl";
                break;

            case 11:
                locales[j] = "zh";
                break;

            case 12:
                locales[j] = "jp";
                break;

            case 13:
                locales[j] = "no";
                break;

            case 14:
                locales[j] = "sv";
                break;

            case 15:
                locales[j] = "fi";
                break;

            case 16:
                locales[j] = "sc";
                break;

            case 17:
                locales[j] = "tc";
                break;

            case 18:
                locales[j] = "ru";
                break;

            default:
                locales[j] = "en";
                break;
            }
        }

        String locale = getAppProperty("Force-Locale");
        if(locale == null || locale.equals("auto")) {
            String detected = pickLocale(locales);
            if(detected.equals("fail")) {
                locale = "menu";
            } else {
                locale = detected;
            }
        } else
        if(locale.startsWith("auto-")) {
            String detected = pickLocale(locales);
            if(detected.equals("fail")) {
                // Takes the two letters after the "auto-" prefix.
                locale = locale.substring(5, 7);
            } else {
                boolean listed = false;
                for(int k = 0; k < locales.length; k++) {
                    if(locales[k].equals(detected)) {
                        listed = true;
                        break;
                    }
                }

                if(!listed) {
                    locale = locale.substring(5, 7);
                } else {
                    locale = detected;
                }
            }
        }
        return locale;
    }

    /**
     * Returns "fail" when the device reports no locale. "sc" or "tc" is chosen only when more than
     * one sc/tc entry is supported and the device is zh-CN or zh-HK. Otherwise the first two
     * characters are used, with ae, cf, xl and pb remapped to en, fr, es and pt.
     */
    public final String pickLocale(String locales[])
    {
        String deviceLocale = System.getProperty("microedition.locale");
        if(deviceLocale == null) {
            return "fail";
        }
        int chineseVariants = 0;
        for(int j = 0; j < locales.length; j++) {
            System.out.println(locales[j]);
            if(locales[j].equals("sc") || locales[j].equals("tc")) {
                chineseVariants++;
            }
        }

        String language;
        if(chineseVariants > 1 && deviceLocale.equals("zh-CN")) {
            language = "sc";
        } else
        if(chineseVariants > 1 && deviceLocale.equals("zh-HK")) {
            language = "tc";
        } else {
            language = deviceLocale.substring(0, 2);
        }
        if(language.equals("ae")) {
            language = "en";
        } else
        if(language.equals("cf")) {
            language = "fr";
        } else
        if(language.equals("xl")) {
            language = "es";
        } else
        if(language.equals("pb")) {
            language = "pt";
        }
        return language;
    }

    public void run()
    {
        // Setting initPending false here lets pauseApp start posting pause commands.
        BowlingCanvas canvas = Player2.canvas = new BowlingCanvas();
        Player2.defaultOn = true;
        Display.getDisplay(this).setCurrent(canvas);
        initPending = false;
        while(true) {
            if(quitting) {
                break;
            }
            try {
                Thread.sleep(10L);
            }
            catch(Exception exception) { }
            int i;
            BowlingScene scene;
            synchronized(Player2.lock) {
                // Setting spareFlag stops draining for this pass; it is cleared below, so leftover
                // events are handled on the next pass.
                while(queueSize > 0 && !Player2.spareFlag) {
                    int command;
                    synchronized(eventQueue) {
                        // A pause may have emptied the queue since the check above.
                        if(queueSize == 0) {
                            break;
                        }
                        long event = eventQueue[0];
                        // Unpacks the key from the low word and the command from the high word,
                        // then shifts every slot down by one; only the first queueSize entries are
                        // meaningful.
                        i = (int)(event & 0xffffffffL);
                        command = (int)(event >> 32);
                        if(queueSize > 1) {
                            for(int k = 0; k < 7; k++) {
                                eventQueue[k] = eventQueue[k + 1];
                            }

                        }
                        queueSize--;
                    }
                    switch(command) {
                    case 0:
                        // A press of the key already held is ignored, so repeats come only from
                        // the auto-repeat below.
                        int pressed = Player2.canvas.toGameKey(i);
                        if(Player2.mainScene.pendingKey != pressed) {
                            Player2.mainScene.postKey(pressed, false);
                        }
                        break;

                    case 1:
                        int released = Player2.canvas.toGameKey(i);
                        Player2.mainScene.postKey(released, true);
                        break;

                    case 2:
                        pausing = false;
                        // Once halted, the clock step below is skipped until command 4 clears it.
                        halted = true;
                        scene = Player2.root.scene;
                        scene.repaintArea();
                        scene.setActive(true);
                        paused = true;
                        break;

                    case 3:
                    default:
                        break;

                    case 4:
                        // busy was set by enqueueCommand when it queued this resume. It blocks
                        // further commands until this point, and sound's paused state is restored
                        // to the value saved at pause.
                        busy = false;
                        if(halted) {
                            Player2.root.scene.repaintArea();
                            scene = Player2.root.scene;
                            scene.repaintArea();
                            scene.setActive(false);
                            Player2.getSoundManager();
                            HandlerPool.setPaused(savedPaused);
                            try {
                                Thread.sleep(1L);
                            }
                            catch(InterruptedException interruptedexception) { }
                            halted = false;
                            restored = true;
                        }
                        break;
                    }
                }

                Player2.spareFlag = false;
            }
            if(halted) {
                // While halted, resumption waits until the canvas is shown again; startApp then
                // posts command 4 because halted is set.
                if(resumePending && Player2.canvas.isShown()) {
                    resumePending = false;
                    startApp();
                }
            } else {
                System.currentTimeMillis();
                synchronized(Player2.lock) {
                    canvas = Player2.canvas;
                    // Elapsed game time, frozen at pauseTime - timeBase while a pause time is
                    // recorded; delta is the time since the previous frame.
                    i = pauseTime == -1 ? (int)System.currentTimeMillis() - timeBase : pauseTime - timeBase;
                    int delta = i - canvas.lastTime;
                    scene = Player2.root.scene;
                    int heldKey = scene.pendingKey;
                    int repeatTime = scene.timeLeft;
                    // auto-repeat of a held key
                    if(heldKey != 0) {
                        // The sentinel Integer.MAX_VALUE marks a fresh press. Setting -350 makes the
                        // first repeat fire after about 500 ms of accumulated delta, and later
                        // repeats after each further 150 ms.
                        if(repeatTime == Integer.MAX_VALUE) {
                            repeatTime = -350;
                        } else {
                            repeatTime += delta;
                            if(repeatTime > 150) {
                                // Sends the mapped key from rect[] when one is set, otherwise
                                // the raw key.
                                scene.rootWidget.dispatchEvent(scene.rootWidget, -120, scene.rect[heldKey] != 0 ? scene.rect[heldKey] : heldKey);
                                // Resetting to 0 spaces later repeats by about 150 ms.
                                repeatTime = 0;
                            }
                        }
                    }
                    scene.timeLeft = repeatTime;
                    scene.cursor.update(i, delta);
                    canvas.lastTime = i;
                    Player2.defaultOn = true;
                }
                if(quitting) {
                    break;
                }
                // serviceRepaints blocks until the repaint is done, and failures are ignored so
                // the loop keeps running.
                if(Player2.defaultOn && Player2.sharedSprite.count > 0) {
                    Player2.canvas.repaint();
                    try {
                        Player2.canvas.serviceRepaints();
                    }
                    catch(Exception exception1) { }
                }
                synchronized(Player2.lock) {
                    // Loads queued nodes in order and stops at the first one not yet loaded,
                    // retrying it next frame so later nodes never load ahead of it.
                    Vector vector = Player2.root.queue;
                    while(!vector.isEmpty()) {
                        SceneNode node = (SceneNode)vector.elementAt(0);
                        node.load();
                        if(!node.isLoaded()) {
                            break;
                        }
                        vector.removeElement(node);
                    }
                }
            }
        }
    }

    public final void enqueueCommand(int key, int command)
    {
        // While a pause is in progress or the game is halted, only resume is accepted.
        if((pausing || halted) && command != 4) {
            return;
        }
        if(busy) {
            return;
        }
        // The first key event after a pause clears paused; a release is then dropped unless the
        // last queued command was a press, so a press from before the pause never gets a stray
        // release.
        if((command == 0 || command == 1) && paused) {
            paused = false;
            if(command == 1 && lastCommand != 0) {
                lastCommand = command;
                return;
            }
        }
        // Pause stores the current paused flag so command 4 can restore it, suspends the subsystem
        // and discards pending input so the pause is processed next.
        if(command == 2) {
            pausing = true;
            Player2.getSoundManager();
            savedPaused = Player2.getSoundManager().paused;
            Player2.getSoundManager();
            HandlerPool.setPaused(true);
            Player2.getSoundManager().stopAll();
            synchronized(eventQueue) {
                queueSize = 0;
            }
        } else
        if(command == 4) {
            Player2.getSoundManager();
            HandlerPool.setPaused(false);
            busy = true;
        }
        // Presses may use only five slots and other commands six, keeping room for releases and
        // for pause or resume, which may fill all eight. Example: with five queued, a press is
        // dropped but a release still fits.
        boolean fits = true;
        synchronized(eventQueue) {
            switch(command) {
            default:
                fits = queueSize < 6;
                break;

            case 0:
                fits = queueSize < 5;
                break;

            case 2:
            case 4:
                fits = queueSize < 8;
                break;
            }
            if(fits) {
                lastCommand = command;
                // command in the high word, key code in the low word
                eventQueue[queueSize++] = (long)command << 32 | (long)key & 0xffffffffL;
            }
        }
    }
}
