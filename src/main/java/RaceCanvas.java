/*
 * Runs the game on its own thread. Key events from the UI thread become game keys and are buffered
 * under the canvas lock. Each frame, run drains that buffer and keeps the context's pressed-key
 * table and count in step. It passes each key to the screen unless the screen is locked, then
 * updates the screen, ticks the timers and repaints. Painting and the frame step share the lock,
 * so a paint never sees a half-updated scene. The loop ends when running is cleared or the screen
 * closes, and only a screen close ends the MIDlet.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The screen's host: queues keys as game keys (1 up, 2 down, 3 left, 4 right, 5 fire, digits 7..16,
 * 17 star, 18 pound, 20 and 21 the soft keys), and each frame hands them to the screen, updates it,
 * ticks the registered timers and paints the scene. The screen's close ends the MIDlet.
 */
public final class RaceCanvas extends Canvas implements Runnable
{
    public RaceMIDlet midlet;
    public RaceScreen screen;
    public ClipRenderer renderer;
    public boolean running = true;
    private int[] keys = new int[32];
    private int keyCount;

    public RaceCanvas(RaceMIDlet midlet, RaceScreen screen)
    {
        this.midlet = midlet;
        this.screen = screen;
        this.setFullScreenMode(true);
        this.renderer = new ClipRenderer(new int[] { 240, 320, 16 });
    }

    private int gameKey(int keyCode)
    {
        // Digits map in order to 7 to 16, so '5' becomes 12.
        if(keyCode >= '0' && keyCode <= '9') { return 7 + keyCode - '0'; }

        switch(keyCode)
        {
            case '*': return 17;
            case '#': return 18;
            // These two codes become 20 and 21, which Screen treats as its soft keys.
            case -6: return 20;
            case -7: return 21;
            default: break;
        }

        // Anything else falls back to the canvas's game action; unmapped keys give 0, which queue
        // drops.
        switch(this.getGameAction(keyCode))
        {
            case UP: return 1;
            case DOWN: return 2;
            case LEFT: return 3;
            case RIGHT: return 4;
            case FIRE: return 5;
            default: return 0;
        }
    }

    private synchronized void queue(int keyCode, boolean up)
    {
        int key = this.gameKey(keyCode);

        // A release is stored negated. At most 32 events are kept per frame; later ones are
        // dropped.
        if(key != 0 && this.keyCount < this.keys.length) { this.keys[this.keyCount++] = up ? -key : key; }
    }

    protected void keyPressed(int keyCode)
    {
        this.queue(keyCode, false);
    }

    protected void keyReleased(int keyCode)
    {
        this.queue(keyCode, true);
    }

    public void run()
    {
        GameContext context = this.midlet.context;

        // Setup runs under the lock so that paint cannot run while the resources are half loaded.
        synchronized(this) { this.screen.setUpRace(); }

        long last = System.currentTimeMillis();

        while(this.running && !this.screen.closing)
        {
            long now = System.currentTimeMillis();
            // Delta is capped at 100 ms, so after a 2 s stall the timers advance only 100 ms.
            int delta = (int) Math.min(100, now - last);

            last = now;

            synchronized(this)
            {
                // Stops early once a key, such as the back key, has closed the screen.
                for(int i = 0; i < this.keyCount && !this.screen.closing; i++)
                {
                    int key = Math.abs(this.keys[i]);
                    boolean up = this.keys[i] < 0;

                    // A nonzero entry in keyMap redirects the key.
                    if(context.keyMap[key] != 0) { key = context.keyMap[key]; }

                    // The count changes only when the key's state flips, so a repeated press is
                    // not counted twice.
                    if(context.pressedKeys[key] == up)
                    {
                        context.pressedKeys[key] = !up;
                        context.pressedCount += up ? -1 : 1;
                    }

                    if(!this.screen.isLocked()) { this.screen.handleInput(key, up); }
                }

                this.keyCount = 0;

                if(!this.screen.closing) { this.screen.updateRace(0, delta); }

                Game.tick(delta);
            }

            // serviceRepaints waits for the paint to finish before the 20 ms sleep.
            this.repaint();
            this.serviceRepaints();

            try
            {
                Thread.sleep(20);
            }
            catch(InterruptedException e)
            {
            }
        }

        // Stopping through destroyApp clears running and does not call notifyDestroyed.
        if(this.screen.closing) { this.midlet.notifyDestroyed(); }
    }

    protected synchronized void paint(Graphics g)
    {
        int w = this.getWidth();
        int h = this.getHeight();

        g.setClip(0, 0, w, h);
        g.setColor(0xb0b0b0);
        g.fillRect(0, 0, w, h);

        // Before setup or after close, only the grey fill is drawn.
        if(this.screen.resources == null || this.screen.screenState == 6) { return; }

        ClipRenderer r = this.renderer;

        // The renderer is reset to the whole canvas with no offset on every paint.
        r.graphics = g;
        r.clipX = 0;
        r.clipY = 0;
        r.width = (short) w;
        r.clipHeight = (short) h;
        r.offsetX = 0;
        r.offsetY = 0;

        ((Sprite) this.screen.resources.getObject(0)).paint(r);

        NullTermBytes soft = this.screen.softLabels[0];

        if(soft != null)
        {
            // The clip is reset to the whole canvas before the first soft label is drawn at the
            // bottom left.
            g.setClip(0, 0, w, h);
            g.setColor(0);
            g.drawString(new String(soft.bytes, 0, Player2.lengthOf(soft.bytes)), 2, h, Graphics.LEFT | Graphics.BOTTOM);
        }
    }
}
