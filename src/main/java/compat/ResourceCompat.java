package compat;

import android.content.Context;

import androidx.core.content.ContextCompat;

/**
 * Resource reads that differ between Android versions.
 */
public class ResourceCompat {
    public static class ColorApi {
        public static int getColor(Context context, int id) {
            return ContextCompat.getColor(context, id);
        }
    }
}
