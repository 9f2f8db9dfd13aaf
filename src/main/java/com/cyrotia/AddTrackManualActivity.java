/*
 * Lets the user record a finished track by hand: a preferences fragment edits the values, and the
 * add action opens a dialog that reads them from the default shared preferences, summarises them
 * and, on confirmation, writes one semicolon-separated AMT record through LogService. Every exit
 * goes through finish, which returns RESULT_OK.
 */
package com.cyrotia;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.cyrotia.custom.DatePreference;
import com.cyrotia.fragments.AddTrackManualPrefsFragment;

import java.math.BigDecimal;
import java.util.Calendar;

/**
 * Добавить трек вручную
 */
public class AddTrackManualActivity extends CyrotiaActionBarActivity
{
    private static final String TAG = "AddTrackManualActivity";
    private AddTrackManualPrefsFragment prefsFragment      = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_addtrackmanual);

		prefsFragment = new AddTrackManualPrefsFragment();
		// The fragment is tagged with its class name, and replace discards any fragment already in
		// the container.
		getFragmentManager().beginTransaction().replace(R.id.fragment_container, prefsFragment, prefsFragment.getClass().getName()).commit();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void finish()
    {
        // Always reports RESULT_OK with an empty comment extra, whether the user saved a track or
        // left through the home button.
        Intent resultIntent = new Intent();
        resultIntent.putExtra("comment", "");
        setResult(RESULT_OK, resultIntent);
        super.finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = true;
        // Home closes the screen, the add action opens the confirmation dialog, and any other item
        // returns false so the framework can handle it.
        switch ( item.getItemId() )
        {
            case android.R.id.home:
                finish();
            break;
            case R.id.action_add:
                showCommitDialog();
            break;
            default:
                result = false;
        }
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_add_index, menu);
        return true;
    }

    /**
     * Показывает сводку по треку и после подтверждения записывает его в лог.
     */
    private void showCommitDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        final String sType = prefs.getString(getString(R.string.key_add_track_type), getString(R.string.val_add_track_type));
        String qs = getString(R.string.add_track_type) + ": " + Utils.getSportTypeLabel(this, sType) + "\n";
        final String aType = prefs.getString(getString(R.string.key_add_track_access), getString(R.string.val_add_track_access));
        try
        {
            // The access value is a numeric index into Utils.ACCESS_LABELS; a non-numeric or
            // out-of-range value throws, and the empty catch just leaves the access line out of
            // the summary.
            qs = qs + getString(R.string.add_track_access) + ": " + getString(Utils.ACCESS_LABELS[Integer.parseInt(aType)]) + "\n";
        }
        catch (Exception ex)
        {

        }
        /**
         * Дата трека
         */
        final String sDate = prefs.getString(getString(R.string.key_add_track_date), DatePreference.mDateStoreFormat.format( Calendar.getInstance().getTime() ));
        // When no date is stored, today's date formatted with DatePreference.mDateStoreFormat is
        // shown and later written.
        qs = qs + getString(R.string.add_track_date) + ": " + sDate + "\n";
        /**
         * Время трека
         */
        final String sTime = prefs.getString(getString(R.string.key_add_track_start_time), getString(R.string.val_add_track_start_time));
        qs = qs + getString(R.string.add_track_start_time) + ": " + sTime + "\n";

        final String dist = prefs.getString(getString(R.string.key_add_track_dist), getString(R.string.val_add_track_dist));
        qs = qs + getString(R.string.add_track_distance) + ": " + dist + " " + getString(R.string.m_distance_km) + "\n";

        final String time = prefs.getString(getString(R.string.key_add_track_duration), getString(R.string.val_add_track_duration));
        try
        {
            // The duration is treated as minutes: it is multiplied by 60 before
            // Utils.getHumanTime, whose first string loses its last character before display; a
            // parse failure or null result skips the line.
            String sValue = Utils.getHumanTime(Integer.parseInt(time)*60,24)[0];
            if ( sValue != null )
            {
                sValue = sValue.substring(0, sValue.length()-1);
                qs = qs + getString(R.string.add_track_duration) + ": " + sValue + "\n";
            }
        }
        catch (Exception ex)
        {

        }

        try
        {
            // Average speed is distance over minutes times 60, e.g. 10 km in 30 minutes gives
            // 10/30*60 = 20.0 km/h after rounding half-up to one decimal. A zero duration yields
            // Infinity or NaN, which BigDecimal rejects, so the speed line is then omitted.
            double spAvg = (Double.parseDouble(dist)/Double.parseDouble(time))*60;
            BigDecimal bd = new BigDecimal(spAvg);
            bd = bd.setScale(1, BigDecimal.ROUND_HALF_UP);
            qs = qs + getString(R.string.add_track_sp_avg) + ": " + bd.toString() + " " + getString(R.string.km_hours);
        }
        catch (Exception ex)
        {

        }

        final String comment = prefs.getString(getString(R.string.key_add_track_comment),getString(R.string.val_add_track_comment));
        // Not cancelable, so the dialog closes only through the yes or no buttons.
        builder.setMessage(qs).setTitle(R.string.add_track_manual_qs).setCancelable(false).
                setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // The record is AMT, then date and start time with ':00' appended, sport
                        // type, access, duration, distance and comment, each followed by a
                        // semicolon.
                        final String amt = "AMT;"+sDate+" "+sTime+":00;"+sType+";"+aType+";"+time+";"+dist+";"+comment+";";
                        LogService.toFile(amt, AddTrackManualActivity.this);
                        Toast.makeText(AddTrackManualActivity.this,
                                AddTrackManualActivity.this.getResources().getString(R.string.add_track_manual_success),
                                Toast.LENGTH_LONG).show();
                        dialog.cancel();
                        final SharedPreferences.Editor editor = prefs.edit();
                        // Only the comment is cleared after saving; type, date, times and distance
                        // stay in preferences as defaults for the next manual entry.
                        editor.remove(getString(R.string.key_add_track_comment));
                        editor.commit();
                        AddTrackManualActivity.this.finish();
                    }}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int id)
                    {dialog.cancel();}});

        builder.create().show();
    }
}
