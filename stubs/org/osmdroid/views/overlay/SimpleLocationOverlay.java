// Stand-in for the app's own build of osmdroid's SimpleLocationOverlay (the served osmdroid 4.3
// lacks the colour, speed and heading): the position drawn as a dot, with an arrow along the
// heading while moving.
package org.osmdroid.views.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import org.osmdroid.ResourceProxy;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

public class SimpleLocationOverlay extends Overlay {
	protected final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	protected GeoPoint mLocation;
	private float mSpeed;
	private float mHeading;

	public SimpleLocationOverlay(Context ctx, ResourceProxy proxy) {
		this(ctx, proxy, Color.BLUE);
	}

	public SimpleLocationOverlay(Context ctx, ResourceProxy proxy, int color) {
		super(proxy);
		mPaint.setColor(color);
	}

	public void setLocation(GeoPoint location) {
		mLocation = location;
	}

	public GeoPoint getMyLocation() {
		return mLocation;
	}

	public void setSpeed(float speed) {
		mSpeed = speed;
	}

	public void setHeading(float heading) {
		mHeading = heading;
	}

	@Override
	protected void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow || mLocation == null) {
			return;
		}
		Point p = mapView.getProjection().toPixels(mLocation, null);
		canvas.drawCircle(p.x, p.y, 10, mPaint);
		if (mSpeed > 0) {
			Path arrow = new Path();
			arrow.moveTo(0, -30);
			arrow.lineTo(10, -8);
			arrow.lineTo(-10, -8);
			arrow.close();
			canvas.save();
			canvas.translate(p.x, p.y);
			canvas.rotate(mHeading);
			canvas.drawPath(arrow, mPaint);
			canvas.restore();
		}
	}
}
