/*
 * Plays numbered MIDI resources through one media player at a time. playTrack skips the request
 * when playback is disabled, the index is -1 or that track is already current; otherwise it
 * releases any old player and starts the new track. currentTrack goes back to -1 on stop, on a
 * failed start, or when the current player reports end of media, so the same index can then be
 * started again.
 */
import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public class MidiPlayer implements PlayerListener {
    private Player player;

    private boolean enabled;

    private int currentTrack;

    /**
     * Playback ends up enabled, with no player and no current track.
     */
    public MidiPlayer() {
        this.player = null;
        this.enabled = false;
        this.currentTrack = -1;
        this.enabled = true;
    }

    public void onStateChange(int state) {
    }

    public void setEnabled(boolean value) {
        this.enabled = value;
        if (!this.enabled) stop();
    }

    public void playTrack(int index, int loop) {
        if (!this.enabled) return;
        if (index == -1) return;
        // Asking for the track that is already current does not restart it.
        if (this.currentTrack == index) return;
        if (this.player != null) releasePlayer();
        startMidi(index, loop);
    }

    public void stop() {
        this.currentTrack = -1;
        if (this.player != null) releasePlayer();
    }

    /**
     * A track that has played to its end may be asked for again.
     */
    public void playerUpdate(Player player, String event, Object eventData) {
        // The player check ignores events from a player that has already been replaced.
        if (PlayerListener.END_OF_MEDIA.equals(event) && player == this.player) this.currentTrack = -1;
    }

    private void startMidi(int index, int loop) {
        try {
            if (index != -1) {
                this.currentTrack = index;
                // Index 3, for example, loads the resource "/3.mid".
                InputStream stream = Actor.openResource(getClass(), "/" + index + ".mid");
                this.player = Manager.createPlayer(stream, "audio/midi");
                this.player.addPlayerListener(this);
                this.player.prefetch();
                VolumeControl volume = (VolumeControl)
                        ((Controllable) this.player).getControl("VolumeControl");
                if (volume != null) volume.setLevel(150);
                this.player.setLoopCount(loop);
                this.player.start();
                stream.close();
                stream = null;
            }
        } catch (Exception exc) {
            // Any failure while opening, prefetching or starting leaves currentTrack at -1, so a
            // later call with the same index tries again.
            this.currentTrack = -1;
        }
    }

    private void releasePlayer() {
        // State 0 is Player.CLOSED, so a player that is already closed is not closed again.
        if (this.player.getState() != 0) this.player.close();
        this.player = null;
    }

}
