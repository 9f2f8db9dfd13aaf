/*
 * Keeps each user's chosen transport types as one comma-separated string in default shared
 * preferences, keyed by the stored user id or by default. getAllTransportation offers the types
 * missing from that string, deleteTrId drops one by position, and saveTrIds overwrites it.
 * createTransportation builds a Transportation from the resource arrays of type keys and display
 * names, and falls back to walk.
 */
package com.cyrotia.transportation;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.cyrotia.R;

import java.util.ArrayList;

public class TransportationUtils {




    /**
     * Список всех типов транпорта. Смотрим какие мы уже добавили, остальные добавляем в набор
     */
    public static ArrayList<Transportation> getAllTransportation(Context ctx) {

        // Walks the types resource array in order and skips those already in the user's list.
        // Index i is passed so that createTransportation takes the name at the same index of the
        // keys array, so both arrays must be in matching order.
        String[] sTypes = ctx.getResources().getStringArray(R.array.sport_types);

        ArrayList<Transportation> result = new ArrayList<Transportation>();

        String[] aUserTypeIds = getTrIds(ctx).split(",");

        for (int i = 0; i < sTypes.length; i++) {

            boolean inUserTypes = false;

            for (String sUserType : aUserTypeIds) {
                if (sUserType.equals(sTypes[i])) {
                    inUserTypes = true;
                    break;
                }
            }

            if (!inUserTypes) {

                Transportation tr = createTransportation(sTypes[i],ctx,i);

                result.add(tr);
            }

        }

        return result;
    }

    public static String getTrIds(Context ctx) {

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
        String sUserId = settings.getString("user.id", null);
        // Without a stored user id the list is kept under default; for user id 42 the key is
        // transportation.types.42.
        if (sUserId == null) {
            sUserId = "default";
        }
        return settings.getString("transportation.types." + sUserId, "walk,run,bike,pokemon,car,sailboat,paragliding,ppg,hanggliding");
    }

    public static void saveTrIds(Context ctx, String sTrIds) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        String sUserId = prefs.getString("user.id", null);
        if (sUserId == null) {
            sUserId = "default";
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("transportation.types." + sUserId, sTrIds);
        editor.commit();
    }

    public static void deleteTrId(Context ctx, int position){

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
        String sUserId = settings.getString("user.id", null);
        if (sUserId == null) {
            sUserId = "default";
        }
        String[] aTrIds = settings.getString("transportation.types." + sUserId, "walk,run,bike,pokemon,car,sailboat,paragliding,ppg,hanggliding").split(",");

        String sTrIds = "";
        // Rebuilds the list without the entry at position: for walk,run,bike and position 1 the
        // result is walk,bike, and a position outside the list leaves it unchanged.
        for (int i = 0; i < aTrIds.length; i++) {
            if (i == position) {

            } else {
                if (sTrIds.length() == 0) {
                    sTrIds = aTrIds[i];
                } else {
                    sTrIds = sTrIds + "," + aTrIds[i];
                }
            }
        }

        SharedPreferences.Editor editor = settings.edit();
        editor.putString("transportation.types." + sUserId, sTrIds);
        editor.commit();
    }


    public static final String TR_IDS = "tr.ids";
    private static final String TAG = "Cyrotia";

    /**
     *
     * @param index - Может быть равен -1, тогда нужно сначала найти
     */
    public static Transportation createTransportation(String sType, Context ctx, int index){

        final String[] sTypesKeys = ctx.getResources().getStringArray(R.array.sport_types_keys);

        // getIdentifier returns 0 when no drawable has that name, so the name with the ic_tr_
        // prefix is tried first and the bare type name second.
        int iconId = ctx.getResources().getIdentifier("ic_tr_" + sType, "drawable",
                ctx.getPackageName());

        if (iconId == 0) {
            iconId = ctx.getResources().getIdentifier(sType, "drawable",
                    ctx.getPackageName());
        }

        // A negative index means the caller does not know the type's position, so it is looked up
        // in the types array; if the type is not found, the index stays negative.
        if (index < 0) {

            Log.d(TAG,"sType: "+sType);

            String[] sTypes = ctx.getResources().getStringArray(R.array.sport_types);


            for (int i = 0; i < sTypes.length; i++) {

                Log.d(TAG,"sType[i]: "+sTypes[i]);

                if (sTypes[i].equals(sType)) {

                    index = i;

                    break;
                }
            }
        }

        Transportation transportation = null;

        // A type that is unknown or out of range falls back to walk's icon and to the name at
        // index 2 of the keys array, so that array needs at least three entries.
        if (index < 0 || index >= sTypesKeys.length) {
            sType = "walk";
            iconId = ctx.getResources().getIdentifier("ic_tr_" + sType, "drawable",
                    ctx.getPackageName());
            transportation = new Transportation(iconId, sTypesKeys[2], sType);
        } else {
            transportation = new Transportation(iconId, sTypesKeys[index], sType);
        }

        return transportation;
    }
}
