/*
 * Adapts the application to one handset model. The constructor picks the audio format from the
 * inherited emulator flag, builds the system fonts and two canvases, and writes fixed layout
 * values into UiSettings and ColorScheme. onEnter then builds the sound store, commands and screen
 * loader. The other methods supply device-specific objects on request: commands, alerts, splash
 * panels, the Bluetooth scanner, the SMS service, device identifiers and the backlight keeper.
 */
package unnamed;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.LocalDevice;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;

public class DeviceContext extends AppContext {

	private BacklightKeeper lightController;
	private ScreensLoader screenLoader;
	private ScreenCanvas mainCanvas;
	private ScreenCanvas fullCanvas;

	private SmsService smsStorage;

	public DeviceContext(IncaMidlet midlet) {
		super(midlet);

		// The keeper's thread is not started here; setMode starts or stops it later.
		this.lightController = new BacklightKeeper(this, null);

		Config.setDebug(false);

		// Real devices get AMR-WB files with the .awb extension, and the emulator gets WAV.
		if(!this.emulator) {
			this.audioExtension = ".awb";
			super.audioType = "audio/amr-wb";
		} else {
			this.audioExtension = ".wav";
			super.audioType = "audio/x-wav";
		}

		this.initFonts();
		this.initDisplay();

		UiSettings.minVolume = -6;
		UiSettings.minLevel = -7;
		UiSettings.rowHeight = 5;
		UiSettings.cursorPos = 2;
		UiSettings.tabIndex = 2;
		UiSettings.iconSize = 24;
		UiSettings.logEnabled = false;
		UiSettings.autoScroll = false;
		UiSettings.useLights = true;

		ColorScheme.baseSpacing = 15;
		ColorScheme.smallSpacing = 9;
		// Worked values: mediumSpacing 15-6=9, largeSpacing 15+9=24, wideSpacing 9+18=27,
		// extraWideSpacing 27+3=30, so the order of these assignments matters.
		ColorScheme.mediumSpacing = ColorScheme.baseSpacing - 6;
		ColorScheme.largeSpacing = ColorScheme.baseSpacing + ColorScheme.smallSpacing;
		ColorScheme.rowHeight = 30;
		ColorScheme.wideSpacing = ColorScheme.mediumSpacing + 18;
		ColorScheme.extraWideSpacing = ColorScheme.wideSpacing + 3;
		ColorScheme.borderSize = 3;
	}

