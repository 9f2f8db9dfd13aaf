/*
 * Builds the app's settings screen from the preferences XML resource and links each entry to the
 * rest of the app. It fills each summary from the default SharedPreferences or from the current
 * user, then adds listeners that refresh the summary and pass the new value to MainActivity.
 * initPrefs runs once from onCreatePreferencesFix and hands groups of entries to the helper init
 * methods. Every helper reads the activity and prefs fields that initPrefs sets first, so they
 * must run after those assignments. The sensor and training switches are flipped by their click
 * handlers rather than by the framework, and then open a device scan or training screen whose
 * result goes to MainActivity.
 */
package com.cyrotia.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceCategory;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.cyrotia.MainActivity;
import com.cyrotia.Preferences;
import com.cyrotia.R;
import com.cyrotia.TrainingActivity;
import com.cyrotia.Utils;
import com.cyrotia.custom.MultiSliderPreference;
import com.cyrotia.model.User;
import com.cyrotia.tasks.UpdateAppSettingsTask;
import com.bfv.DeviceListActivity;
import com.example.android.bluetoothlegatt.DeviceScanActivity;
import com.flurry.android.FlurryAgent;
import com.takisoft.fix.support.v7.preference.DatePickerPreference;
import com.takisoft.fix.support.v7.preference.PreferenceFragmentCompatDividers;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class PrefsFragment extends PreferenceFragmentCompatDividers
{
    /**
     * Log tag shared by every Log.d call in this fragment.
     */
    private final static String TAG = "PrefsFragment";

    /**
     * Turns a birthday into its summary text using the device locale's month name, for example 05
     * March 1990 in an English locale.
     */
    private SimpleDateFormat mDisplayFormat = new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault());
    /**
     * Parses and writes birthdays as year-month-day. Parsing ignores the digit count, so both
     * 1990-03-05 and 1990-3-5 are accepted.
     */
    private SimpleDateFormat dtTimestamp = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Host activity, cast and stored by initPrefs. It stays null until onCreatePreferencesFix has
     * run, and every listener below uses it.
     */
    private MainActivity activity = null;
    /**
     * Default shared preferences of the host. initPrefs sets it before any helper that reads
     * stored values is called.
     */
    private SharedPreferences prefs = null;
    /**
     * Listener that initPrefs registers on prefs.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener spChanged = null;

    /**
     * Called when the fragment builds its preference hierarchy. It inflates the XML, wires every
     * entry, then records a Flurry event for opening the screen; onDetach ends that event.
     */
    @Override
    public void onCreatePreferencesFix(@Nullable Bundle savedInstanceState, String rootKey)
    {
        // Must come before initPrefs: findPreference only finds entries that have already been
        // inflated.
        setPreferencesFromResource(R.xml.preferences, rootKey);
        initPrefs();

        FlurryAgent.logEvent("Settings_Screen");

    }

    /**
     * Only delegates to the divider-aware base class and adds nothing of its own.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {

        return super.onCreateView(inflater,container, savedInstanceState);
    }

    /**
     * Closes the Flurry event that was logged when the screen was created.
     */
    @Override
    public void onDetach()
    {
        super.onDetach();
        FlurryAgent.endTimedEvent("Settings_Screen");
    }

    /**
     * Does all of the screen's wiring in one pass. It needs a MainActivity host, and the cast
     * fails with a ClassCastException under any other activity. Listeners that return true let the
     * framework store the new value, which then also triggers spChanged.
     */
    private void initPrefs()
    {
        activity = (MainActivity)getActivity();

        // Every committed change to the default preferences starts one UpdateAppSettingsTask for
        // that key. This includes the flags committed by hand in the click listeners below. The
        // listener is kept in a field, since SharedPreferences holds its listeners only weakly.
        spChanged = new SharedPreferences.OnSharedPreferenceChangeListener()
        {
            public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
            {
                Log.d(TAG, "key:" + key);
                final AsyncTask<String, Void, Boolean> task = new UpdateAppSettingsTask(activity, key);
                // From Honeycomb on, execute() runs AsyncTasks one at a time. The thread pool lets
                // tasks for several keys run side by side instead of waiting behind other tasks.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{});
                else
                    task.execute(new String[]{});
            }
        };

        // user can be null. The profile summaries below then fall back to not_specified, and the
        // heart rate zones dialog keeps its zones in a blank user.
        final User user = activity.getCurrentUser();


        // The listener is attached only after it is built. From here on, a commit to these
        // preferences from anywhere in the app fires it while it stays registered.
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        prefs.registerOnSharedPreferenceChangeListener(spChanged);


        // Login is shown for display only; "-" appears when nothing is stored. It has no change
        // listener.
        Preference pref = findPreference("profile.info.login");

        pref.setSummary(prefs.getString("profile.info.login", "-"));

        pref = findPreference("profile.info.name");

        // A missing or empty stored name shows the not_specified text.
        String name = prefs.getString("profile.info.name", null);

        if(name != null && !TextUtils.isEmpty(name))
            pref.setSummary(name);
        else
            pref.setSummary(activity.getString(R.string.not_specified));


        // A non-empty name is sent to the activity with the flag set to true. An empty entry only
        // resets the summary, but the listener still returns true, so the empty value is saved and
        // spChanged still fires.
        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String name = newValue.toString();

                if(name != null && !TextUtils.isEmpty(name)) {
                    preference.setSummary(name);
                    activity.setName(name, true);
                } else
                    preference.setSummary(activity.getString(R.string.not_specified));

                return true;
            }
        });

        // The stored speed unit is the name of a string resource, such as the km_hours default.
        // Utils.getStringByKey resolves it, with R.string.km_hours as the fallback id.
        pref = findPreference("speed.measure");

        pref.setSummary(Utils.getStringByKey(activity, prefs.getString("speed.measure", "km_hours"), R.string.km_hours));

        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                preference.setSummary(Utils.getStringByKey(activity, newValue.toString(), R.string.km_hours));
                // getIdentifier turns the chosen value back into that string's resource id, or 0
                // if no string has that name. That id is what changeMeasureSpeed receives.
                activity.changeMeasureSpeed(getResources().getIdentifier(newValue.toString(), "string", activity.getPackageName()));
                return true;
            }
        });

        // Connection type only updates its summary here. The saved value reaches the rest of the
        // app through spChanged.
        pref = findPreference("internet.type.list");

        pref.setSummary(Utils.getStringByKey(activity, prefs.getString("internet.type.list", "wifi_mobile"), R.string.wifi_mobile));

        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                preference.setSummary(Utils.getStringByKey(activity, newValue.toString(), R.string.wifi_mobile));
                return true;
            }
        });

        // Kept in a final local so the autopause.enabled listener further down can enable or
        // disable it.
        final Preference pAutoPauseValue = findPreference("autopause.value");

        // Shown as the stored number, 3 when unset, followed by the km_hours text.
        pAutoPauseValue.setSummary(prefs.getString("autopause.value", "3")+" "+activity.getString(R.string.km_hours));

        pAutoPauseValue.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                preference.setSummary(newValue.toString()+" "+activity.getString(R.string.km_hours));
                activity.setSpeedAutoPause(newValue.toString());
                return true;
            }
        });

        // At load the value entry follows the stored switch state, which defaults to off.
        pAutoPauseValue.setEnabled(prefs.getBoolean("autopause.enabled", false));


        pref = findPreference("autopause.enabled");

        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                // Switching on sends the stored speed to the activity, and switching off sends
                // "-1". autopause.value is still current here, because only the boolean is about
                // to change.
                final boolean value = (Boolean)newValue;
                pAutoPauseValue.setEnabled(value);
                if(value)
                    activity.setSpeedAutoPause(prefs.getString("autopause.value", "3"));
                else
                    activity.setSpeedAutoPause("-1");
                return true;
            }
        });

        // Send interval in seconds, 10 when unset.
        pref = findPreference("send.time.interval");

        pref.setSummary(prefs.getString("send.time.interval", "10"));

        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                // Integer.valueOf rejects input such as "abc" or an empty string. The error dialog
                // is then shown and false is returned, so the framework keeps the old value and
                // its summary. A negative number such as "-5" parses and is passed on.
                boolean result = true;
                try
                {
                    int secs = Integer.valueOf(newValue.toString());
                    preference.setSummary(secs+"");
                    activity.setSendInterval(secs);
                }
                catch(NumberFormatException e)
                {
                    result = false;
                    Utils.showMessageDialog(activity, R.string.message_error_seconds_error, R.string.message_error_title);
                }

                return result;
            }
        });

        // Weight comes from the user object, not from prefs. A null user or a weight of 0 shows
        // not_specified; a weight of 72 shows "72" plus the weight_measure text.
        pref = findPreference("profile.weight");

        String weight = null;
        if(user != null && user.getWeight() != 0)
            weight = user.getWeight()+"";

        if(weight == null)
            weight = activity.getString(R.string.not_specified);
        else
            weight = weight +" "+ activity.getString(R.string.weight_measure);

        pref.setSummary(weight);

        // The text is not checked. Any entry, even an empty one, is sent to the activity as it
        // stands and shown with the unit appended.
        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                preference.setSummary(newValue.toString() + " " + activity.getString(R.string.weight_measure));
                activity.setWeight(newValue.toString(), true);
                return true;
            }
        });

        // Height follows the same rule as weight: 0 or no user means not_specified, otherwise the
        // number is shown with height_measure.
        pref = findPreference("profile.height");

        String height = null;
        if(user != null && user.getHeight() != 0)
            height = user.getHeight()+"";

        if(height == null)
            height = activity.getString(R.string.not_specified);
        else
            height = height + " " + activity.getString(R.string.height_measure);

        pref.setSummary(height);

        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                preference.setSummary(newValue.toString() + " " + activity.getString(R.string.height_measure));
                activity.setHeight(newValue.toString(), true);
                return true;
            }
        });

        // Maximum heart rate uses the same 0-means-unset rule, with m_rate as its unit text.
        pref = findPreference("profile.max_hr");

        String hrMax = null;
        if(user != null && user.getHrMax() != 0)
            hrMax = user.getHrMax()+"";

        if(hrMax == null)
            hrMax = activity.getString(R.string.not_specified);
        else
            hrMax = hrMax + " " + activity.getString(R.string.m_rate);

        pref.setSummary(hrMax);

        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                preference.setSummary(newValue.toString() + " " + activity.getString(R.string.m_rate));
                activity.setHrMax(newValue.toString(), true);
                return true;
            }
        });

        // Sex is stored as a key, looked up with -1 as the fallback at load, while the change
        // listener below uses R.string.man.
        pref = findPreference("profile.sex");

        String prefSex = prefs.getString("profile.sex", null);

        Log.d(TAG, "prefSex: " + prefSex);
        if(prefSex != null && !TextUtils.isEmpty(prefSex))
            prefSex = Utils.getStringByKey(activity, prefSex, -1);
        else
            prefSex = activity.getString(R.string.not_specified);

        pref.setSummary(prefSex);

        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                Log.d(TAG, "sex: " + newValue);
                preference.setSummary(Utils.getStringByKey(activity, newValue.toString(), R.string.man));
                activity.setSex(newValue.toString(), true);
                return true;
            }
        });

        // Display type switch, passed straight to the activity as a boolean.
        pref = findPreference("screen");
        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                final boolean value = (Boolean)newValue;
                activity.setScreenType(value);
                return true;
            }
        });

        // Switch for editing the main screen, which the activity receives at once.
        pref = findPreference("main.screen.editable");
        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                final boolean value = (Boolean)newValue;
                activity.changeModeMainScreen(value);

                return true;
            }
        });

        // The four access entries share one pattern: the default is access_public,
        // access_for_friends is the lookup fallback, and only the summary changes here. The stored
        // choice goes on through spChanged.
        pref = findPreference("access.personal");

        pref.setSummary(Utils.getStringByKey(activity, prefs.getString("access.personal", "access_public"), R.string.access_for_friends));
        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                preference.setSummary(Utils.getStringByKey(activity, newValue.toString(), R.string.access_for_friends));
                return true;
            }
        });

        pref = findPreference("access.tech");

        pref.setSummary(Utils.getStringByKey(activity, prefs.getString("access.tech", "access_public"), R.string.access_for_friends));
        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                preference.setSummary(Utils.getStringByKey(activity, newValue.toString(), R.string.access_for_friends));
                return true;
            }
        });

        pref = findPreference("access.water");

        pref.setSummary(Utils.getStringByKey(activity, prefs.getString("access.water", "access_public"), R.string.access_for_friends));
        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                preference.setSummary(Utils.getStringByKey(activity, newValue.toString(), R.string.access_for_friends));
                return true;
            }
        });

        pref = findPreference("access.air");

        pref.setSummary(Utils.getStringByKey(activity, prefs.getString("access.air", "access_public"), R.string.access_for_friends));
        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                preference.setSummary(Utils.getStringByKey(activity, newValue.toString(), R.string.access_for_friends));
                return true;
            }
        });


        // The birthday is read from the user's string and parsed as year-month-day. The summary
        // then shows the formatted date and the picker starts on that date. If parsing fails, the
        // raw string is shown and the picker keeps its own default.
        final DatePickerPreference prefDateBirth = (DatePickerPreference)findPreference("profile.birthday");

        if(user != null && user.getBirthday() != null)
        {
            try
            {
                Date stDate = dtTimestamp.parse(user.getBirthday());

                prefDateBirth.setSummary(mDisplayFormat.format(stDate.getTime()));
                prefDateBirth.setDate(stDate);
            }
            catch (ParseException e)
            {
                prefDateBirth.setSummary(user.getBirthday());
            }
        }
        else
            prefDateBirth.setSummary(R.string.not_specified);

        prefDateBirth.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                DatePickerPreference.DateWrapper wDate = (DatePickerPreference.DateWrapper)newValue;
                // DateWrapper months start at 0. Year 1990, month 2, day 5 gives "1990-3-5", which
                // parses to 5 March 1990. It is written back as "1990-03-05 00:00:00" for the
                // activity.
                String newDate = wDate.year+"-"+(wDate.month+1)+"-"+wDate.day;
                Log.d(TAG, "newDate:" + newDate);

                try
                {
                    Date stDate = dtTimestamp.parse(newDate);
                    preference.setSummary(mDisplayFormat.format(stDate.getTime()));
                    activity.setBirthday(dtTimestamp.format(stDate.getTime()) + " 00:00:00", true);
                }
                catch (Exception e){}

                return true;
            }
        });

        // Each sensor switch is wired by initSensorPreference and then handed to the activity. The
        // bfv switch takes its summary from an address key, and the others from a device-name key.
        Preference prefHR = initSensorPreference("sensors.ble.hr", "sensors.ble.hr.device.name");
        activity.setHrPreference(prefHR);
        activity.setCyclaidPreference(initSensorPreference("sensors.ble.cyclaid", "sensors.ble.cyclaid.device.name"));
        activity.setWatchPreference(initSensorPreference("sensors.ble.watch", "sensors.ble.watch.device.name"));
        activity.setPedometerPreference(initSensorPreference("sensors.ble.pedometer", "sensors.ble.pedometer.device.name"));
        activity.setCadencePreference(initSensorPreference("sensors.ble.cadence", "sensors.ble.cadence.device.name"));
        activity.setCyrotiaMotoPreference(initSensorPreference("sensors.ble.cyrotia.moto", "sensors.ble.cyrotia.moto.device.name"));
        activity.setBfvPreference(initSensorPreference("sensors.bfv", "sensors.bfv.address"));
        // Variometer screen switch, whose boolean goes straight to the activity.
        findPreference("variometr.screen").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                activity.setVarioScreen((Boolean) newValue);
                return true;
            }
        });
        initTrainingPreference();
        initCardioZonesPreference(user != null ? user : new User());

        initDelayedStartPreference();
        initParametersAlignPreference();
        initViewTrackListPreference();

        initUseGPSPreferenceBool();
        initTimeoutGPSPreference();

        // Below Lollipop the lock-screen widget entry is removed from screen_category, so it never
        // appears there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            Preference onLockScreen = findPreference(getActivity().getString(R.string.key_widget_lock_screen));
            PreferenceCategory categoryPlayback = (PreferenceCategory) findPreference("screen_category");

            categoryPlayback.removePreference(onLockScreen);
        }

        // Bib number: a missing or empty value shows not_specified. Only a non-empty entry is sent
        // to the activity, yet an empty entry is still stored.
        pref = findPreference(activity.getString(R.string.key_user_profile_bib));

        String bib = prefs.getString(activity.getString(R.string.key_user_profile_bib), null);

        if(bib != null && !TextUtils.isEmpty(bib))
            pref.setSummary(bib);
        else
            pref.setSummary(activity.getString(R.string.not_specified));

        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String bib = newValue.toString();

                if(bib != null && !TextUtils.isEmpty(bib)) {
                    preference.setSummary(bib);
                    activity.setBib(bib, true);
                } else
                    preference.setSummary(activity.getString(R.string.not_specified));

                return true;
            }
        });

        // Sport club follows the same rule as the bib: empty entries reset the summary and are not
        // sent to the activity.
        pref = findPreference(activity.getString(R.string.key_user_profile_sport_club));

        String sportClub = prefs.getString(activity.getString(R.string.key_user_profile_sport_club), null);

        if(sportClub != null && !TextUtils.isEmpty(sportClub))
            pref.setSummary(sportClub);
        else
            pref.setSummary(activity.getString(R.string.not_specified));

        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String sportClub = newValue.toString();

                if(sportClub != null && !TextUtils.isEmpty(sportClub)) {
                    preference.setSummary(sportClub);
                    activity.setSportClub(sportClub, true);
                } else
                    preference.setSummary(activity.getString(R.string.not_specified));

                return true;
            }
        });
    }

    /**
     * Wires one sensor switch and returns it. The summary is the stored device name, or empty when
     * none is stored. For the moto sensor the battery value from the log service is appended when
     * it is above -1, for example "Name (85.0 %)".
     */
    private Preference initSensorPreference(final String prefName, final String prefDeviceName)
    {
        final SwitchPreferenceCompat prefSensor = (SwitchPreferenceCompat) findPreference(prefName);
        if(prefName.equals("sensors.ble.cyrotia.moto")) {
            String voltage = "";

            if (activity.getLogService() != null && activity.getLogService().getVoltage() > -1.0f) {
                voltage = " (" + activity.getLogService().getVoltage() + " %)";
            }

            prefSensor.setSummary(prefs.getString(prefDeviceName, "") + voltage);
        } else {
            prefSensor.setSummary(prefs.getString(prefDeviceName,""));
        }

        prefSensor.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {

                // The current state is read from prefs rather than from the switch, so the stored
                // flag is the source of truth for the flip.
                final boolean value = prefs.getBoolean(prefName, false);

                Log.d(TAG, "value = "+value);

                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(prefName, !value);
                // commit writes synchronously, so spChanged has already seen the new flag before
                // the search or scan starts.
                editor.commit();

                prefSensor.setChecked(!value);

                // Each known key is sent to its own search method with the new state. Any other
                // key only has its flag flipped.
                if(prefName.equals("sensors.ble.hr"))
                    activity.searchHrBLE(!value);
                else if(prefName.equals("sensors.ble.pedometer"))
                    activity.searchPedometerBLE(!value);
                else if(prefName.equals("sensors.ble.cyclaid"))
                    activity.searchCyclaidBLE(!value);
                else if(prefName.equals("sensors.ble.watch"))
                    activity.searchWatchBLE(!value);
                else if(prefName.equals("sensors.ble.cyrotia.moto"))
                    activity.searchCyrotiaMotoBLE(!value);
                else if(prefName.equals("sensors.ble.cadence"))
                    activity.searchCadenceBLE(!value);
                else if(prefName.equals("sensors.bfv"))
                    activity.searchBfvBLE(!value);

                // The address is read from the moto key whatever sensor was clicked. The
                // confirmation dialog appears only for the moto switch when an address is already
                // stored, and its button opens the scan.
                String address = prefs.getString("sensors.ble.cyrotia.moto.device.address", null);

                if(prefName.equals("sensors.ble.cyrotia.moto") && (address != null))
                {
                    Utils.showDialogAboutCyrotiaMoto(activity, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            startDeviceScanActivity(prefName);
                        }
                    });

                } else {

                    // In every other case the scan screen opens on each click, whether switching
                    // on or off, but only on Android 4.3 or later with BLE present. Older versions
                    // show a toast, and newer devices without BLE get only the toggle.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                    {
                        if (activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
                            startDeviceScanActivity(prefName);

                    }
                    else
                        Toast.makeText(activity, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
                }

                // Returning false lets the framework go on with its own toggle, which the change
                // listener below refuses.
                return false;
            }
        });

        // The click handler above flips, stores and applies the switch itself, so the framework's
        // own toggle on the same click is refused; otherwise the switch would flip back at once.
        prefSensor.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                return false;
            }
        });

        return prefSensor;
    }

    /**
     * A bfv sensor opens DeviceListActivity; every other sensor opens DeviceScanActivity with its
     * preference key as the device.type extra. Both screens are started from the activity, so
     * MainActivity receives the result and tells the cases apart by request code.
     */
    private void startDeviceScanActivity(String prefName)
    {
        if(prefName.equals("sensors.bfv"))
        {
            final Intent serverIntent = new Intent(activity, DeviceListActivity.class);
            activity.startActivityForResult(serverIntent, MainActivity.REQUEST_CONNECT_DEVICE);
        }
        else
        {
            final Intent intent = new Intent(activity, DeviceScanActivity.class);
            intent.putExtra("device.type", prefName);
            activity.startActivityForResult(intent, MainActivity.DEVICE_SCAN_ACTIVITY);
        }
    }

    /**
     * Wires the training switch, whose key comes from a resource. A click flips and commits the
     * flag, then always opens TrainingActivity, whether the switch was turned on or off.
     */
    private void initTrainingPreference()
    {
        final String prefName =  activity.getString(R.string.key_training);
        final SwitchPreferenceCompat prefTraining = (SwitchPreferenceCompat) findPreference(prefName);
        prefTraining.setSummary(Utils.getTrainingSummary(activity));

        prefTraining.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                final boolean value = prefs.getBoolean(prefName, false);

                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(prefName, !value);
                editor.commit();

                prefTraining.setChecked(!value);

                startTrainingActivity();

                return false;
            }
        });
        // The click listener flips and stores the switch itself, so the framework's own toggle on
        // the same click is refused; otherwise the switch would flip back at once.
        prefTraining.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                return false;
            }
        });

        activity.setTrainingPreference(prefTraining);
    }

    /**
     * Starts TrainingActivity from the host, so MainActivity gets the result under
     * TRAINING_ACTIVITY.
     */
    private void startTrainingActivity()
    {
        final Intent intent = new Intent(getActivity(), TrainingActivity.class);
        activity.startActivityForResult(intent, MainActivity.TRAINING_ACTIVITY);
    }


    /**
     * Opens a dialog for editing the five heart rate zones. On each click the user's zones are
     * reloaded from prefs, with Preferences.VAL_PROFILE_CARDIO_ZONES as the default. The dialog
     * fields are filled in list order, so the first value goes into zone 5, and with fewer than
     * five values the last fields stay empty.
     */
    private void initCardioZonesPreference(final User user)
    {
        final MultiSliderPreference prefCardioZones = (MultiSliderPreference) findPreference("cardio.zones");

        prefCardioZones.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {

                user.setCardioZones(prefs.getString("cardio.zones", Preferences.VAL_PROFILE_CARDIO_ZONES));

                final View zonesDialog = LayoutInflater.from(activity).inflate(R.layout.zones_dialog,null);

                final ArrayList<EditText> etValues = new ArrayList<EditText>();
                etValues.add((EditText)zonesDialog.findViewById(R.id.value_cardio_zone5));
                etValues.add((EditText)zonesDialog.findViewById(R.id.value_cardio_zone4));
                etValues.add((EditText)zonesDialog.findViewById(R.id.value_cardio_zone3));
                etValues.add((EditText)zonesDialog.findViewById(R.id.value_cardio_zone2));
                etValues.add((EditText)zonesDialog.findViewById(R.id.value_cardio_zone1));

                for(int i=0; i < user.getCardioZonesList().size(); i++)
                {
                    etValues.get(i).setText("" + user.getCardioZonesList().get(i));
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.dialog_cardio_zones_title)
                        .setView(zonesDialog)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // Join the entered values into a comma-separated list
                        String values = "";
                        // The fields are read in the same zone 5 to zone 1 order. An empty field
                        // leaves an empty slot, as in 180,,140,120,100.
                        for(int i=0; i < etValues.size(); i++)
                        {
                            values += etValues.get(i).getText() + (",");
                        }
                        // Always true with five fields; it only drops the trailing comma.
                        if(values.length() > 0)
                        {
                            values = values.substring(0, values.length() - 1);
                        }

                        user.setCardioZones(values);

                        // The slider is redrawn from the user's freshly parsed list, so the
                        // preference shows the edited zones.
                        prefCardioZones.updateValue(user.getCardioZonesList());

                        dialog.cancel();
                    }
                }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();

                // Returning false leaves the dialog as the only response to the click.
                return false;
            }
        });


    }

    /**
     * The stored alignment value is turned into its display label with Utils.getStringForArray,
     * which takes the entries and values arrays. The resource default applies when nothing is
     * stored.
     */
    private void initParametersAlignPreference()
    {
        Preference prefParametersAlign = findPreference(getActivity().getString(R.string.key_parameters_align));
        String type = prefs.getString(getActivity().getString(R.string.key_parameters_align), getActivity().getString(R.string.val_parameters_align));
        prefParametersAlign.setSummary(Utils.getStringForArray(getActivity(), type, R.array.pref_parameters_align_entries, R.array.pref_parameters_align_values));
        prefParametersAlign.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                preference.setSummary(Utils.getStringForArray(getActivity(), newValue.toString(), R.array.pref_parameters_align_entries, R.array.pref_parameters_align_values));
                return true;
            }

        });
    }

    /**
     * Track list view type follows the same label lookup as alignment, with its own arrays and
     * resource default.
     */
    private void initViewTrackListPreference()
    {
        Preference prefTypeTrackListView = findPreference(getActivity().getString(R.string.key_type_view_track_list));
        String type = prefs.getString(getActivity().getString(R.string.key_type_view_track_list), getActivity().getString(R.string.val_type_view_track_list));
        prefTypeTrackListView.setSummary(Utils.getStringForArray(getActivity(), type, R.array.pref_view_track_list_entries, R.array.pref_view_track_list_values));
        prefTypeTrackListView.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                preference.setSummary(Utils.getStringForArray(getActivity(), newValue.toString(), R.array.pref_view_track_list_entries, R.array.pref_view_track_list_values));
                return true;
            }

        });
    }

    /**
     * The seconds entry can be edited only while delayed start is on. The switch default comes
     * from a resource string through Boolean.parseBoolean, so any text other than "true", in any
     * case, counts as off.
     */
    private void initDelayedStartPreference()
    {
        final Context ctx = getActivity();

        final Preference prefDelayedStart = findPreference(ctx.getString(R.string.key_delayed_start));

        final Preference prefDelayedStartSeconds = findPreference(ctx.getString(R.string.key_delayed_start_seconds));

        prefDelayedStartSeconds.setEnabled(prefs.getBoolean(ctx.getString(R.string.key_delayed_start), Boolean.parseBoolean(ctx.getString(R.string.val_delayed_start))));
        prefDelayedStartSeconds.setSummary(prefs.getString(ctx.getString(R.string.key_delayed_start_seconds), ctx.getString(R.string.val_delayed_start_seconds))+" "+ctx.getString(R.string.seconds));

        prefDelayedStart.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                final boolean value = (Boolean)newValue;
                prefDelayedStartSeconds.setEnabled(value);
                return true;
            }

        });

        prefDelayedStartSeconds.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                // Shown as the entered number followed by the seconds text; the value is not
                // checked.
                preference.setSummary(newValue.toString()+" "+ctx.getString(R.string.seconds));
                return true;
            }

        });
    }

    /**
     * GPS timeout: the summary is the label for the stored value, looked up with the gps_timeout
     * arrays and defaulting to a resource value.
     */
    private void initTimeoutGPSPreference()
    {
        Preference prefUseGPS = findPreference(getActivity().getString(R.string.key_gps_timeout));
        String type = prefs.getString(getActivity().getString(R.string.key_gps_timeout), getActivity().getString(R.string.val_gps_timeout));
        prefUseGPS.setSummary(Utils.getStringForArray(getActivity(), type, R.array.gps_timeout_entries, R.array.gps_timeout_values));
        prefUseGPS.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {
                preference.setSummary(Utils.getStringForArray(getActivity(), newValue.toString(), R.array.gps_timeout_entries, R.array.gps_timeout_values));
                // The new value is written and committed here because the framework saves it only
                // after this listener returns true. setUpLogService must read the new timeout, not
                // the old one. A log service that is not bound reads it when it starts.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(getActivity().getString(R.string.key_gps_timeout), newValue.toString());
                editor.commit();

                if (activity.getLogService() != null) {
                    activity.getLogService().setUpLogService();
                }

                return true;
            }

        });
    }

    /**
     * The GPS switch value is turned back into a boolean through its text, so only "true" gives
     * true before it goes to updateLogService.
     */
    private void initUseGPSPreferenceBool()
    {
        Preference prefUseGPS = findPreference(getActivity().getString(R.string.key_gps_without_tracking_bool));
        prefUseGPS.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
        {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue)
            {

                Log.d(TAG, "newValue use gps:"+newValue);
               activity.updateLogService(Boolean.valueOf(newValue.toString()));

                return true;
            }

        });
    }
}
