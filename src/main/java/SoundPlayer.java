/*
 * Plays sound resources through the mobile media API, each named by an int that packs a resource
 * kind in its high 16 bits and an id in its low 16 bits. preload builds a Player from the resource
 * stream, with a MIME type chosen by kind, and caches it in a shared Hashtable keyed by the packed
 * int. play looks up or preloads that Player, starts it and records it as current, refusing new
 * sounds while current is set. The single listener instance clears current and deallocates a
 * player once it stops, ends or fails, while stop and unloadCached release players directly.
 */
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundPlayer implements PlayerListener {

    private static Hashtable       players;
    private static SoundPlayer     instance = new SoundPlayer();

    /**
     * Only play checks this flag, so preloading and unloading still work while sound is disabled.
     */
    private static boolean enabled = true;

    private static Player current;

    public static final void setEnabled(boolean e)
    {
        enabled = e;
    }

    private SoundPlayer()
    {
        instance = this;
    }

    private static final int lowWord(int v)
    {
        return v & 0xFFFF;
    }

    private static final int highWord(int v)
    {
        // Arithmetic shift, so the kind keeps the sign bit; 0x000A0003 gives kind 10 and id 3.
        return v >> 16;
    }

    public static final void preload(int file)
    {
        if (file == -1)
        {
            return;
        }
        
        int id   = lowWord(file);
        int kind = highWord(file);

        // The cache key is the whole packed value, not the id alone.
        Integer key = new Integer(file);

        if (players == null)
        {
            players = new Hashtable();
        }

        // A kind or id that fails to load is retried on every call, since nothing is cached for
        // it.
        if (players.get(key) == null)
        {            
            Player p = createPlayer(kind, id);

            if (p != null)
            {
                // SpriteLoader is told to release the source only after a Player was built from
                // it.
                unnamed.SpriteLoader.release(kind, id);
                
                players.put(key, p);
            }
        }
    }

    private static final String mimeTypeFor(int type)
    {
        switch (type)
        {
            case 2:
                return "audio/midi";
            case 9:
                return "audio/mpeg";
            case 10:
                return "audio/x-wav";
            default:
                // Unknown kinds pass an empty MIME type to Manager.createPlayer.
                return "";
        }
    }

    private static final Player createPlayer(int kind, int id)
    {
        Player p = null;
        
        try
        {
            InputStream in = unnamed.SpriteLoader.getResourceStream(kind, id);
            String mime = mimeTypeFor(kind);
            p = Manager.createPlayer(in, mime);
            p.addPlayerListener(instance);            
        }
        catch (Exception ex)
        {
            // Any failure yields null, so nothing is cached and play stays silent.
            p = null;
        }
        
        return p;
    }                

    public static synchronized final void play(int file, int loopCount)
    {        
        if (!enabled)
        {
            return;
        }

        if (file == -1)
        {
            return;
        }

        // While a sound is current, new requests are dropped rather than queued.
        if (current != null)
        {          
            return;
        }

        stop();

        int id   = lowWord(file);
        int kind = highWord(file);

        Integer key = new Integer(file);

        Player p = null;
        
        if (players != null)
        {
            p = (Player)players.get(key);
        }

        if (p == null)
        {
            preload(file);
            p = (Player)players.get(key);
        }

        try
        {
            if (p != null)
            {
                // Zero leaves the player's previous loop count in place, which matters for cached
                // players reused across calls.
                if (loopCount != 0)
                {
                    p.setLoopCount(loopCount);
                }
                p.prefetch();
                                                                  
                p.start();
                current = p;
            }
        }
        catch (Exception ex)
        {
            current = null;
        }
    }

    public final void playerUpdate(Player p, String evt, Object data)
    {
        if (evt == javax.microedition.media.PlayerListener.STOPPED
                || evt == "stoppedAtTime"
                || evt == javax.microedition.media.PlayerListener.END_OF_MEDIA
                || evt == javax.microedition.media.PlayerListener.ERROR)
        {
            // Any of these events ends playback and frees current for the next play call.
            if (current != null)
            {                
                current = null;
            }

            try
            {
                p.deallocate();
            }
            catch (Exception ex)
            {
            }
        }
    }

    public static final boolean unloadCached(int file)
    {
        Integer key = new Integer(file);

        int id   = lowWord(file);
        int kind = highWord(file);

        unnamed.SpriteLoader.release(kind, id);

        return removeCached(key);
    }

    private static final boolean removeCached(Object key)
    {
        Player player = players == null ? null : (Player)players.get(key);

        // A key with no cached player counts as already removed.
        boolean success = (player == null);

        if (player == null)
        {
            return success;
        }

        try
        {
            player.deallocate();            
            player.close();
        }
        catch (Exception ex)
        {
        }

        success = players.remove(key) != null;

        return success;
    }

    public static final void stop()
    {
        if (current != null)
        {            
            try
            {
                // The listener is detached while stopping so this deliberate stop is not handled
                // as a playback event, then reattached so later plays of the cached player are
                // tracked.
                current.removePlayerListener(instance);
                current.stop();
                current.deallocate();                
                current.addPlayerListener(instance);
            }
            catch (Exception ex)
            {                
            }
            current = null;
        }    
    }
}
