package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Name entry of the login: a text box whose OK command hands the typed name to the login form.
 * The navigator sees every command first, as on the canvas screens, so exit works here too.
 */
public class LoginNameBox extends TextBox implements ScreenNode, CommandListener
{
    private int id;
    private LoginForm owner;

    public LoginNameBox(final int id, final Screen owner) {
        // The box takes at most 32 characters of any kind and is titled with
        // UiSettings.localeName.
        super(UiSettings.localeName, "", 32, TextField.ANY);
        this.id = id;
        // The cast throws ClassCastException at construction unless owner is a LoginForm.
        this.owner = (LoginForm) owner;
        this.setCommandListener(this);
    }

    public int getIndex() {
        return this.id;
    }

    /**
     * The commands exist only once App.initCommands has run, so they are added here rather than
     * in the constructor.
     */
    public void dismiss() {
        this.addCommand(App.okCommand);
        // The exit command may not exist, so it is added only when set.
        if (App.exitCommand != null) {
            this.addCommand(App.exitCommand);
        }
    }

    public void commandAction(final Command command, final Displayable displayable) {
        // A command the navigator handles never reaches the OK check, so exit is handled before
        // the name is read.
        if (App.navigator != null && App.navigator.handleCommand(command)) {
            return;
        }
        if (command == App.okCommand) {
            // login shows its own error alert for an empty name.
            this.owner.login(this.getString().trim());
        }
    }

    public Displayable getDisplayable() {
        return this;
    }

    public void onShow() {
    }

    public void onHide() {
    }

    public void refresh() {
    }

    public void onResume() {
    }

    public void resetState() {
    }

    public void update() {
    }

    public ScreenNode[] getChildren() {
        return null;
    }

    public void attachChild(final ScreenNode screenNode, final boolean b) {
    }
}
