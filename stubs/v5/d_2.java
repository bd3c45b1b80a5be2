// Stand-in for an obfuscated library initialiser that Application.onCreate calls; the library behind it can't
// be identified from the app's files, so this only lets start-up run.
package v5;

import android.content.Context;

public class d_2 {
    public static void e(Context context) {
    }
}