	private void initFonts() {
		int offset = 0;
		
		// On a device all five styles share a y offset of -3 and an x offset of -2; on the
		// emulator both are 0.
		int yOffset = !this.emulator?-3:0;
		int xOffset = !this.emulator?-2:0;
		int lineGap = 0;
		TextStyle smallStyle = new TextStyle(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), offset, yOffset, xOffset, lineGap);
		TextStyle mediumStyle = new TextStyle(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM), offset, yOffset, xOffset, lineGap);
		TextStyle largeStyle = new TextStyle(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE), offset, yOffset, xOffset, lineGap);
		TextStyle smallBoldStyle = new TextStyle(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL), offset, yOffset, xOffset, lineGap);
		TextStyle mediumBoldStyle = new TextStyle(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM), offset, yOffset, xOffset, lineGap);
		UiSettings.fontSmall = smallStyle;
		UiSettings.fontMedium = mediumStyle;
		UiSettings.fontLarge = largeStyle;
		UiSettings.fontSmallBold = smallBoldStyle;
		UiSettings.fontMediumBold = mediumBoldStyle;
		// The default font is the same object as the large plain style.
		UiSettings.defaultFont = largeStyle;
	}

	private void initDisplay() {
		UiSettings.screenWidth = 240;
		UiSettings.screenHeight = 250;
		UiSettings.topMargin = 70;
		UiSettings.fullScreen = false;
		UiSettings.showHelp = false;
		UiSettings.showTitle = true;

		this.mainCanvas = new ScreenCanvas();
		this.fullCanvas = new ScreenCanvas();
		// setCanvases receives the normal canvas first and the full-screen one second.
		this.fullCanvas.setFullScreenMode(true);
		App.setCanvases(this.mainCanvas, this.fullCanvas);
	}

	public void onEnter() {
		UiSettings.listMode = 2;
		// Only one of maxVolume and maxLevel is set to 20, chosen by text direction; the other
		// keeps its earlier value.
		if(UiSettings.textLeftToRight) {
			UiSettings.maxVolume = 20;
		} else {
			UiSettings.maxLevel = 20;
		}

		String options = "/i/background.png";
		UiSettings.background = ImageCache.getImage(options);
		SoundBank source = DataLoaders.getInstance().getSounds();

		// Depends on this.context, which getModel creates lazily. getDisplayManager later returns
		// this same store.
		this.display = new SoundStore(3, super.audioType, true, AppSettings.volumeLevel, source, this.context);

		App.initCommands(this.context, null, null);
		TextEntry.init(this.context);

		String text = StringPool.getString(0x115);
		App.setCustomCommand(new Command(text, text, Command.OK, 10));

		this.screenLoader = new ScreensLoader();
		IncaMidlet.screensLoader = this.screenLoader;
		// setScreen ignores its argument and only rebuilds App.exitCommand, which pushScreen and
		// handleCommand compare against by identity.
		this.setScreen(null);
	}

	public ScreenNode createAlert(Screen form, String alertTitle, String alertText, AlertType type, int timeout) {
		AlertDialog alert = new AlertDialog(form, alertTitle, alertText, type, timeout);
		alert.dismiss();
		return alert;
	}

	public ScreenNode createScreenById(int param, Screen screen) {
		return this.screenLoader.getScreen(param, screen);
	}

	public MapController getNetwork() {
		// Each call builds a new reader for the current AppSettings.gpsUrl; nothing is cached.
		return new StreamReader(AppSettings.gpsUrl);
	}

	public SpeechOutput getDisplayManager() {
		return this.display;
	}

	public SmsService getStorage() {
		// The SMS manager is created on first request; update stops it only if it has been
		// created.
		if(this.smsStorage == null) {
			this.smsStorage = new SmsManager();
		}
		return this.smsStorage;
	}

	public void setScreen(Displayable disp) {
		App.exitCommand = new Command(StringPool.getString(0x133), Command.SCREEN, Integer.MAX_VALUE);
	}

	public void showScreen(Displayable disp) {
	}

	public void pushScreen(Displayable disp) {
		// Every displayable except the full-screen canvas loses the exit command.
		if(disp != this.fullCanvas) {
			disp.removeCommand(App.exitCommand);
		}
	}

	public boolean handleCommand(Command cmd, Screen screen) {
		boolean result = false;
		// Only the exit command is consumed; false tells the caller to handle any other command
		// itself.
		if(cmd == App.exitCommand) {
			result = true;
			screen.requestExit(true);
		}
		return result;
	}

	public String getFooter() {
		return "nokia_6270";
	}

	public String getPlatformText() {
		String platform = null;
		int index = 0;

		// Keeps the part before the first '/', so "ABC/1.0" becomes "ABC". It falls back to the
		// fixed model string on the emulator, when the property is missing, or when the prefix is
		// empty (for example "/1.0").
		if(!this.emulator) {
			platform = System.getProperty("microedition.platform");
			if(platform != null) {
				int test = platform.indexOf('/');
				if(test != -1) {
					platform = platform.substring(index, test);
				}
			}
		}

		if(platform == null || platform.length() == index) {
			platform = "nokia_6270";
		}

		return platform;
	}

	public void setMode(byte state) {
		if(!this.emulator) {
			// State 1 starts a new keeper thread and any other value stops it; the emulator is
			// skipped entirely.
			this.lightController.setEnabled(state == 1);
		}
	}

	public void update() {
		if(this.smsStorage != null) {
			this.smsStorage.stopReceiving();
		}
	}

	public String getAppName() {
		return StringPool.getString(0x12E);
	}

	public void connectGps() {
		// The same id, 111, identifies the scanner and the screen it is shown on.
		BluetoothDiscovery scanner = new BluetoothScanner(111, this.context, true);
		scanner.init();
		scanner.start();
		this.context.showNewScreen(111, scanner);
	}

	/**
	 * Fills at most two slots, tag 8 for the Bluetooth address and 7 for the IMEI; idValues must be
	 * at least as long as idTags, which needs two slots once both are found. Returns the count
	 * filled.
	 */
	public int readDeviceIds(byte[] idTags, String[] idValues) {
		int filledSlots = 0;

		if(idTags.length > filledSlots) {
			try {
				// get local bluetooth address
				LocalDevice localDevice = LocalDevice.getLocalDevice();
				String address = localDevice.getBluetoothAddress();
				if(address != null && address.length() > 0) {
					idTags[filledSlots] = 8;
					idValues[filledSlots] = address;
					++filledSlots;
				}
			} catch (Exception ex) {
				// A Bluetooth failure leaves filledSlots at 0, so a found IMEI then goes into slot
				// 0.
				Log.warn("failed to get local bluetooth address: " + ex.toString());
			}

			try {
				// get IMEI
				String imeiText = System.getProperty("com.nokia.mid.imei");
				if(imeiText != null && imeiText.length() > 0) {
					idTags[filledSlots] = 7;
					idValues[filledSlots] = imeiText;
					++filledSlots;
				}
			} catch (Exception imeiError) {
				Log.warn("failed to get IMEI: " + imeiError.toString());
			}
		}

		return filledSlots;
	}

	public Command createCommandWithLabel(int type, String longLabel, String shortLabel) {
		// A null long label falls back to the short label, then to an empty string.
		if(longLabel == null) {
			if(shortLabel != null) {
				longLabel = shortLabel;
			} else {
				longLabel = "";
			}
		}

		int commandType = Command.SCREEN;
		int priority;
		// Mapping: 2 gives SCREEN/40, 3 gives BACK/30, 4 gives OK/20, and anything else gives
		// SCREEN/50. In MIDP a lower priority number means more important.
		switch(type) {
			case 2:
				priority = 40;
				break;
			case 3:
				commandType = Command.BACK;
				priority = 30;
				break;
			case 4:
				commandType = Command.OK;
				priority = 20;
				break;
			default:
				priority = 50;
		}

		Command command;
		// Only a non-null short label selects the two-label Command constructor.
		if(shortLabel != null) {
			command = new Command(shortLabel, longLabel, commandType, priority);
		} else {
			command = new Command(longLabel, commandType, priority);
		}

		return command;
	}

	public Command createCommand(int type, String label) {
		return this.createCommandWithLabel(type, label, label);
	}

	public String getDeviceName() {
		String name = null;
		if(!this.emulator) {
			// A BluetoothStateException is ignored and the method falls through to the platform
			// name.
			try {
				LocalDevice localDevice = LocalDevice.getLocalDevice();
				if(localDevice != null) {
					name = localDevice.getFriendlyName();
				}
			} catch (BluetoothStateException nameError) {
			}
		}

		if(name == null || name.length() == 0) {
			name = this.getPlatformText();
		}

		return name;
	}

	public String getSubtitle() {
		String version = null;
		if(!this.emulator) {
			version = System.getProperty("microedition.platform");
			// Returns the text after the first '/' ("ABC/1.0" gives "1.0"), the whole property
			// when there is no slash, and null on the emulator.
			int index = version.indexOf('/');
			if(index != -1) {
				version = version.substring(index + 1);
			}
		}

		return version;
	}

	public ScreenNode createPanel(Screen form) {
		int type = 0x111;
		ScreenNode splashNode;
		if(form != null) {
			// A non-null form must implement InitHandler, or the cast throws ClassCastException.
			splashNode = new DownloadSplash(type, true, super.midlet, (InitHandler)form);
		} else {
			splashNode = new SplashScreen(type, true);
		}
		return splashNode;
	}

	public ScreenListener getModel() {
		if(this.context == null) {
			// The controller is built once and reused by onEnter, connectGps and later calls.
			this.context = new AppController(this, 5);
		}
		return this.context;
	}

	public int getPriority() {
		return 1;
	}
}
