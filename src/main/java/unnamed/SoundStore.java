package unnamed;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * The voice player behind SpeechOutput. queueSounds queues a prompt (a list of sound ids from the
 * SoundBank); a player thread plays the clips of each prompt one after another through a
 * javax.microedition.media Player of the given MIME type, at the level setLevel set. At most
 * maxQueued prompts wait; more are refused. Inactive, it refuses prompts and drops the waiting ones.
 * The thread ends when the controller exits.
 */
public class SoundStore implements SpeechOutput, PlayerListener, Runnable {
    /** Levels for the volume index AppSettings.volumeLevel holds, as AppContext.setVolume uses them. */
    private static final int[] LEVELS = { AppContext.levelOff, AppContext.levelMid, AppContext.levelHigh, AppContext.levelMax };

    private int maxQueued;
    private String mimeType;
    private boolean active;
    private int level;
    private SoundBank sounds;
    private AppController controller;
    /** Waiting prompts, each an int[] of sound ids. */
    private Vector queue = new Vector();
    private Player player;
    private boolean clipDone;
    private Thread thread;

    public SoundStore(int maxQueued, String mimeType, boolean active, int volumeIndex, SoundBank sounds, AppController controller) {
        this.maxQueued = maxQueued;
        this.mimeType = mimeType;
        this.active = active;
        // An index outside 0..3 falls back to LEVELS[2]; for example, 7 gives levelHigh.
        this.level = (volumeIndex >= 0 && volumeIndex < LEVELS.length) ? LEVELS[volumeIndex] : LEVELS[2];
        this.sounds = sounds;
        this.controller = controller;
        this.thread = new Thread(this);
        this.thread.start();
    }

    /**
     * The new level also reaches the clip already playing.
     */
    public synchronized void setLevel(int level) {
        this.level = level;
        if (this.player != null) {
            applyLevel(this.player);
        }
    }

    /**
     * Deactivating also stops the clip playing and drops the waiting prompts.
     */
    public synchronized void setActive(boolean active) {
        this.active = active;
        if (!active) {
            this.queue.removeAllElements();
            stopPlayer();
        }
    }

    public synchronized boolean isReady() {
        // A level of 0 or below counts as not ready, so prompts are refused.
        return this.active && this.sounds != null && this.level > 0;
    }

    /**
     * Queues the first count ids of buffer as one prompt. delay is the time the prompt is expected
     * to take; a clip is given up once it has played that long. Returns false when the prompt is
     * refused (inactive, no sounds, nothing to play or the queue full).
     */
    public synchronized boolean queueSounds(int[] buffer, int count, int delay) {
        if (!isReady() || count <= 0 || this.queue.size() >= this.maxQueued) {
            return false;
        }
        // prompt[0] carries the delay and the ids move up one slot. A count above buffer.length
        // makes arraycopy throw.
        int[] prompt = new int[count + 1];
        System.arraycopy(buffer, 0, prompt, 1, count);
        prompt[0] = delay;
        this.queue.addElement(prompt);
        notifyAll();
        return true;
    }

    public void run() {
        while (!this.controller.exiting) {
            int[] prompt = null;
            synchronized (this) {
                if (this.queue.size() == 0) {
                    try {
                        // The 1-second timeout lets the loop notice exiting even when nothing
                        // notifies it.
                        wait(1000L);
                    } catch (InterruptedException e) {
                    }
                    continue;
                }
                prompt = (int[]) this.queue.elementAt(0);
                this.queue.removeElementAt(0);
            }
            // A delay of 0 or less gives each clip a 10-second limit.
            long limit = prompt[0] > 0 ? prompt[0] : 10000L;
            // active is checked between clips, so deactivating cuts a prompt short.
            for (int i = 1; i < prompt.length && this.active && !this.controller.exiting; i++) {
                playClip(prompt[i], limit);
            }
        }
        synchronized (this) {
            stopPlayer();
        }
    }

    /**
     * Plays one clip and waits for its end, at most limit milliseconds. A clip that cannot be
     * opened or played is skipped.
     */
    private void playClip(int soundId, long limit) {
        InputStream in = this.sounds.openIndexedStream(soundId);
        if (in == null) {
            return;
        }
        try {
            // Loading happens outside the lock, so a slow clip does not hold up setActive or
            // queueSounds.
            Player clip = Manager.createPlayer(in, this.mimeType);
            clip.addPlayerListener(this);
            clip.realize();
            clip.prefetch();
            synchronized (this) {
                // setActive(false) may have run while the clip loaded. In that case the clip is
                // closed unplayed.
                if (!this.active) {
                    clip.close();
                    return;
                }
                applyLevel(clip);
                this.player = clip;
                this.clipDone = false;
                clip.start();
                long end = System.currentTimeMillis() + limit;
                // wait releases the lock. The loop ends when the clip ends, when stopPlayer clears
                // player, or at the time limit.
                while (!this.clipDone && this.player == clip) {
                    long left = end - System.currentTimeMillis();
                    if (left <= 0) {
                        break;
                    }
                    wait(left);
                }
                // If setActive already stopped this clip, player is no longer this clip and
                // nothing more is closed.
                if (this.player == clip) {
                    stopPlayer();
                }
            }
        } catch (Exception e) {
            Log.warn("SoundStore: sound " + soundId + " not played: " + e.toString());
        } finally {
            try {
                in.close();
            } catch (Exception e) {
            }
        }
    }

    private void applyLevel(Player clip) {
        VolumeControl volume = (VolumeControl) clip.getControl("VolumeControl");
        if (volume != null) {
            volume.setLevel(this.level);
        }
    }

    private void stopPlayer() {
        if (this.player != null) {
            this.player.close();
            this.player = null;
        }
        // Wakes playClip, whose wait loop then sees that player changed.
        notifyAll();
    }

    public void playerUpdate(Player clip, String event, Object data) {
        if (PlayerListener.END_OF_MEDIA.equals(event) || PlayerListener.ERROR.equals(event) || PlayerListener.CLOSED.equals(event)) {
            synchronized (this) {
                // Events from a clip that is no longer current are ignored.
                if (clip == this.player) {
                    this.clipDone = true;
                    notifyAll();
                }
            }
        }
    }
}
