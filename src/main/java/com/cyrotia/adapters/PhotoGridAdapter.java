/*
 * Shows a list of TrackPhoto items as square centre-cropped thumbnails through the shared
 * ImageLoader singleton. The constructor initialises the loader if that has not happened yet,
 * builds one set of display options with memory and disk caching, and fixes the side length once.
 * getView then turns each photo's file URL into a URI the loader accepts and hands it over with
 * those options.
 */
package com.cyrotia.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.cyrotia.R;
import com.cyrotia.model.TrackPhoto;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.List;

/**
 * Square thumbnails of a track's photos, a third of the screen wide (the grid is one row of that
 * height). Local files (picked images) and server URLs are both loaded through ImageLoader.
 */
public class PhotoGridAdapter extends BaseAdapter {

	private final List<TrackPhoto> photos;
	private final Context context;
	private final ImageLoader imageLoader = ImageLoader.getInstance();
	private final DisplayImageOptions options;
	private final int side;

	public PhotoGridAdapter(List<TrackPhoto> photos, Context context) {
		this.photos = photos;
		this.context = context;
		// The loader is a process-wide singleton that is initialised only once, so it is set up
		// here only when nothing has done it yet.
		if (!imageLoader.isInited()) {
			imageLoader.init(ImageLoaderConfiguration.createDefault(context.getApplicationContext()));
		}
		options = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.ic_empty).showImageOnFail(R.drawable.ic_error)
				.cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();
		// A third of the screen width in pixels, the same for every cell.
		side = context.getResources().getDisplayMetrics().widthPixels / 3;
	}

	@Override
	public int getCount() {
		return photos.size();
	}

	@Override
	public TrackPhoto getItem(int position) {
		return photos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reused cells keep their size and scale type; only new ones set them.
		ImageView image = (ImageView) convertView;
		if (image == null) {
			image = new ImageView(context);
			image.setLayoutParams(new AbsListView.LayoutParams(side, side));
			image.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}
		String url = getItem(position).getFileUrl();
		if (url != null && url.startsWith("/")) {
			url = "file://" + url;
		}
		imageLoader.displayImage(url, image, options);
		return image;
	}
}
