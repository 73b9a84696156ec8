package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public class DetailScreen2 extends ScrollableMenu 
{	
	public ChoiceList owner;
	private WrappedText panel;
	
	public DetailScreen2(int style, Screen previous) 
	{
		// previous must be a ChoiceList with a selected item. Otherwise the cast or the title
		// lookup fails before any field is set.
		super(style, ((ChoiceList)previous).selectedItem.title);
		owner = (ChoiceList)previous;
		flags = 15;
	}

	public void onShow() 
	{
		super.onShow();
		clearCommands();
		activateSelected(AppGlobals.backCommand);
		panel = new WrappedText();
	}

	public void onUpdate() { }
	
	public void onResume() 
	{
		super.onResume();
		// The listener is registered on resume and unregistered on pause, so the two calls must
		// stay paired.
		AppGlobals.registry.register(listener);
	}

	public void onPause() 
	{
		super.onPause();
		AppGlobals.registry.unregister(listener);
	}
	
	public void onItemSelected(CommandEvent event) 
	{
	}

	public void onCommand(Command cmd) 
	{
		if(cmd == AppGlobals.backCommand)
		{
			owner.closeDetails();
		}
	}

	public void paint(Graphics g) 
	{
		int scrollY = 5;
		TextStyle font = UiConfig.fontMedium;
		if(super.beginPaint(g, font)) 
		{
			int w = getInnerWidth() - 15;
			g.setColor(textColor);
			// The text is wrapped again on every paint, so it follows the current inner width and
			// selected item.
			panel = TextUtils.wrapText(owner.selectedItem.text, font, 40, w);
			scrollY = paintWrappedText(panel, 5, scrollY, font.lineHeight - 1);
		}
		super.paint(g, scrollY);
	}

}
