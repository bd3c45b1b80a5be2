/*
 * Backs a RecyclerView of installed apps where each tick toggles that app's package in one shared
 * excludedApps set, which is written back whole to preferences after every change. apps stays the
 * full list, while shown is the list the rows are bound to and is replaced by filter. A row's tick
 * is never stored on the row; it is always read from excludedApps, so a refresh rebinds every row
 * from the set.
 */
package adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.gartetra.R;
import com.gartetra.Utils.PerAppTools;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import util.PreferenceStore;

/**
 * The per-app list. A ticked app goes through the tunnel; an unticked one is in excludedApps, the set
 * PerAppTools hands to the VPN builder. Every change is saved at once.
 */
public class AppListAdapter extends RecyclerView.Adapter<AppListAdapter.Holder> {

    public static class App {
        public final String label, packageName;
        public final Drawable icon;

        public App(String label, String packageName, Drawable icon) {
            this.label = label;
            this.packageName = packageName;
            this.icon = icon;
        }
    }

    public static class Holder extends RecyclerView.ViewHolder {
        public final ImageView icon;
        public final TextView label, packageName;
        public final CheckBox check;

        public Holder(View view) {
            super(view);
            icon = view.findViewById(R.id.imgAppIcon);
            label = view.findViewById(R.id.txtAppName);
            packageName = view.findViewById(R.id.txtAppPackage);
            check = view.findViewById(R.id.chkApp);
        }
    }

    public final Context context;
    public final List<App> apps;
    public List<App> shown;
    public Set<String> excludedApps;

    public AppListAdapter(Context context, List<App> apps) {
        this.context = context;
        this.apps = apps;
        shown = apps;
        // The set is copied because the instance returned by SharedPreferences.getStringSet must
        // not be modified in place.
        excludedApps = new HashSet<>(PerAppTools.getExcludedApps(context));
    }

    public void saveExcluded(Set<String> excluded) {
        // Stores a new copy rather than the live set, so later edits to excludedApps do not change
        // the stored value.
        PreferenceStore.prefs(context).edit().putStringSet(PerAppTools.EXCLUDED_APPS, new HashSet<>(excluded)).apply();
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    /** Unticks every app: all of them are excluded from the tunnel. */
    public void uncheckAll() {
        // Adds every app in the full list, not just the filtered ones, and keeps packages that
        // were already excluded.
        for (App app : apps) excludedApps.add(app.packageName);
        saveExcluded(excludedApps);
        refresh();
    }

    /** Shows the apps whose name or package contains the text (all of them for an empty text). */
    public void filter(String text) {
        // Both sides are lower-cased with Locale.ROOT, so matching ignores case and does not
        // depend on the device locale. For example, "tel" matches the label "Telegram". An empty
        // text matches every app, because contains("") is true, but shown is still a new list.
        String query = text.toLowerCase(Locale.ROOT);
        shown = new ArrayList<>();
        for (App app : apps) {
            if (app.label.toLowerCase(Locale.ROOT).contains(query) || app.packageName.toLowerCase(Locale.ROOT).contains(query)) shown.add(app);
        }
        refresh();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_app, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        // Positions index the filtered list, so shown must be used here rather than apps.
        App app = shown.get(position);
        holder.icon.setImageDrawable(app.icon);
        holder.label.setText(app.label);
        holder.packageName.setText(app.packageName);
        holder.check.setChecked(!excludedApps.contains(app.packageName));
        holder.itemView.setOnClickListener(v -> {
            // If remove returns true, the app was excluded and is now tunnelled again; otherwise
            // it was tunnelled and is now added to the set.
            if (!excludedApps.remove(app.packageName)) excludedApps.add(app.packageName);
            saveExcluded(excludedApps);
            // Updates this row's checkbox directly instead of notifying the adapter, so the other
            // rows are not rebound.
            holder.check.setChecked(!excludedApps.contains(app.packageName));
        });
    }

    @Override
    public int getItemCount() {
        return shown.size();
    }
}
