/*
 * Plays one sound at a time from a registry of SoundPlayer entries keyed by sound id, and times
 * vibrations. play starts a sound that loops without end, while playOnce starts one with the
 * playing flag set, which stopCurrent will not close. On end of media playerUpdate restarts a
 * flagged sound, or stops and prefetches the current one into pausedPlayer so it can start again
 * without loading. pausedPlayer holds one player, and play and playOnce close it unless it is the
 * sound being started. Each method but the constructor is synchronized, so media callbacks and
 * game calls do not interleave.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager implements PlayerListener
{
    private SoundPlayer currentPlayer;
    private SoundPlayer pausedPlayer;
    /**
     * applyVolume uses normalVolume while the playing flag is false and playVolume while it is
     * true.
     */
    private int normalVolume = 100;
    private int playVolume = 100;
    private ObjectList players;
    /**
     * Set only by playOnce; cleared by a failed start, by stopAll or by a failed restart in
     * playerUpdate. While it is set, stopCurrent leaves the current player alone and end of media
     * restarts it.
     */
    private boolean playing;
    /**
     * Remaining vibration time, in the same units as tickVibration's elapsed; zero means none, and
     * only then does playerUpdate act on end of media.
     */
    private int vibrateTime;
    
    public SoundManager() {
        this.players = new ObjectList();
    }
    
    public final synchronized void addPlayer(final int soundId) {
        // A sound id registered twice keeps its first player.
        if (this.findPlayer(soundId) == null) {
            final SoundPlayer soundPlayer = new SoundPlayer();
            soundPlayer.soundId = soundId;
            this.players.add(soundPlayer);
        }
    }
    
    public final synchronized SoundPlayer findPlayer(final int soundId) {
        // Scans from the end; since addPlayer keeps ids unique, the order does not change the
        // result.
        for (int i = this.players.size - 1; i >= 0; --i) {
            final SoundPlayer soundPlayer;
            if ((soundPlayer = (SoundPlayer)this.players.items[i]).soundId == soundId) {
                return soundPlayer;
            }
        }
        return null;
    }
    
    public final synchronized void setVolume(final int volume) {
        this.playVolume = volume;
        this.applyVolume();
    }
    
    private final synchronized void applyVolume() {
        if (this.currentPlayer != null && this.currentPlayer.player != null) {
            final VolumeControl volumeControl;
            if ((volumeControl = (VolumeControl)this.currentPlayer.player.getControl("VolumeControl")) != null) {
                // When the player offers no volume control, getControl returns null and the level
                // is left as it is.
                volumeControl.setLevel(this.playing ? this.playVolume : this.normalVolume);
            }
        }
    }
    
    public final synchronized boolean vibrate(final int duration) {
        // vibrateTime is recorded only when the device accepts the request.
        if (Display.getDisplay(GameApp.getInstance()).vibrate(duration)) {
            this.vibrateTime = duration;
            return true;
        }
        return false;
    }
    
    public final synchronized void play(final int soundId) {
        final SoundPlayer player;
        if ((player = this.findPlayer(soundId)) == null) {
            return;
        }
        if (this.currentPlayer != null) {
            // stopCurrent does nothing while playing is set, so when a playOnce sound is current,
            // currentPlayer stays set and this call starts nothing.
            this.stopCurrent();
        }
        if (this.currentPlayer == null) {
            this.currentPlayer = player;
            if (this.pausedPlayer != null) {
                // When the paused player belongs to the requested sound it is kept, so it need not
                // be reloaded.
                if (this.pausedPlayer != player) {
                    this.pausedPlayer.player.close();
                    this.pausedPlayer.player = null;
                }
                this.pausedPlayer = null;
            }
            if (this.currentPlayer.player == null) {
                this.currentPlayer.load(this.currentPlayer.soundId);
            }
            if (this.currentPlayer.player != null) {
                try {
                    this.currentPlayer.player.addPlayerListener(this);
                    // A loop count of -1 repeats the media until it is stopped.
                    this.currentPlayer.player.setLoopCount(-1);
                    this.currentPlayer.player.start();
                }
                catch (Exception ex) {
                    if (this.currentPlayer.player != null) {
                        this.currentPlayer.player.close();
                        this.currentPlayer.player = null;
                    }
                    this.currentPlayer = null;
                }
            }
            else {
                this.currentPlayer = null;
            }
            // Also runs after a failure, when it does nothing because currentPlayer is null.
            this.applyVolume();
        }
    }
    
    public final synchronized void stopCurrent() {
        // A sound started by playOnce is not cut off here.
        if (this.currentPlayer != null && !this.playing) {
            try {
                this.currentPlayer.player.close();
                this.currentPlayer.player = null;
            }
            catch (Exception ex) {}
            this.currentPlayer = null;
        }
    }
    
    public final synchronized void playOnce(final int soundId) {
        final SoundPlayer player;
        if ((player = this.findPlayer(soundId)) != null) {
            if (this.currentPlayer != null) {
                // A different sound stops the current one. If stopping leaves it PREFETCHED it
                // becomes pausedPlayer, but the block below then closes it because it is not the
                // new sound.
                if (player != this.currentPlayer) {
                    try {
                        this.currentPlayer.player.stop();
                        if (this.currentPlayer.player.getState() == Player.PREFETCHED) {
                            this.pausedPlayer = this.currentPlayer;
                        }
                    }
                    catch (Exception ex) {}
                    this.currentPlayer = null;
                }
                else if (this.currentPlayer.player != null && this.currentPlayer.player.getState() == Player.STARTED) {
                    return;
                }
            }
            this.currentPlayer = player;
            if (this.pausedPlayer != null) {
                if (player != this.pausedPlayer) {
                    this.pausedPlayer.player.close();
                    this.pausedPlayer.player = null;
                }
                this.pausedPlayer = null;
            }
            if (this.currentPlayer.player == null) {
                this.currentPlayer.load(this.currentPlayer.soundId);
            }
            if (this.currentPlayer.player != null) {
                try {
                    this.currentPlayer.player.addPlayerListener(this);
                    // The playing flag is set only after start returns without an exception.
                    this.currentPlayer.player.realize();
                    this.currentPlayer.player.start();
                    this.playing = true;
                }
                catch (Exception ex) {
                    if (this.currentPlayer.player != null) {
                        this.currentPlayer.player.close();
                        this.currentPlayer.player = null;
                    }
                    this.currentPlayer = null;
                    this.playing = false;
                }
            }
        }
        this.applyVolume();
    }
    
    public final synchronized void stopAll() {
        if (this.currentPlayer != null && this.currentPlayer.player != null) {
            try {
                this.currentPlayer.player.stop();
            }
            catch (Exception ex) {}
            this.currentPlayer.player.deallocate();
            this.currentPlayer.player.close();
            this.currentPlayer.player = null;
            this.playing = false;
        }
    }
    
    public final synchronized void tickVibration(final int elapsed) {
        // Counts down by elapsed; reaching zero calls vibrate(0), which stops the vibration.
        if (this.vibrateTime > 0) {
            this.vibrateTime -= elapsed;
            if (this.vibrateTime <= 0) {
                // Cleared even when the device refuses the stop, so playerUpdate goes on.
                this.vibrateTime = 0;
                this.vibrate(0);
            }
        }
    }
    
    @Override
    public final synchronized void playerUpdate(final Player player, final String event, final Object eventData) {
        // End of media is ignored while a vibration is still being timed.
        if (event == PlayerListener.END_OF_MEDIA && this.vibrateTime == 0) {
            if (this.currentPlayer != null && this.currentPlayer.player == player) {
                // A playOnce sound is started again, and dropped if that start fails.
                if (this.playing) {
                    try {
                        player.start();
                        return;
                    }
                    catch (Exception ex) {
                        this.currentPlayer = null;
                        this.playing = false;
                        return;
                    }
                }
                // Otherwise the sound is stopped, prefetched and kept as pausedPlayer, so
                // replaying it skips loading.
                try {
                    player.stop();
                    player.prefetch();
                    this.pausedPlayer = this.currentPlayer;
                }
                catch (Exception ex) {}
                this.currentPlayer = null;
            }
            else if (player.getState() != Player.CLOSED) {
                try {
                    player.stop();
                }
                catch (Exception ex) {}
                player.deallocate();
            }
        }
    }
    
    public final synchronized boolean isPlaying(final int soundId) {
        // True only for the current sound while its player is in the STARTED state.
        return this.currentPlayer != null && this.currentPlayer.soundId == soundId && this.currentPlayer.player != null && this.currentPlayer.player.getState() == Player.STARTED;
    }
}
