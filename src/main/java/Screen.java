/**
 * Base of a game screen: its resource bank, its lifecycle (screenState 0 new, 1 intro, 3 running,
 * 6 closed), the intro transition, the soft keys and the base events (21 back, 36 close).
 */
public class Screen
{
    public byte id;
    public int flags;
    public int screenState;
    public boolean closing;
    public SceneNode resources;
    public Timer transitionTimer;
    public int transitionDuration;
    public NullTermBytes[] softLabels = new NullTermBytes[2];
    public int[] softEvents = new int[2];

    public Screen(byte id, int flags)
    {
        this.id = id;
        this.flags = flags;
    }

    public void setUpRace()
    {
        this.resources = Game.loadResources(Game.app.context.game.mode);

        this.transitionTimer = new Timer();

        Game.registerTimer(this.transitionTimer);

        this.screenState = 1;
    }

    public void advanceIntro()
    {
        // With transitionDuration 0 the first check already ends the intro.
        if(this.transitionTimer.elapsed >= this.transitionDuration) { this.screenState = 3; }
    }

    public void updateRace(int inputKey, int delta)
    {
        // Only states 1 and 2 run the intro; states 0, 3 and 6 do nothing here.
        if(this.screenState > 0 && this.screenState < 3) { this.advanceIntro(); }
    }

    public boolean handleInput(int keyCode, boolean keyUp)
    {
        if(keyUp) { return false; }

        // Game keys 20 and 21 are the soft keys; the second one is the back key.
        if(keyCode == 20 && this.softEvents[0] != 0) { return this.handleEvent(this.softEvents[0]); }

        // The back key always posts event 21, which this base handleEvent turns down by returning
        // false.
        if(keyCode == 21) { return this.handleEvent(21); }

        return false;
    }

    public boolean handleEvent(int eventID)
    {
        // Only event 36 closes, and a closed screen (state 6) ignores it, so the close runs once.
        if(eventID != 36 || this.screenState == 6) { return false; }

        this.closing = true;

        this.onRaceEnd();

        this.tearDownRace();

        return true;
    }

    public void tearDownRace()
    {
        Game.setTimer(this.transitionTimer, Game.app.context.timerPool);

        this.screenState = 6;
    }

    public void onRaceEnd()
    {
    }

    public boolean isLocked()
    {
        return false;
    }
}
