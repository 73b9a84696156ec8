/*
 * Plans routes through a server. requestRoute and retryRoute validate the endpoints and then
 * either start at once or show a prompt with a scheduled timer; accepts starts the route later,
 * once navigateFirst succeeds. startRouteWithMode builds a RouteRequest and sends it through the
 * data store with this object as listener. onData stores chunks of packet type 4 in the session's
 * main repository, or in its temporary one while offlineMode is set; onEnd and adoptTempRoute then
 * make the result current, and onError rolls the route state back. The shared RoadState holds
 * route state, endpoints and repositories, while phase and aborted tell onToggle whether to
 * dismiss a prompt or abandon a running request.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.AlertType;

public class RouteController extends Screen 
                                implements ServerResponseListener,
                                            ToggleListener,
                                            Acceptor{

    private RoadState routeSession;
    
    /**
     * Percentage of repository capacity taken off the off-route limit, so the limit is capacity
     * times (100 minus this) over 100. It is read once from an application property and is 10 when
     * the property is absent.
     */
    public final int edgeIndexPercentage;
    
    public TrafficNavigator routeCallback;

    /**
     * Set when a finished route with showResults on should switch screens. It is cleared whenever
     * a new route starts or a reply is discarded.
     */
    public boolean pendingSwitch;

    public MapRenderer mapRenderer;

    public byte lastMessageType;

    public boolean routeLoaded;

    /**
     * When true, getRouteStatus reports GPS state 4 as 0.
     */
    public boolean treatIdleAsReady = true;

    /**
     * One of the MODE_ constants. showPrompt chooses it and accepts reads it to decide how to
     * restart routing.
     */
    private byte pendingMode;
    
    private static final byte MODE_DEFAULT = 0;
    
    private static final byte MODE_RETRY = 1;
    
    private static final byte MODE_PLAN_ANYWAY = 2;
    
    /**
     * Route state saved before a request sets it to 1. It is restored when validation fails, when
     * the prompt is dismissed or when the server reports an error.
     */
    public byte savedRouteState;
    
    private ListNode timer;
    
    /**
     * Off-route limit used by isOffRoute; 0 turns the check off.
     */
    private int maxDistance;
    
    public boolean offlineMode;
    
    /**
     * Either PHASE_PROMPT or PHASE_WAITING; onToggle reads it to decide between dismissing the
     * prompt and abandoning the running request.
     */
    private byte phase;
    
    private final static byte PHASE_PROMPT = 0;
    
    private final static byte PHASE_WAITING = 1;
    
    public RouteRequest pendingRequest;
    
    /**
     * Set when the running request is cancelled or abandoned, so that onEnd discards whatever
     * arrived. beginRouteFetch clears it for each new request.
     */
    public boolean aborted;
    
    private int retryCount = 0;
    
    public boolean cancelled = false;
    
    /**
     * Copied from startOffRouteRecalc; when set, a completed onEnd marks the navigator active.
     */
    private boolean retryOnFailure;
    
    public boolean customRoute;
    
    public int iconX;
    
    public int routeType;
    
    public int edgeCount;
    
    public int speedLimit;
    
    public int attemptCount;
    
    /**
     * Shares the parent controller's session. A property value that is not numeric makes
     * Integer.parseInt throw, so the controller is never built.
     */
    public RouteController(int screenID, AppController parentController){
        super(screenID, parentController);
        routeSession = parentController.session;
        String val = IncaMidlet.getAppPropertyStatic("RR_EDGE_INDEX_PRECENTAGE");
        edgeIndexPercentage = val != null ? Integer.parseInt(val) : 10;
    }
    
    /**
     * Must run before showPrompt, which schedules this node; its ID 1 is the only one accepts
     * reacts to.
     */
    public void init(){
        timer = new ListNode(1);
    }
    
    
    /**
     * Fetches the route renderer on every call, but creates and initialises the navigator only
     * once.
     */
    public void prepareRoute(){
        mapRenderer = context.mainThread.getRouteRenderer();
        if (routeCallback == null){
            routeCallback = new TrafficNavigator(401, context);
            routeCallback.init(this,mapRenderer);
        }

    }
    
    /**
     * Saves the session route state and sets it to 1 before validating. A result of 0 starts
     * routing at once. A result of -1 stores the endpoints in the session for accepts and shows
     * the prompt. A result of -2 restores the old state, unless something has already moved it off
     * 1.
     */
    public void requestRoute(MapItem source, MapItem destination){
        routeSession.prepareRequest();
        savedRouteState = routeSession.routeState;
        // Results are asked for only when hints and debug mode are both on, and warnings only when
        // warnings and demo mode are both on.
        routeSession.showResults = AppSettings.showHints && AppSettings.debugMode;
        routeSession.includeWarnings = AppSettings.showWarnings && AppSettings.demoMode;
        routeSession.routeState = 1;
        byte result = validateRequest(source,destination);
        if(result == 0){
            startRoute(source,destination);
        } else if(result == -1){
            routeSession.promptSource = source;
            routeSession.promptDestination = destination;
            showPrompt(false, false);
        } else if(result == -2){
            if(routeSession.routeState == 1){
                routeSession.routeState = savedRouteState;
            }
        }
    }
    
    /**
     * Replans from the current location to the session's route destination. With useLastLocation
     * false, it first leaves offline and custom-route mode. The validation outcomes are handled as
     * in requestRoute, except that the prompt remembers whether to restart with route mode 1 or 2.
     */
    public void retryRoute(boolean useLastLocation){
        if(!useLastLocation){
            offlineMode = false;
            customRoute = false;
        }
        savedRouteState = routeSession.routeState;
        routeSession.routeState = 1;
        byte result = validateRequest(routeSession.currentLocation, routeSession.routeDestination);
        if(result == 0){
            proceedRoute(useLastLocation);
        } else if(result == -1){
            showPrompt(true, useLastLocation);
        } else if(result == -2){
            if(routeSession.routeState == 1){
                routeSession.routeState = savedRouteState;
            }
        }
        
    }
    
    /**
     * Returns 0 when routing may start. It returns -1 when an endpoint is the current location,
     * navigateFirst(false) fails and the GPS source reports state 1, so the user must confirm.
     * Otherwise it returns -2. Every -2 case except the demo-drive one also shows an error alert
     * for five seconds.
     */
    private byte validateRequest(MapItem source, MapItem destination){
        byte code = 0;
        String errorMsg = null;
        
        if(source.type == -1){
            // Source search input has not been resolved
            errorMsg = StringPool.getString(54);
            code = -2;
        } else if(destination.type == -1){
            // Destination search input has not been resolved
            errorMsg = StringPool.getString(55);
            code = -2;
        } else if(source.isSameAs(destination)){
            // Source and destination are the same
            errorMsg = StringPool.getString(56);
            code = -2;
        } else if(source.isSameAs(routeSession.currentLocation) || destination.isSameAs(routeSession.currentLocation)){
            if(!AppSettings.demoDrive){
                if(!context.navigateFirst(false)){
                    if (routeSession.gpsSource != null && routeSession.gpsSource.getState() == 1) {
                        // The user needs to confirm the action
                        code = -1;
                    } else {
                        // Location not available at the moment
                        errorMsg = StringPool.getString(51);
                        code = -2;
                    }
                }
            } else if(!context.navigateFirst(true)){
                code = -2;
            }
        }
        
        if(errorMsg != null){
            context.showAlert(null,errorMsg, AlertType.ERROR, 5000);
        }
        
        return code;
    }
    
    private void startRoute(MapItem source, MapItem destination){
        if(routeCallback != null){
            routeCallback.reset();
        }
        startRouteWithMode(source,destination, 0);
    }

    public void stopRouting(){
        if(routeCallback != null){
            routeCallback.refreshOverlay();
        }
    }
    
    /**
     * requestRoute leads to MODE_DEFAULT; retryRoute leads to MODE_RETRY, or to MODE_PLAN_ANYWAY
     * when the last location is reused.
     */
    private void showPrompt(boolean retry, boolean useLastLocation){
        byte mode;
        if(retry){
            if(useLastLocation){
                mode = MODE_PLAN_ANYWAY;
            } else{
                mode = MODE_RETRY;
            }
        } else{
            mode = MODE_DEFAULT;
        }
        pendingMode = mode;
        phase = PHASE_PROMPT;
        context.showText(this, StringPool.getChars(106));
        // Schedules the node created in init with this object as acceptor, after 1000 ms; onToggle
        // cancels it if the user dismisses the prompt.
        EventScheduler.schedule(timer, this, 1000);
    }
    
    /**
     * Cancels traffic, drops any pending request unless offline, resets the navigator and restarts
     * from the current location. It uses route mode 1 when the previous position is kept and 2
     * otherwise.
     */
    private void proceedRoute(boolean usePreviousPosition){
        routeCallback.cancelTraffic();
        
        if(!offlineMode){
            clearPending();
        }
        if(routeCallback != null){
            routeCallback.reset();
        }
        
        int mode = usePreviousPosition ? 1 : 2;

        startRouteWithMode(routeSession.currentLocation, routeSession.routeDestination, mode);
    }
    
    /**
     * Records the mode, start time and requested endpoints in the session; onData and
     * adoptTempRoute later copy these endpoints into the current route. In offline mode only these
     * fields change and no request is sent.
     */
    public void startRouteWithMode(MapItem source, MapItem destination, int mode){
        routeLoaded = false;
        pendingSwitch = false;
        routeSession.routeMode = (byte) mode;
        routeSession.startTime = System.currentTimeMillis();
        routeSession.requestSource = source;
        routeSession.requestDestination = destination;
        
        if(!offlineMode){
            // For an intermediate route, key 11 is sent and message 97 is shown instead of 96.
            if(routeSession.isIntermediate()){
                context.sendKey(11);
            }
            
            // Entering PHASE_WAITING makes the next toggle abandon the request rather than dismiss
            // a prompt.
            phase = PHASE_WAITING;
            context.showText(this,routeSession.isIntermediate() ? StringPool.getChars(97) : StringPool.getChars(96));
            
            beginRouteFetch(source,destination);
        }
    }
    
    /**
     * A fresh GpsFix is passed to the session's setFirst, and its course becomes the request
     * heading. The request copies the routing options from the session, identity fields from the
     * network manager, data store and host, plus unit and limit settings. It is then sent with
     * this object as listener.
     */
    private void beginRouteFetch(MapItem source, MapItem destination){
        GpsFix seekState = new GpsFix();
        
        context.session.setFirst(seekState);
        
        pendingRequest = new RouteRequest();
        pendingRequest.routeType = routeSession.routeType;
        pendingRequest.showResults = routeSession.showResults;
        pendingRequest.routeMode = routeSession.routeMode;
        pendingRequest.includeWarnings = routeSession.includeWarnings;
        pendingRequest.clientId = NetManager.clientId;
        pendingRequest.sessionId = context.getDataStore().sessionName;
        pendingRequest.deviceType = context.host.getType();
        pendingRequest.heading = seekState.course;
        pendingRequest.source = source;
        pendingRequest.destination = destination;
        pendingRequest.menuItems = context.getMenuItems();
        pendingRequest.extraFlags = 0;
        pendingRequest.extraOptions = 0;
        pendingRequest.distanceUnit = AppSettings.distanceUnit;
        pendingRequest.edgeCount = this.edgeCount;
        pendingRequest.speedLimit = this.speedLimit;
        
        // Cleared before sending, so that onEnd does not discard the replies to this request.
        aborted = false;
        context.getDataStore().request(pendingRequest, this, null);
    }

    
    /**
     * Handles only packet type 4. The command byte is kept for onEnd, and prepareRoute runs first
     * so that the navigator exists before command 5 uses it.
     */
    public void onData(Packet packet, byte commandByte, byte[] data){
        lastMessageType = commandByte;
        prepareRoute();
        int packetType = packet.getType();
        if (packetType == 4){
        if(commandByte == 18){
            if(!offlineMode){
                // Command 18 carries a big-endian short count followed by that many bytes. The old
                // metadata list is emptied only after the count has been read, and a read failure
                // is logged, keeping whatever was added so far.
                final DataInputStream metadataIn = new DataInputStream(new ByteArrayInputStream(data));
                try{
	                short size = metadataIn.readShort();
	                routeSession.routeMetaData.removeAllElements();
	                for(short iterator = 0; iterator < size; iterator++){
	                	routeSession.routeMetaData.addElement(new Byte(metadataIn.readByte()));
	                }
                } catch(IOException io){
                	Log.print((Object) "failed to read route response meta data");
                }
            }
        } else if(commandByte == 5){
            // Command 5 stores the first part of a route. Offline, it goes into the unlocked
            // temporary repository and the current route is left alone. Online, the old route is
            // cleared, the data goes into the main repository, the requested endpoints become the
            // current route and the state becomes 2.
            routeCallback.lastUpdateTime = System.currentTimeMillis();
            if(offlineMode){
                
                        routeSession.tempRepository.setLocked(false);
                        // Any result other than 1 is only logged; nothing is rolled back.
                        int errorCode = routeSession.tempRepository.appendBytes(1, data);


                        if (errorCode != 1) {
                            Log.print((Object) ("Failed initializing Temp repository, error code = " + errorCode));
                        }
                        
                    }
             else{
                routeSession.routeVersion++;
                GuidanceThread.mapView.update();
                resetRouteCache();
                int errorCode = routeSession.repository.appendBytes(1,data);
                    if (errorCode != 1) {
                        Log.print((Object) ("Failed initializing repository, error code = " + errorCode));
                        
                    }
                
                routeSession.routeSource = routeSession.requestSource;
                routeSession.routeDestination = routeSession.requestDestination;
                routeSession.routeStart = routeSession.requestSource;
                
                routeSession.routeState = 2;
                routeCallback.startDestinationRequest();
                
                // pendingSwitch only flags the screen change; this method does not perform it.
                if(routeSession.showResults){
                    // Switch screens in order to display route results
                    pendingSwitch = true;
                }
            }
        } else if (commandByte == 6){
            // Command 6 appends the later parts to the same repository that command 5 used.
            int errorCode;
            if(offlineMode){
                 errorCode = routeSession.tempRepository.appendBytes(2,data);
            } else{
                 errorCode = routeSession.repository.appendBytes(2,data);
            }
            // -6 from appendBytes marks the final chunk; offline, the temporary route is promoted
            // before the chunk is stored again.
            if(errorCode == -6){
                // maxDistance is computed only in the online branch. After an offline
                // recalculation it stays at the 0 that startOffRouteRecalc set, so isOffRoute
                // returns false until an online route completes.
                if(offlineMode){
                    adoptTempRoute();
                    errorCode = routeSession.repository.appendBytes(2,data);
                } else{
                    // Calculate the maximum distance at which to cancel the request when off-route
                    maxDistance = (routeSession.repository.getCapacity() * (100 - edgeIndexPercentage))/100;
                	// Clear the pending request
					pendingRequest = null;
                	routeSession.repository.setLocked(true);
                }
            }
        
            // Here -6 counts as success, so only codes other than 1 and -6 are logged.
            if (errorCode != 1 && errorCode != -6) {
                Log.print((Object) ("Failed adding data to repository, error code = " + errorCode));
                
            }
        }
        }
    }
    
    /**
     * Calls retryRoute(true) while offlineMode is still true. So if validation passes, the
     * restarted route only rewrites session fields, including the requested endpoints, and clears
     * routeLoaded without sending anything. The method then replaces the main route with the
     * temporary repository's content, leaves offline mode and makes the requested endpoints
     * current, as the online branch of command 5 does.
     */
    private void adoptTempRoute(){
           retryRoute(true);
           // Bump the route version and refresh the display
           routeSession.routeVersion++;
           GuidanceThread.mapView.update();
           // Copy the temporary repository into the main one
           routeSession.pathList.clear();
           routeSession.routeIndex = -100;
           routeSession.repository.copyFrom(routeSession.tempRepository);
           offlineMode = false;
           // Make the requested route the current one
           routeSession.routeSource = routeSession.requestSource;
           routeSession.routeDestination = routeSession.requestDestination;
           routeSession.routeState = 2;
           routeCallback.startDestinationRequest();
               
    }
    
    /**
     * ErrorActions gets the first chance, and when it reports the error as handled, nothing else
     * happens. For route packets the navigator is reset and the state rolled back: 1 returns to
     * the saved state and 2 drops to 0.
     */
    public void onError(Packet packet, byte commandByte, String errorMsg){
        if(ErrorActions.handleError(commandByte, packet, this)){
          return;
        }
        if (packet.getType() == 4){
            Log.print((Object) ("Route request error (" + commandByte + "): " + errorMsg));
            if(routeCallback != null){
                routeCallback.reset();
            }
            // Because showResults and includeWarnings depend on these settings, the next
            // requestRoute asks for neither.
            if(commandByte == -34){
                // Turn off hints and warnings and mark the settings as changed
                AppSettings.showHints = false;
                AppSettings.showWarnings = false;
                AppSettings.settingsDirty = true;
            }
            if(routeSession.routeState == 1){
                routeSession.routeState = savedRouteState;
            } else if(routeSession.routeState == 2){
                routeSession.routeState = 0;
            }
            
            // Errors -40 to -42 also discard the current route, without reloading preferences.
            if((commandByte == -40) || (commandByte == -41) || (commandByte == -42)){
                resetRoute(false);
            }
            // The confirm dialog closes before the alert, which stays for ten seconds.
            context.confirmDialog(false);
            String errorString = ErrorActions.getErrorText(commandByte, errorMsg);
            
            context.showAlert(null, errorString, AlertType.ERROR, 10000);
        }
    }
    
    /**
     * Reads the GPS source state and, with treatIdleAsReady set, reports 4 as 0. It needs
     * routeSession, so it cannot be used after releaseResources.
     */
    public byte getRouteStatus(){
        byte state = (byte) routeSession.gpsSource.getState();
        if(state == 4 && treatIdleAsReady){
            state = 0;
        }
        return state;
    }

    public void onStart(Packet packet){
    }

    /**
     * If the request was aborted, the reply is discarded. Otherwise a route packet completes the
     * route, unless the last command was 17: the repository is locked and routeLoaded is set,
     * offline results are promoted through adoptTempRoute, and a custom route ends with
     * routeLoaded false.
     */
    public void onEnd(Packet packet){
        
        if (aborted){
            pendingRequest = null;
            
            routeLoaded = false;
            
            pendingSwitch = false;
        } else if (packet.getType() == 4 && lastMessageType != 17){
            pendingRequest = null;
            
            routeSession.repository.setLocked(true);
            
            routeLoaded = true;
            
            if(offlineMode){
            	adoptTempRoute();
            }
            if(customRoute){
            	routeLoaded = false;
            }
            // Set by startOffRouteRecalc; the navigator is cast and marked active.
            if(retryOnFailure){
                ((TrafficNavigator)routeCallback).active = true;
            }
        }
    }

    /**
     * Queues the session's cached sound indices with no delay, but only when a cache exists and
     * the speech output reports ready; otherwise nothing is kept for later.
     */
    public void saveRouteCache(){
        if (routeSession.hasCached){
            SpeechOutput cache = context.host.getDisplayManager();
            if (cache.isReady()){
                cache.queueSounds(routeSession.cachedIndices,routeSession.cachedCount,0);
            }
        }
    }
    
    public void setRecalcEnabled(boolean enabled){
        routeCallback.applyDestination(enabled);
    }
    
    /**
     * Leaves offline and custom-route mode and cancels any pending request and traffic. Then,
     * under the repository lock, it sets state 0, optionally reloads type, flags and option from
     * AppSettings, and clears the cached route. Doing this in one block keeps code synchronized on
     * the same repository from seeing the new state without the cleared route.
     */
    public void resetRoute(boolean checkPreferences) {
        offlineMode = false;
        customRoute = false;
        clearPending();
        routeCallback.cancelTraffic();
        routeLoaded = false;
        pendingSwitch = false;
        synchronized(routeSession.repository){
            routeSession.routeState = 0;
            if(checkPreferences){
                routeSession.routeType = AppSettings.routeType;
                routeSession.routeFlags = AppSettings.alertDistance;
                routeSession.routeOption = (byte) (AppSettings.showTraffic ? 0 : 1);
            }
            // In demo drive, the GPS source is cast to NavigationController and stopped.
            if(AppSettings.demoDrive){
                ((NavigationController) routeSession.gpsSource).stop();
            }
            GuidanceThread.mapView.update();
            resetRouteCache();
        }
    }
    
    /**
     * resetRoute calls this while already holding the repository lock; Java monitors are
     * reentrant, so the nested block does not wait. routeIndex goes back to -100, the same value
     * adoptTempRoute uses.
     */
    private void resetRouteCache(){
        synchronized (routeSession.repository){
            routeSession.clearRoute();
            routeSession.pathList.clear();
            if (routeCallback != null){
                routeCallback.reset();
            }
            routeSession.routeIndex = -100;
        }
    }
    
    /**
     * The state argument is ignored. In the prompt phase, the timer is cancelled, the saved state
     * restored, the dialog closed and any request dropped. In the waiting phase only the first
     * toggle counts: it sets aborted and cancelled and shows message 105, and onEnd then discards
     * the reply.
     */
    public void onToggle(boolean state){
        if(phase == PHASE_PROMPT){
            routeSession.routeState = savedRouteState;
            EventScheduler.cancel(timer);
            context.confirmDialog(true);
            clearPending();
        } else if(phase == PHASE_WAITING){
            if(aborted){
                return;
            }
                aborted = true;
                context.getDisplayManager().setTextAndRefresh(StringPool.getChars(105));
                cancelled = true;
            
        }
    }
    
    /**
     * Converts the easting and northing to latitude and longitude and sends that point as the
     * request source, with the session's route destination as target; the local named destination
     * is that source. If the conversion throws, the stack trace is printed and no request is made.
     */
    public void startOffRouteRecalc(int easting, int northing, boolean retry){
    	MapItem destination = null;
    	int[] latlon = new int[2];
    	try {
            GeomUtils.toLatLon(easting,northing,latlon);
            destination = new AddressItem((byte) 11);
            destination.lat = latlon[0];
            destination.lon = latlon[1];
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(destination != null){
	    	// Disable the off-route distance check
	    	maxDistance = 0;
	    	
	        // Update flags
	        offlineMode = true;
	        // offlineMode sends the reply into the temporary repository, and customRoute makes
	        // onEnd leave routeLoaded false.
	        customRoute = true;
	        retryOnFailure = retry;
	        
	        beginRouteFetch(destination, context.session.routeDestination);
        }
	    	
    }
    
    /**
     * Marks the request aborted so that onEnd discards any reply, asks the data store to cancel it
     * and forgets it. It does nothing when no request is pending.
     */
    public void clearPending(){
    	if (pendingRequest != null){
            aborted = true;
            context.getDataStore().cancel(pendingRequest);
            pendingRequest = null;
        }
    }
    
    /**
     * Passes the pending request to setPaused with false and leaves pendingRequest as it is.
     */
    public void cancelPendingRequest(){
    	context.getDataStore().setPaused(pendingRequest, false);
    }
    

    /**
     * Reacts only to node ID 1, the node from init, and only once navigateFirst(false) succeeds;
     * it then closes the dialog and restarts routing according to pendingMode. It returns false in
     * that case and true otherwise.
     */
    public boolean accepts(int nodeID){
        boolean cont = true;
        if(nodeID == 1){
            if(context.navigateFirst(false)){
                cont = false;
                context.confirmDialog(false);
                // MODE_DEFAULT sends key 13 and uses the endpoints that requestRoute saved in the
                // session; the other two modes replan from the current location with route mode 2
                // or 1.
                switch(pendingMode){
                    case MODE_DEFAULT:
                        context.sendKey(13);
                        startRoute(routeSession.promptSource, routeSession.promptDestination);
                        break;
                    case MODE_RETRY:
                        proceedRoute(false);
                        break;
                    case MODE_PLAN_ANYWAY:
                        proceedRoute(true);
                        break;
                    default:
                        break;
                    
                }
            }
        }
        return cont;
    }
    
    /**
     * Drops the context, timer and session and releases the navigator; after this, methods that
     * use context or routeSession must not be called.
     */
    public void releaseResources(){
    	context = null;
    	timer = null;
        routeSession = null;
        
        if (routeCallback != null){
            routeCallback.release();
            routeCallback = null;
        }
        pendingRequest = null;
        
    }
    
    /**
     * Example: a capacity of 1000 with edgeIndexPercentage 10 gives maxDistance 900, so distances
     * of 950 and -950 are off route and 900 is not. A limit of 0, or offline mode, gives false.
     */
    public boolean isOffRoute(int distance){
    	return maxDistance > 0 && (distance > maxDistance || distance*-1 > maxDistance) && !offlineMode;
    }
    
}
