/*
 * Declares a sound output with a level, on/off switch, readiness check and buffer queueing.
 */
package unnamed;

public interface SpeechOutput {

    public abstract void setLevel(int level);

    public abstract void setActive(boolean activated);

    public abstract boolean isReady();

    public abstract boolean queueSounds(int[] buffer, int count, int delay);

}
