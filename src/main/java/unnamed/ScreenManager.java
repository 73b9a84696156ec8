/*
 * Manages a MIDP display as a stack of screens, each paired with an entry in a parallel stack of
 * cycles so that sibling screens can be stepped through forward or backward. Pushes, inserts and
 * pops go through private helpers that change both stacks together and call each screen's onShow
 * or onHide hooks. Only setCurrent changes what the Display shows. A navigation lock keeps the
 * visible screen fixed: new screens slide in under the top, pops keep the top, and setCurrent does
 * nothing. One instance is created lazily from the first MIDlet passed in.
 */
package unnamed;

import java.util.Stack;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Keeps a stack of screens and shows the top one on the display.
 *
 */
public class ScreenManager {

    /**
     * Shared scratch buffer used by the cycle toString; each use clears it first, so its contents
     * last only until the next call.
     */
    private static StringBuffer textBuffer = new StringBuffer(50);
    private static ScreenManager instance;
    private static Object lock = new Object();
    private Display display;
    /**
     * The screen last handed to the Display; it is not updated while navigation is locked, so it
     * can differ from the top of screens.
     */
    private ScreenNode current;
    private Stack screens;
    /**
     * Holds a cycle, possibly null, for the screen at the same position in screens; every push,
     * insert and pop touches both stacks together.
     */
    private Stack cycles;
    private boolean navigationLocked;

    /**
     * A group of sibling screens under one owner; positions are matched by getIndex ids, while
     * isCurrent compares the owner by reference.
     */
    private interface ScreenCycle {

        public ScreenNode next(ScreenNode screen, boolean forward);

        public boolean isCurrent(ScreenNode screen);

        public int indexOf(ScreenNode screen);
    }

    /**
     * Only the first call's MIDlet is used to get the Display; later calls return the same
     * instance whatever they pass. The unsynchronized check lets calls after creation skip the
     * lock.
     */
    public static ScreenManager getInstance(MIDlet midlet) {
        if (instance != null) {
            return instance;
        }

        synchronized (lock) {
            if (instance == null) {
                instance = new ScreenManager(midlet);
            }
            return instance;
        }
    }

    private ScreenManager(MIDlet midlet) {
        display = Display.getDisplay(midlet);
        current = null;
        screens = new Stack();
        cycles = new Stack();
    }

    /**
     * Steps to the next or previous sibling of the top screen using the top cycle, wrapping at the
     * ends. Example: owner children [A, B, C] with A on top; forward gives B, A is not the owner
     * so it is popped, then B is attached to A. Both stacks must be non-empty, since Stack.peek
     * throws EmptyStackException on an empty stack.
     */
    public synchronized void cycleScreen(boolean forward) {
        ScreenCycle cycle = (ScreenCycle) cycles.peek();
        ScreenNode screen = (ScreenNode) screens.peek();
        if (cycle != null && screen != null) {
            boolean attach = true;
            ScreenNode newScreen = cycle.next(screen, forward);
            if (newScreen != null) {
                if (!cycle.isCurrent(screen)) {
                    popScreens(1);
                }
                // If the target is the owner and showScreenById finds it on the stack, the stack
                // is unwound to it rather than attaching another copy.
                if (cycle.isCurrent(newScreen) && showScreenById(newScreen.getIndex(), true)) {
                    // already on the stack
                    attach = false;
                }
                screen.attachChild(newScreen, attach);
            }
        }
    }

    public synchronized void showScreen(ScreenNode screen) {
        // While locked, a new screen goes just below the top so the visible screen does not
        // change; with an empty stack it goes at the bottom.
        if (navigationLocked && screen != null) {
            insertWithCycle(screen, null, Math.max(screens.size() - 1, 0));
        } else {
            if (screen != null) {
                pushScreen(screen);
            }
            setCurrent(screen);
        }
    }

    public void setNavigationLocked(boolean navigationLocked) {
        this.navigationLocked = navigationLocked;
    }

    /**
     * With reshow false the top is always passed to setCurrent; with reshow true only when its id
     * differs from the current screen's, which then must not be null.
     */
    public synchronized void showTopScreen(boolean reshow) {
        ScreenNode screen = (ScreenNode) screens.peek();
        if (!reshow || screen.getIndex() != current.getIndex()) {
            setCurrent(screen);
        }
    }

    public synchronized void pushScreen(ScreenNode screen) {
        pushWithCycle(screen, null);
    }

    public synchronized ScreenNode popScreens(int amount) {
        ScreenNode last = null;
        // A request larger than the stack (less the kept top while locked) pops nothing and
        // returns null.
        if (amount <= screens.size() - (navigationLocked ? 1 : 0)) {
            ScreenNode top = null;
            ScreenCycle cycle = null;
            // The top and its cycle come off first and go back on after the loop, so amount counts
            // screens below the top. Example: four screens, locked, amount 3 leaves only the old
            // top, which gets onHide and then onShow again.
            if (navigationLocked) {
                cycle = (ScreenCycle) cycles.peek();
                top = popScreen();
            }
            for (int i = 0; i < amount; i++) {
                last = popScreen();
            }
            if (top != null) {
                pushWithCycle(top, cycle);
            }
        }
        return last;
    }

    /**
     * Both stacks are cleared, so they stay the same size.
     */
    public void clearScreens() {
        // No onHide hooks run and current is left as is, so the Display keeps showing the last
        // screen.
        screens.removeAllElements();
        cycles.removeAllElements();
    }

    public synchronized ScreenNode popScreensAndShow(int amount) {
        ScreenNode last = popScreens(amount);
        // The new top is shown only if something was popped; if the stack ends up empty, the
        // display is left unchanged.
        if (last != null) {
            if (screens.size() > 0) {
                setCurrent((ScreenNode) screens.peek());
            }
        }
        return last;
    }

