/*
 * Runs a login exchange with the server and routes the user to the next screen based on the reply.
 * Each start method sets an action code and calls dispatchRequest, which builds a ProfileRecord
 * from settings and device data and hands it to the data store with this form as the response
 * listener. onData parses the reply into fields, settings and the session's profile list, and then
 * proceed or a new screen acts on it. Errors go to handleMessage on the current callback. The
 * flags ready, waiting, responding and confirmRequired carry state between these callbacks and
 * decide how later back presses and failures behave.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.AlertType;

/**
 * Screen that drives the login exchange: it builds a LoginRequest for the current action, parses
 * the server reply, and then routes to the next screen according to nextStep. It acts as its own
 * LoginCallback unless startWithListener supplies another one.
 */
public class LoginForm extends Screen implements ServerResponseListener, ToggleListener, LoginCallback {

    /**
     * This action code is sent as the packet's recordVersion. Each start method sets it before
     * dispatchRequest, and -1 means none has been set yet.
     */
    private byte action = -1;
    /**
     * proceed uses this for routing: 1 runs the callback, 2 and 3 show a selection screen, and 4
     * finishes with an optional transaction alert. The server reply overwrites it.
     */
    private byte nextStep = 5;

    public boolean ready = false;
    public boolean waiting = false;

    public LoginCallback callback;
    private Packet pendingRequest;
    private ChoiceList packageChoice;
    /**
     * releaseTask resumes this task and then clears it, so it is resumed at most once.
     */
    private ScreenNode pendingTask;
    /**
     * This is true when dispatchRequest showed progress text. handleMessage then closes that
     * dialog instead of resuming pendingTask.
     */
    private boolean responding;
    private boolean confirmRequired;

    public String loginName;
    public byte[] payload;

    public byte statusCode = -1;
    public byte defaultStep = 5;
    public String accountId = null;
    public String regionCode = null;
    public String deviceId = null;
    public String contactId = null;
    public String organization = null;
    public String companyName = null;
    public String transactionId = null;

    private int flags;
    private boolean enabled = true;

    public LoginForm(int screenId, AppController controller) {
        super(screenId, controller);
        this.callback = this;
    }

    /**
     * When askUser is true a server sync runs first. Then an action 1 request is sent with this
     * form as the callback.
     */
    public void startLogin(boolean askUser, ScreenNode pendingTask) {

        this.pendingTask = pendingTask;

        if (askUser) {
            sendInitialRequest();
        }

        startWithListener(this);
    }

    public void setMode(int mode) {

        ScreenNode nextScreen = null;

        // Screen 204 is offered only when leaving mode 0 and a non-empty saved code exists. This
        // is checked before the new mode is stored.
        if (AppSettings.avoidTolls == 0) {

            String savedCode = context.host.getSavedCode();

            if (savedCode != null && savedCode.length() > 0) {
                nextScreen = context.getOrCreateScreen(204, this);
            }
        }

        AppSettings.avoidTolls = mode;
        AppSettings.settingsDirty = true;

        finish(nextScreen);
    }

    public void toggleGps(boolean on) {
        if (on) {

            // One screen is dropped before connecting. If the connection throws, the stack top is
            // shown again.
            context.dropScreens(1);

            try {
                context.host.connectGps();
            } catch (Exception e) {
                Log.log("Unable to connect GPS:" + e.toString());
                context.showStackTop(false);
            }
        } else {
            context.dropScreensAndShow(1);
        }
    }

    public void startWithListener(LoginCallback callback) {
        this.callback = callback;
        action = 1;
        dispatchRequest();
    }

    public void startDefault() {
        this.callback = this;
        action = 2;
        dispatchRequest();
    }

    /**
     * Marks the login as done and maps the session's selectionMode to a step: 1 leads to screen
     * 206, and anything else leads to the choice list 207.
     */
    public void resolveStep() {

        this.ready = true;
        this.waiting = false;

        if (context.session.selectionMode == 1) {
            nextStep = 2;
        } else {
            nextStep = 3;
        }

        showNextScreen();
    }

    public void login(String loginName) {

        this.loginName = loginName;

        // this.loginName and loginName hold the same reference here, so both tests check the
        // argument. An empty name shows string 261 with the app name and sends nothing.
        if (this.loginName == null || loginName.length() <= 0) {

            String message = StringPool.substituteString(261, "<APP-NAME>", UiSettings.localeName);
            context.showAlert(null, message, AlertType.ERROR, 3000);
            return;
        }

        // When the host is busy, the request is sent from a new thread. The name is captured in a
        // field of the anonymous class.
        if (context.host.isBusy()) {
            new Thread() {

                private final String text;

                {
                    this.text = loginName;
                }

                public void run() {
                    loginFromThread(LoginForm.this, this.text);
                }
            }.start();

        } else {
            loginNow(loginName);
        }
    }

