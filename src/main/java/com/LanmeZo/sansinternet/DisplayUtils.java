/*
 * Reads grid layout settings from resources, so they can differ by device configuration.
 */
package com.LanmeZo.sansinternet;

import android.content.Context;

final class DisplayUtils {
    static boolean useAdaptiveColumns(Context context) {
        return context.getResources().getBoolean(R.bool.use_adaptive_columns);
    }

    /** In pixels. */
    static int getPreferredGridWidth(Context context) {
        // Rounded to whole pixels.
        return context.getResources().getDimensionPixelSize(R.dimen.preferred_grid_width);
    }
}
