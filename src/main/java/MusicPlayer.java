import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Music: track 1 for the menus, track 2 for the gates, each played in a loop from
 * "/music/<track>.wav". player is null while the music is off; the screens set it to null when the
 * volume goes to 0 and test it before they switch tracks. A device without sound only stays
 * silent: no exception leaves this class.
 */
public class MusicPlayer
{
    static Player player;
    /** The player that is open now, kept apart from player, which the screens may clear. */
    private Player playing;
    private int volume = 50;

    public MusicPlayer(GameScreen screen)
    {
    }

    /** Starts the track from its beginning; the one that played before is closed. */
    public void playSound(byte track)
    {
        // Closes the previous track first, so two loops never play at once.
        stopSound(track);
        try
        {
            Player p = Manager.createPlayer(getClass().getResourceAsStream("/music/" + track + ".wav"), "audio/x-wav");
            // -1 loops the track without end.
            p.setLoopCount(-1);
            // The player is realized so its VolumeControl can be fetched, and prefetched so
            // start() begins quickly.
            p.realize();
            p.prefetch();
            // Stored before resetSound, which reads playing to apply the volume.
            playing = p;
            player = p;
            resetSound(track);
            p.start();
        }
        catch (Exception e)
        {
            System.out.println("playSound " + track + ": " + e);
        }
    }

    public void stopSound(byte track)
    {
        if (playing != null)
        {
            playing.close();
        }
        playing = null;
        player = null;
    }

    /** Applies the chosen volume again, as a newly started track plays at the device level. */
    public void resetSound(byte track)
    {
        if (playing == null)
        {
            return;
        }
        try
        {
            VolumeControl control = (VolumeControl) playing.getControl("VolumeControl");
            if (control != null)
            {
                control.setLevel(volume);
            }
        }
        catch (Exception e)
        {
        }
    }

    /** 0 turns the music off; any other level applies to the track that plays. */
    public void setVolume(int level)
    {
        // The level is kept even when it stops the music, so the next playSound applies it.
        volume = level;
        if (level <= 0)
        {
            stopSound((byte) 0);
            return;
        }
        resetSound((byte) 0);
    }

    /** The canvas was hidden (1 in the menus, 2 in a gate with altMode): the track pauses. */
    public void onHide(byte code)
    {
        try
        {
            if (playing != null)
            {
                // Uses playing, not player, so pausing still works after a screen has cleared
                // player.
                playing.stop();
            }
        }
        catch (Exception e)
        {
        }
    }

    public void onShow(byte code)
    {
        try
        {
            if (playing != null)
            {
                playing.start();
            }
        }
        catch (Exception e)
        {
        }
    }
}
