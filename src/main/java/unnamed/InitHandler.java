package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;

/**
 * Loads the app's resources, then either shows a screen at once (start states 2 and 3) or shows it
 * from a worker thread and waits for runSync to report.
 */
public class InitHandler extends Screen {
	private IncaMidlet midlet;
	/** Loaded UI and resources */
	public AppContext app;
	public String lastLanguage;
	/** The start state; set to 1 once synchronization has finished */
	public int state;
	/** Set to true when synchronization failed */
	public boolean failed;
	/** The screen we are trying to show */
	private ScreenNode screen;

	public InitHandler(int id, IncaMidlet midlet) {
		super(id, null);
		this.midlet = midlet;
	}
	
	/** Begin loading the application. */
	public void beginLoad(String lastLanguage, int startState, ScreenNode screen) {
		// Prepare initial values
		this.state = startState;
		this.failed = false;
		// Create the UI
		app = midlet.createMainController();
		NumberSpeller.setPrefix("/s/");
		NumberSpeller.setSuffix(app.audioExtension);
		// For start states 2 and 3, build and show the screen directly
		if (state == 2 || state == 3) {
			this.lastLanguage = lastLanguage;
			this.screen = app.createPanel(this);
            // Calls dismiss, onShow and refresh in that order before the displayable is made
            // current.
            this.screen.dismiss();
			this.screen.onShow();
			this.screen.refresh();
			Display.getDisplay(app.midlet).setCurrent(this.screen.getDisplayable());
			
		// Otherwise show the given screen from a separate thread
		} else {
			this.screen = screen;
			// Showing the screen off the calling thread keeps beginLoad from blocking on
			// initCommands and onEnter.
			new Thread() {
				@Override
                public void run() {
					runShowScreen(InitHandler.this); 
				}
			}.start();
			this.lastLanguage = null;
		}
	}
	
	/**
	 * Runs on its own thread. It fills the language fields first, then syncs, then
	 * shows the screen.
	 */
	public void runSync(final String chosenLanguage, final boolean doSync) {
		new Thread() {
			@Override
			public void run() {
				AppSettings.languageCode = chosenLanguage;
				AppSettings.secondaryLanguageCode = LangUtil.getSecondaryLang(chosenLanguage);
				UiSettings.languageCode = AppSettings.languageCode;
				UiSettings.secondaryLanguageCode = AppSettings.secondaryLanguageCode;
				UiSettings.textLeftToRight = LangUtil.isLeftToRight(UiSettings.languageCode);
				UiSettings.secondaryTextLeftToRight = LangUtil.isLeftToRight(UiSettings.secondaryLanguageCode);
				// Initialize sync and networking
				NetManager net = NetManager.getInstance(app.midlet.getProperty("Param-Server"),
																  5, app);
				SyncManagerBase sync = SyncManagerBase.getInstance();
				final int mode = app.getType();
				// Timing is saved only for modes 1 and 2; other modes skip the timing record.
				if (mode == 1 || mode == 2) {
					sync.saveTiming(mode);
				}
				// When this test passes, the handler fails at once and never syncs.
				if (!sync.loadPacksFromJar(Config.dataFolders) && SyncManagerBase.getInstance().storeFull) {
					failed = true;
					getScreen(InitHandler.this).update();
					return;
				}
				// Synchronize
			    int syncStatus = 0;
			    if (doSync) {
				    syncStatus = sync.syncWithServer(context, net, Config.dataFolders, true,
			    																app.getDeviceName(), true, app.getType());
			    }
			    // Fail if the sync did not succeed and stored data is missing
			    if (syncStatus != 0 && !sync.hasStoredData(IncaMidlet.resourceTypes)) {
			    	failed = true;
					getScreen(InitHandler.this).update();
					return;
			    }
				// state is set before update so the screen sees the finished state. The version
				// record is written only after the screen is shown.
				state = 1;
				getScreen(InitHandler.this).update();
				runShowScreen(InitHandler.this);
				saveVersionRecord();
			}
		}.start();
	}
	
	/** Save the version record to RMS */
	public void saveVersionRecord() {
		try {
			RecordStoreHandle r = IncaMidlet.rmsStore.openRecord("inca_version", true);
			// On an empty store, two empty records are created first so that writeAt(1) and
			// writeAt(2) have records to overwrite.
			if (r.size() == 0) {
				// Create the two empty records
				r.write(null, 0, 0);
				r.write(null, 0, 0);
			}
			// Write the sequence in record 1
			ByteArrayOutputStream bao = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bao);
			// Record 1 always holds a single int 0, which is four bytes.
			dos.writeInt(0);
			byte[] data = bao.toByteArray();
			r.writeAt(1, data, 0, data.length);
			dos.close();
			// Write the location entry point in record 2
			bao = new ByteArrayOutputStream();
			dos = new DataOutputStream(bao);
			// Record 2 holds two UTF strings: the language, then the session key. Any exception here,
			// a null string included, is caught and only logged.
			dos.writeUTF(AppSettings.languageCode);
            dos.writeUTF(AppSettings.sessionKey);
            data = bao.toByteArray();
            r.writeAt(2, data, 0, data.length);
            dos.close();
			// Ensure changes are written
			r.flush();
		} catch (Exception ex) {
			Log.log("InitHandler Unable to create or write to RMS inca_version: " + ex.getMessage());
		}
	}

	/** Shut down the application */
	public void quit() {
		// Shut down the sync manager
		SyncManagerBase.getInstance().release();
		// Shut down the network
		NetManager.shutdown();
		// Destroy everything
		app.midlet.notifyDestroyed();
	}

	/** Prepare the application and show the current screen */
	private void showScreen() {
		try {
			// Create the root display screen
			ScreenListener listener = app.getModel();
			listener.initialize(true);
			// Prepare to show application
			app.initCommands();
			app.onEnter();
			listener.startRun(screen);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/** Static accessor for showScreen */
	public static void runShowScreen(InitHandler x) {
		x.showScreen();
	}
	
	public static ScreenNode getScreen(InitHandler x) {
		return x.screen;
	}
}
