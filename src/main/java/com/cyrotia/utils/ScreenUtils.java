/*
 * Converts between density-independent pixels and pixels using the display density, and reads the
 * default display's width and height through an activity's window manager.
 */
package com.cyrotia.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;

public class ScreenUtils {

    static public int convertDpToPixels(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // applyDimension multiplies dp by the display density and the cast truncates: 10.5 dp
        // gives 21 at density 2.0, and 15 at density 1.5 (15.75 truncated).
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
    }

    static public int convertPixelsToDp(int px, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Integer px is divided by the float density and the result truncated: 25 px at density
        // 2.0 gives 12.
        return (int) (px / metrics.density);
    }

    static public int getXScreenSize(Activity activity){

        int width;

        final Point size = new Point();
        final WindowManager w = activity.getWindowManager();

        // getSize exists from API 13; older versions read the width and height directly from the
        // Display.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {

            w.getDefaultDisplay().getSize(size);

            width = size.x;

        } else {

            final Display d = w.getDefaultDisplay();

            width = d.getWidth();
        }

        return width;
    }

    static public int getYScreenSize(Activity activity){

        int height;

        final Point size = new Point();
        final WindowManager w = activity.getWindowManager();

        // Uses the same version split as getXScreenSize.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {

            w.getDefaultDisplay().getSize(size);

            height = size.y;

        } else {

            final Display d = w.getDefaultDisplay();

            height = d.getHeight();
        }

        return height;
    }
}
