/*
 * Extends the osmdroid map view with track, location, task and friend-path overlays taken from a
 * shared MapComponents holder, which the hosting context supplies through MapComponentsInterface.
 * Construction reads the tile preference, stacks the overlays, and then either places the map on a
 * first position or restores the saved center and heading. The follow mode (default, center,
 * heading) is kept in MapComponents: changeMap recenters and, in heading mode, rotates through a
 * handler-driven animation, while the map listener drops back to default mode when the user pans
 * or zooms. The moveByAuto flags mark programmatic moves so that the listener can tell them from
 * gestures.
 */
package com.cyrotia;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrotia.MapComponents.MapMode;
import com.cyrotia.model.TaskPoint;
import com.cyrotia.utils.GoogleMapsTileSource;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.PathOverlay;
import org.osmdroid.views.overlay.ScaleBarOverlay;

public class Map extends MapView {
	
	private static final String TAG = "Map";
	
	private Context ctx;
	private SharedPreferences prefs;
	
	private MapComponents mapComponents;
	
	/**
	 * True while code, not a gesture, moves the map; checkCenter ignores scrolls while it is set.
	 * Because onScroll clears it after each plain scroll event, callers set it again before every
	 * setCenter or setZoom.
	 */
	private boolean moveByAuto = false;
	/**
	 * Set by zoomIn and zoomOut so that the zoom event they cause keeps follow mode; onZoom clears
	 * it after checkCenter has run.
	 */
	private boolean moveByAutoFromZoom = false;	
	/**
	 * Marks an animateTo in progress: onScroll keeps moveByAuto set until the scroller has
	 * reported finished on two scroll events.
	 */
	private boolean animateToAuto = false;
	/**
	 * When true, setFirstLocation leaves the view alone; a user pan while following resets it to
	 * false.
	 */
	private boolean mapToBounds = false;
	
	/**
	 * Icon size in pixels; initMap raises it to 70 on API level 11 and above.
	 */
	private int ICON_SIZE = 40;
	
	/**
	 * Zoom used for a live location; setFirstLocation uses ZOOM_WITHOUT_GPS for stored coordinates
	 * and ZOOM_PTZ for the fixed default center.
	 */
	public static final int DEFAULT_ZOOM = 16;
	public static final int ZOOM_WITHOUT_GPS = 13;
	public static final int ZOOM_PTZ = 6;	
	
	private static final int ANIMATION_TIME = 750;	
	/**
	 * The heading animation runs this many steps, one every UPDATER_MAP_ORIENTATION_INTERVAL
	 * milliseconds, so a turn lasts about 50 × 15 = 750 ms.
	 */
	private static final int ANIMATION_TIMES = 50;
	private static final int UPDATER_MAP_ORIENTATION_INTERVAL = 15;	
	
	/**
	 * Keys read by addTaskToMap: an array of [radius, latitude, longitude] waypoints and a boolean
	 * asking for the optimized route.
	 */
	private static final String JSON_WAYPOINTS = "aWaypoints";
	private static final String JSON_OPTIMIZE_PATH = "bOptimizePath";
	
	/**
	 * Mode button given through setMapModeBtn; changeMode sets its image without a null check, so
	 * it must be set before changeMode runs with a known position.
	 */
	private ImageView toCenter = null;
	/**
	 * Follow mode that was active when a gesture dropped the map to default mode; changeMode
	 * returns to it.
	 */
	private MapMode previousMapMode = null;
	
	private ImageView toCenterOtherUser = null;
	
	/**
	 * Friend tracks keyed by user id; each path also sits in the overlay list until
	 * clearFriendsPath removes it.
	 */
	private HashMap<String, PathOverlay> friendPaths = new HashMap<String, PathOverlay>();
	
	private ScaleBarOverlay mScaleBarOverlay;	
	
	private MainActivity activity = null;	
	
	/**
	 * Set once a task has been parsed, so initMap does not draw the task a second time.
	 */
	private boolean isTaskAdded = false;
	
	/**
	 * Whether a scale bar overlay is created; only the XML constructor can turn it off.
	 */
	private boolean scaleBar = true;
	
	private TextView trackCompareInfo = null;
	
	public Map(Context c, int interval) {
		super(c, interval);
        ctx = c;        
		initMap();
	}

