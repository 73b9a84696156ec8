package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * The splash for start states 2 (resources missing) and 3 (new version): it asks whether to
 * download the resources, in the language picked from LocaleTable with up and down. OK runs
 * InitHandler.runSync with that language, Exit runs InitHandler.quit. update reports the outcome:
 * on failure only Exit is left; on success the first screen follows by itself.
 *
 * Strings are not loaded yet at this point, so the texts are fixed English.
 */
public class DownloadSplash extends SplashScreen implements CommandListener {
    private InitHandler handler;
    private Command okCommand;
    private Command exitCommand;
    /** Row of LocaleTable.LOCALES that is selected. */
    private int selected;
    private boolean syncing;

    public DownloadSplash(int screenId, boolean fullScreen, IncaMidlet midlet, InitHandler handler) {
        super(screenId, fullScreen);
        this.handler = handler;
        this.okCommand = new Command("Download", Command.OK, 1);
        this.exitCommand = new Command("Exit", Command.EXIT, 2);
        addCommand(this.okCommand);
        addCommand(this.exitCommand);
        setCommandListener(this);
    }

    /**
     * Preselects the language the resources were last loaded in, else the one AppSettings holds.
     */
    public void onShow() {
        String lang = this.handler.lastLanguage != null ? this.handler.lastLanguage : AppSettings.languageCode;
        // There is no break, so if codes repeat the last match wins. If nothing matches, selected
        // keeps its previous value, which is 0 on first show.
        for (int i = 0; i < LocaleTable.LOCALES.length; i++) {
            if (LocaleTable.LOCALES[i][0].equals(lang)) {
                this.selected = i;
            }
        }
        // Only state 3 gets the new-version wording. Every other state uses the plain question.
        this.text = this.handler.state == 3 ? "New version: download resources?" : "Download resources?";
    }

    public void update() {
        if (this.handler.failed) {
            removeCommand(this.okCommand);
            this.syncing = false;
            this.setText("Download failed");
        } else if (this.handler.state == 1) {
            this.setText("Starting...");
        }
    }

    protected void keyPressed(int keyCode) {
        int action = getGameAction(keyCode);
        // The language cannot change once the download has started.
        if (action == UP && !this.syncing && this.selected > 0) {
            this.selected--;
            repaint();
        } else if (action == DOWN && !this.syncing && this.selected < LocaleTable.LOCALES.length - 1) {
            this.selected++;
            repaint();
        } else if (action == FIRE) {
            // FIRE goes through commandAction, so it passes the same guards as OK and cannot start
            // a second download.
            commandAction(this.okCommand, this);
        }
    }

    /**
     * OK works once: the command goes away while the download runs.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (command == this.okCommand && !this.syncing && !this.handler.failed) {
            this.syncing = true;
            removeCommand(this.okCommand);
            this.setText("Downloading...");
            this.handler.runSync(LocaleTable.LOCALES[this.selected][0], true);
        } else if (command == this.exitCommand) {
            this.handler.quit();
        }
    }

    protected void paint(Graphics g) {
        super.paint(g);
        // The list is hidden while downloading and after a failure, since the choice can no longer
        // be used.
        if (this.syncing || this.handler.failed) {
            return;
        }
        int width = getWidth();
        int lineHeight = g.getFont().getHeight() + 2;
        // The list is anchored 4 px above the bottom. For example, a 12 px font and 5 locales take
        // 5 * 14 = 70 px.
        int y = getHeight() - lineHeight * LocaleTable.LOCALES.length - 4;
        for (int i = 0; i < LocaleTable.LOCALES.length; i++) {
            if (i == this.selected) {
                g.setColor(this.selectionColor);
                g.fillRect(0, y, width, lineHeight);
            }
            g.setColor(this.textColor);
            // Column 1 is the text shown. Column 0 is the code compared in onShow and passed to
            // runSync.
            g.drawString(LocaleTable.LOCALES[i][1], width / 2, y + 1, Graphics.HCENTER | Graphics.TOP);
            y += lineHeight;
        }
    }
}
