/*
 * Wraps one sound id and the media player built for it from resource bytes.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer
{
    public int soundId;
    public Player player;
    
    public final boolean load(final int soundId) {
        this.soundId = soundId;
        this.player = null;
        try {
            final byte[] data = GameApp.loadResourceBytes(soundId);
            // Ids 85 to 94 are created as AMR and id 95 as MIDI; any other id, or any failure
            // while loading or creating, leaves player null, and load returns false.
            if (85 <= soundId && soundId <= 94) {
                this.player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/AMR");
            }
            else if (95 <= soundId && soundId <= 95) {
                this.player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
            }
        }
        catch (Exception ex) {}
        return this.player != null;
    }
}
