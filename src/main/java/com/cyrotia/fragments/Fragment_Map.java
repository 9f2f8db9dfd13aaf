/*
 * Builds the map screen and its in-place track comment editor. onCreateView inflates the layout
 * and hands the Map view to MainActivity. It sizes three index panels from resource weights and
 * fills them from a per-transport preference list. It then wires the zoom, mode, map-picker and
 * add-message buttons, and adds a bottom text field with a send button. Every open and close of
 * that editor goes through changePosition, which lifts the add-message button above the field as
 * it grows and drops it back to 30dp when closed. Location overlays are enabled when the view is
 * built and disabled in onDestroy.
 */
package com.cyrotia.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.InputType;
import android.text.StaticLayout;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrotia.LogService;
import com.cyrotia.MainActivity;
import com.cyrotia.Map;
import com.cyrotia.R;
import com.cyrotia.Utils;
import com.cyrotia.custom.EditTextBackEvent;
import com.cyrotia.custom.EditTextImeBackListener;
import com.cyrotia.custom.IIndexEventsListener;
import com.cyrotia.indexes.Index;
import com.cyrotia.tasks.UploadPhotoTask;
import com.flurry.android.FlurryAgent;

import java.lang.reflect.Field;

import org.telegram.ui.Components.LayoutHelper;

public class Fragment_Map extends CyrotiaFragment implements View.OnClickListener, EditTextImeBackListener {

	private static final String TAG = "MapFragment";

	private SharedPreferences prefs;

	/**
	 * The three panels are kept in this order so that list position 0, 1 and 2 in lViews matches
	 * the index position given to createIndex.
	 */
	private RelativeLayout mLeftIndexContainer;
	private RelativeLayout mMainIndexContainer;
	private RelativeLayout mRightIndexContainer;

	private ImageView mMapModeBtn;

	private View v;
	private Map map;

	/**
	 * Editor built in code rather than in the layout; it stays GONE until the add-message button
	 * opens it.
	 */
	private EditTextBackEvent commentText = null;
	/**
	 * Send button created next to commentText; not the same view as activeCommentButton.
	 */
	private ImageView commentButton = null;
	/**
	 * Base offset in dp for the add-message button while the editor is open, read from a resource
	 * near the end of onCreateView; each extra line adds 22dp to it.
	 */
	private int marginBottom = 0;
	/**
	 * Line-break count seen on the last check, used to tell a shrinking text from a growing one.
	 */
	private int previousCountLineSeparator = 0;

	/**
	 * The layout's add-message button, the view that changePosition moves.
	 */
	private ImageView activeCommentButton = null;

	/**
	 * Pending photo filename; onActivityResult uploads it once and then clears it.
	 */
	private String lastFilenamePhoto = null;