    public Map(Context c, AttributeSet attrs) {
        super(c, attrs);
        ctx = c;
        // The scale_bar attribute is read without a namespace and must be known before initMap,
        // which decides whether to add the scale bar.
        if(attrs != null) {
            scaleBar = attrs.getAttributeBooleanValue(null, "scale_bar", true);
        }
        initMap();
    }

	private void initMap() {
		MapComponentsInterface mapComponentsInterface = null;
		// Only a context implementing MapComponentsInterface supplies components; otherwise the
		// second initMap does nothing, leaving mapComponents and prefs unset.
		if(MapComponentsInterface.class.isAssignableFrom(ctx.getClass())){
			mapComponentsInterface = (MapComponentsInterface)ctx;
		}
		if(ctx instanceof MainActivity){
			activity = (MainActivity)ctx;
		}
        initMap(mapComponentsInterface, activity);
	}

    private void initMap(MapComponentsInterface mapComponentsInterface, MainActivity activity) {

        if(mapComponentsInterface!=null){
            this.mapComponents = mapComponentsInterface.getMapComponents();
            prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

            // Overlays draw in list order, so the track lies under the location markers and task
            // lines, and the scale bar goes on top.
            setMultiTouchControls(true);
            // The initial zoom is a programmatic move; the flag keeps the listener from leaving
            // follow mode.
            moveByAuto = true;
            getController().setZoom(this.mapComponents.getLastZoom());
            changeTile();
            getOverlays().add(this.mapComponents.getTrack());
            getOverlays().add(this.mapComponents.getStartPointOverlay());
            getOverlays().add(this.mapComponents.getLocationOverlay());
            getOverlays().add(this.mapComponents.getOtherUserLocationOverlay());
            getOverlays().add(this.mapComponents.getPointsOverlay());
            getOverlays().add(this.mapComponents.getTaskPath());
            getOverlays().add(this.mapComponents.getOptimizeTaskPath());

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                ICON_SIZE = 70;
            }
            Log.d(TAG, "height:" + this.getMeasuredHeight());
            Log.d(TAG, "height2:" + this.getResources().getDisplayMetrics().heightPixels);

            if(scaleBar) {
                mScaleBarOverlay = new ScaleBarOverlay(ctx, this.mapComponents.getResourceProxy());
                mScaleBarOverlay.setTextSize(20);
                getOverlays().add(mScaleBarOverlay);
            }

            setMapListener(new MapListener() {

                // Counts scroll events seen with a finished scroller during an animateTo; the
                // flags are cleared on the second one.
                private int scrollerFinishedCounter = 0;

                // A pan or zoom that is not flagged as programmatic while following the user
                // switches to default mode. It also remembers the old mode for changeMode and
                // shows the plain center icon, or the other-user icon when that preference is on.
                private void checkCenter() {
                    if((Map.this.mapComponents.getMapMode() == MapMode.CENTER_MODE || Map.this.mapComponents.getMapMode() == MapMode.HEADING_MODE) &&
                            moveByAuto == false && moveByAutoFromZoom == false && toCenter != null) {
                        previousMapMode = Map.this.mapComponents.getMapMode();
                        Map.this.mapComponents.setMapMode(MapMode.DEFAULT_MODE);
                        mapToBounds = false;
                        boolean appUserOnMap = prefs.getBoolean("app.user.on.statistic.map", false);
                        if(isOtherUser && appUserOnMap){
                            toCenter.setImageResource(R.drawable.btn_centr_other_user);
                        }
                        else {
                            toCenter.setImageResource(R.drawable.btn_centr);
                        }

                    }
                }

                @Override
                public boolean onZoom(final ZoomEvent event) {
                    Map.this.mapComponents.setLastZoom(event.getZoomLevel());
                    checkCenter();
                    moveByAutoFromZoom = false;
                    return false;
                }

                @Override
                public boolean onScroll(final ScrollEvent event) {
                    Map.this.mapComponents.setCenter(getMapCenter());
                    checkCenter();
                    // Example: after animateTo, the first scroll event with a finished scroller
                    // raises the counter to 1, and the next clears moveByAuto and animateToAuto
                    // and resets the counter; without an animation, moveByAuto is cleared at once.
                    if(animateToAuto) {
                        if(getScroller().isFinished()) {
                            if(scrollerFinishedCounter < 1){
                                scrollerFinishedCounter++;
                            }
                            else {
                                moveByAuto = false;
                                animateToAuto = false;
                                scrollerFinishedCounter = 0;
                            }
                        }
                    }
                    else {
                        moveByAuto = false;
                    }
                    return false;
                }
            });
            // Only a MainActivity host supplies the log service and the task response.
            if(activity!=null){
                LogService log = activity.getLogService();
                // On the first map for these components, the start comes from the log service's
                // location, or from stored or default coordinates when there is no service; later
                // maps restore the saved center, heading and logging state.
                if(this.mapComponents.isFirst()) {
                    if(log != null) {
                        Log.d(TAG, "log is not null");
                        setFirstLocation(log.getCurrentLocation());
                        this.mapComponents.setFirst(false);
                    }
                    else {
                        setFirstLocation(null);
                        this.mapComponents.setFirst(false);
                    }
                }
                else {
                    Log.d(TAG, "mapComponents.getCenter() = " + this.mapComponents.getCenter());
                    changeMap(this.mapComponents.getCenter(), log != null ? log.getHeading() : 0, log != null && log.isLogging(), true);
                }
                // A task response held by the activity takes precedence over the task string
                // stored in preferences.
                if(activity !=null){
                    if(!isTaskAdded){
                        if(activity.getTasksResponse() !=null){
                            addTaskToMap(activity.getTasksResponse());
                        }
                        else {
                            String task = prefs.getString("track.info.task", null);
                            if(task!=null){
                                addTaskToMap(task);
                            }
                        }
                    }
                }
            }
        }
	}

    /**
     * Empties and detaches every friend overlay, then forgets the ids, so addFriendPath must be
     * called again before updates reach a user.
     */
    public void clearFriendsPath() {
        for(String id : friendPaths.keySet()) {
            friendPaths.get(id).clearPath();
            getOverlays().remove(friendPaths.get(id));
        }
        invalidate();
        friendPaths.clear();
    }

    /**
     * Registering the id is what makes updateFriendsPath read points for that user.
     */
    public void addFriendPath(String userId, int color) {
        PathOverlay frPath = new PathOverlay(color, ctx);
        friendPaths.put(userId, frPath);
        getOverlays().add(frPath);
    }

    /**
     * Centers on the newest point of the user's path; the id must have been registered with
     * addFriendPath, and an empty path leaves the view unchanged.
     */
    public void setCenterForUserId(String userId) {
        IGeoPoint  point = friendPaths.get(userId).getLastPoint();
        if(point != null) {
            getController().setCenter(point);
        }
    }

    /**
     * Expects one flat array per registered id with latitude and longitude alternating, e.g.
     * [55.1, 37.2, 55.2, 37.3] appends two points. Points are added to what the path already
     * holds, and ids in the JSON that were never registered are ignored.
     */
    public void updateFriendsPath(JSONObject friendPoints) {

        for(String id : friendPaths.keySet()) {
            // Обновление данных
            PathOverlay path = friendPaths.get(id);
            // A missing id or a bad value ends that user's update without a message, keeping the
            // points already appended, and the loop goes on to the next user.
            try {
                JSONArray points = friendPoints.getJSONArray(id);
                for(int i = 0; i < points.length(); i += 2) {
                    path.addPoint(new GeoPoint(points.getDouble(i), points.getDouble(i+1)));
                }
            }
            catch (JSONException e) {}
        }
    }

	/**
	 * Picks a tile source from the map.tile preference, where the default and any unknown value
	 * mean Mapnik. The Google styles differ only in the layer parameter of the base address, and
	 * terrain is limited to zooms 5 to 15 in JPEG.
	 */
	public void changeTile() {
		String tile = prefs.getString("map.tile", "Mapnik");
		Log.d(TAG, "tile = " + tile);
		if(tile.equals("CycleMap")){
			 setTileSource(TileSourceFactory.CYCLEMAP);
		}
		else if(tile.equals("GoogleMap")){
			setTileSource(new GoogleMapsTileSource("GoogleMaps",
                    null,
                    1,
                    20,
                    256,
                    ".png",
                    new String[] {"http://mt1.google.com/vt/lyrs=m"}));
        }
		else if(tile.equals("GoogleHybrid")){
			setTileSource(new GoogleMapsTileSource("GoogleHybrid",
                    null,
                    1,
                    20,
                    256,
                    ".png",
                    new String[] {"http://mt1.google.com/vt/lyrs=y"}));
        }
		else if(tile.equals("GoogleSatelite")){
			setTileSource(new GoogleMapsTileSource("GoogleSatelite",
                    null,
                    1,
                    20,
                    256,
                    ".png",
                    new String[] {"http://mt1.google.com/vt/lyrs=s"}));
        }
		else if(tile.equals("GoogleTerrain")){
			setTileSource(new GoogleMapsTileSource("GoogleTerrain",
                    null,
                    5,
                    15,
                    256, ".jpg",
                    new String[] {"http://mt1.google.com/vt/lyrs=p"}));
        }
		else if(tile.equals("OSMOutdoor")){
			setTileSource(new XYTileSource("OSMOutdoor",
                    null, 
                    1,
                    20,
                    256,
                    ".png",
                    new String[] {"http://tile.thunderforest.com/outdoors/"}));
        }
		else if(tile.equals("OSMLandscape")){
			setTileSource(new XYTileSource("OSMLandscape",
                    null,
                    1,
                    20,
                    256,
                    ".png",
                    new String[] {"http://tile.thunderforest.com/landscape/"}));
        }
		else{
			setTileSource(TileSourceFactory.MAPNIK);
		}
	}
	
	/**
	 * Null locations are ignored. fromInit is false here, so in default mode only the marker
	 * heading changes.
	 */
	public void changeMap(Location loc, float compassHeading, boolean isLogging) {
		if(loc != null) {
			changeMap(new GeoPoint(loc), compassHeading, isLogging, false);
		}
	}

    /**
     * State shared with the runnable: prevHeading is where the last finished turn ended,
     * curHeading the target, and stepHeading with signHeading the per-step increment and its
     * direction.
     */
    private float prevHeading = 0;
    private float stepHeading = 0;
    private float curHeading = 0;
    private int curHeadingTimes = 0;
    private int signHeading = -1;

    final Handler mapOrientationUpdaterHandler = new Handler();
    /**
     * Each run turns one more step and reposts itself until ANIMATION_TIMES steps are done; the
     * following run stores the target as prevHeading and stops. A negative h is wrapped, e.g. -5
     * becomes 355.
     */
    private Runnable mapOrientationUpdaterRunnable = new Runnable() {
        public void run() {
            if (curHeadingTimes < ANIMATION_TIMES) {
                mapOrientationUpdaterHandler.postDelayed(mapOrientationUpdaterRunnable, UPDATER_MAP_ORIENTATION_INTERVAL);
                float h = prevHeading + signHeading * stepHeading * (curHeadingTimes+1);
                if(h < 0){
                    h = 360 + h;
                }
                setMapOrientation(-h);
                invalidate();
            }
            else {
                prevHeading = curHeading;
            }
            curHeadingTimes++;
        }
    };

    /**
     * prevHeading changes only when an animation finishes, so a turn started mid-animation is
     * measured from the last finished heading.
     */
    private void runMapOrientationAnimation(float heading){
        // Example for the direct case: prev 40, heading 10 gives step 0.6 and sign -1, so h goes
        // 39.4 down to 10.
        stepHeading = Math.abs(heading - prevHeading) / ANIMATION_TIMES;
        curHeadingTimes = 0;
        signHeading = 1;
        curHeading = heading;

        // The map turns the shorter way: within 180 degrees h moves straight to the heading, -1
        // when it is smaller. Otherwise it turns across north by the rest of the circle, e.g.
        // prev 350, heading 10 gives step 0.4 and sign 1, so h goes 350.4, ..., 370 (10).
        if(Math.abs(heading-prevHeading)<180){
            if(heading < prevHeading){
                signHeading = -1;
            }
        }else{
            stepHeading = (360 - Math.abs(heading - prevHeading)) / ANIMATION_TIMES;
            if(heading > prevHeading){
                signHeading = -1;
            }
        }

        Log.d(TAG, "stepHeading = " + stepHeading);

        Log.d(TAG, "curHeading = " + curHeading);
        Log.d(TAG, "prevHeading = " + prevHeading);


        mapOrientationUpdaterHandler.post(mapOrientationUpdaterRunnable);
    }
	
	private boolean isOtherUser = false;
	
	/**
	 * in degrees
	 * @param gPoint
	 * @param compassHeading
	 * @param isLogging
	 * @param fromInit
	 */
	public void changeMap(IGeoPoint gPoint, float compassHeading, boolean isLogging, boolean fromInit) {
		Log.d(TAG, "from change map.");
		
		// Heading mode follows the point and rotates to the heading, center mode only follows, and
		// default mode moves only when called from initMap.
		if(mapComponents.getMapMode() == MapMode.HEADING_MODE) {
            gPoint.getLatitudeE6();

			moveByAuto = true;
			getController().setCenter(gPoint);
			invalidate();

            // Set again because the scroll from setCenter has already cleared it.
            moveByAuto = true;
			runMapOrientationAnimation(compassHeading);
			
			// Needs a laid-out view. The point a quarter of the height from the top becomes the
			// new center, so the followed position is drawn below the middle; e.g. with height 800
			// on an unrotated map, row 200 becomes the center and the position moves to about row
			// 600.
			if( getWidth() > 0 && getHeight() > 0 ) {

				Point p = getProjection().unrotateAndScalePoint(getWidth() / 2, getHeight() / 4, null);
            	GeoPoint newCenter = (GeoPoint)getProjection().fromPixels(p.x, p.y);
            	moveByAuto = true;
				getController().setCenter(newCenter);
			}
			
		}
		else if(mapComponents.getMapMode() == MapMode.CENTER_MODE) {
			moveByAuto = true;
			getController().setCenter(gPoint);
		} 
		else if(fromInit){
			getController().setCenter(gPoint);
		}
			
		// The marker heading is updated in every mode, even when the view does not move.
		mapComponents.getLocationOverlay().setHeading(compassHeading);
		invalidate();
	}
	
	/**
	 * Start position, unless the map is fitted to bounds: the live fix at DEFAULT_ZOOM, else the
	 * last stored coordinates at ZOOM_WITHOUT_GPS, else the fixed Preferences defaults at
	 * ZOOM_PTZ.
	 */
	private void setFirstLocation(Location loc) {
		if(loc != null) {
			if(!isMapToBounds()) {
				moveByAuto = true;
				getController().setCenter(new GeoPoint(loc));
				mapComponents.getLocationOverlay().setLocation(new GeoPoint(loc));
				moveByAuto = true;
				getController().setZoom(DEFAULT_ZOOM);
				invalidate();
			}
		}
		else {
			if(!isMapToBounds()) {
				String llat = prefs.getString("last.latitude", null);
				String llon = prefs.getString("last.longitude", null);
				if(llat != null && llon != null) {
					// Both strings are parsed before setCenter, so a bad value leaves the view
					// unmoved, and the default center is not used as a fallback.
					try {
						moveByAuto = true;
						getController().setCenter(new GeoPoint(Double.parseDouble(llat),
								Double.parseDouble(llon)));
						moveByAuto = true;
						getController().setZoom(ZOOM_WITHOUT_GPS);
						invalidate();
					}
					catch(NumberFormatException e) {}
				}
				else {
					// No known location: fall back to a fixed default center
					moveByAuto = true;
					getController().setCenter(new GeoPoint(Preferences.VAL_LAST_LATITUDE, Preferences.VAL_LAST_LONGITUDE));
					moveByAuto = true;
					getController().setZoom(ZOOM_PTZ);
					invalidate();
				}
			}
		}
	}

	public int getIconSize() {
		return ICON_SIZE;
	}

	public boolean isMapToBounds() {
		return mapToBounds;
	}

	public void setMapToBounds(boolean mapToBounds) {
		this.mapToBounds = mapToBounds;
	}

	public void setMapModeBtn(ImageView v) {
		toCenter = v;
	}
	
    public void setTrackCompareInfo(TextView trackCompareInfo) {
        this.trackCompareInfo = trackCompareInfo;
    }	
	
	 /**
	  * Makes changeMode follow the other user's marker or track, and selects the other-user button
	  * icons when the preference allows.
	  */
	 public void setOtherUser(boolean isOtherUser) {
			this.isOtherUser = isOtherUser;
	    }
	
	/**
	 * Cycles follow mode and updates the button: default goes back to the mode it left (or to
	 * center when there is none), center goes to heading, and heading goes to center with north
	 * up. For another user, the last point of the other track is used when the marker has no
	 * location, and nothing happens when no position is known.
	 */
	public void changeMode() {
		Log.d(TAG, "from change mode:"+isOtherUser);
		GeoPoint cLocation = null; 
		if(isOtherUser){
			cLocation = this.mapComponents.getOtherUserLocationOverlay().getMyLocation();
			if(cLocation==null){
				cLocation = this.mapComponents.getAnotherTrackLastPoint();
			}
		}
		else {
			cLocation = this.mapComponents.getLocationOverlay().getMyLocation();
		}
		
		if(cLocation != null) {
			Log.d(TAG, "from change mode:"+this.mapComponents.getMapMode());
			boolean appUserOnMap = prefs.getBoolean("app.user.on.statistic.map", false);
			switch(this.mapComponents.getMapMode()) {
			case DEFAULT_MODE:
				// Going back to heading mode only changes the icon, and the next changeMap centers
				// and rotates; going back to center animates to the position and resets rotation
				// to north.
				if(previousMapMode != null) {
					if(previousMapMode == MapMode.HEADING_MODE) {
						if(isOtherUser && appUserOnMap){
							toCenter.setImageResource(R.drawable.btn_compass_other_user);
						}
						else {
							toCenter.setImageResource(R.drawable.btn_compass);
						}
					}
					else {						
						// animateTo produces many scroll events; animateToAuto keeps them from
						// being read as gestures until the scroller finishes.
						moveByAuto = true;
						animateToAuto = true;
						getController().animateTo(cLocation);
						setMapOrientation(0);
						if(isOtherUser && appUserOnMap){
							toCenter.setImageResource(R.drawable.btn_north_other_user);
						}
						else {
							toCenter.setImageResource(R.drawable.btn_north);
						}
					}
					this.mapComponents.setMapMode(previousMapMode);
					break;
				}
				else {
					moveByAuto = true;
					animateToAuto = true;
					getController().animateTo(cLocation);
					setMapOrientation(0);
					this.mapComponents.setMapMode(MapMode.CENTER_MODE);
					if(isOtherUser && appUserOnMap){
						toCenter.setImageResource(R.drawable.btn_north_other_user);
					}
					else {
						toCenter.setImageResource(R.drawable.btn_north);
					}
					break;
				}
			// Heading mode takes effect on the next changeMap; the view is not moved here.
			case CENTER_MODE:
				this.mapComponents.setMapMode(MapMode.HEADING_MODE);
				if(isOtherUser && appUserOnMap){
					toCenter.setImageResource(R.drawable.btn_compass_other_user);
				}
				else {
					toCenter.setImageResource(R.drawable.btn_compass);
				}
			break;
			case HEADING_MODE:
				moveByAuto = true;
				animateToAuto = true;
				getController().animateTo(cLocation);
				setMapOrientation(0);
				this.mapComponents.setMapMode(MapMode.CENTER_MODE);
				if(isOtherUser && appUserOnMap){
					toCenter.setImageResource(R.drawable.btn_north_other_user);
				}
				else {
					toCenter.setImageResource(R.drawable.btn_north);
				}
				break;
			}
			invalidate();
		}
	}
	
	/**
	 * Flags the zoom as programmatic so that the zoom buttons keep follow mode, unlike a pinch.
	 */
	public void zoomOut() {
		moveByAutoFromZoom = true;
		getController().zoomOut();
	}
	
	public void zoomIn() {
		moveByAutoFromZoom = true;
		getController().zoomIn();		
	}
	
	 @Override 
	 public void onSizeChanged(int w, int h, int oldw, int oldh){ 
		 // Keeps the scale bar 10 pixels from the left and 35 above the bottom edge after each
		 // resize.
		 super.onSizeChanged(w, h, oldw, oldh);
		 if(mScaleBarOverlay != null) {
			 mScaleBarOverlay.setScaleBarOffset(10, getMeasuredHeight() - 35);		 
		 }
	 } 

	/**
	 * Each waypoint [radius, lat, lon] extends the task path and gets a closed circle of radius
	 * times 1000. The circle is made of points at each whole degree from 0 to 360, plus the
	 * starting point again.
	 */
	public void addTaskToMap(String wps) {
		try {
			PathOverlay taskPath = this.mapComponents.getTaskPath();
			ArrayList<PathOverlay> cylinders = new ArrayList<PathOverlay>();	
			JSONObject task = new JSONObject(wps);
			// A task with absent or null waypoints still counts as added.
			if(!task.isNull(JSON_WAYPOINTS)){
				JSONArray waypoints = task.getJSONArray(JSON_WAYPOINTS);				
				ArrayList<TaskPoint> taskGeoWaypoints = new ArrayList<TaskPoint>();
				
				for(int i = 0; i < waypoints.length(); i++) {
					JSONArray joPoint = waypoints.getJSONArray(i);
					
					double radius = joPoint.getDouble(0) * 1000;
					double lat = joPoint.getDouble(1);
					double lon = joPoint.getDouble(2);
					
					GeoPoint point = new GeoPoint(lat, lon);
					
					taskPath.addPoint(point);
					
					PathOverlay cylinder = new PathOverlay(ctx.getResources().getColor(R.color.task_path), 3, this.mapComponents.getResourceProxy());					 					
					
					for(float f = 0; f <= 360; f++){
						cylinder.addPoint(new GeoPoint(lat, lon).destinationPoint(radius, f));
					}
					
					cylinder.addPoint(new GeoPoint(lat, lon).destinationPoint(radius, 0));
					
					cylinders.add(cylinder);
					
					Log.d(TAG, "radius0:" + radius);
					
					TaskPoint tPoint = new TaskPoint();
					tPoint.point = point;
					tPoint.radius = radius;
					taskGeoWaypoints.add(tPoint);
				}
				// Circles are attached only after every waypoint has parsed, so a bad entry leaves
				// points on the task path but no circles. bOptimizePath must then be present: if
				// it is missing, an exception is thrown after the circles are added and
				// isTaskAdded stays false.
				for(PathOverlay cylinder : cylinders) {
					getOverlays().add(cylinder);
				}
				// Optimize path
				if(task.getBoolean(JSON_OPTIMIZE_PATH))
					addOptimizePath(taskGeoWaypoints);
				invalidate();
			}
			isTaskAdded = true;
		} catch (JSONException e) {
			Log.d(TAG, "JSONException: ", e);
		}
		catch (Exception e) {
			Log.d(TAG, "Exception: ", e);
		}
	}

	/**
	 * Works in screen pixels of the current projection, so the result depends on the zoom and view
	 * at call time. The first waypoint is added unchanged; each later point is added for the
	 * previous waypoint c once the next one, a, is known, so the last waypoint adds none.
	 */
	private void addOptimizePath(ArrayList<TaskPoint> taskGeoWaypoints) {
		PathOverlay optimizeTaskPath = this.mapComponents.getOptimizeTaskPath();
		GeoPoint prevPoint = null, prevPrevPoint = null;
		double prevRadius = 0;
		for(TaskPoint tPoint : taskGeoWaypoints) {
			double radius = tPoint.radius;
			GeoPoint gPoint = tPoint.point;
			
			Log.d(TAG, "radius:" + radius);			
			
			// The radius is turned into degrees of longitude, then into pixels by projecting a
			// point that far west; the minimum of 1 keeps the later divisions by the radius
			// finite.
			double lngRadius = getLngRadius(radius, gPoint.getLatitude());
			
			Log.d(TAG, "lngRadius:" + lngRadius);
			
			Point pointLeft = getProjection().toPixels(new GeoPoint(gPoint.getLatitude(), gPoint.getLongitude() - lngRadius), null);
			Point centerPixel = getProjection().toPixels(gPoint, null);
			double pixelRadius = Math.max(centerPixel.x - pointLeft.x, 1);
			
			if(prevPoint == null) {
				optimizeTaskPath.addPoint(gPoint);				
			}			
			
			if(prevPoint != null && prevPrevPoint != null) {
				
				GeoPoint newPoint;
								
				Point a = getProjection().toPixels(gPoint, null);		        
		        Point c = getProjection().toPixels(prevPoint, null);		        
		        Point b = getProjection().toPixels(prevPrevPoint, null);		        
			    
			    // Vector from a to c
			    int acx = c.x - a.x;
			    int acy = c.y - a.y;
			    
			    // Vector from b to c
			    int bcx = c.x - b.x;
			    int bcy = c.y - b.y;
			    double bcDist = Math.sqrt(bcx * bcx + bcy * bcy);
			    
			    
			    // Point k from segment bc
			    double lambda = (bcDist - prevRadius) / prevRadius;
			    int xk = b.x;
			    int yk = b.y;
			    if(lambda != -1) {			    
			    	xk = (int)((b.x + c.x * lambda) / (1 + lambda));
			    	yk = (int)((b.y + c.y * lambda) / (1 + lambda));			    	
			    }
			    
			    // Point l from segment ac
			    double acDist = Math.sqrt(acx * acx + acy * acy);
			    // The same construction gives l, the point on the edge of c's circle toward a.
			    double lambda2 = (acDist - prevRadius) / prevRadius;
			    int xl = a.x;
			    int yl = a.y;
			    if(lambda2 != -1) {
			    	xl = (int)((a.x + c.x * lambda2) / (1 + lambda2));
			    	yl = (int)((a.y + c.y * lambda2) / (1 + lambda2));
			    }			    			    

			    // Point d' as midpoint of segment lk
			    int xd1 = (xl + xk) / 2;
			    int yd1 = (yl + yk) / 2;
			    
			    // Point d from segment cd'			    
			    int cd1x = xd1 - c.x;
			    int cd1y = yd1 - c.y;
			    double cd1Dist = Math.sqrt(cd1x * cd1x + cd1y * cd1y);
			    
			    // coef is in pixels, chosen by the previous circle's pixel radius, and keeps d a
			    // little inside that circle.
			    double coef;
			    if(prevRadius < 100)
			    	coef = 0.2;
			    else if(prevRadius < 300)
			    	coef = 0.5;
			    else if(prevRadius < 1000)
			    	coef = 0.7;
			    else
			    	coef = 1;
			    
			    // d = d' + lambda3 · (d' - c) pushes d' away from c by |r - |cd'| - coef| pixels,
			    // which puts d at r - coef from c when d' lies inside the circle. Example: c
			    // (0,0), b (-100,0), a (0,100) and r 50 give k (-50,0), l (0,50), d' (-25,25),
			    // |cd'| 35.4, coef 0.2 and lambda3 0.41, so d is about (-35,35), 49.8 from c.
			    double lambda3 = Math.abs((prevRadius - cd1Dist - coef) / cd1Dist);
			    
			    int xd = (int)(xd1 * (1 + lambda3) - c.x * lambda3);
			    int yd = (int)(yd1 * (1 + lambda3) - c.y * lambda3);		    
			    
		        newPoint = (GeoPoint) getProjection().fromPixels(xd, yd);
		        
		        optimizeTaskPath.addPoint(newPoint);
			    
			    Log.d(TAG, "old point lat:" + gPoint.getLatitude());
			    Log.d(TAG, "new point lat:" + newPoint.getLatitude());
			    Log.d(TAG, "old point lon:" + gPoint.getLongitude());
			    Log.d(TAG, "new point lon:" + newPoint.getLongitude());
			    Log.d(TAG, "xd:" + xd);
			    Log.d(TAG, "yd:" + yd);
			    Log.d(TAG, "a.x:" + a.x);
			    Log.d(TAG, "a.y:" + a.y);
			}
			
			
			prevPrevPoint = prevPoint;
			prevPoint = gPoint;
			// The pixel radius, not the metre radius, is carried over as r for the next turn.
			prevRadius = pixelRadius;
		}
	}
	
	private double getLatRadius(double dRadius) {
		return dRadius / 40075017 * 360;
	}
	
	/**
	 * Divides the latitude span by the cosine of the latitude scaled by the constant factor;
	 * addOptimizePath uses the result as a longitude offset.
	 */
	private double getLngRadius(double dRadius, double dLat) {
		double latRadius = getLatRadius(dRadius);
		return latRadius / Math.cos(0.01744444444444444444 * dLat);
	}

    /**
     * Does nothing when setTrackCompareInfo has not supplied a view.
     */
    public void updateCompareInfo(String text) {
        if(trackCompareInfo != null) {
            trackCompareInfo.setText(text);
        }
    }
    
    public MapComponents getMapComponents(){
    	return mapComponents;
    }
}
