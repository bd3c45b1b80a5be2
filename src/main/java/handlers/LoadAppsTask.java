/*
 * Runs as a plain Runnable and touches the UI only inside runOnUiThread. Slow work stays in the
 * first half: loading each app's label and icon, then sorting. The UI half attaches the adapter,
 * also storing it in activity.adapter, applies the current search text once, and hooks a watcher
 * for later edits.
 */
package handlers;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.gartetra.Activities.PerAppActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import adapters.AppListAdapter;

/**
 * Lists the installed apps (off the UI thread), then on the UI thread puts them in the per-app list,
 * filters it by the search field as it is typed, and dismisses the progress dialog.
 */
public class LoadAppsTask implements Runnable {
    public final PerAppActivity activity;
    public final EditText searchField;

    public LoadAppsTask(PerAppActivity activity, EditText searchField) {
        this.activity = activity;
        this.searchField = searchField;
    }

    @Override
    public void run() {
        PackageManager pm = activity.getPackageManager();
        List<AppListAdapter.App> apps = new ArrayList<>();
        // Flag 0 asks for no extra metadata and lists every app the package manager reports to
        // this app, system apps included.
        for (ApplicationInfo info : pm.getInstalledApplications(0)) {
            apps.add(new AppListAdapter.App(info.loadLabel(pm).toString(), info.packageName, info.loadIcon(pm)));
        }
        // The compare ignores case, so "apple" sorts before "Zed"; a plain compareTo would put
        // "Zed" first, since uppercase letters sort lower.
        Collections.sort(apps, (a, b) -> a.label.compareToIgnoreCase(b.label));
        activity.runOnUiThread(() -> {
            AppListAdapter adapter = new AppListAdapter(activity, apps);
            activity.adapter = adapter;
            activity.appList.setAdapter(adapter);
            // Text typed while the list was loading is applied here, because the watcher added
            // next only sees later edits.
            adapter.filter(searchField.getText().toString());
            // The watcher is attached only now that the adapter exists, so filter never runs
            // before there is a list to filter.
            searchField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    adapter.filter(s.toString());
                }
            });
            if (activity.progressDialog.isShowing()) activity.progressDialog.dismiss();
        });
    }
}
