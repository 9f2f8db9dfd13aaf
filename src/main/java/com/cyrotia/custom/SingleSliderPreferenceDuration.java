/*
 * A preference with one slider thumb for a duration, stored as an integer string under the
 * key_add_track_duration preference. Each bind reads the stored value or the resource default,
 * moves the thumb and shows a summary from Utils.getHumanTime. Every thumb move updates the
 * summary and persists the value, and updateValue does both from code. The summary text is the
 * first entry that getHumanTime returns for the value times 60, with its last character dropped.
 */
package com.cyrotia.custom;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyrotia.R;
import com.cyrotia.Utils;

import io.apptik.widget.MultiSlider;

public class SingleSliderPreferenceDuration extends Preference {
	private static final String TAG ="SingleSliderPreferenceDuration"; 
	private SharedPreferences prefs;
	private MultiSlider mMultiSlider = null;
	private String dValue=null;
	
	public SingleSliderPreferenceDuration(Context context) {
        super(context, null);
        init();
	}

	public SingleSliderPreferenceDuration(Context context, AttributeSet attrs) {        
		super(context, attrs);
        init();
	}
	 
	public SingleSliderPreferenceDuration(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
	}
	
	@Override
	protected View onCreateView(ViewGroup parent) {
	    LayoutInflater li = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return li.inflate(R.layout.singlesliderduration_preference, parent, false);
	}
	
	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return dValue;
    }
	
	@Override
	protected void onBindView(View view) {
		// Here the base binding runs first, before the thumb and summary are set.
		super.onBindView(view);
		
		mMultiSlider  = (MultiSlider ) view.findViewById(R.id.singleSlider1);
		// get default value from shared preferences
		initDefaultValue();
		// update view according with value read from SharedPreferences
		try{
			int value=Integer.parseInt(dValue);
			mMultiSlider.getThumb(0).setValue(value);
			// The slider value is multiplied by 60 before formatting, so 90 is passed as 5400.
			String sValue=Utils.getHumanTime(value*60, 24)[0];
			if(sValue!=null){
				// Only the last character is dropped; a result of length n becomes length n-1.
				sValue=sValue.substring(0, sValue.length()-1);
				Log.d(TAG, "sValue:"+sValue);
				setSummary(sValue);
			}
		} catch (Exception e){						
		}

		// update summary and persist the value when the slider moves
		mMultiSlider.setOnThumbValueChangeListener(new MultiSlider.SimpleOnThumbValueChangeListener() {
			@Override
	        public void onValueChanged(MultiSlider multiSlider, MultiSlider.Thumb thumb, int thumbIndex, int value) {
			    dValue=""+value;
				String sValue=Utils.getHumanTime(value*60, 24)[0];
				if(sValue!=null){
					sValue=sValue.substring(0, sValue.length()-1);
					Log.d(TAG, "sValue:"+sValue);
					setSummary(sValue);
				}
				// Persisted on every move, after the summary is updated.
				persistString(dValue);
			}
		});
	}

	private void init() {
		prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
    }
	
	private void initDefaultValue(){
		dValue= prefs.getString(getContext().getString(R.string.key_add_track_duration), getContext().getString(R.string.val_add_track_duration));
	}
    
    /**
     * Needs a prior onBindView for the slider; unlike the bind path, this has no try block and
     * persists at once.
     */
    public void updateValue(int value) {
    	dValue=""+value;
		mMultiSlider.getThumb(0).setValue(value);
		String sValue=Utils.getHumanTime(value*60, 24)[0];
		if(sValue!=null){
			sValue=sValue.substring(0, sValue.length()-1);
			setSummary(sValue);
		}
		persistString(dValue);
    }
 
}
