/*
 * Builds and keeps the osmdroid overlays for one map: the user's own recorded path and position,
 * another user's position, task paths, start and end markers, and a previously recorded track
 * loaded for viewing or comparison. A loaded track comes from the local database, a cached file or
 * the server through AddTrackToMapTask, which parses points off the UI thread and then, on the UI
 * thread, passes each one to addPointToAnotherTrack, widens the shared min/max bounds and places
 * markers. Those points stay in anotherTrackPoints, which initCompare indexes by time offset and
 * cumulative distance so compare can mark where the loaded track was at the current time and how
 * many seconds apart the two are. The Map can be attached before or after a load, because setMap
 * adds the path segments that were created while it was null.
 */
package com.cyrotia;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.cyrotia.model.Point;
import com.cyrotia.model.Track;
import com.cyrotia.model.User;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.ResourceProxy;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.ResourceProxyImpl;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.PathOverlay;
import org.osmdroid.views.overlay.SimpleLocationOverlay;

/**
 * Overlays made in init are never replaced; clear() and clearPreviousTrack() empty them instead.
 */
public class MapComponents {
	
	private Context ctx; 
	private SharedPreferences prefs;
	private DatabaseHelper db;

	private ResourceProxy mResourceProxy;
	private static final String TAG = "MapComponents";

	private PathOverlay pathOverlay;
	private PathOverlay taskPath;
	private PathOverlay optimizeTaskPath;
	private ItemizedIconOverlay pointsOverlay;
	private ItemizedIconOverlay startEndPointOverlay;
	
	private SimpleLocationOverlay mMyLocationOverlay;
	private SimpleLocationOverlay mOtherUserLocationOverlay;
	/**
	 * speedColorArray must hold one more entry than speedRangeArray, because getIndexColor can
	 * return speedRangeArray.length as an index into it.
	 */
	private int[] trackColors;
	private int[] speedRangeArray;
	private String[] speedColorArray;
	
	public static final int DEFAULT_ZOOM = 16;
	public static final int ZOOM_WITHOUT_GPS = 13;
	/**
	 * Starts at DEFAULT_ZOOM and changes only through setLastZoom.
	 */
	private int lastZoom = DEFAULT_ZOOM;
	/**
	 * Set to true after every successful track load.
	 */
	private boolean mapToBounds = false;
	private boolean first = true;

	private IGeoPoint center = null;
	private BoundingBoxE6 bounds = null;
	private Map map = null;
	
	private Activity activity = null;
	
	public MapComponents(Activity activity) {
		this.activity = activity;
		init(activity);
	}
	
	/**
	 * Field initializers declared further down run before the constructor body, so the maps and
	 * lists already exist here, and the isGradient value read below is not overwritten by its
	 * declared default of false.
	 */
	private void init(Context ctx) {
		this.ctx = ctx;
		this.prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		this.db = new DatabaseHelper(this.ctx);
		this.mResourceProxy = new ResourceProxyImpl(ctx);
		this.mMyLocationOverlay = new SimpleLocationOverlay(ctx, this.mResourceProxy);
		this.mOtherUserLocationOverlay = new SimpleLocationOverlay(ctx, mResourceProxy, ctx.getResources().getColor(R.color.selected_track));
		

		this.pathOverlay = new PathOverlay(ctx.getResources().getColor(R.color.tab_active_background), 5, this.mResourceProxy);
		this.taskPath = new PathOverlay(ctx.getResources().getColor(R.color.task_path), 3, this.mResourceProxy);
		this.optimizeTaskPath = new PathOverlay(ctx.getResources().getColor(R.color.red), 3, this.mResourceProxy);
		// Both callbacks return true, so taps and long presses on these markers count as handled.
		this.pointsOverlay = new ItemizedIconOverlay<OverlayItem>(new ArrayList<OverlayItem>(), new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
	            @Override
	            public boolean onItemSingleTapUp(final int index, final OverlayItem item) {
	                return true;
	            }
	            @Override
	            public boolean onItemLongPress(final int index, final OverlayItem item) {
	                return true;
	            }
	        }, mResourceProxy);
		
