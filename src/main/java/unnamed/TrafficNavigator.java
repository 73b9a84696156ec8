/*
 * Manages navigation extras around the shared session: a destination map fetched through the data
 * store and handed to a route renderer, traffic and speed-camera updates requested for the current
 * position fix, and lazily created screen nodes (map, route overlay, route layer and traffic) with
 * show and toggle actions. The class is the response listener for its own requests. Packets of
 * type 6 carry the destination map, which is parsed chunk by chunk into pendingRequest and applied
 * in onEnd. Data on stream 23 carries traffic updates, which are parsed into the session
 * repository. init must run before routeService or mapRenderer are used, and release nulls the
 * context and most references.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class TrafficNavigator extends Screen implements ServerResponseListener {
   /**
    * The traffic request in flight; onEnd of type 14 and cancelTraffic clear it.
    */
   private PositionPacket request;
   /**
    * The fix position saved when traffic is requested, and later used for off-route recalculation
    * when a response asks for a route update or the request fails.
    */
   private int fixX;
   private int fixY;
   private RouteController routeService;
   private MapRenderer mapRenderer;
   public ScreenNode mapItem;
   public ScreenNode routeItem;
   public RouteOverlay routeOverlay;
   public ScreenNode trafficItem;
   public ScreenNode routeLayer;
   public RouteRenderer routeRenderer;
   private MapItem destinationMap;
   /**
    * Non-null while a destination map is being received, or is ready but not yet applied; parse
    * errors, request errors and applyDestination(true) clear it.
    */
   private RenderRequest pendingRequest;
   /**
    * Handle for the destination-map request in flight, kept so that reset can cancel it.
    */
   private MapImageRequest pendingToken;
   public boolean needsRedraw;
   /**
    * Set true by traffic responses. When trafficOnly is false, any response without a route-update
    * flag sets it; when trafficOnly is true, only responses carrying traffic events set it.
    */
   public boolean trafficUpdated;
   public boolean active;
   public long lastUpdateTime;
   public String lastUpdateStatus = "Not defined";
   private boolean trafficOnly;
   public int remainingDistance;

   public TrafficNavigator(int id, AppController host) {
      super(id, host);
   }

   public void init(RouteController routeService, MapRenderer mapRenderer) {
      super.init();
      this.routeService = routeService;
      this.mapRenderer = mapRenderer;
      this.needsRedraw = true;
   }

   public void reset() {
      // An outstanding map fetch is cancelled before its handle is dropped.
      if (this.pendingToken != null) {
         super.context.getDataStore().cancel(this.pendingToken);
         this.pendingToken = null;
      }

      this.destinationMap = null;
      this.pendingRequest = null;
      if (this.routeRenderer != null) {
         this.routeRenderer.setActive(false);
      }

      this.routeRenderer = null;
      this.routeLayer = null;
      if (this.routeOverlay != null) {
         this.routeOverlay.clear();
      }

      // Reset to Integer.MAX_VALUE; no other method here assigns it.
      this.remainingDistance = Integer.MAX_VALUE;
      this.needsRedraw = true;
   }

   public void startDestinationRequest() {
      // reset cancels any earlier fetch first, so only one destination request is ever
      // outstanding.
      this.reset();
      this.ensureRenderer();
      this.routeRenderer.setActive(true);
      this.pendingToken = new MapImageRequest();
      this.destinationMap = super.context.session.routeDestination.copy();
      this.pendingRequest = this.routeRenderer.prepare(this.pendingToken, this.destinationMap);
      // If prepare returns null, nothing is requested and the handle is dropped; pendingRequest
      // stays null, so applyDestination then does nothing.
      if (this.pendingRequest != null) {
         super.context.getDataStore().request(this.pendingToken, this, null, false);
      } else {
         this.pendingToken = null;
      }

   }

   public void refreshOverlay() {
      if (this.routeOverlay != null) {
         this.routeOverlay.clear();
      }

   }

   private void ensureRenderer() {
      if (this.routeRenderer == null) {
         // The renderer and its screen node share id 499, and the renderer is attached to that
         // node only once, when first created.
         this.routeRenderer = (RouteRenderer)super.context.getHandler(499);
         this.routeLayer = super.context.getOrCreateScreen(499, this.routeRenderer);
         this.routeRenderer.attach(this.routeLayer);
      }

   }

   public ScreenNode getMapItem() {
      if (this.mapItem == null) {
         this.mapItem = super.context.getOrCreateScreen(403, this);
      }

      return this.mapItem;
   }

   public ScreenNode getRouteItem() {
      if (this.routeItem == null) {
         // The overlay is created together with the route item, so routeOverlay is set whenever
         // routeItem is.
         this.routeOverlay = new RouteOverlay(404, super.context);
         this.routeOverlay.init();
         this.routeItem = super.context.getOrCreateScreen(404, this.routeOverlay);
      }

      return this.routeItem;
   }

   public ScreenNode getRouteLayer() {
      this.ensureRenderer();
      return this.routeLayer;
   }

   public ScreenNode getTrafficItem() {
      ScreenNode item = this.trafficItem;
      if (item == null) {
         this.trafficItem = super.context.getOrCreateScreen(800, this);
         item = this.trafficItem;
      }

      return item;
   }

   public void showMap(boolean cleanup) {
      // In each show and toggle action, cleanup first drops one screen before the new view is
      // shown.
      if (cleanup != false) {
         super.context.dropScreens(1);
      }

      super.context.pushScreen(this.getMapItem());
   }

   public void showRoute(boolean cleanup) {
      if (cleanup != false) {
         super.context.dropScreens(1);
      }

      // Called for its side effect of creating the overlay before attach.
      this.getRouteItem();
      this.routeOverlay.attach(this.routeItem);
   }

   public void showRouteLayer(boolean cleanup) {
      if (cleanup != false) {
         super.context.dropScreens(1);
      }

      this.ensureRenderer();
      this.routeRenderer.show();
   }

   public boolean hasRouteData() {
      return super.context.session.routeOption == 0;
   }

   public void showTraffic(boolean cleanup) {
      // Acts only when both showHints and debugMode are set; otherwise the call does nothing.
      if (AppSettings.showHints && AppSettings.debugMode) {
         if (cleanup != false) {
            super.context.dropScreens(1);
         }

         super.context.pushScreen(this.getTrafficItem());
      }

   }

   public void restoreRoute(boolean cleanup) {
      if (AppSettings.showHints && AppSettings.debugMode) {
         // Requests a full update (trafficOnly false) for the session's last fix; the return value
         // is ignored.
         this.requestTraffic(super.context.session.lastFix, false);
         if (cleanup != false) {
            super.context.dropScreensAndShow(1);
         }
      }

   }

   public void applyDestination(boolean apply) {
      // Needs a renderer and a parsed request that is ready. apply set to true clears the request
      // so it is applied once; false keeps it so it can be applied again.
      if (this.routeRenderer != null && this.pendingRequest != null && this.pendingRequest.isReady()) {
         this.routeRenderer.apply(this.pendingRequest, this.destinationMap);
         if (apply) {
            this.pendingRequest = null;
         }
      }

   }

   public void showNavigation(boolean cleanup) {
      if (cleanup != false) {
         super.context.dropScreens(1);
      }

      super.context.showScreen(101);
   }

   public void showHome(boolean cleanup) {
      if (cleanup != false) {
         super.context.dropScreens(1);
      }

      super.context.showScreen(5);
   }

   public void toggleDayNight(boolean cleanup) {
      AppSettings.dayTheme = !AppSettings.dayTheme;
      this.mapRenderer.setDayMode(AppSettings.dayTheme);
      if (cleanup != false) {
         super.context.dropScreensAndShow(1);
      }

      super.context.clearScreens();
   }

   public void toggleMode(boolean cleanup) {
      if (cleanup != false) {
         super.context.dropScreensAndShow(1);
      }

      // Pauses when the volume level is non-zero.
      super.context.setPaused(AppSettings.volumeLevel != 0);
   }

   public void toggleTraffic(boolean cleanup) {
      AppSettings.showTraffic = !AppSettings.showTraffic;
      AppSettings.settingsDirty = true;
      // routeOption becomes 0 when traffic is shown and 1 otherwise, so hasRouteData follows
      // showTraffic after a toggle.
      super.context.session.routeOption = (byte)(AppSettings.showTraffic ? 0 : 1);
      this.needsRedraw = true;
      if (cleanup != false) {
         super.context.dropScreensAndShow(1);
      }

      super.context.clearScreens();
   }

   public void showSettings(boolean cleanup) {
      if (cleanup != false) {
         super.context.dropScreens(1);
      }

      super.context.navigateTo(300);
   }

   public boolean getEvent(TrafficEvent event, int index) {
      return super.context.session.repository.getEvent(event, index);
   }

   public boolean findEventAhead(TrafficEvent event, int distance) {
      return super.context.session.repository.findEventAhead(event, distance);
   }

   public void onData(Packet responseType, byte streamNumber, byte[] data) {
      // Each type-6 chunk is parsed into pendingRequest. A negative result drops the map and the
      // request, so the later onEnd has nothing to apply; the handle is only cleared in onEnd.
      if (responseType.getType() == 6 && this.pendingRequest != null && this.pendingRequest.parse(data) < 0) {
         Log.error((Object)"NavHelper: Destination map parse error");
         this.destinationMap = null;
         this.pendingRequest = null;
      }

      // Stream 23 payload: one flags byte (4 means route update, 1 traffic, 2 cameras), then three
      // shorts (event count, camera count, traffic byte length), then the traffic bytes, with the
      // camera bytes running to the end.
      if (streamNumber == 23) {
         DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));

         try {
            byte updateFlags = in.readByte();
            boolean haveRoute = (updateFlags & 4) != 0;
            boolean haveTraffic = (updateFlags & 1) != 0;
            boolean haveCameras = (updateFlags & 2) != 0;
            if (haveRoute) {
               Log.info((Object)"NavHelper: Traffic update response - need route update");
               // A route-update flag takes priority: the traffic and camera bits are ignored and
               // the route is recalculated from the saved fix.
               this.routeService.startOffRouteRecalc(this.fixX, this.fixY, true);
            } else {
               this.lastUpdateTime = System.currentTimeMillis();
               if (!this.trafficOnly) {
                  this.trafficUpdated = true;
               }

               if (haveTraffic || haveCameras) {
                  // header: flags byte followed by three shorts
                  int headerLength = 7;
                  short eventLength = in.readShort();
                  short cameraLength = in.readShort();
                  short trafficLength = in.readShort();
                  if (haveTraffic) {
                     this.lastUpdateStatus = "number of events = " + eventLength;
                     super.context.session.repository.setEventCount(eventLength);
                     if (eventLength > 0) {
                        // The traffic bytes must fit after the 7-byte header: with 107 bytes of
                        // data, trafficLength may be at most 100.
                        if (trafficLength < 0 || trafficLength > data.length - headerLength) {
                           throw new IOException("invalid traffic data length " + trafficLength);
                        }

                        byte[] trEntryData = new byte[trafficLength];
                        System.arraycopy(data, headerLength, trEntryData, 0, trafficLength);
                        super.context.session.repository.loadEvents(trEntryData, 0, trEntryData.length);
                     }

                     if (this.trafficOnly) {
                        this.trafficUpdated = true;
                     }

                     this.needsRedraw = true;
                     if (this.trafficItem != null) {
                        this.trafficItem.update();
                     }

                     Log.info((Object)("NavHelper: Traffic update response - Traffic updated, number of events = " + eventLength));
                  } else {
                     this.lastUpdateStatus = "no updates";
                     Log.info((Object)"NavHelper: Traffic update response - no traffic update");
                  }

                  if (haveCameras) {
                     super.context.session.repository.setCameraCount(cameraLength);
                     if (cameraLength > 0) {
                        // The same length check runs here too, because the camera bytes start
                        // right after the traffic bytes even when the traffic flag is clear.
                        if (trafficLength < 0 || trafficLength > data.length - headerLength) {
                           throw new IOException("invalid traffic data length " + trafficLength);
                        }

                        // The camera bytes are whatever follows the traffic bytes: with 150 bytes
                        // of data and trafficLength 100, 43 bytes are copied from offset 107.
                        short cameraDataLength = (short)(data.length - trafficLength - headerLength);
                        if (cameraDataLength < 0) {
                           throw new IOException("invalid speed camera data length " + cameraDataLength);
                        }
                        byte[] speedCameraData = new byte[cameraDataLength];
                        System.arraycopy(data, headerLength + trafficLength, speedCameraData, 0, cameraDataLength);
                        super.context.session.repository.loadCameras(speedCameraData, 0, speedCameraData.length);
                     }

                     Log.info((Object)("NavHelper: Traffic update response - Speed camera updated, number of events = " + cameraLength));
                  } else {
                     Log.info((Object)"NavHelper: Traffic update response - no Speed camera update");
                  }
               } else {
                  this.lastUpdateStatus = "no updates";
                  Log.info((Object)"NavHelper: Traffic update response - no updates");
               }
            }

            in.close();
         } catch (IOException e) {
            Log.error((Object)("NavHelper: Traffic update parse error - " + e));
         }
      }

   }

   public void onError(Packet responseType, byte streamNumber, String error) {
      if (responseType.getType() == 6) {
         Log.error((Object)("NavHelper: Destination map request error (" + streamNumber + "): " + error));
         this.destinationMap = null;
         this.pendingRequest = null;
         this.pendingToken = null;
      }

      // Only a type-14 error on stream -61 starts a recalculation, with false where a route-update
      // response passes true.
      if (responseType.getType() == 14 && streamNumber == -61) {
         Log.error((Object)("NavHelper: Traffic update request error (" + streamNumber + "): " + error));
         this.routeService.startOffRouteRecalc(this.fixX, this.fixY, false);
      }

   }

   public void onStart(Packet responseType) {
   }

   public void onEnd(Packet responseType) {
      // The fetch is finished, so there is nothing left to cancel.
      if (responseType.getType() == 6) {
         this.pendingToken = null;
         // The whole map is in: the route layer shows it from now on.
         this.applyDestination(true);
      }

      if (responseType.getType() == 14) {
         Log.info((Object)"NavHelper: End of traffic update response");
         // Clearing the request leaves cancelTraffic nothing to cancel afterwards.
         this.request = null;
      }

   }

   public void release() {
      // After this, any method that uses the context will fail.
      this.context = null;
      this.pendingRequest = null;
      this.destinationMap = null;
      this.routeOverlay = null;
      this.routeItem = null;
      this.routeRenderer = null;
      this.routeLayer = null;
      this.pendingToken = null;
      this.routeService = null;
      this.mapItem = null;
      this.trafficItem = null;
      this.request = null;
   }

   public boolean requestTraffic(LcResult result, boolean trafficOnly) {
      boolean requested = false;
      // A link id of 0 sends nothing and returns false.
      if (result.linkId != 0) {
         Log.info((Object)"Sending traffic update request");
         this.fixX = result.xPosition;
         this.fixY = result.yPosition;
         this.request = new PositionPacket();
         // Link id and distance on link are truncated to short.
         this.request.linkId = (short)result.linkId;
         this.request.distanceOnLink = (short)result.distanceOnLink;
         // Flags 0 ask for traffic only; 1 asks for the full update.
         if (trafficOnly) {
            this.request.flags = 0;
         } else {
            this.request.flags = 1;
         }

         // Kept so onData knows which rule to use when setting trafficUpdated.
         this.trafficOnly = trafficOnly;
         super.context.getDataStore().request(this.request, this, null);
         requested = true;
      }

      return requested;
   }

   public void cancelTraffic() {
      // Cancels only the request still held in the field, and clears it.
      if (this.request != null) {
         super.context.getDataStore().cancel(this.request);
         this.request = null;
      }

   }
}
