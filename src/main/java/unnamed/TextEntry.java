package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

/**
 * Text entry over a system TextBox: showMessage puts the box up with OK and back commands; either
 * command brings the screen stack back and then reports the text to the listener, confirmed only
 * for OK. One box at a time; init must run first.
 */
public class TextEntry implements CommandListener {
    /** Box size used when the caller passes 0 or less. */
    public static final int DEFAULT_SIZE = 64;

    /**
     * Set only by init; calling showMessage before init throws NullPointerException.
     */
    private static TextEntry instance;

    private AppController controller;
    private TextBox box;
    private Command okCommand;
    private Command backCommand;
    private TextEntryListener listener;
    private int id;

    private TextEntry(AppController controller) {
        this.controller = controller;
    }

    public static void init(AppController controller) {
        instance = new TextEntry(controller);
    }

    /**
     * constraints are TextField constraints (2 numeric); id is handed back in
     * TextEntryListener.onTextEntered. Text longer than the box is cut.
     */
    public static void showMessage(String title, String text, int id, int constraints, int maxSize, TextEntryListener listener) {
        instance.show(title, text, id, constraints, maxSize, listener);
    }

    private synchronized void show(String title, String text, int id, int constraints, int maxSize, TextEntryListener listener) {
        if (maxSize <= 0) {
            maxSize = DEFAULT_SIZE;
        }
        // The text is cut before the TextBox is built, because the TextBox constructor rejects
        // text longer than maxSize.
        if (text != null && text.length() > maxSize) {
            text = text.substring(0, maxSize);
        }
        this.listener = listener;
        this.id = id;
        try {
            this.box = new TextBox(title, text, maxSize, constraints);
        } catch (IllegalArgumentException e) {
            // The text does not fit the constraints: start empty instead.
            this.box = new TextBox(title, null, maxSize, constraints);
        }
        this.okCommand = this.controller.createCommand(4, StringPool.getString(278));
        this.backCommand = this.controller.createCommand(3, StringPool.getString(276));
        this.box.addCommand(this.okCommand);
        this.box.addCommand(this.backCommand);
        this.box.setCommandListener(this);
        Display.getDisplay(this.controller.host.midlet).setCurrent(this.box);
    }

    public void commandAction(Command command, Displayable displayable) {
        TextEntryListener target;
        String text;
        // Only a command from the box now shown counts. Box and listener are cleared under the
        // lock, so a second command from the same box returns early.
        synchronized (this) {
            if (displayable != this.box) {
                return;
            }
            target = this.listener;
            text = this.box.getString();
            this.box = null;
            this.listener = null;
        }
        // The screen stack comes back before the listener runs, so a screen the listener shows is
        // set after it.
        this.controller.showStackTop(false);
        if (target != null) {
            // confirmed is true only for the OK command created in the last show.
            target.onTextEntered(text, this.id, command == this.okCommand);
        }
    }
}