		this.startEndPointOverlay = new ItemizedIconOverlay<OverlayItem>(new ArrayList<OverlayItem>(), new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
            @Override
            public boolean onItemSingleTapUp(final int index, final OverlayItem item) {
                return true;
            }
            @Override
            public boolean onItemLongPress(final int index, final OverlayItem item) {
                return true;
            }
        }, mResourceProxy);

		trackColors = this.ctx.getResources().getIntArray(R.array.track_colors);
		speedRangeArray = this.ctx.getResources().getIntArray(R.array.speed_range_run);
		speedColorArray = this.ctx.getResources().getStringArray(R.array.speed_colors_run);

		// Read only here, so changing the gradient preference later does not affect this instance.
		isGradient = prefs.getBoolean(this.ctx.getString(R.string.key_track_gradient), Boolean.parseBoolean(this.ctx.getString(R.string.val_track_gradient)));
		
	}
	
	
	/**
	 * doInBackground fills loadedPoints and updates selectedTrack's fields; onPostExecute draws
	 * the points and reports to the activity. The result is false when the track is null, the
	 * response starts with ERROR, or parsing throws.
	 */
	private class AddTrackToMapTask extends AsyncTask<String, Void, Boolean> {
		
		private Track selectedTrack;
		private User user;
		private String response = null;
		private GeoPoint firstPoint= null;
		private boolean mapToTrackBounds = false;
		private String minId = null;
		private ArrayList<PathOverlay> cylinders= new ArrayList<PathOverlay>();
		/**
		 * Points read in the background; onPostExecute draws them on the UI thread, where the map
		 * and the shared points, bounds and last point are changed.
		 */
		private ArrayList<Point> loadedPoints = new ArrayList<Point>();
		
		public AddTrackToMapTask (Track selectedTrack, User user) {
			init(selectedTrack, user, false);
		}
		public AddTrackToMapTask (Track selectedTrack, User user, boolean mapToTrackBounds) {
			init(selectedTrack, user, mapToTrackBounds		);
		}

		private void init (Track selectedTrack, User user, boolean mapToTrackBounds) {
			this.selectedTrack = selectedTrack;
			this.user = user;
			this.mapToTrackBounds = mapToTrackBounds;
		}
		
		@Override
		protected Boolean doInBackground(String... urls) {

			boolean result = true;

			boolean isFileLoaded = true;
			
			// A negative id selects a track stored in the local log table; no JSON is read, so
			// response and minId stay null, the end marker is drawn and no task is added to the
			// map.
			if (selectedTrack == null) 
			{
				return false;
			} else if (selectedTrack.getIdTrack() < 0) {
				getLocalTrack(selectedTrack.getIdTrack());
				return true;
			} else {
				// The cached file named after the track id is tried first; only on a miss is the
				// server asked, and isFileLoaded false lets the new response be cached below.
				response = Utils.fromFile ("" + selectedTrack.getIdTrack(), ctx);
				if (response == null) {
					isFileLoaded = false;
					response = ServerAPI.getTrack (ctx, user, "" +  selectedTrack.getIdTrack());
				}		
			}

			if (response.startsWith("ERROR"))
				return false;
			
			JSONObject json;
			try {
				json = new JSONObject(response);
				JSONArray points = json.getJSONArray("aPoints");
				// Each point array holds latitude, longitude, altitude (stored in both the
				// GeoPoint and the Point), a long time, an int passed to the Point constructor,
				// and speed, at indexes 0 to 5.
				for (int i=0; i< points.length(); i++) {
					JSONArray joPoint = points.getJSONArray(i);
					double lastLat = joPoint.getDouble(0);
					double lastLon = joPoint.getDouble(1);
					GeoPoint point = new GeoPoint(lastLat, lastLon);
					point.setAltitude(joPoint.getInt(2));
					Point p = new Point (point, joPoint.getLong(3), joPoint.getInt(4));
					p.setSpeed(joPoint.getDouble(5));
					p.setAlt(joPoint.getInt(2));
					loadedPoints.add(p);
					
					// The first point in response order becomes the start marker position.
					if (firstPoint == null)
						firstPoint = point;

				}

				// When min_id is present it is handed to the activity callback, the response is
				// not cached, and onPostExecute leaves out the end marker.
				if (!json.isNull("min_id"))
					minId = json.getString("min_id");
				else {
					if (!isFileLoaded) {
						// cache the downloaded track, dropping the oldest cached file when there are too many
						File lfiles[] = ctx.getFilesDir().listFiles();
						// The two coordinate log files are skipped. With 11 other files,
						// countFiles is 11, the one with the smallest lastModified is deleted and
						// the new file is written, leaving 11; with 10 nothing is deleted.
						int countFiles = 0;
						long lastModified = Long.MAX_VALUE;					
						String fileName = null; 
						for (File f : lfiles) {
							if (f.getName().equals("coords.log") || f.getName().equals("coords_reserve.log"))
								continue;
							if (lastModified > f.lastModified()) {
								lastModified = f.lastModified();
								fileName = f.getName();
							}
							countFiles ++;
						}
						if (countFiles > 10) {
							ctx.deleteFile(fileName);
						}

						Utils.toFile("" + selectedTrack.getIdTrack(), response, ctx);
					}
				}

				// The track summary is copied into the caller's Track object. A missing key throws
				// JSONException and makes the result false, but points parsed before it stay in
				// loadedPoints and are still drawn.
				JSONObject aTrack = json.getJSONObject("aTrack");
				selectedTrack.setIdTrack(aTrack.getInt("id_track"));
				selectedTrack.setType(aTrack.getString("type"));
				selectedTrack.setTime(aTrack.getInt("time"));
				selectedTrack.setDistance((float)aTrack.getDouble("distance"));
				selectedTrack.setSpAvg(aTrack.getDouble("sp_avg"));
				selectedTrack.setSpMax(aTrack.getDouble("sp_max"));
				selectedTrack.setVarMin((float)aTrack.getDouble("var_min"));
				selectedTrack.setVarMax((float)aTrack.getDouble("var_max"));
				selectedTrack.setAccess(aTrack.getInt("access"));
				selectedTrack.setCardio(aTrack.getInt("cardio")==0 ? false : true);
				selectedTrack.setDtStart(aTrack.getString("dt_start"));
				selectedTrack.setAvgHR(aTrack.getInt("hr_avg"));
				selectedTrack.setMaxHR(aTrack.getInt("hr_max"));
				selectedTrack.setOnline(aTrack.getBoolean("status"));
				if (!aTrack.isNull("description"))
           			selectedTrack.setDescription(aTrack.getString("description"));
				
			} catch (JSONException e) {
				Log.d(TAG, "JSONException: ", e);
				result = false;
			} catch (Exception e) {				
				Log.d(TAG, "Exception: ", e);
				result = false;				
			}

			return result;
		}

		/**
		 * Reads the rows for one track id from the log table by column position, on the background
		 * thread, in the order the query returns them.
		 */
		private void getLocalTrack(int idTrack) {
			String sql = "select * from log where id_track = ? ";
			Cursor cursor = db.getReadableDatabase().rawQuery(sql, new String[] {"" + idTrack});
    		while (cursor.moveToNext()) {
    			
    			double lastLat = cursor.getDouble(3); 
				double lastLon = cursor.getDouble(2);
				GeoPoint point = new GeoPoint(lastLat, lastLon);
				point.setAltitude(cursor.getInt(4));
				Point p = new Point (point, cursor.getLong(7), cursor.getInt(6));
				p.setSpeed(cursor.getDouble(5));
				p.setAlt(cursor.getInt(4));
				loadedPoints.add(p);
				
				if (firstPoint == null)
					firstPoint = point;
    			
    		}
    		cursor.close();			
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// Runs on the UI thread and draws every loaded point whatever the result.
			// lastAnotherPoint is updated only after addPointToAnotherTrack, so inside that call
			// it still holds the previous point, which joins gradient segments.
			for (Point p : loadedPoints) {
				addPointToAnotherTrack(p);
				double lastLat = p.getPoint().getLatitude();
				double lastLon = p.getPoint().getLongitude();
				if (lastLat < minLat)
					minLat = lastLat;
				if (lastLon < minLon)
					minLon = lastLon;
				if (lastLat > maxLat)
					maxLat = lastLat;
				if (lastLon > maxLon)
					maxLon = lastLon;
				lastAnotherPoint = p.getPoint();
			}
			if (result) {
				double north = maxLat; 
				double east = maxLon; 
				double south = minLat;
				double west = minLon; 
				// BoundingBoxE6 takes its edges in the order north, east, south, west.
				BoundingBoxE6 bb = new BoundingBoxE6(north, east, south, west);

				if (mapToTrackBounds) {
					setCenter(new GeoPoint((north + south)/2, (east + west)/2));
					setBounds(bb);
					if (map != null) {
						map.zoomToBoundingBox(bb);
						// After fitting the box, the view zooms in two more levels.
						map.getController().setZoom(map.getZoomLevel() + 2);
						if (response != null) 
							map.addTaskToMap(response);
						map.invalidate();
					}
				}
				
				mapToBounds = true;
				
				// firstPoint stays null when this load found no points, so no markers are placed.
				if (firstPoint != null && lastAnotherPoint != null) {
					// On a reload of the same track the existing marker overlay is emptied and
					// reused instead of adding a second one.
					ItemizedIconOverlay pointsOverlay = pointsOverlays.get(selectedTrack);
					if (pointsOverlay != null) {
						pointsOverlay.removeAllItems();
					} else {
						pointsOverlay = new ItemizedIconOverlay<OverlayItem>(new ArrayList<OverlayItem>(), new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
				            @Override
				            public boolean onItemSingleTapUp(final int index, final OverlayItem item) {
				                return true;
				            }
				            @Override
				            public boolean onItemLongPress(final int index, final OverlayItem item) {
				                return true;
				            }
				        }, mResourceProxy);
						pointsOverlays.put(selectedTrack, pointsOverlay);
						// add points overlay to the map
						if (map != null)
							map.getOverlays().add(pointsOverlay);
					} 
					
					
					ArrayList<OverlayItem> items = new ArrayList<OverlayItem>();
					OverlayItem startItem = new OverlayItem("", "", firstPoint);
                	Drawable marker = ctx.getResources().getDrawable(R.drawable.start);
            		startItem.setMarker(marker);
                	items.add(startItem);
                	
                	if (minId == null) {
	                	OverlayItem endItem = new OverlayItem("", "", lastAnotherPoint);
	                	marker = ctx.getResources().getDrawable(R.drawable.end);
	            		endItem.setMarker(marker);
		            	items.add(endItem);                		
                	}
                	
					pointsOverlay.addItems(items);
					
				}
				
			}

			
			// The activity is told on failure too, with the result, minId (null unless the server
			// sent one) and the last drawn point.
			if (activity != null && MapComponentsInterface.class.isAssignableFrom(activity.getClass())) {
				MapComponentsInterface mapComponentsInterface = (MapComponentsInterface) activity;
				Log.d(TAG, "min id: " + minId);
				mapComponentsInterface.afterLoadTrack (result, minId, lastAnotherPoint);
			}
			
		}
		

		
	}

	
	/**
	 * From Honeycomb on, execute() runs tasks one at a time, so the thread-pool executor lets this
	 * load run alongside other tasks.
	 */
	public void addTrack (Track selectedTrack, User user, boolean mapToTrackBounds) {
		
		this.trackForCompare = selectedTrack;
		AsyncTask<String, Void, Boolean> task = new AddTrackToMapTask(selectedTrack, user, mapToTrackBounds);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else 
			task.execute();
	}
	
	private HashMap<Track, PathOverlay> anotherTracks = new HashMap<Track, PathOverlay>();
	/**
	 * One start/end marker overlay per loaded Track.
	 */
	private HashMap<Track, ItemizedIconOverlay> pointsOverlays = new HashMap<Track, ItemizedIconOverlay>();
	/**
	 * Every path segment made by addPointToAnotherTrack, so clear() can empty them and setMap can
	 * attach them.
	 */
	private ArrayList<PathOverlay> anotherTrackPaths = new ArrayList<PathOverlay>();

	private PathOverlay lastAnotherTrack;
	private GeoPoint lastAnotherPoint;
	/**
	 * -1 means no segment has been drawn yet; clear() resets both indexes.
	 */
	private int colorIndex = -1;
	private int prevColorIndex = -1;

	
	public SimpleLocationOverlay getLocationOverlay() {
		return mMyLocationOverlay;
	}

	public SimpleLocationOverlay getOtherUserLocationOverlay() {
		return mOtherUserLocationOverlay;
	}

	public GeoPoint getAnotherTrackLastPoint() {
		return lastAnotherPoint;
	}
	
	public PathOverlay getTaskPath() {
		return taskPath;
	}

	public PathOverlay getOptimizeTaskPath() {
		return optimizeTaskPath;
	}
	
	private boolean isGradient = false;

	public ArrayList<Point> getAnotherTrackPoints() {
		return anotherTrackPoints;
	}

	private boolean start = false;
	
	/**
	 * Every point of the loaded track in drawing order; initCompare builds its indexes from this
	 * list.
	 */
	private ArrayList<Point> anotherTrackPoints = new ArrayList<Point>();
	private ArrayList<Point> trackPoints = new ArrayList<Point>();
	
	private boolean isCompare = false;
	
	private HashMap<String, PathOverlay> friendPaths = new HashMap<String, PathOverlay>();

	/**
	 * Key names of the aTrack object in a track response.
	 */
	public static final String JSON_TRACK_ID = "id_track";
	public static final String JSON_TRACK_TYPE = "type";
	public static final String JSON_TRACK_TIME = "time";
	public static final String JSON_TRACK_DISTANCE = "distance";
	public static final String JSON_TRACK_SP_AVG = "sp_avg";
	public static final String JSON_TRACK_SP_MAX = "sp_max";
	public static final String JSON_TRACK_VAR_MIN = "var_min";
	public static final String JSON_TRACK_VAR_MAX = "var_max";
	public static final String JSON_TRACK_ACCESS = "access";
	public static final String JSON_TRACK_CARDIO = "cardio";
	public static final String JSON_TRACK_DT_START = "dt_start";
	public static final String JSON_TRACK_HR_AVG = "hr_avg";
	public static final String JSON_TRACK_HR_MAX = "hr_max";
	public static final String JSON_TRACK_STATUS = "status";
	public static final String JSON_TRACK_WEIGHT = "weight";
	public static final String JSON_TRACK_CALORIES = "calories";
	public static final String JSON_TRACK_DESCRIPTION = "description";

	
	public PathOverlay getTrack() {
		return pathOverlay;
	}

	public ItemizedIconOverlay getPointsOverlay() {
		return pointsOverlay;
	}
	public ItemizedIconOverlay getStartPointOverlay() {
		return startEndPointOverlay;
	}

	public boolean isMapToBounds() {
		return mapToBounds;
	}

	public void setMapToBounds(boolean mapToBounds) {
		this.mapToBounds = mapToBounds;
	}

	
	public ResourceProxy getResourceProxy() {
		return mResourceProxy;
	}

	public int getLastZoom() {
		return lastZoom;
	}

	public void setLastZoom(int lastZoom) {
		this.lastZoom = lastZoom;
	}

	public boolean isFirst() {
		return first;
	}

	public void setFirst(boolean first) {
		this.first = first;
	}

	
	public IGeoPoint getCenter() {
		return center;
	}
	public void setCenter(IGeoPoint center) {
		this.center = center;
	}
	
	
	public enum MapMode {
		DEFAULT_MODE,
		CENTER_MODE,
		HEADING_MODE
	}

	private MapMode mapMode = MapMode.CENTER_MODE;
	
	public MapMode getMapMode() {
		return mapMode;
	}
	public void setMapMode(MapMode mapMode) {
		this.mapMode = mapMode;
	}

	/**
	 * Empties the loaded track's segments but keeps their overlays in anotherTrackPaths; with
	 * lastAnotherTrack null the next added point starts a new segment.
	 */
	public void clear() {
		if (pointsOverlay != null)
			pointsOverlay.removeAllItems();
		for (PathOverlay pOverlay : anotherTrackPaths) {
			pOverlay.clearPath();
		}
		lastAnotherPoint = null;
		lastAnotherTrack = null;
		anotherTrackPoints.clear();
		colorIndex = -1;
		prevColorIndex = -1;
	}

	/**
	 * Clears only the user's own recording overlays and the shared start/end markers, and sets
	 * start back to false.
	 */
	public void clearPreviousTrack() {
		if (pathOverlay != null)
			pathOverlay.clearPath();
		if (startEndPointOverlay != null)
			startEndPointOverlay.removeAllItems();
		if (taskPath != null)
			taskPath.clearPath();
		if (optimizeTaskPath != null)
			optimizeTaskPath.clearPath();
		start = false;
	}
	
	public boolean isStart() {
		return start;
	}
	public void setStart(boolean start) {
		this.start = start;
	}

	/**
	 * In gradient mode a new segment starts whenever the speed band changes: with ranges {5, 10},
	 * speeds 3, 4, 7 give indexes 0, 0, 1, so the third point opens a second path that begins at
	 * the second point.
	 */
	public void addPointToAnotherTrack (Point p) {
		anotherTrackPoints.add(p);
		int color;
		if (isGradient) {
			// start a new segment whenever the speed color changes
			colorIndex = getIndexColor (p.getSpeed());
			if (lastAnotherTrack == null || colorIndex != prevColorIndex) {
				// colorIndex can equal speedRangeArray.length, the last color entry.
				color = Color.parseColor(speedColorArray[colorIndex]);
				lastAnotherTrack = new PathOverlay(color, 5, mResourceProxy);
				if (map != null)
					map.getOverlays().add(lastAnotherTrack);
				anotherTrackPaths.add(lastAnotherTrack);
				// Starting the new segment at the previous point keeps the colored pieces joined.
				if (lastAnotherPoint != null) {
					lastAnotherTrack.addPoint(lastAnotherPoint);
				}
			}
			prevColorIndex = colorIndex;
		} else {
			if (lastAnotherTrack == null) {
				lastAnotherTrack = new PathOverlay(ctx.getResources().getColor(R.color.selected_track), 5, mResourceProxy);
				if (map != null)
					map.getOverlays().add(lastAnotherTrack);
				anotherTrackPaths.add(lastAnotherTrack);
			}
			
		}
		// In both modes the point is appended to the current segment.
		lastAnotherTrack.addPoint(p.getPoint());
	}
	
    /**
     * Returns the first index whose bound is above the speed. With ranges {5, 10, 15}, speed 7
     * gives 1, speed 5 gives 1 and speed 20 gives 3.
     */
    private int getIndexColor (double speed) {
    	for (int i = 0; i<speedRangeArray.length; i++) {
    		if (speed < speedRangeArray[i]) 
    			return i;
    	}
    	return speedRangeArray.length;
	}
    
	
	public void changeUserLocation (Location loc, float speed, boolean isLogging) {
		
		// A null location is ignored.
		if (loc != null) {
			GeoPoint gPoint = new GeoPoint(loc);
			changeUserLocation(gPoint, speed, isLogging);
		}
	}

	public void changeUserLocation (GeoPoint gPoint, float speed, boolean isLogging) {
		getLocationOverlay().setSpeed(speed);
		getLocationOverlay().setLocation(gPoint);
		// The position becomes part of the user's own path only while logging.
		if (isLogging) 
			getTrack().addPoint(gPoint);
		
	}

	public void changeOtherUserLocation (GeoPoint gPoint, float speed, boolean isLogging) {
		getOtherUserLocationOverlay().setSpeed(speed);
		getOtherUserLocationOverlay().setLocation(gPoint);
	}

	
	
	/**
	 * The marker goes at the first point of the user's own path, not at loc, and nothing happens
	 * while that path is empty.
	 */
	public void setStartPoint(Location loc) {
		IGeoPoint firstPoint = getTrack().getFirstPoint();
		if (firstPoint != null) {
			OverlayItem startItem = new OverlayItem("", "", (GeoPoint)firstPoint);
			Drawable marker = ctx.getResources().getDrawable(R.drawable.start);
			startItem.setMarker(marker);
			startEndPointOverlay.addItem(startItem);
			start = true;
		}
	}

	public void setEndPoint() {
		if (getTrack().getLastPoint() != null) {
	        OverlayItem endItem = new OverlayItem("", "", (GeoPoint)getTrack().getLastPoint());
        	Drawable marker = ctx.getResources().getDrawable(R.drawable.end);
        	endItem.setMarker(marker);
        	startEndPointOverlay.addItem(endItem);
        }
	}
	
	/**
	 * Needs at least one point added since the last clear(), since lastAnotherTrack is null before
	 * that. In gradient mode the last segment's last point is the last point added.
	 */
	public void setEndPointForAnotherTrack() {
		if (lastAnotherTrack.getLastPoint() != null) {
	        OverlayItem endItem = new OverlayItem("", "", (GeoPoint)lastAnotherTrack.getLastPoint());
        	Drawable marker = ctx.getResources().getDrawable(R.drawable.end);
        	endItem.setMarker(marker);
        	startEndPointOverlay.addItem(endItem);
        }
	}

	/**
	 * Keyed by each point's time offset from the first loaded point, so compare() can only
	 * find a point when curTrackTime is an exact key.
	 */
	private HashMap<Long, Point> trackPointsForCompare = new HashMap<Long, Point>();
	private HashMap<Float, Point> trackPointsForCompareByDistance = new HashMap<Float, Point>();
	/**
	 * Time of the loaded track's first point; every key in trackPointsForCompare is relative to
	 * it.
	 */
	private long compareTrackStartDt = 0;
	private Track trackForCompare = null;
	
	/**
	 * Must run after a track has loaded and before compare. Example: points with times 1000, 1001
	 * and 1003 get keys 0, 1 and 3; the first point's distance is 0, since it is measured to
	 * itself, and each later one adds its distance from the previous point.
	 */
	public void initCompare() {
		
		trackPointsForCompare.clear();
		trackPointsForCompareByDistance.clear();
		if (anotherTrackPoints == null || anotherTrackPoints.size() == 0)
			return;
		compareTrackStartDt = anotherTrackPoints.get(0).getDt();
		float sumDist = 0;
		Point prevPoint = anotherTrackPoints.get(0);
		for (Point p : anotherTrackPoints) {
			
			// A later point with the same offset replaces the earlier one.
			trackPointsForCompare.put(p.getDt() - compareTrackStartDt, p);
			sumDist += prevPoint.getPoint().distanceTo(p.getPoint());
			p.setDist(sumDist);
			prevPoint = p;
		}
	}
	
	private ItemizedIconOverlay currentLocationCompareTrackOverlay;
	
	/**
	 * Nothing is drawn unless some point has exactly curTrackTime as its key and a map is
	 * attached. The previous marker overlay is removed first, so only one compare marker is ever
	 * shown.
	 */
	public void compare(long curTrackTime, float curTrackDist) {
		Point p = trackPointsForCompare.get(curTrackTime);
  		if (p == null)
  			return;
  		
  		if (map == null) 
  			return;
		if (currentLocationCompareTrackOverlay != null) {
			map.getOverlays().remove(currentLocationCompareTrackOverlay);
		}
		GeoPoint aTrackLocation = p.getPoint();
		OverlayItem myLocationOverlayItem = new OverlayItem("", "", aTrackLocation);
		Drawable myCurrentLocationMarker = ctx.getResources().getDrawable(R.drawable.sel_track_red_small);
		myLocationOverlayItem.setMarker(myCurrentLocationMarker);
		ArrayList<OverlayItem> items = new ArrayList<OverlayItem>();
		items.add(myLocationOverlayItem);
		currentLocationCompareTrackOverlay = new ItemizedIconOverlay<OverlayItem>(items, new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
            @Override
            public boolean onItemSingleTapUp(final int index, final OverlayItem item) {
                return true;
            }
            @Override
            public boolean onItemLongPress(final int index, final OverlayItem item) {
                return true;
            }
        }, mResourceProxy);
		
		
		// If the compared track is ahead at this time, search backwards in time, otherwise
		// forwards. Example: at key 100 the current distance is 500 and the compared distance is
		// 520, so the search steps to 99, 98, and so on; if the compared distance first drops
		// below 500 at 97, timeDiff is 3.
		int i = 0;
		int sign = 1;
		// Equal distances search forwards.
		if (curTrackDist < p.getDist()) {
			sign = -1;
		} 
		// Stays 0 when the search gives up. Since both directions multiply by sign, timeDiff is
		// never negative and does not show which track is ahead.
		long timeDiff = 0;
		long time = curTrackTime + sign * 1;
		// step through the compared track in time until it passes the current distance;
		// give up after more than 50 consecutive missing seconds
		do {
			Point comparePoint = null;
			comparePoint = trackPointsForCompare.get(time);
	  		// i counts consecutive offsets with no point and resets when one is found; running
	  		// past either end of the track only yields misses, so the loop always ends.
	  		if (comparePoint == null) {
	  			i++;
	  		} else {
	  			i=0;
	  			if (sign* curTrackDist < sign* comparePoint.getDist()) {
	  				timeDiff = (time - curTrackTime) * sign;
	  				break;
	  			}
	  		}
	  		time += (sign * 1);			
		} while (i <= 50); 
		Log.d ("compare", "difftt2 = " + timeDiff);
  		map.updateCompareInfo(timeDiff + " s.");
		map.getOverlays().add(currentLocationCompareTrackOverlay);
		map.invalidate();

	}
	
    /**
     * Values outside valid coordinates, so the first real point replaces each of them; maxLat
     * still at -91 means no point has been loaded.
     */
    double minLat = 91d;
    double minLon = 181d;
    double maxLat = -91d;
    double maxLon = -181d;
	
	/**
	 * Fits the map to every loaded point. Example: latitudes 10 to 12 and longitudes 20 to 24 give
	 * the center (11, 22).
	 */
	public void toTrackBounds() {
		
		double north = maxLat; 
		double east = maxLon; 
		double south = minLat;
		double west = minLon;
		
		if (maxLat != -91d) {
			BoundingBoxE6 bb = new BoundingBoxE6(north, east, south, west);
			setCenter(new GeoPoint((north + south)/2, (east + west)/2));
			setBounds(bb);

			if (map != null) {
				map.zoomToBoundingBox(bb);
				map.invalidate();
			}

		}
	}
	
	public void setBounds(BoundingBoxE6 bounds) {
		this.bounds = bounds;
	}
	public BoundingBoxE6 getBounds() {
		return this.bounds;
	}
	/**
	 * The attached map is used by loads, compare and new segments; while it is null they skip
	 * drawing on it.
	 */
	public void setMap(Map map) {
		this.map = map;
		// an old track loaded before the map was shown is drawn on it now
		if (map != null)
			map.getOverlays().addAll(anotherTrackPaths);
	}
	
}
