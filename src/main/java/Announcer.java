import javax.microedition.media.Manager;

/**
 * Plays the game's sounds as short tones, one note for each sound id.
 */
public final class Announcer
{
    public boolean enabled = true;

    public void play(int soundId)
    {
        if(this.enabled)
        {
            try
            {
                Manager.playTone(60 + soundId, 80, 60);
            }
            catch(Exception e)
            {
                // A failed tone turns sound off, so later calls skip playback until enabled is set
                // true again.
                this.enabled = false;
            }
        }
    }
}
