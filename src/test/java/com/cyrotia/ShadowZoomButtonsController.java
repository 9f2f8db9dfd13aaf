package com.cyrotia;

import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host side: the framework's ZoomButtonsController has no controls under Robolectric, so the zoom
 * button updates that osmdroid's MapView makes on every zoom change do nothing here.
 */
@Implements(ZoomButtonsController.class)
public class ShadowZoomButtonsController {
	@Implementation
	protected void setZoomInEnabled(boolean enabled) {
	}

	@Implementation
	protected void setZoomOutEnabled(boolean enabled) {
	}

	@Implementation
	protected void setZoomSpeed(long speed) {
	}

	@Implementation
	protected void setVisible(boolean visible) {
	}
}