    /**
     * The parameter is not read here. The name already sits in this.loginName, which dispatchRequest
     * copies into the packet for action 3.
     */
    private void loginNow(String loginName) {
        this.callback = this;
        action = 3;
        dispatchRequest();
    }

    public void sendPayload(byte[] payload) {
        this.callback = this;
        action = 4;
        this.payload = payload;
        dispatchRequest();
    }

    public void onCancel() {
        context.dropScreensAndShow(1);
        proceed();
    }

    public void resumeStep() {
        nextStep = defaultStep;
        proceed();
    }

    private void sendInitialRequest() {
        try {
            // Exceptions from the sync are ignored, so startLogin goes on to send its request
            // whether or not the sync succeeded.
            Thread.yield();
            SyncManagerBase.getInstance().syncWithServer(context, context.getDataStore(), Config.dataFolders, false, context.host.getDeviceName(), true, context.host.getType());
        } catch (Exception e) {}
    }

    private void dispatchRequest() {

        ProfileRecord packet = new ProfileRecord();

        packet.recordVersion = action;

        // This is reset for each request. Only actions 2, 3 and 4 set it, because they open
        // progress text.
        this.responding = false;

        switch (action) {
            case 1: {
                break;
            }
            case 2: {
                context.showText(this, StringPool.getChars(107));
                responding = true;
                break;
            }
            case 3: {
                context.showText(this, StringPool.getChars(100));
                responding = true;
                packet.notes = loginName;
                break;
            }
            case 4: {
                context.showText(this, StringPool.getChars(100));
                responding = true;
                packet.extra = payload;
                break;
            }
            default: {
                Log.log("Action undefined");
            }
        }

        // Every action shares these fields, so each request carries the stored account key, host,
        // language codes, session key and device data.
        packet.timestamp = AppSettings.accountKey;

        packet.title = AppSettings.serverHost;
        packet.author = AppSettings.languageCode;
        packet.genre = AppSettings.secondaryLanguageCode;
        packet.source = AppSettings.sessionKey;

        packet.url = context.host.getDeviceName();
        packet.tag = context.host.getLocale();
        packet.count = context.host.readDeviceIds(packet.ids, packet.names);

        // This is kept so onToggle can cancel the request. It is not cleared when the reply
        // arrives.
        this.pendingRequest = packet;

        context.getDataStore().request(packet, this, null);
    }

    private void proceed() {
        // nextStep comes from the reply's first byte, or from defaultStep through resumeStep. A
        // value outside 1 to 4 is only logged.
        switch (nextStep) {
            case 1: {
                callback.execute();
                break;
            }
            case 2:
            case 3: {
                showNextScreen();
                break;
            }
            case 4: {
                // transactionId is null until a successful onData parse. A non-empty id is shown in
                // a confirmation alert, and confirmRequired makes the next back press close the form.
                if (transactionId != null && transactionId.length() > 0) {

                    context.confirmDialog(false);

                    String message = StringPool.substituteString(81, "<TRANZ_ID>", transactionId);

                    this.confirmRequired = true;

                    context.showAlertOn(this, null, message, AlertType.CONFIRMATION, -2);

                } else {
                    requestExit(false);
                }
                break;
            }
            default: {
                Log.log("Next step is not deffined");
                break;
            }
        }
    }

    /**
     * Fills the shared session with the selection mode, title, description and a count-prefixed
     * list of profiles. The count is a signed byte, so at most 127 profiles fit. A negative count
     * makes the array allocation throw, and onData reports that as a parse error.
     */
    private void readResponse(DataInputStream dis) throws IOException {

        context.session.selectionMode = dis.readByte();
        context.session.title = dis.readUTF();
        context.session.description = dis.readUTF();

        byte count = dis.readByte();

        ProfileData[] profiles = new ProfileData[count];

        for (int i = 0; i < count; ++i) {
            profiles[i] = new ProfileData();
            profiles[i].read(dis);
        }

        context.session.entries = profiles;
    }

    public void onStart(Packet packet) {
    }

    public void onEnd(Packet packet) {
    }

    public void onError(Packet packet, byte errorCode, String errorText) {

        // Only type 8 packets are handled. The data store's requests are cancelled, and error code
        // -61 stops there without reaching the callback.
        if (packet.getType() == 8) {

            NetManager store = context.getDataStore();
            store.cancelAll();

            if (errorCode != -61) {
                if (callback != null) {
                    callback.handleMessage(packet, errorCode, errorText);
                }
            }
        }
    }

    public void onData(Packet packet, byte code, byte[] data) {
        // Only reply code 11 is parsed, and other codes are ignored. The fields are read in this
        // order: step, session name, account key, flags, transaction id, status, five strings,
        // default step, account id, and then the session data.
        if (code == 11) {

            boolean success = true;
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));

