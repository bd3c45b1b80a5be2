/*
 * Robolectric test of the per-app screen. Two packages are installed in the shadow package
 * manager. Once the adapter has loaded asynchronously, the test finds rows by package name,
 * unticks one and checks the excluded set PerAppTools stores. It then uses the uncheck-all and
 * check-all menu items and a search query that narrows the list to one row.
 */
package com.gartetra.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.gartetra.R;
import com.gartetra.Utils.PerAppTools;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.SignIn;

/** The installed apps listed, a tick saved for PerAppTools, check all / uncheck all, the search. */
@RunWith(RobolectricTestRunner.class)
public class PerAppActivityTest {
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * The label is set as nonLocalizedLabel so it is read without any resources.
     */
    void install(String pkg, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    View row(RecyclerView list, String pkg) {
        // A manual measure and layout make the RecyclerView create its rows. The 5000-pixel height
        // lets every row be a child, since only children are searched.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 5000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.txtAppPackage)).getText().toString().equals(pkg)) return row;
        }
        throw new AssertionError(pkg + " not listed");
    }

    @Test
    public void listTickCheckAllAndSearch() {
        install("org.telegram.messenger", "Telegram");
        install("com.android.chrome", "Chrome");
        PerAppActivity a = Robolectric.buildActivity(PerAppActivity.class).setup().get();
        // The list loads off the main thread, so the test waits up to 10 s for the adapter.
        assertTrue(SignIn.idleUntil(() -> a.adapter != null, 10000));
        assertFalse(a.progressDialog.isShowing());
        RecyclerView list = a.findViewById(R.id.recycler_apps);
        assertEquals("Telegram", ((TextView) row(list, "org.telegram.messenger").findViewById(R.id.txtAppName)).getText().toString());

        View chrome = row(list, "com.android.chrome");
        // A ticked box means included: a new app starts out not excluded.
        assertTrue(((CheckBox) chrome.findViewById(R.id.chkApp)).isChecked());
        // Clicking the row unticks it and adds exactly that package to the excluded set.
        chrome.performClick();
        assertEquals(Collections.singleton("com.android.chrome"), PerAppTools.getExcludedApps(app));
        assertFalse(((CheckBox) chrome.findViewById(R.id.chkApp)).isChecked());

        shadowOf(a).clickMenuItem(R.id.nav_uncheckall);
        Set<String> all = new HashSet<>(PerAppTools.getExcludedApps(app));
        // Uncheck all excludes every listed app: the set size equals the adapter's app count.
        assertTrue(all.contains("org.telegram.messenger") && all.size() == a.adapter.apps.size());
        shadowOf(a).clickMenuItem(R.id.nav_checkall);
        assertTrue(PerAppTools.getExcludedApps(app).isEmpty());

        ((EditText) a.findViewById(R.id.txtSearch)).setText("TELE");
        assertEquals(1, list.getAdapter().getItemCount());
        row(list, "org.telegram.messenger");
    }
}
