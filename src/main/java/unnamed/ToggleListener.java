/*
 * Callback that receives a single on/off state change.
 */
package unnamed;

public interface ToggleListener {
   void onToggle(boolean enabled);
}
