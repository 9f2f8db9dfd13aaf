/*
 * Turns info types into IndexItem entries for display. getIndexItems maps a list of types to icon,
 * label and type name. getUserIndexes parses a stored string of semicolon-separated entries and
 * hands each entry to getUserIndex. Every type used needs an icon entry and a label resource entry
 * in the Utils lookups.
 */
package com.cyrotia.indexes;

import android.content.Context;

import com.cyrotia.R;
import com.cyrotia.Utils;

import java.util.ArrayList;
import java.util.List;

public class IndexUtils {
    public static ArrayList<IndexItem> getIndexItems(Context ctx, List<Utils.INFO_TYPE> listIndexItems)
    {
        ArrayList<IndexItem> result = new ArrayList<IndexItem>();
        for (Utils.INFO_TYPE type : listIndexItems) {
            if (type == Utils.INFO_TYPE.NONE) {
            }
            int iconId = Utils.INFO_TYPE_ICON.get(type);
            String label = ctx.getString(Utils.INFO_TYPE_LABEL.get(type));
            result.add(new IndexItem(iconId, label, type.toString()));
        }
        return result;
    }

    public static ArrayList<IndexItem> getUserIndexes(final Context ctx, String userIndexes) {
        ArrayList<IndexItem> result = new ArrayList<>();
        // An empty string still splits into one empty entry, and that entry makes getUserIndex
        // throw from valueOf.
        String[] aIndexes = userIndexes.split(";");
        for (String aIndex: aIndexes) {
            result.add(getUserIndex(ctx, aIndex));
        }
        return result;
    }

    public static IndexItem getUserIndex(final Context ctx, final String userIndex) {
        // Expects at least three comma-separated fields: type name, interval type and interval
        // value, as in "SPEED,index_interval_type_time,60". Fewer fields throw
        // ArrayIndexOutOfBoundsException, and an unknown type name throws
        // IllegalArgumentException.
        String[] indexValues = userIndex.split(",");
        Utils.INFO_TYPE iType = Utils.INFO_TYPE.valueOf(indexValues[0]);
        int iconId = Utils.INFO_TYPE_ICON.get(iType);
        String measureInterval;
        // Any interval type other than the time one is looked up against the distance arrays.
        if (indexValues[1].equals("index_interval_type_time")) {
            measureInterval = Utils.getStringForArray(ctx, indexValues[2], R.array.pref_index_time_entries_short, R.array.pref_index_time_values);
        }
        else {
            measureInterval = Utils.getStringForArray(ctx, indexValues[2], R.array.pref_index_distance_entries_short, R.array.pref_index_distance_values);
        }
        String label = ctx.getString(Utils.INFO_TYPE_LABEL.get(iType)) + "/" + measureInterval;
        return new IndexItem(iconId, label, iType.toString(), indexValues[1], indexValues[2]);
    }

}
