/*
 * Shows the value of the item selected in the owning ChoiceList as word-wrapped, scrollable text,
 * titled with that item's name. Back is the only command and hands control to the list's
 * onBack(true). The constructor casts the previous screen to ChoiceList, so it must be one.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public class ChoiceValueScreen extends ScrollableMenu 
{	
	public ChoiceList owner;
	private WrappedText valueText;
	
	public ChoiceValueScreen(int style, Screen previous) 
	{
		super(style, ((ChoiceList)previous).selectedItem.name);
		owner = (ChoiceList)previous;
		commandMask = 15;
	}

	public void onShow() 
	{
		super.onShow();
		clearCommandSlots();
		addCommandSlot(App.backCommand);
		valueText = new WrappedText();
	}

	public void onUpdate() { }
	
	public void onLoad() 
	{
		super.onLoad();
		// The key-repeat target is taken when shown and released when hidden, so the two calls
		// must stay paired.
		MultiTapInput.getInstance(this);
	}

	public void onUnload() 
	{
		super.onUnload();
		MultiTapInput.getInstance(null);
	}
	
	public void onItemSelected(ScreenItem event) 
	{
	}

	public void onCommand(Command cmd) 
	{
		if(cmd == App.backCommand)
		{
			owner.onBack(true);
		}
	}

	public void paintContents(Graphics g) 
	{
		int scrollY = 5;
		TextStyle font = UiSettings.fontMedium;
		if(super.beginPaint(g, font)) 
		{
			int w = getInnerWidth() - 15;
			g.setColor(textColor);
			// The value is wrapped again on every paint, so a changed value or width shows up at
			// once. Drawing starts 5 pixels down, and the y returned after the last line is passed
			// to super.paint.
			valueText = TextUtils.wrapText(owner.selectedItem.value, font, 40, w);
			scrollY = paintWrappedText(valueText, 5, scrollY, font.lineHeight - 1);
		}
		super.paint(g, scrollY);
	}

}
