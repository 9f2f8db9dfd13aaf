// Stand-in for the app's own build of osmdroid's PathOverlay (the served osmdroid 4.3 lacks
// getFirstPoint/getLastPoint): a polyline of geo points drawn in one colour and width.
package org.osmdroid.views.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import org.osmdroid.ResourceProxy;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;

import java.util.ArrayList;
import java.util.List;

public class PathOverlay extends Overlay {
	protected Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final ArrayList<IGeoPoint> mPoints = new ArrayList<IGeoPoint>();

	public PathOverlay(int color, Context ctx) {
		super(ctx);
		init(color, 2.0f);
	}

	public PathOverlay(int color, ResourceProxy proxy) {
		this(color, 2.0f, proxy);
	}

	public PathOverlay(int color, float width, ResourceProxy proxy) {
		super(proxy);
		init(color, width);
	}

	private void init(int color, float width) {
		mPaint.setColor(color);
		mPaint.setStrokeWidth(width);
		mPaint.setStyle(Paint.Style.STROKE);
	}

	public Paint getPaint() {
		return mPaint;
	}

	public synchronized void clearPath() {
		mPoints.clear();
	}

	public synchronized void addPoint(IGeoPoint point) {
		mPoints.add(point);
	}

	public void addPoint(int latitudeE6, int longitudeE6) {
		addPoint(new GeoPoint(latitudeE6, longitudeE6));
	}

	public synchronized void addPoints(List<? extends IGeoPoint> points) {
		mPoints.addAll(points);
	}

	public synchronized int getNumberOfPoints() {
		return mPoints.size();
	}

	public synchronized IGeoPoint getFirstPoint() {
		return mPoints.isEmpty() ? null : mPoints.get(0);
	}

	public synchronized IGeoPoint getLastPoint() {
		return mPoints.isEmpty() ? null : mPoints.get(mPoints.size() - 1);
	}

	@Override
	protected synchronized void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow || mPoints.size() < 2) {
			return;
		}
		Projection projection = mapView.getProjection();
		Path path = new Path();
		Point screen = new Point();
		for (int i = 0; i < mPoints.size(); i++) {
			projection.toPixels(mPoints.get(i), screen);
			if (i == 0) {
				path.moveTo(screen.x, screen.y);
			} else {
				path.lineTo(screen.x, screen.y);
			}
		}
		canvas.drawPath(path, mPaint);
	}
}
