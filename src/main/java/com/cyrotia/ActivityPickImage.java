/*
 * Lets the user pick several images from the device's external media store and returns their file
 * paths. onCreate reads the DATA column of every image, sorted by TITLE descending, into an array
 * and hands it to ImagePickAdapter, which draws each path as a thumbnail with a checkbox. Each tap
 * flips the adapter's boolean for that row and mirrors the change in checkedImagesPath, and that
 * list also decides whether the open menu item is shown. Choosing a menu item while at least one
 * path is checked returns the paths under ACTIVITY_RESULT_KEY and closes the screen.
 */
package com.cyrotia;

import android.content.CursorLoader;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;

import com.cyrotia.utils.ScreenUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.List;

public class ActivityPickImage extends CyrotiaActionBarActivity implements AdapterView.OnItemClickListener {

	final String TAG = "ActivityPickImage";

	private GridView gridView;
	private ImagePickAdapter adapter;

	private ImageLoader imageLoader;
	private DisplayImageOptions options;

	/**
	 * Every image row in the external media store is queried, so the grid lists each image the
	 * provider reports there.
	 */
	final Uri sourceUri = android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

	// List with selected items
	List<String> checkedImagesPath = new ArrayList<String>();

	// Result code returned to the caller
	private final static int PICK_IMAGE = 22;

	private MenuItem menuItemOpen;

	public static final String ACTIVITY_RESULT_KEY = "activity.pick.image.result.key";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_pick_activity);

		gridView = (GridView) findViewById(R.id.gridViewImagePick);

		// Get all images path
		String[] projection = { MediaStore.Images.ImageColumns.DATA };

		// loadInBackground runs the query right here on the calling thread, so onCreate waits
		// until the whole cursor is ready.
		CursorLoader cursorLoader = new CursorLoader(this, sourceUri, projection, null, null, MediaStore.Images.ImageColumns.TITLE + " DESC");
		Cursor cursor = cursorLoader.loadInBackground();

		// Row i of the cursor becomes element i of the array, so grid positions follow the TITLE
		// descending order of the query.
		String[] imagePathArray = new String[cursor.getCount()];

		int columnIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);

		for (int i = 0; i < cursor.getCount(); i++) {
			cursor.moveToPosition(i);
			imagePathArray[i] = cursor.getString(columnIndex);
		}
		cursor.close();
		adapter = new ImagePickAdapter(imagePathArray);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(this);

		imageLoader = ImageLoader.getInstance();

		options = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.ic_empty).showImageOnFail(R.drawable.ic_error).cacheInMemory(true).bitmapConfig(Bitmap.Config.RGB_565).build();
		// The loader is set up before onCreate returns, and the grid only calls getView, which
		// uses displayImage, once it is laid out after that.
		imageLoader.init(ImageLoaderConfiguration.createDefault(this));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_activity_pick_image, menu);
		menuItemOpen = menu.findItem(R.id.openImage);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any menu item, not only the open item, does nothing while no image is checked.
		if (checkedImagesPath.size() == 0) {
			return false;
		}
		else {
			Intent result = new Intent();
			String[] checkedImagesArray = new String[checkedImagesPath.size()];
			for (int i = 0; i < checkedImagesPath.size(); i++) {
				checkedImagesArray[i] = checkedImagesPath.get(i);
			}
			result.putExtra(ACTIVITY_RESULT_KEY, checkedImagesArray);
			// PICK_IMAGE is sent as the result code, so the caller has to compare against this
			// value rather than RESULT_OK.
			setResult(PICK_IMAGE, result);
			finish();
			return true;
		}

	}

	public class ViewHolder {
		CheckBox checkBox;
		ImageView imageView;
		String imagePath;
		int position;
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

		// Toggles the row's flag first; the new value then decides whether the row's path is added
		// to or removed from checkedImagesPath.
		adapter.getCheckedItems()[position] = !adapter.getCheckedItems()[position];
		ViewHolder vh = (ViewHolder) view.getTag();

		if (adapter.getCheckedItems()[position]) {
			checkedImagesPath.add(vh.imagePath);
		}
		else {
			// List.remove(Object) drops only the first equal path, which matches the single add
			// done when the flag went true.
			checkedImagesPath.remove(vh.imagePath);
		}
		initMenuItem((checkedImagesPath.size() > 0) ? true : false);

		// Redraws the rows so each checkbox is set again from checkedItems.
		adapter.notifyDataSetChanged();
	}

	private void initMenuItem(boolean visibilityMenuItem) {
		menuItemOpen.setVisible(visibilityMenuItem);
	}

	public class ImagePickAdapter extends BaseAdapter {

		private String[] imagesPath;
		private boolean[] checkedItems;

		private int imageViewSide;

		LayoutInflater inflater = getLayoutInflater();

		public ImagePickAdapter(String[] imagesPath) {
			this.imagesPath = imagesPath;
			// Parallel to imagesPath: checkedItems[i] holds the checked state of imagesPath[i],
			// and every entry starts false.
			this.checkedItems = new boolean[imagesPath.length];
			// Each thumbnail side is one third of the screen width, for example 360 px on a 1080
			// px wide screen.
			imageViewSide = ScreenUtils.getXScreenSize(ActivityPickImage.this) / 3;
		}

		public boolean[] getCheckedItems() {
			return checkedItems;
		}

		@Override
		public int getCount() {
			return imagesPath.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// convertView is ignored, so every call inflates a new row and builds a new ViewHolder
			// for that position.
			View v = inflater.inflate(R.layout.item_grid_image, parent, false);
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.imageView = (ImageView) v.findViewById(R.id.image);
			viewHolder.imageView.getLayoutParams().width = imageViewSide;
			viewHolder.imageView.getLayoutParams().height = imageViewSide;
			viewHolder.checkBox = (CheckBox) v.findViewById(R.id.checkBox);
			viewHolder.checkBox.setChecked(checkedItems[position]);
			viewHolder.imagePath = imagesPath[position];
			Log.d(TAG, "getView: " + Integer.toString(position) + " " + viewHolder.imagePath);
			imageLoader.displayImage("file://" + viewHolder.imagePath, viewHolder.imageView, options);
			v.setTag(viewHolder);
			return v;
		}

		public String[] getImagesPath() {
			return imagesPath;
		}
	}
}
