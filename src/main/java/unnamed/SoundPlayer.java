/*
 * Wraps a single MMAPI Player for one sound resource. The constructor prefixes the name with res/
 * and picks a loader by format code; each loader creates the player for its MIME type, then
 * realizes and prefetches it, returning false at the first failing step. play, stop, isPlaying and
 * setVolume return quietly when the player is null or a call throws.
 */
package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer extends Sound {

    /**
     * Null when creation failed or the format code matched none of the three loaders, which makes
     * every public method do nothing.
     */
    private Player player;
    public String resourcePath;

    /**
     * Loads the named file from res/; sampleFormat 0 = WAV, 1 = MIDI, 2 = AMR
     */
    public SoundPlayer(String name, byte sampleFormat) {
        // With no leading slash, Class.getResourceAsStream resolves this name relative to this
        // class's package.
        name = new StringBuffer().append("res/").append(name).toString();
        if (sampleFormat == 0) {
            loadWav(name);
        } else if (sampleFormat == 1) {
            loadMidi(name);
        } else if (sampleFormat == 2) {
            loadAmr(name);
        }
    }

    private boolean loadAmr(String resName) {
        resourcePath = resName;
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream(resourcePath), "audio/amr");
        } catch (Exception e) {
            if (player != null) {
                player.close();
            }
            player = null;
            return false;
        }
        try {
            // A player that fails here stays assigned in whatever state it reached; prefetch
            // acquires resources so that start begins with less delay.
            player.realize();
        } catch (Exception e) {
            return false;
        }
        try {
            player.prefetch();
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    private boolean loadWav(String resName) {
        resourcePath = resName;
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream(resourcePath), "audio/x-wav");
        } catch (Exception e) {
            if (player != null) {
                player.close();
            }
            player = null;
            return false;
        }
        try {
            player.realize();
        } catch (Exception e) {
            return false;
        }
        try {
            player.prefetch();
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    private boolean loadMidi(String resName) {
        resourcePath = resName;
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream(resourcePath), "audio/midi");
        } catch (Exception e) {
            if (player != null) {
                player.close();
            }
            player = null;
            return false;
        }
        try {
            player.realize();
        } catch (Exception e) {
            return false;
        }
        try {
            player.prefetch();
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    // Stops playback and resets the media time.
    public final void stop() {
        try {
            if (player != null) {
                player.stop();
                player.setMediaTime(Player.TIME_UNKNOWN);
            }
        } catch (Exception e) {
        }
    }

    public final void play() {
        if (player == null) {
            return;
        }
        // An already started player is left running rather than restarted from the beginning.
        if (isPlaying()) {
            return;
        }
        try {
            player.start();
        } catch (Exception e) {
        }
    }

    public final boolean isPlaying() {
        if (player == null) {
            return false;
        }
        try {
            // Realized, prefetched and closed players all report false; only STARTED counts.
            if (player.getState() != Player.STARTED) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    public final void setVolume(int level) {
        if (player == null) {
            return;
        }
        VolumeControl control = null;
        try {
            control = (VolumeControl) player.getControl("javax.microedition.media.control.VolumeControl");
        } catch (Exception e) {
        }
        if (control == null) {
            return;
        }
        try {
            // MMAPI clamps the level to the range 0 through 100.
            control.setLevel(level);
        } catch (Exception e) {
        }
    }
}