            try {

                nextStep = dis.readByte();

                String name = dis.readUTF();

                context.getDataStore().sessionName = name;
                AppSettings.accountKey = dis.readLong();
                // The account key is saved as soon as it is read, so it is kept even if a later
                // field fails to parse.
                AppSettings.saveAccountKey();
                flags = dis.readInt();
                this.transactionId = dis.readUTF();

                statusCode = dis.readByte();

                this.regionCode = dis.readUTF();
                this.deviceId = dis.readUTF();
                this.contactId = dis.readUTF();
                this.organization = dis.readUTF();
                this.companyName = dis.readUTF();

                defaultStep = dis.readByte();

                this.accountId = dis.readUTF();

                readResponse(dis);

                dis.close();

            } catch (Exception e) {

                success = false;

                Log.log("Error parsing login response : " + e.getClass().getName() + " : " + e.getMessage());

                callback.handleMessage(packet, (byte) -2, ErrorActions.getErrorText((byte) -2, "Error parsing response"));
            }

            if (success) {

                // Both settings are switched on after every successful parse, whatever the reply
                // holds.
                AppSettings.debugMode = true;
                AppSettings.demoMode = true;

                // Bits 2 and 4 of flags drive the two settings. Flags 6 turns both on, and flags 2
                // turns on only showHints.
                AppSettings.showHints = (flags & 2) != 0;
                AppSettings.showWarnings = (flags & 4) != 0;

                // Status -1 routes by nextStep, and statuses 1 and 2 open screen 205. Any other
                // status does nothing more.
                switch (statusCode) {
                    case -1:
                        proceed();
                        break;
                    case 1:
                    case 2:
                        context.showNewScreen(205, this);
                        break;
                }
            }
        }
    }

    /**
     * Runs as the LoginCallback for nextStep 1 after dropping one screen. A finished login
     * confirms the dialog, and otherwise handleFailure decides where to go.
     */
    public void execute() {

        context.dropScreens(1);

        if (this.ready) {
            context.confirmDialog(true);
        } else {
            handleFailure();
        }
    }

    public void handleMessage(Packet packet, byte code, String message) {

        // Progress text is closed with confirmDialog(false). When there is none, the waiting task
        // is resumed instead.
        if (responding) {
            context.confirmDialog(false);
        } else {
            releaseTask();
        }

        // Before the login is complete, the error alert arms confirmRequired so the next back
        // press leaves through requestExit.
        if (this.ready == false) {
            confirmRequired = true;
        }

        context.showAlertOn(this, null, ErrorActions.getErrorText(code, message), AlertType.ERROR, -2);
    }

    public void onBack(boolean pop) {
        if (this.confirmRequired) {
            requestExit(false);
        } else {
            super.onBack(pop);
        }
    }

    public void onToggle(boolean on) {

        // The field is cleared after cancelling, so a second toggle sends no further cancel.
        if (pendingRequest != null) {
            context.getDataStore().cancel(pendingRequest);
            pendingRequest = null;
        }

        context.confirmDialog(true);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean getEnabled() {
        return this.enabled;
    }

    private void releaseTask() {
        if (pendingTask != null) {
            pendingTask.onResume();
            pendingTask = null;
        }
    }

    /**
     * Modes 0 and 1 go to screen 203. Any other mode unwinds the stack and shows its top.
     */
    private void handleFailure() {

        releaseTask();

        if ((AppSettings.avoidTolls == 0) || (AppSettings.avoidTolls == 1)) {
            context.showNewScreen(203, this);
        } else {
            finish(null);
        }
    }

    /**
     * The stack is restored first so that nextScreen is pushed onto the restored stack. Without a
     * next screen, the top of the stack is shown instead.
     */
    private void finish(ScreenNode nextScreen) {

        context.restoreStack(false, true);

        if (nextScreen != null) {
            context.pushScreen(nextScreen);
        } else {
            context.showStackTop(false);
        }

        context.activate();
    }

    /**
     * waiting tells whether the selection screen was already pushed: the first call pushes it, and
     * later calls only select it. The choice list is fetched once and given this form as its
     * listener.
     */
    private void showNextScreen() {

        releaseTask();

        if (nextStep == 2) {
            if (waiting) {
                context.selectScreen(206);
            } else {
                waiting = true;
                context.showNewScreen(206, this);
            }
        } else {
            if (packageChoice == null) {
                packageChoice = (ChoiceList) context.getHandler(207);
                packageChoice.setListener(this);
            }
            if (waiting) {
                context.selectScreen(207);
            } else {
                waiting = true;
                context.showNewScreen(207, packageChoice);
            }
        }
    }

    /**
     * This static entry point is used by the thread started in login, so the request runs off the
     * caller's thread.
     */
    public static void loginFromThread(LoginForm self, String name) {
        self.loginNow(name);
    }
}
