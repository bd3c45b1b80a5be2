/*
 * Screen that lists installed apps for per-app selection. onCreate sets up a vertical
 * RecyclerView, shows a blocking progress dialog and hands this activity and the search field to
 * LoadAppsTask on a background thread. The appList, progressDialog and adapter fields are public,
 * so code outside this class can reach them. The options menu adds a SearchView and two bulk
 * actions that only act once adapter has been set: one clears and saves the excluded set, the
 * other delegates to uncheckAll.
 */
package com.gartetra.Activities;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gartetra.R;

import adapters.AppListAdapter;

import base.BaseActivity;

import handlers.LoadAppsTask;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import handlers.BackClickListener;

/**
 * Per-Application Selection
 */
public class PerAppActivity extends BaseActivity {

    public RecyclerView appList;
    public ProgressDialog progressDialog;
    public AppListAdapter adapter;

    @Override
    public final void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_per_app);
        findViewById(R.id.nav_back).setOnClickListener(new BackClickListener(this, 3));

        EditText editText = findViewById(R.id.txtSearch);

        appList = findViewById(R.id.recycler_apps);
        // Lets RecyclerView skip re-measuring the list itself when adapter contents change, since
        // the list's size does not depend on them.
        appList.setHasFixedSize(true);

        // A vertical list.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        appList.setLayoutManager(linearLayoutManager);

        progressDialog = new ProgressDialog(this, R.style.ApplicationProgress);
        progressDialog.setMessage("\u062f\u0631\u062d\u0627\u0644 \u062f\u0631\u06cc\u0627\u0641\u062a \u0644\u06cc\u0633\u062a \u0628\u0631\u0646\u0627\u0645\u0647 \u0647\u0627\u06cc \u0646\u0635\u0628 \u0634\u062f\u0647");
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(true);


        // Shown before the background load starts and not cancelable by the user, so it stays up
        // until code dismisses it; onDestroy dismisses it if it is still showing.
        progressDialog.show();


        // AsyncTask.execute runs the Runnable on AsyncTask's default serial executor, so the app
        // list loads off the UI thread.
        AsyncTask.execute(new LoadAppsTask(this, editText));
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.per_app_menu, menu);


        final MenuItem item = menu.findItem(R.id.action_search);
        if (item != null) {
            SearchView searchView = (SearchView) item.getActionView();
            searchView.setOnCloseListener(new SearchCloseListener());
            searchView.setOnSearchClickListener(new SearchClickListener());
            ((EditText) searchView.findViewById(R.id.search_src_text)).setHint("Search");
            // A transparent search plate removes the SearchView's default field background.
            searchView.findViewById(R.id.search_plate).setBackgroundColor(ContextCompat.getColor(this, android.R.color.transparent));
            // Returning false from both handlers lets SearchView carry out its default submit and
            // suggestion behavior.
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String str) {
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String str) {
                    return false;
                }
            });
            searchView.setSearchableInfo(((SearchManager) getSystemService(Context.SEARCH_SERVICE)).getSearchableInfo(getComponentName()));
        }
        return true;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem menuItem) {

        switch (menuItem.getItemId()) {

            // Empties the excluded set, saves the now empty set, then redraws; a null adapter
            // makes this a no-op.
            case R.id.nav_checkall:

                if (adapter != null) {

                    adapter.excludedApps.clear();

                    adapter.saveExcluded(adapter.excludedApps);

                    adapter.refresh();

                }
                break;
            case R.id.nav_uncheckall:

                if (adapter != null) {

                    adapter.uncheckAll();

                }
                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }
}
