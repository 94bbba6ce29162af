package unnamed;

import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Plays sounds and vibrates the phone.
 */
public final class SoundPlayer implements PlayerListener
{
    /**
     * Keys are the whole packed id as an Integer and values are Players from createPlayer. The
     * table is created on the first preload.
     */
    private static Hashtable cache; // For storing preloaded sounds.
    private static SoundPlayer instance;

    /**
     * The only player that may be playing. playerUpdate and stopPlayback clear it, and vibrate
     * waits for it to be null.
     */
    private static Player currentPlayer;
    private static Display display;
    private static boolean soundEnabled = true; // False if the sound is switched off.
    private static boolean vibrationEnabled = true; // False if vibration is switched off.

    static
    {
        instance = new SoundPlayer();
    }

    /**
     * Turns sound on or off depending on the argument.
     */
    public static final void setSoundEnabled(boolean enabled)
    {
        soundEnabled = enabled;
    }

    /**
     * Turns vibration on or off depending on the argument.
     */
    public static final void setVibrationEnabled(boolean enabled)
    {
        vibrationEnabled = enabled;
    }

    /**
     * Sets current display.
     */
    public static final void setDisplay(Display newDisplay)
    {
        display = newDisplay;
    }

    private SoundPlayer()
    {
    }

    /**
     * The high 16 bits of an id hold the media type and the low 16 bits the resource. For example,
     * id 0x00020005 gives type 2 and resource 5.
     */
    private static int lowHalf(int value)
    {
        return value & 0xFFFF;
    }

    private static int highHalf(int value)
    {
        // This is an arithmetic shift, so a negative id gives a negative type.
        return value >> 16;
    }

    /**
     * Preloads the sound into cache, even if sound is not enabled.
     */
    public static final void preload(int id)
    {
        // -1 means no sound and is ignored.
        if (id != -1)
        {
            Integer key;
            Player player;
            Hashtable cache;

            int index = lowHalf(id);
            int type = highHalf(id);

            key = new Integer(id);
            if ((cache = SoundPlayer.cache) == null)
            {
                cache = new Hashtable();
                SoundPlayer.cache = cache;
            }
            // An id already cached is not created again. A failed creation stores nothing, so a
            // later call tries again.
            if (cache.get(key) == null)
            {
                player = createPlayer(type, index);
                if (player != null)
                {
                    cache.put(key, player);
                }
            }
        }
    }

    // Maps a media type number to its MIME type.
    private static String mimeType(int mediaType)
    {
        switch (mediaType)
        {
            case 2:
                return "audio/midi";
            case 9:
                return "audio/mpeg";
            case 10:
                return "audio/x-wav";
            default:
                return "";
        }
    }

    private static Player createPlayer(int type, int index)
    {
        DataInputStream resources;
        Player player;

        try
        {
            resources = SpriteLoader.openStream(type, index);
            player = Manager.createPlayer(resources, mimeType(type));
            // The shared listener lets playerUpdate clear currentPlayer when playback ends.
            player.addPlayerListener(instance);
        }
        catch (Exception exception)
        {
            // Any failure gives null, which callers treat as nothing to play.
            player = null;
        }
        return player;
    }

    /**
     * @param loops Number of times to play the sound, when 0, play once.
     */
    public static final void play(int id, int loops)
    {
        int type;
        int index;
        Player player;
        Player currentPlayer;
        boolean preloaded;
        Object key;

        // With sound off, nothing is created, cached or stopped.
        if (!soundEnabled)
        {
            return;
        }

        if (id != -1)
        {
            preloaded = true;
            key = new Integer(id);
            index = lowHalf(id);
            type = highHalf(id);
            if (cache != null)
            {
                player = (Player) cache.get(key);
            }
            else
            {
                player = null;
            }
            if (player == null)
            {
                preloaded = false;
                // A player created here is not put into the cache; playerUpdate closes it.
                player = createPlayer(type, index);
            }
            try
            {
                // Asking for the sound that is already current does not restart it.
                if ((currentPlayer = SoundPlayer.currentPlayer) == player)
                {
                    return;
                }
                if (currentPlayer != null)
                {
                    // Only one sound plays at a time.
                    currentPlayer.stop();
                }
                if (player != null)
                {
                    // A loop count of 0 keeps the player's default of a single play.
                    if (loops != 0)
                    {
                        player.setLoopCount(loops);
                    }
                    player.prefetch();
                    player.start();
                    SoundPlayer.currentPlayer = player;
                }
            }
            catch (Exception exception)
            {
                // Clearing this lets vibrate work again after a failed start.
                SoundPlayer.currentPlayer = null;
                try
                {
                    player.close();
                }
                catch (Exception exception2)
                {
                }
                // Replace the broken cached player with a fresh one.
                if (preloaded)
                {
                    // Dropping the entry before preload makes preload create a new player instead
                    // of finding the old one.
                    cache.remove(key);
                    preload(id);
                }
            }
        }
    }

    /**
     * @see PlayerListener#playerUpdate(Player, String, Object)
     */
    public final void playerUpdate(Player player, String event, Object eventData)
    {
        // These are String constants compared by reference. Any stop, end or error ends the
        // current sound.
        if (event == PlayerListener.STOPPED || event == "stoppedAtTime" || event == PlayerListener.END_OF_MEDIA || event == PlayerListener.ERROR)
        {
            // Only the current player's own event clears it, so a stopped player's late event
            // leaves the sound that replaced it current.
            if (currentPlayer == player)
            {
                currentPlayer = null;
            }
            try
            {
                if (event == PlayerListener.ERROR || cache == null || !cache.contains(player))
                {
                    // An erroring player, or one that play created without caching, is closed.
                    // Otherwise it is only deallocated, so a cached player can be prefetched and
                    // started again.
                    player.close();
                }
                else
                {
                    player.deallocate();
                }
            }
            catch (Exception exception)
            {
            }
        }
    }

    /**
     * Releases any resources reserved for the specified ID. Call this method if the sound with the given ID won't be used
     * anymore.
     */
    public static final boolean release(int id)
    {
        Integer key;
        int type;
        int index;

        key = new Integer(id);
        index = lowHalf(id);
        type = highHalf(id);
        // The resource is released even when no player is cached for the id.
        SpriteLoader.release(type, index);
        return removeFromCache(key);
    }

    private static boolean removeFromCache(Object key)
    {
        Player player;

        // Returns false when no player is cached under the key, or nothing was ever preloaded.
        if (cache == null || (player = (Player) cache.get(key)) == null)
        {
            return false;
        }
        try
        {
            player.deallocate();
            player.close();
        }
        catch (Exception exception)
        {
        }
        return cache.remove(key) != null;
    }

    /**
     * Vibrates the phone for the specified duration. Vibration only starts if no sound is playing.
     */
    public static final void vibrate(int duration)
    {
        // Vibration is skipped while a sound plays. Failures are ignored, so vibration is best
        // effort.
        if (vibrationEnabled && currentPlayer == null)
        {
            try
            {
                display.vibrate(duration);
            }
            catch (Exception exception)
            {
            }
        }
    }

    /**
     * Stops currently playing sound.
     */
    public static final void stopPlayback()
    {
        if (currentPlayer != null)
        {
            try
            {
                currentPlayer.stop();
            }
            catch (Exception exception)
            {
            }
            currentPlayer = null;
        }
    }
}