    public synchronized boolean showScreenById(int id, boolean show) {
        ScreenNode foundScreen = null;
        int pop = 0;
        // Searches from the top down, with pop counting the screens above the first match.
        // Example: ids [1, 2, 3] from bottom to top and id 1 give pop 2.
        for (int i = screens.size() - 1; i >= 0; i--) {
            ScreenNode next = (ScreenNode) screens.elementAt(i);
            if (next.getIndex() == id) {
                foundScreen = next;
                break;
            }
            pop++;
        }
        if (foundScreen != null && pop > 0) {
            // pop excess screens
            popScreens(pop);
        }
        if (foundScreen != null && show && !navigationLocked) {
            // set as current
            setCurrent(foundScreen);
        }
        // True whenever the id was found, even if it was not shown.
        return foundScreen != null;
    }

    public int getCurrentId() {
        return current == null ? -1 : current.getIndex();
    }

    public ScreenNode getCurrentScreen() {
        return current;
    }

    public synchronized void pauseScreen() {
        if (!navigationLocked && current != null) {
            current.update();
        }
    }

    public void resumeScreen() {
        if (!navigationLocked && current != null) {
            current.resetState();
        }
    }

    private void setCurrent(ScreenNode next) {
        // While locked nothing happens, not even recording next as current. Otherwise the outgoing
        // screen gets onResume and the incoming one refresh before its Displayable is handed to
        // the Display.
        if (navigationLocked) {
            return;
        }
        if (this.current != null) {
            this.current.onResume();
        }
        this.current = next;
        if (next != null) {
            next.refresh();
            display.setCurrent(next.getDisplayable());
        } else {
            display.setCurrent(null);
        }
    }

    public Display getDisplay() {
        return display;
    }

    private void pushWithCycle(ScreenNode screen, ScreenCycle cycle) {
        screens.push(screen);
        screen.onShow();
        // createCycle runs after screens.push but before cycles.push, so a reused cycle is the one
        // belonging to the screen below.
        if (cycle == null) {
            cycle = createCycle(screen);
        }
        cycles.push(cycle);
    }

    private void insertWithCycle(ScreenNode screen, ScreenCycle cycle, int at) {
        // used to insert below the top of the stack
        screens.insertElementAt(screen, at);
        screen.onShow();
        // At this point cycles.peek in createCycle sees the top screen's cycle, not the one at the
        // insertion point.
        if (cycle == null) {
            cycle = createCycle(screen);
        }
        cycles.insertElementAt(cycle, at);
    }

    private ScreenNode popScreen() {
        // Both stacks are popped together to keep positions aligned.
        cycles.pop();
        ScreenNode last = (ScreenNode) screens.pop();
        last.onHide();
        return last;
    }

    private ScreenCycle createCycle(ScreenNode screen) {
        ScreenCycle cycle = null;
        // A screen with children becomes the owner of a new cycle over them; a childless screen
        // reuses the top cycle only if that cycle lists its id, and otherwise gets null, as a null
        // screen does.
        if (screen != null) {
            ScreenNode[] nodes = screen.getChildren();
            if (nodes != null) {
                cycle = new ScreenCycle() {

                    private ScreenNode owner;
                    private ScreenNode[] cycle;

                    {
                        owner = screen;
                        cycle = nodes;
                    }

                    public ScreenNode next(ScreenNode screen, boolean forward) {
                        ScreenNode next = null;
                        // Example with three children: position 2 forward becomes 3, equal to the
                        // length, so it wraps to 0; position 0 backward wraps to 2. A screen not
                        // in the cycle yields null.
                        int nextPos = indexOf(screen);
                        if (nextPos != -1) {
                            if (forward) {
                                nextPos++;
                                if (nextPos == cycle.length) {
                                    nextPos = 0;
                                }
                            } else {
                                nextPos--;
                                if (nextPos < 0) {
                                    nextPos = cycle.length - 1;
                                }
                            }
                            next = cycle[nextPos];
                        }
                        return next;
                    }

                    public boolean isCurrent(ScreenNode screen) {
                        return (owner == screen);
                    }

                    public int indexOf(ScreenNode screen) {
                        int pos = -1;
                        // Null entries are skipped; the first entry with the same getIndex id
                        // wins, and -1 means none.
                        for (int i = 0; i < cycle.length; i++) {
                            if (cycle[i] != null) {
                                if (screen.getIndex() == cycle[i].getIndex()) {
                                    pos = i;
                                    break;
                                }
                            }
                        }
                        return pos;
                    }

                    public String toString() {
                        // The shared buffer is cleared before use; StringBuffer.toString returns a
                        // new String, so later reuse of the buffer does not change the result.
                        getTextBuffer().setLength(0);
                        getTextBuffer().append(owner == null ? "null" : owner.getClass().getName());
                        getTextBuffer().append(' ');
                        if (cycle == null) {
                            getTextBuffer().append("null");
                        } else {
                            getTextBuffer().append('[');
                            for (int i = 0; i < cycle.length; i++) {
                                getTextBuffer().append(cycle[i].getClass().getName());
                                if (i != cycle.length - 1) {
                                    getTextBuffer().append(", ");
                                }
                            }
                            getTextBuffer().append(']');
                        }
                        return getTextBuffer().toString();
                    }
                };
            } else if (!cycles.empty()) {
                // reuse the top cycle if it contains the screen
                cycle = (ScreenCycle) cycles.peek();
                if (cycle != null && cycle.indexOf(screen) == -1) {
                    cycle = null;
                }
            }
        }
        return cycle;
    }

    public static StringBuffer getTextBuffer() {
        return textBuffer;
    }
}
