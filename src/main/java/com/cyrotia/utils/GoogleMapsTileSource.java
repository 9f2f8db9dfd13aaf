package com.cyrotia.utils;

import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;

/**
 * Google tiles: the base URL already carries the layer ("...vt/lyrs=m"), the tile is given by the
 * x, y and z query parameters.
 */
public class GoogleMapsTileSource extends OnlineTileSourceBase {

	public GoogleMapsTileSource(String name, ResourceProxy.string resourceId, int zoomMinLevel, int zoomMaxLevel,
			int tileSizePixels, String imageFilenameEnding, String[] baseUrls) {
		super(name, resourceId, zoomMinLevel, zoomMaxLevel, tileSizePixels, imageFilenameEnding, baseUrls);
	}

	@Override
	public String getTileURLString(MapTile tile) {
		return getBaseUrl() + "&x=" + tile.getX() + "&y=" + tile.getY() + "&z=" + tile.getZoomLevel();
	}
}
