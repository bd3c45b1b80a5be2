package handlers;

import android.view.View;
import android.widget.AdapterView;

import adapters.ServerListAdapter;
import adapters.ServiceAdapter;

import com.gartetra.Activities.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import state.AppState;

import util.PreferenceStore;

/**
 * The service spinner's pick: stores it (selectedService, LAST_SERVICE) and fills the country spinner with
 * "Smart Country" (SMART) and the service's countries, the same rows ListActivity shows ("vpnplus" shows the
 * "TikPlus" countries); the country pick (selectedCountry, LAST_COUNTRY) fills the server spinner with
 * "Random server" and the service's servers of that country (none for SMART).
 */
public class ServiceSelectedListener implements AdapterView.OnItemSelectedListener {
    public final MainActivity activity;

    public ServiceSelectedListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The spinner's items are the service names as plain strings.
        String service = (String) parent.getItemAtPosition(position);
        activity.selectedService = service;
        // A new service voids any chosen server. The country and server spinners are rebuilt
        // below.
        activity.selectedServer = null;
        PreferenceStore.putString(activity, "LAST_SERVICE", service);
        ArrayList<String> codes = new ArrayList<>(), names = new ArrayList<>();
        // Row 0 is always SMART, so codes and names stay index-aligned with the spinner rows.
        codes.add("SMART");
        names.add("Smart Country");
        // "vpnplus" in any letter case reads its countries from the "TikPlus" entry.
        JSONObject countries = AppState.servers.optJSONObject(service.equalsIgnoreCase("vpnplus") ? "TikPlus" : service);
        for (Iterator<String> it = countries.keys(); it.hasNext(); ) {
            String code = it.next();
            codes.add(code);
            // Each code is shown as an English country name, e.g. "DE" becomes "Germany". A code
            // with no known name shows as the code itself.
            names.add(new Locale("", code).getDisplayCountry(Locale.ENGLISH));
        }
        // The listener is set before the adapter, so the first selection already uses the new
        // codes.
        activity.countrySpinner.setOnItemSelectedListener(new CountrySelected(codes));
        activity.countrySpinner.setAdapter(new ServiceAdapter(names));
        int last = codes.indexOf(PreferenceStore.getString(activity, "LAST_COUNTRY", ""));
        // Restores the last country only when this service lists it. -1 (absent) and 0 (SMART)
        // both leave row 0.
        if (last > 0) activity.countrySpinner.setSelection(last);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /** The country spinner's pick. */
    public class CountrySelected implements AdapterView.OnItemSelectedListener {
        public final ArrayList<String> codes;

        public CountrySelected(ArrayList<String> codes) {
            this.codes = codes;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            activity.selectedCountry = codes.get(position);
            activity.selectedServer = null;
            PreferenceStore.putString(activity, "LAST_COUNTRY", activity.selectedCountry);
            JSONArray servers = AppState.servers.optJSONObject(activity.selectedService).optJSONArray(activity.selectedCountry);
            // SMART has no array under its code, so it gets an empty list and the spinner shows
            // only "Random server".
            if (servers == null) servers = new JSONArray(); // SMART
            activity.serverSpinner.setOnItemSelectedListener(new ServerSelected(servers));
            activity.serverSpinner.setAdapter(new ServiceAdapter(ServerListAdapter.titles(activity, servers)));
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    /** The server spinner's pick: row 0 leaves selectedServer empty, so a random one is picked on each try. */
    public class ServerSelected implements AdapterView.OnItemSelectedListener {
        public final JSONArray servers;

        public ServerSelected(JSONArray servers) {
            this.servers = servers;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Row n maps to servers[n - 1], because row 0 is "Random server".
            activity.selectedServer = position == 0 ? null : servers.optJSONObject(position - 1);
            // Only row 0 allows a different server to be picked on each retry.
            activity.reselectOnRetry = position == 0;
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }
}
