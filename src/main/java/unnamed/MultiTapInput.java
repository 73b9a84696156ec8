/*
 * Holds a single shared timer that turns key presses into delayed actions for one
 * NavigationListener. onKey records the key and schedules this object, and accepts, run by
 * EventScheduler, acts on the recorded state. For a non-digit key it calls moveBy. For digit codes
 * 48–57 it counts repeats and commits through canMove with the digit value, the repeat count and
 * any second digit. getInstance rebinds the listener and resets all state, cancelling any pending
 * run.
 */
package unnamed;

public class MultiTapInput extends ListNode implements Acceptor {
	public int timeout;
    public int mode;
	
	private static final MultiTapInput instance = new MultiTapInput();
    
	private NavigationListener handler;
	private int lastKey;
	private int secondKey;
	private int repeatCount;
	private int state;
    
	private MultiTapInput() { super(0); }
    
	private void attach(NavigationListener target) {
		if(marked) EventScheduler.cancel(this);
		handler = target;
		timeout = 500;
		mode = 0;
		lastKey = 0;
		state = 0;
	}
	
	public static MultiTapInput getInstance(NavigationListener target) {
		instance.attach(target);
		return instance;
	}
	
	public void setTiming(int to, int mode) {
		timeout = to;
		delayMs = to;
        this.mode = mode;
	}
	
	public void onKey(int keyCode, int delay) {
		if(marked) EventScheduler.cancel(this);
		// The delay is clamped to at least 20 ms, but a commit (state 4) is scheduled after only
		// 10 ms. A different digit arriving while one is pending commits the first and passes the
		// new one as secondKey.
		timeout = delay > 20 ? delay : 20;
		if(keyCode >= 48 && keyCode <= 57) {
			if(keyCode == lastKey) {
				repeatCount++;
				if(repeatCount >= 3) {
					state = 4;
				} else {
					state = 3;
				}
			} else if(lastKey == 0) {
				repeatCount = 0;
				lastKey = keyCode;
				state = 3;
			} else {
				state = 4;
				secondKey = keyCode;
			}
		} else {
			lastKey = keyCode;
			repeatCount = 0;
			state = 2;
		}
		if(state == 4) timeout = 10;
		EventScheduler.schedule(this, this, timeout);
	}
	
	public void release(int keyCode) {
		state = 0;
		lastKey = 0;
		EventScheduler.cancel(this);
	}
	
	public void onKeyHold(int keyCode, int delay) {
		EventScheduler.cancel(this);
		// Holding the pending key commits it after the given delay. A hold on any other key just
		// drops the pending key.
		if(keyCode == lastKey) {
			state = 4;
			timeout = delay;
			EventScheduler.schedule(this, this, timeout);
		} else {
			lastKey = 0;
		}
	}
	
	public void clear() {
		state = 0;
		lastKey = 0;
		if(marked) EventScheduler.cancel(this);
	}
	
	public boolean accepts(int keyCode) {
		if(state == 0 || (lastKey == 0 && state != 1)) return false;
		
		boolean result = false;
		
		switch(state) {
			case 1:
				handler.onArrive();
			break;
			
			case 2:
				result = handler.moveBy(lastKey);
			break;
				
			case 3:
				repeatCount++;
				if(repeatCount < 3) {
					result = true;
					break;
				} 
				// the third repeat falls through and commits the character
			case 4:
				handler.canMove(lastKey - 48, repeatCount, secondKey - 48);
			break;
			
		}
		// When continuing, mode 0 sets the next delay to a quarter of timeout (500 → 125). Mode 2
		// halves it on each run (125, 62, 31, 15, then 10), with 10 ms as the floor. When not
		// continuing, the key memory is cleared.
		if(result) {
			if(mode == 0) {
				delayMs = timeout >> 2;
			} else if (mode == 2) {
				delayMs >>= 1;
			}
			if(delayMs < 10) delayMs = 10;
		} else {
			lastKey = 0;
			secondKey = 0;
			repeatCount = 0;
		}
		return result;
	}
}
