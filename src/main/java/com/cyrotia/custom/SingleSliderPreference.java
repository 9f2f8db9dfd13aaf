/*
 * A preference with one slider thumb for a distance, stored as an integer string under the
 * key_add_track_dist preference. Each bind reads the stored value, or the resource default, from
 * the default shared preferences, moves the thumb and sets the summary. After that, every thumb
 * move rewrites the summary and persists the new value.
 */
package com.cyrotia.custom;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyrotia.R;

import io.apptik.widget.MultiSlider;

public class SingleSliderPreference extends Preference {
	private static final String TAG ="SingleSliderPreference"; 
	private SharedPreferences prefs;
	private MultiSlider mMultiSlider = null;
	private String dValue=null;
	
	public SingleSliderPreference(Context context) {
        super(context, null);
        init();
	}

	public SingleSliderPreference(Context context, AttributeSet attrs) {        
		super(context, attrs);
        init();
	}
	 
	public SingleSliderPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
	}
	
	@Override
	protected View onCreateView(ViewGroup parent) {
	    LayoutInflater li = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is false, so the view is returned for the list to attach.
        return li.inflate(R.layout.singleslider_preference, parent, false);
	}
	
	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return dValue;
    }
	
	@Override
	protected void onBindView(View view) {
		mMultiSlider  = (MultiSlider ) view.findViewById(R.id.singleSlider);
		// get default value from shared preferences
		initDefaultValue();
		// update view according with value read from SharedPreferences
		updateValue(dValue);

		// update summary and persist the value when the slider moves
		mMultiSlider.setOnThumbValueChangeListener(new MultiSlider.SimpleOnThumbValueChangeListener() {
			@Override
	        public void onValueChanged(MultiSlider multiSlider, MultiSlider.Thumb thumb, int thumbIndex, int value) {
			  	dValue=""+value;
				// A value of 25 gives a summary of "25" followed by a space and the distance unit
				// string.
				setSummary(dValue+ " "+getContext().getString(R.string.m_distance_km));
				persistString(dValue);
			}
		});
		// The base binding runs last, after the summary is set from the stored value.
		super.onBindView(view);
	}

	private void init() {
		prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
    }
	
	private void initDefaultValue(){
		// Read directly from shared preferences by the resource key, falling back to the resource
		// default string.
		dValue= prefs.getString(getContext().getString(R.string.key_add_track_dist), getContext().getString(R.string.val_add_track_dist));
	}
    
    public void updateValue(String value) {
    	// A non-numeric value or a missing thumb is swallowed, leaving the thumb and summary
    	// unchanged; unlike a thumb move, this does not persist.
    	try{
    		mMultiSlider.getThumb(0).setValue(Integer.parseInt(value));
    		setSummary(value+ " "+getContext().getString(R.string.m_distance_km));
    	} catch (Exception e){
    		
    	}
    }
    

 
}
