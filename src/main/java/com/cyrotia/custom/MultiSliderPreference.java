/*
 * A preference backed by a five-thumb MultiSlider holding the current user's cardio zone values,
 * persisted as one comma-separated string. init takes the starting string and list from the user
 * that Mapper returns. onBindViewHolder finds the slider and five value labels, shows the list and
 * listens for thumb moves. Thumbs and labels run in reverse of the list: entry i maps to thumb and
 * label size-1-i. Each change rewrites the string, persists it and sets a cardio-zones-changed
 * flag in the default shared preferences.
 */
package com.cyrotia.custom;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.PreferenceManager;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

import com.cyrotia.Mapper;
import com.cyrotia.R;
import com.cyrotia.model.User;

import io.apptik.widget.MultiSlider;

import java.util.ArrayList;

public class MultiSliderPreference extends Preference {
	private static final String TAG ="MultiSliderPreference"; 
	private SharedPreferences prefs;
	private MultiSlider mMultiSlider = null;
	private String dValue=null;
	/**
	 * List order is the reverse of thumb order; the last entry belongs to thumb 0.
	 */
	private ArrayList<Integer > vals = new ArrayList<Integer >();
	private ArrayList<TextView > tvValues = new ArrayList<TextView >();
	
	public MultiSliderPreference(Context context) {
        super(context, null);
        init();
	}

	public MultiSliderPreference(Context context, AttributeSet attrs) {        
		super(context, attrs);
        init();
	}
	 
	public MultiSliderPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
	}
	
	@Override
	public void onBindViewHolder(PreferenceViewHolder holder) {
		super.onBindViewHolder(holder);
		mMultiSlider = (MultiSlider) holder.findViewById(R.id.multiSlider);

		// Cleared on each bind so a rebind keeps exactly the five current labels instead of
		// appending more.
		tvValues.clear();
		tvValues.add((TextView)holder.findViewById(R.id.value1));
		tvValues.add((TextView)holder.findViewById(R.id.value2));
		tvValues.add((TextView)holder.findViewById(R.id.value3));
		tvValues.add((TextView)holder.findViewById(R.id.value4)); 
		tvValues.add((TextView)holder.findViewById(R.id.value5));
		
	     // update labels according with value read from SharedPreferences
		updateTextLabels();
        
		mMultiSlider.setOnThumbValueChangeListener(new MultiSlider.SimpleOnThumbValueChangeListener() {
			@Override
	        public void onValueChanged(MultiSlider multiSlider, MultiSlider.Thumb thumb, int thumbIndex, int value) {
				tvValues.get(thumbIndex).setText(String.valueOf(value));
				// With five values, moving thumb 0 writes vals[4] and thumb 4 writes vals[0]; the
				// label index matches the thumb index directly.
				vals.set(vals.size()-1-thumbIndex, value);
				updateValue();
			}
		});
	}

	private void init() {
		setLayoutResource(R.layout.multislider_preference);
		User user=Mapper.getCurrentUser(getContext());
		dValue = user.getCardioZones();
		vals = user.getCardioZonesList();
		prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
    }
	
	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// The default comes from the user data loaded in init, not from the XML attribute.
		return dValue;
    }
	
	// set up preferences shareprefs with selected modes
    public void updateValue(ArrayList<Integer> vals) {
		this.vals = vals;
		updateTextLabels();
	     updateValue();
    }
    
    // store vals as a comma separated string
    private void updateValue() {
    	// [120,140,160] gives "120,140,160," and the trailing comma is cut; an empty list leaves
    	// "" and skips the cut.
    	dValue="";
	    for (int i = 0; i <vals.size(); i++) {
	   		dValue+=String.valueOf(vals.get(i))+",";
	    }
	    if (dValue.length()>0){
	    	dValue=dValue.substring(0, dValue.length()-1);
	    }
	    persistString(dValue);
	    
	    // set new status to Cardio_zones_Changed=true
	    SharedPreferences.Editor editor = prefs.edit();
	 	  editor.putBoolean(getContext().getString(R.string.cardio_zones_changed), true);
	 	  // commit writes synchronously, so the flag is stored before this returns.
	 	  editor.commit();
    }
    
    // iterate through vals and update seekbars and textviews.
    private void updateTextLabels() {
		// Needs no more values than the five labels; with five values, vals[0] goes to label and
		// thumb 4.
		int j=vals.size()-1;// in reverse order
	    for (int i = 0; i < vals.size(); i++) {
	    	tvValues.get(j).setText(""+String.valueOf(vals.get(i)));  // set values in textviews
		    	mMultiSlider.getThumb(j).setValue(vals.get(i)); // set thumbs according with values in back order
		    j--;
	    }
    }
 
}
