/*
 * Screen holding a char array of text with an optional toggle model or callback, plus a phone-call
 * flow and a maneuver icon lookup. The call flow runs setPhoneNumber, which opens a text-entry
 * prompt with this screen as listener, then onTextEntered, which on confirmation starts a thread
 * that waits 300 ms and reaches dialNumber through runDial. dialNumber issues a tel: platform
 * request and can open the prompt again, repeating the cycle; phoneNumber is the state carried
 * along this path.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class Messenger extends Screen implements Acceptor, TextEntryListener {

    public char[] text;
    public ToggleListener textModel;
    public Callback handler;

    public Messenger(int id, AppController ctrl) {
        super(id, ctrl);
    }

    public void setTextModel(ToggleListener model, char[] txt) {
        this.textModel = model;
        this.text = txt;
    }

    public void setHandler(Callback h, char[] txt) {
        this.handler = h;
        this.text = txt;
    }

    public char[] getText() {
        return text;
    }

    public ToggleListener getTextModel() {
        return textModel;
    }

    public Callback getHandler() {
        return handler;
    }

    public void setTextAndRefresh(char[] txt) {
        this.text = txt;
        context.clearScreens();
    }

    /**
     * Shows the text as a notice whose update action drops screens and shows screen 1, and whose
     * close action calls context.exit(false), printing any exception it throws.
     */
    public void submitText(char[] txt) {
        context.showNotice(txt, new Callback() {
            public void onUpdate() {
                context.dropScreensAndShow(1);
            }
            public void onClose() {
                try {
                    context.exit(false);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    private String phoneNumber;

    public void setPhoneNumber(String number) {
        phoneNumber = number;
        TextEntry.showMessage(StringPool.getString(287), phoneNumber, 0, 2, 0, this);
    }

    /**
     * An unconfirmed entry is ignored and keeps the previous number. Null or single-character
     * numbers raise error alert 75 instead of dialling.
     */
    public void onTextEntered(String number, int id, boolean confirmed) {
        if (!confirmed) {
            return;
        }
        phoneNumber = number;
        if (phoneNumber != null && phoneNumber.length() > 1) {
            // dial from a separate thread after a short pause
            new Thread() {
                public void run() {
                    try {
                        // An interrupted sleep is swallowed, so dialling still goes ahead.
                        Thread.sleep(300L);
                    } catch (InterruptedException ex) {
                    }
                    runDial(Messenger.this);
                }
            }.start();
        } else {
            context.showAlert(null, StringPool.getString(75), AlertType.ERROR, -2);
        }
    }

    /**
     * The platform request runs inside a lock obtained from the host. If context.busy is set
     * afterwards, the prompt opens again with string 43, its application-name placeholder replaced
     * by the locale name. Any Throwable shows error alert 76 for 3000 ms and is logged.
     */
    private void dialNumber() {
        try {
            synchronized (context.host.newLock()) {
                ((MIDlet) context.host.midlet).platformRequest("tel:" + phoneNumber);
                if (context.busy) {
                    setPhoneNumber(StringPool.substituteString(43, "<application-name>", UiSettings.localeName));
                }
            }
        } catch (Throwable ex) {
            context.showAlert(null, StringPool.getString(76), AlertType.ERROR, 3000);
            Log.log("makePhoneCall:" + ex.getMessage());
        }
    }

    /**
     * Rejects every command id.
     */
    public boolean accepts(int commandId) {
        return false;
    }

    /**
     * Maps indexes 0 to 23 to the day (D) or night (N) image with the one-based number, so index 0
     * at night gives N1.png; any other index returns null without touching the cache.
     */
    public Image getManeuverIcon(int index, Hashtable cache, boolean day) {
        String path = null;

        if (day) {
            switch (index) {
                case 0:  path = "/i/maneuver/D1.png";  break;
                case 1:  path = "/i/maneuver/D2.png";  break;
                case 2:  path = "/i/maneuver/D3.png";  break;
                case 3:  path = "/i/maneuver/D4.png";  break;
                case 4:  path = "/i/maneuver/D5.png";  break;
                case 5:  path = "/i/maneuver/D6.png";  break;
                case 6:  path = "/i/maneuver/D7.png";  break;
                case 7:  path = "/i/maneuver/D8.png";  break;
                case 8:  path = "/i/maneuver/D9.png";  break;
                case 9:  path = "/i/maneuver/D10.png"; break;
                case 10: path = "/i/maneuver/D11.png"; break;
                case 11: path = "/i/maneuver/D12.png"; break;
                case 12: path = "/i/maneuver/D13.png"; break;
                case 13: path = "/i/maneuver/D14.png"; break;
                case 14: path = "/i/maneuver/D15.png"; break;
                case 15: path = "/i/maneuver/D16.png"; break;
                case 16: path = "/i/maneuver/D17.png"; break;
                case 17: path = "/i/maneuver/D18.png"; break;
                case 18: path = "/i/maneuver/D19.png"; break;
                case 19: path = "/i/maneuver/D20.png"; break;
                case 20: path = "/i/maneuver/D21.png"; break;
                case 21: path = "/i/maneuver/D22.png"; break;
                case 22: path = "/i/maneuver/D23.png"; break;
                case 23: path = "/i/maneuver/D24.png"; break;
            }
        } else {
            switch (index) {
                case 0:  path = "/i/maneuver/N1.png";  break;
                case 1:  path = "/i/maneuver/N2.png";  break;
                case 2:  path = "/i/maneuver/N3.png";  break;
                case 3:  path = "/i/maneuver/N4.png";  break;
                case 4:  path = "/i/maneuver/N5.png";  break;
                case 5:  path = "/i/maneuver/N6.png";  break;
                case 6:  path = "/i/maneuver/N7.png";  break;
                case 7:  path = "/i/maneuver/N8.png";  break;
                case 8:  path = "/i/maneuver/N9.png";  break;
                case 9:  path = "/i/maneuver/N10.png"; break;
                case 10: path = "/i/maneuver/N11.png"; break;
                case 11: path = "/i/maneuver/N12.png"; break;
                case 12: path = "/i/maneuver/N13.png"; break;
                case 13: path = "/i/maneuver/N14.png"; break;
                case 14: path = "/i/maneuver/N15.png"; break;
                case 15: path = "/i/maneuver/N16.png"; break;
                case 16: path = "/i/maneuver/N17.png"; break;
                case 17: path = "/i/maneuver/N18.png"; break;
                case 18: path = "/i/maneuver/N19.png"; break;
                case 19: path = "/i/maneuver/N20.png"; break;
                case 20: path = "/i/maneuver/N21.png"; break;
                case 21: path = "/i/maneuver/N22.png"; break;
                case 22: path = "/i/maneuver/N23.png"; break;
                case 23: path = "/i/maneuver/N24.png"; break;
            }
        }

        Image icon = null;
        if (path != null) {
            // With a null cache the image is loaded from ImageCache on each call; a failed load
            // returns null and is not cached, so it is tried again next time.
            if (cache != null) {
                icon = (Image) cache.get(path);
            }
            if (icon == null) {
                icon = ImageCache.getImage(path, false);
                if (cache != null && icon != null) {
                    cache.put(path, icon);
                }
            }
        }
        return icon;
    }

    /**
     * Static entry used by the dial thread so the private dialNumber runs on that thread.
     */
    public static void runDial(Messenger dialer) {
        dialer.dialNumber();
    }
}
