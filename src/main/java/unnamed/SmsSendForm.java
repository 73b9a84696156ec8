package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextField;

/**
 * Sends a place by SMS: the receiver's number and an optional text. An empty text makes the
 * handler send the place's own name.
 */
public class SmsSendForm extends PlaceForm
{
    private SmsHandler owner;
    private TextField numberField;
    private TextField textField;
    private Command sendCommand;

    public SmsSendForm(int id, Screen owner)
    {
        super(id, StringPool.getString(258));
        this.owner = (SmsHandler) owner;
        // The number is capped at 20 characters with the phone-number constraint, and the text at
        // 100.
        this.numberField = new TextField(StringPool.getString(259), "", 20, TextField.PHONENUMBER);
        this.textField = new TextField(StringPool.getString(260), "", 100, TextField.ANY);
        this.append(this.numberField);
        this.append(this.textField);
        this.sendCommand = App.navigator.createCommand(4, StringPool.getString(266));
        this.addCommand(this.sendCommand);
        this.addCommand(App.backCommand);
    }

    /**
     * The fields keep what was typed while the view is open.
     */
    public void load()
    {
    }

    public void onCommand(Command command)
    {
        if (command == this.sendCommand)
        {
            // The fields are passed as typed and are not cleared, so sending again reuses them.
            this.owner.sendSms(this.numberField.getString(), this.textField.getString());
        }
        else if (command == App.backCommand)
        {
            // Back leaves without sending anything.
            this.owner.leaveScreen();
        }
    }
}