	/**
	 * The type stored here under "transportation.type" is read in onCreateView to pick the index
	 * preference key and its default.
	 */
	public final static Fragment_Map newInstance(String trType) {
		Fragment_Map f = new Fragment_Map();
		Bundle bdl = new Bundle(1);
		bdl.putString("transportation.type", trType);
		f.setArguments(bdl);

		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		this.inflater = inflater;

		v = inflater.inflate(R.layout.fragment_map, container, false);

		map = (Map) v.findViewById(R.id.mapview);
		if (map != null && getActivity() != null) {
			((MainActivity) getActivity()).setMap(map);
		}

		mMapModeBtn = (ImageView) v.findViewById(R.id.btn_mode);
		mMapModeBtn.setOnClickListener(this);

		Log.d(TAG, "map mode: " + ((MainActivity) getActivity()).getMapComponents().getMapMode());

		switch (((MainActivity) getActivity()).getMapComponents().getMapMode()) {
			case DEFAULT_MODE:
				mMapModeBtn.setImageResource(R.drawable.btn_centr);
				break;
			case CENTER_MODE:
				mMapModeBtn.setImageResource(R.drawable.btn_north);
				break;
			case HEADING_MODE:
				mMapModeBtn.setImageResource(R.drawable.btn_compass);
				break;
		}

		map.setMapModeBtn(mMapModeBtn);

		mLeftIndexContainer = (RelativeLayout) v.findViewById(R.id.left_index_container);
		mMainIndexContainer = (RelativeLayout) v.findViewById(R.id.main_index_container);
		mRightIndexContainer = (RelativeLayout) v.findViewById(R.id.right_index_container);

		// Panel width is the share weight/weightSum of the indexes fragment width; for example,
		// weight 3 of sum 10 with a width of 600 gives 180.
		float leftIndexWidthKft = (float)getResources().getInteger(R.integer.map_screen_index_weight) / getResources().getInteger(R.integer.map_screen_weight_sum);
		int leftIndexWidth = (int) (MainActivity.indexesFragmentWidth * leftIndexWidthKft);

		int marginBottomView = (int) getResources().getDimension(R.dimen.map_screen_left_right_indexes_margin_bottom);
		int leftIndexHeight = (int) getResources().getDimension(R.dimen.map_screen_indexes_panel_heigth) - marginBottomView;

		float mainIndexWidthKft = (float)getResources().getInteger(R.integer.map_screen_main_index_weight) / getResources().getInteger(R.integer.map_screen_weight_sum);
		mainIndexWidth = (int) (MainActivity.indexesFragmentWidth * mainIndexWidthKft);
		mainIndexHeght = (int) getResources().getDimension(R.dimen.map_screen_indexes_panel_heigth);

		// Text heights scale from the side panel height; a height of 100 gives an integer part of
		// 50, a fractional part of 42 (42.5 truncated) and a unit name of 22.
		mIntegerPartIndexHeght = (int) (leftIndexHeight * 0.5);
		mFractionalPartIndexHeght = (int) (mIntegerPartIndexHeght * 0.85);
		mUnitNameHeght = (int) (mIntegerPartIndexHeght * 0.45);

		lViews.clear();

		lViews.add(mLeftIndexContainer);
		lViews.add(mMainIndexContainer);
		lViews.add(mRightIndexContainer);

        String sportType = getArguments().getString("transportation.type");
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

		String def;
		if(sportType != null && sportType.equals("run")){
			def = "DISTANCE,PACE,TRACK_TIME";
		}else{
			def = "DISTANCE,SPEED,TRACK_TIME";
		}
		// A null type still works: the key becomes "map.indexes.null" and the speed default is
		// used.
		String table = prefs.getString("map.indexes." + sportType, def);

		String[] indexEntries = table.split(",");

		int indexPosition = 0;
		indexes.clear();
		for (String indexEntry : indexEntries) {
			Utils.INFO_TYPE iType;
			String typeInterval = null;
			String valueInterval = null;
			// entry is either "TYPE" or "TYPE:intervalType:intervalValue"
			String[] indexParts = indexEntry.split(":");
			// Any other part count, such as "A:B", falls through to valueOf on the whole entry,
			// which throws IllegalArgumentException because the entry contains a colon.
			if(indexParts.length == 3) {
				iType = Utils.INFO_TYPE.valueOf(indexParts[0]);
				typeInterval = indexParts[1];
				valueInterval = indexParts[2];
			}else{
				iType = Utils.INFO_TYPE.valueOf(indexEntry);
			}

			Index index = createIndex(iType, indexPosition, null, true, typeInterval, valueInterval);
			indexes.add(index);

			// lViews holds three containers, so at most three entries are supported; a fourth
			// makes lViews.get throw.
			Utils.addChangeIndexTouchListener(getActivity(), lViews.get(indexPosition), index, (IIndexEventsListener) getActivity());

			indexPosition++;
		}
		setChangeable();

		v.findViewById(R.id.btn_scale_up).setOnClickListener(this);
		v.findViewById(R.id.btn_scale_down).setOnClickListener(this);
        v.findViewById(R.id.btn_map_selector).setOnClickListener(this);
		v.findViewById(R.id.btn_add_message).setOnClickListener(this);

		((MainActivity) getActivity()).changeMeasureSpeed(-1);

		TextView trackCompareInfo = (TextView) v.findViewById(R.id.track_compare_info);
		map.setTrackCompareInfo(trackCompareInfo);
        boolean isMapSelectorVisible = prefs.getBoolean("map.selector.on.map", true);
        if(!isMapSelectorVisible)
            v.findViewById(R.id.btn_map_selector).setVisibility(View.GONE);
		//--- comment button and field ---
		commentText = new EditTextBackEvent(getActivity());
		// Keeps editing in the field itself instead of the full-screen extract editor that the
		// keyboard can use in landscape.
		commentText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		commentText.setInputType(commentText.getInputType() | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		commentText.setSingleLine(false);
		// The four-line limit matches the lineBreaks < 4 check below, beyond which the button is
		// no longer moved.
		commentText.setMaxLines(4);
		commentText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		commentText.setGravity(Gravity.BOTTOM);
		commentText.setPadding(Utils.dp(30), Utils.dp(11), 0, Utils.dp(12));
		commentText.setBackgroundDrawable(null);
		commentText.setTextColor(Color.BLACK);
		commentText.setHintTextColor(0xffb2b2b2);

		((RelativeLayout) v).addView(commentText, LayoutHelper.createRelative(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, RelativeLayout.ALIGN_PARENT_BOTTOM));
		commentText.setBackgroundColor(Color.WHITE);

		commentButton = new ImageView(getActivity());
		commentButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		commentButton.setImageResource(R.drawable.ic_action_send);
		commentButton.setSoundEffectsEnabled(false);
		commentButton.setPadding(0, 0, Utils.dp(15), Utils.dp(11));

		RelativeLayout.LayoutParams params = LayoutHelper.createRelative(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, RelativeLayout.ALIGN_PARENT_BOTTOM);

		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		((RelativeLayout) v).addView(commentButton, params);
		activeCommentButton = (ImageView) v.findViewById(R.id.btn_add_message);
		commentButton.setVisibility(View.GONE);
		commentText.setVisibility(View.GONE);

		commentText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Losing focus closes the editor the same way the add-message toggle does, but the
				// typed text is kept.
				if (!hasFocus) {
					commentButton.setVisibility(View.GONE);
					commentText.setVisibility(View.GONE);

					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(commentText.getWindowToken(), 0);
					changePosition(30);

				}
			}
		});

		commentText.setOnEditTextImeBackListener(this);

		commentText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
 			}

			@Override
			public void afterTextChanged(Editable s) {
				Log.d(TAG, "from onKey:" + s);
				// Only runs when the text ends with a line break while the editor is shown. With
				// marginBottom 40 and a second Enter, lineBreaks is 2 against a previous count of
				// 1, so the button goes to 40 + 44 = 84dp. If the count drops from 3 to 2, the
				// lower branch gives 40 + 22 = 62dp.
				if(s.toString().endsWith(System.getProperty("line.separator")) && commentText.getVisibility() == View.VISIBLE){
					int lineBreaks = countSubstring(s.toString(), System.getProperty("line.separator"));
					Log.d(TAG, "lineBreaks = " + lineBreaks);
					if(lineBreaks < 4) {
						if(previousCountLineSeparator > lineBreaks){
							changePosition(marginBottom + (lineBreaks - 1) * 22);
						}else {
							changePosition(marginBottom + lineBreaks * 22);
						}
					}
					// Saved even when four or more breaks leave the position unchanged, so the
					// next comparison uses the real count.
					previousCountLineSeparator = lineBreaks;
				}
			}
		});

		commentButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Log.d(TAG, "from comment button");
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("track.comment", commentText.getText().toString());
				// commit() writes synchronously, so the comment is stored before the log service
				// is flagged.
				editor.commit();
				LogService logService = ((MainActivity) getActivity()).getLogService();
				if (logService != null) {
					logService.setTrackSettingsChanged(true);
				}

				commentButton.setVisibility(View.GONE);
				commentText.setVisibility(View.GONE);

				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(commentText.getWindowToken(), 0);
				changePosition(30);

				// Cleared after hiding, so reopening starts empty. The watcher's visibility check
				// ignores this change.
				commentText.setText("");
			}
		});

		marginBottom = getResources().getInteger(R.integer.comment_button_margin_bottom);
		Log.d(TAG, "marginBottom = "+marginBottom);

		FlurryAgent.logEvent("Map_Screen");

        if(map != null && map.getMapComponents() != null) {
            map.getMapComponents().getLocationOverlay().setEnabled(true);
            map.getMapComponents().getOtherUserLocationOverlay().setEnabled(true);
        }

		return v;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Acts only when the result code is OK and a filename is pending, so a cancelled capture
		// uploads nothing.
		if (requestCode == MainActivity.TAKE_PHOTO_CODE && resultCode == Activity.RESULT_OK) {
			Log.d(TAG, "Pic saved");
			if (lastFilenamePhoto != null) {
				MainActivity activity = (MainActivity) getActivity();
				// The photo is recorded in the log file before the upload starts.
				LogService.toFile("PHT;" + lastFilenamePhoto, activity);
				AsyncTask<String, Void, Boolean> task = new UploadPhotoTask(activity, activity.getCurrentUser(), lastFilenamePhoto);
				// From API 11 the upload runs on the thread pool, so it does not wait behind other
				// tasks on the serial default executor.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{});
				else
					task.execute(new String[]{});

				Toast.makeText(activity, R.string.photo_saved_success, Toast.LENGTH_LONG).show();
				// Clearing the name stops a repeated result from uploading the same photo twice.
				lastFilenamePhoto = null;
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_add_message:
				// Toggles the editor: if it is visible it is hidden with the keyboard and the
				// button goes back to 30dp; otherwise it is shown.
				if(commentText.getVisibility() == View.VISIBLE) {
					commentButton.setVisibility(View.GONE);
					commentText.setVisibility(View.GONE);

					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(commentText.getWindowToken(), 0);
					changePosition(30);
				}else{
					commentButton.setVisibility(View.VISIBLE);
					commentText.setVisibility(View.VISIBLE);
					boolean focused = commentText.requestFocus();
					// If focus is refused, the keyboard is not shown and the button is not moved.
					if (focused) {
						InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
						imm.showSoftInput(commentText, InputMethodManager.SHOW_FORCED);

						// Positions the button for text left over from an earlier session, such as
						// a draft kept after a back press.
						int lineBreaks = countSubstring(commentText.getText().toString(), System.getProperty("line.separator"));
						if(lineBreaks < 4) {
							changePosition(marginBottom + lineBreaks * 22);
						}
						previousCountLineSeparator = lineBreaks;
					}
				}
				break;
			case R.id.btn_map_selector:
                showChangeMapDialog();
				break;
			case R.id.btn_mode:
				map.changeMode();
				break;
			case R.id.btn_scale_down:
				map.zoomOut();
				break;
			case R.id.btn_scale_up:
				map.zoomIn();
				break;
		}
	}

	public Map getMap() {
		return this.map;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (v != null) {
			ViewGroup parentViewGroup = (ViewGroup) v.getParent();

			if (parentViewGroup != null) {
				// Removes every child of the container, siblings of v included, not only v itself.
				parentViewGroup.removeAllViews();
			}
		}
	}

    private void showChangeMapDialog(){
        // Stored tile values come from R.array.prefs_map and display labels from
        // R.array.prefs_map_keys; the two arrays are read as parallel, so item i of one matches
        // item i of the other.
        final String[] mapKeys = getActivity().getResources().getStringArray(R.array.prefs_map);
        String[] mapNames = getActivity().getResources().getStringArray(R.array.prefs_map_keys);
        String tile = prefs.getString("map.tile", "Mapnik");
        // If the stored tile matches no key, the loop ends with mapKeyIndex equal to
        // mapKeys.length, and no listed key corresponds to it.
        int mapKeyIndex = 0;
        for (String mapKey : mapKeys) {
            if(mapKey.equals(tile))
                break;
            mapKeyIndex++;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getActivity().getString(R.string.prefs_map))
                .setSingleChoiceItems(mapNames, mapKeyIndex, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        String newTile = mapKeys[item];
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("map.tile", newTile);
                        editor.commit();
                        dialog.dismiss();
                        // The new tile is saved before changeTile runs.
                        map.changeTile();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();

                    }
                });
        final AlertDialog mapDialog = builder.create();
        mapDialog.show();
    }

	@Override
	public void onImeBack(EditTextBackEvent ctrl, String text) {
		commentButton.setVisibility(View.GONE);
		commentText.setVisibility(View.GONE);
	}

	@Override
	public void onPause() {
		super.onPause();
		//hide keyboard on other screen
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(commentText.getWindowToken(), 0);
		// Also runs when nothing is open, putting the button back at its 30dp rest position.
		changePosition(30);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		//hide keyboard on other screen
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(commentText.getWindowToken(), 0);
		changePosition(30);

        // Reverses the overlay enabling done in onCreateView.
        if(map != null) {
            map.getMapComponents().getLocationOverlay().setEnabled(false);
            map.getMapComponents().getOtherUserLocationOverlay().setEnabled(false);
        }
	}

	/**
	 * EditText that draws an optional grey caption after the text and draws its own blinking
	 * cursor. It reads private Editor fields through reflection to do this.
	 */
	private class EditTextCaption extends EditText {

		private String caption;
		private int yOffset;
		private int xOffset;
		private StaticLayout captionLayout;
		private int userNameLength;
		private int triesCount = 0;

		private Object editor;
		private Field editorField;
		private Field mCursorDrawableField;
		private Drawable[] mCursorDrawable;

		public EditTextCaption(Context context) {
			super(context);
			// Any reflection failure is swallowed and leaves the fields null, which turns the
			// custom cursor drawing in onDraw off.
			try {
				Field field = TextView.class.getDeclaredField("mEditor");
				field.setAccessible(true);
				editor = field.get(this);
				Class<?> editorClass = Class.forName("android.widget.Editor");
				editorField = editorClass.getDeclaredField("mShowCursor");
				editorField.setAccessible(true);
				mCursorDrawableField = editorClass.getDeclaredField("mCursorDrawable");
				mCursorDrawableField.setAccessible(true);
				mCursorDrawable = (Drawable[])mCursorDrawableField.get(editor);
			} catch (Throwable ignore) {

			}
		}

		public void setCaption(String value) {
			// Returns early when old and new values are both empty or equal. Otherwise newlines
			// become spaces so the caption stays on one line, and layout is requested.
			if ((caption == null || caption.length() == 0) && (value == null || value.length() == 0) || caption != null && value != null && caption.equals(value)) {
				return;
			}
			caption = value;
			if (caption != null) {
				caption = caption.replace('\n', ' ');
			}
			requestLayout();
		}

		@SuppressLint("DrawAllocation")
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			try {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			} catch (Exception e) {
				// If the base measure throws, the view falls back to the full given width and a
				// height of 51dp.
				setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), Utils.dp(51));
				Log.d("tmessages", "from ex:", e);
			}
		}

		@Override
		protected void onDraw(Canvas canvas) {
			try {
				super.onDraw(canvas);
				// The caption is drawn only while the text length equals userNameLength. The paint
				// colour is restored afterwards because the paint is shared with the text.
				if (captionLayout != null && userNameLength == length()) {
					Paint textPaint = getPaint();
					int oldColor = getPaint().getColor();
					textPaint.setColor(0xffb2b2b2);
					canvas.save();
					canvas.translate(xOffset, yOffset);
					captionLayout.draw(canvas);
					canvas.restore();
					textPaint.setColor(oldColor);
				}
			} catch (Exception e) {
				Log.d("tmessages", "from ex", e);
			}
			try {
				if (editorField != null && mCursorDrawable != null) {
					if (mCursorDrawable[0] != null) {
						long mShowCursor = editorField.getLong(editor);
						// draw the cursor only during the visible half of its blink period
						boolean showCursor = (SystemClock.uptimeMillis() - mShowCursor) % 1000 < 500;
						if (showCursor) {
							canvas.save();
							canvas.translate(0, getPaddingTop());
							mCursorDrawable[0].draw(canvas);
							canvas.restore();
						}
					}
				}
			} catch (Throwable e) {
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// An exception from the base touch handling is logged and reported as not handled.
			boolean result = false;
			try {
				return super.onTouchEvent(event);
			} catch (Exception e) {
				Log.d("tmessages", "from ex", e);
			}
			return result;
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Ends the "Map_Screen" event logged in onCreateView.
		FlurryAgent.endTimedEvent("Map_Screen");
	}

	/**
	 * Counts non-overlapping matches by moving past each one; for example, "a\nb\n" with "\n"
	 * gives 2. findStr must be non-empty, or the index never moves forward.
	 */
	private int countSubstring(String str, String findStr) {
		int lastIndex = 0;
		int count = 0;
		while (lastIndex != -1) {
			lastIndex = str.indexOf(findStr, lastIndex);
			if (lastIndex != -1) {
				count++;
				lastIndex += findStr.length();
			}
		}
		return count;
	}

	/**
	 * Converts dp to pixels for the current screen density; at density 2.0, dp 30 gives 60px at
	 * the bottom and the fixed 10dp right margin gives 20px. The layout params are changed in
	 * place and set back so the move takes effect.
	 */
	private void changePosition(int dp){
		Resources r = getResources();
		int pxRight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, r.getDisplayMetrics());
		int pxBottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) activeCommentButton.getLayoutParams();
		params.setMargins(0, 0, pxRight, pxBottom);
		activeCommentButton.setLayoutParams(params);


		activeCommentButton.requestLayout();
		Log.d(TAG, "px:" + pxBottom);
	}
}
