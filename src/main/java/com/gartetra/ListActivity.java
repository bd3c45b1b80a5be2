/*
 * Picker screen that shows one of three lists built from AppState.servers and returns the choice
 * to its caller. AppState.servers is read as service name, then country code, then a JSON array of
 * servers. The MODE extra chooses the list: services, the countries of SELECTED_SERVICE, or the
 * servers of SELECTED_SERVICE and SELECTED_COUNTRY. SELECTED_INDEX is passed in as the current
 * row. Tapping a row sets RESULT_OK with the chosen index plus a service name or country code,
 * then closes with a slide-down animation.
 */
package com.gartetra;

import adapters.ListItem;
import adapters.ServerListAdapter;
import adapters.ServiceListAdapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import state.AppState;

import base.BaseActivity;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

import handlers.BackClickListener;

public class ListActivity extends BaseActivity {
    /**
     * Values of the MODE extra; 0 is also the default when the extra is absent.
     */
    public final static int MODE_SERVICE = 0;
    private final static int MODE_COUNTRY = 1, MODE_SERVER = 2;
    @Override
    public final void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }
    @Override
    public final void onBackPressed() {
        super.onBackPressed();
        setResult(RESULT_CANCELED);
    }
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        findViewById(R.id.imgBack).setOnClickListener(new BackClickListener(this));
        ArrayList<ListItem> list;
        // getExtras() is dereferenced directly, so callers must always start this activity with at
        // least one extra.
        int mode = getIntent().getExtras().getInt("MODE", MODE_SERVICE);
        int selected = getIntent().getExtras().getInt("SELECTED_INDEX", 0);
        TextView txtCaption = findViewById(R.id.txtCaption);
        ImageView imgIcon = findViewById(R.id.imgIcon);
        if (mode == MODE_SERVICE) {
            ArrayList<String> list2 = new ArrayList<>();
            // Convert to ArrayList
            Iterator<String> iter = AppState.servers.keys();
            // Rows follow the key iteration order of the servers object, and SELECTED_INDEX and
            // the returned index refer to that order.
            while (iter.hasNext()) {
                String key = iter.next();
                list2.add(key);
            }
            // Create List
            list = new ArrayList<>();
            for (int i = 0; i < list2.size(); i++) {
                String title = list2.get(i);
                ListItem item = new ListItem();
                item.title = title;
                // Icons are matched case-insensitively, so "OpenVPN" and "openvpn" get the same
                // icon; any unlisted name gets the unknown icon.
                switch (title.toLowerCase()) {
                    case "wireguard":
                        item.icon = R.drawable.wireguard;
                        break;
                    case "cisco":
                        item.icon = R.drawable.cisco;
                        break;
                    case "ikev2":
                        item.icon = R.drawable.ik;
                        break;
                    case "openvpn":
                        item.icon = R.drawable.openvpn;
                        break;
                    case "v2ray":
                        item.icon = R.drawable.v2ray;
                        break;
                    case "ssl proxy":
                    case "stunnel":
                        item.icon = R.drawable.stunnel;
                        break;
                    case "socks5":
                        item.icon = R.drawable.telegram;
                        break;
                    case "supersocks":
                        item.icon = R.drawable.supersocks;
                        break;
                    case "tikplus":
                    case "shadowsocksr":
                    case "vpnplus":
                        item.icon = R.drawable.ssr;
                        break;
                    case "game-cisco":
                    case "game-ikev2":
                    case "game-openvpn":
                        item.icon = R.drawable.game;
                        break;
                    default:
                        item.icon = R.drawable._unknown;
                        break;
                }
                list.add(item);
            }
            txtCaption.setText("\u0627\u0646\u062a\u062e\u0627\u0628 \u0633\u0631\u0648\u06cc\u0633");
            imgIcon.setImageResource(R.drawable.ic_bolt);
        } else if (mode == MODE_COUNTRY) {
            // Get Service and Country
            String service = getIntent().getExtras().getString("SELECTED_SERVICE", AppState.servers.keys().next());
            // A vpnplus selection, in any letter case, reads its countries from the TikPlus key
            // instead.
            if(service.equalsIgnoreCase("vpnplus"))
                service = "TikPlus";
            ArrayList<String> list2 = new ArrayList<>();
            list = new ArrayList<>();
            try {
                // Convert to ArrayList
                Iterator<String> iter = AppState.servers.getJSONObject(service).keys();
                while (iter.hasNext())
                    list2.add(iter.next());
                // Create List
                for (int i = 0; i < list2.size(); i++) {
                    String country = list2.get(i);
                    ListItem item = new ListItem();
                    // Codes become English names, e.g. "de" gives "Germany"; Locale upper-cases
                    // the code, and a code it does not know is shown as the code itself.
                    item.title = new Locale("",country).getDisplayCountry(Locale.ENGLISH);
                    item.code = country;
                    list.add(item);
                }
            } catch (Exception e) { e.printStackTrace(); }
            ListItem item = new ListItem();
            item.title = "Smart Country";
            item.code = "SMART";
            // Smart Country is inserted at position 0 after the loop, so it is first even when the
            // lookup failed, and every real country moves one index later than its key position.
            list.add(0, item);

            txtCaption.setText("\u0627\u0646\u062a\u062e\u0627\u0628 \u06a9\u0634\u0648\u0631");
            imgIcon.setImageResource(R.drawable.ic_location);
        } else {
            // Server mode builds its adapter from JSON below and never reads this list.
            list = null;
        }
        RecyclerView rcList = findViewById(R.id.rcList);
        if(mode==MODE_SERVER){
            // Get Service and country
            String service = getIntent().getExtras().getString("SELECTED_SERVICE", AppState.servers.keys().next());
            String country;
            try {
                // Country defaults to the service's first key; if the service key is missing, the
                // JSONException fallback is "us".
                country = getIntent().getExtras().getString("SELECTED_COUNTRY", AppState.servers.getJSONObject(service).keys().next());
            } catch (JSONException e) {
                e.printStackTrace();country ="us";
            }
            txtCaption.setText("\u0627\u0646\u062a\u062e\u0627\u0628 \u0633\u0631\u0648\u0631");
            imgIcon.setImageResource(R.drawable.ic_server);
            ServerListAdapter serverListAdapter = null;
            try {
                JSONArray jArr = AppState.servers.getJSONObject(service).getJSONArray(country);
                int icoRes;
                // Same case-insensitive mapping as the service list, used as the single icon for
                // every server row.
                switch (service.toLowerCase()) {
                    case "openvpn": icoRes = R.drawable.openvpn; break;
                    case "cisco": icoRes = R.drawable.cisco; break;
                    case "ssl proxy":
                    case "stunnel": icoRes = R.drawable.stunnel; break;
                    case "socks5": icoRes = R.drawable.telegram; break;
                    case "tikplus":
                    case "vpnplus":
                    case "shadowsocksr": icoRes = R.drawable.ssr; break;
                    case "v2ray": icoRes = R.drawable.v2ray; break;
                    case "ikev2": icoRes = R.drawable.ik; break;
                    case "wireguard": icoRes = R.drawable.wireguard; break;
                    case "supersocks": icoRes = R.drawable.supersocks; break;
                    case "game-cisco":
                    case "game-ikev2":
                    case "game-openvpn": icoRes = R.drawable.game; break;
                    default:
                        icoRes = R.drawable._unknown;
                }
                // If the service or country is absent, an empty adapter with the unknown icon is
                // used, so the screen still opens.
                serverListAdapter = new ServerListAdapter(this, jArr, selected,icoRes);} catch (Exception e) { serverListAdapter = new ServerListAdapter(this, new JSONArray(), selected, R.drawable._unknown); }
            // The chosen index is sent under both SELECTED_INDEX and SELECTED_SERVER, so callers
            // can read either key.
            serverListAdapter.listener = index -> {
                Intent call = new Intent();
                call.putExtra("SELECTED_INDEX", index);
                call.putExtra("SELECTED_SERVER", index);
                setResult(RESULT_OK, call);
                finish();
                // Called after finish() so the closing transition plays as a slide down.
                overridePendingTransition(R.anim.anim_no_anim, R.anim.anim_slide_down);
            };
            rcList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
            rcList.setAdapter(serverListAdapter);
        }
        else {
            ServiceListAdapter adapter = new ServiceListAdapter(this, list, selected);
            adapter.listener = index -> {
                Intent call = new Intent();
                call.putExtra("SELECTED_INDEX", index);
                // In country mode, index 0 is the Smart Country item, whose code SMART is
                // returned.
                ListItem item = list.get(index);
                // Only service and country modes add a name or code; any other mode returns just
                // the index.
                if(mode== MODE_SERVICE)
                    call.putExtra("SELECTED_SERVICE", item.title);
                else if(mode== MODE_COUNTRY)
                    call.putExtra("SELECTED_COUNTRY", item.code);
                setResult(RESULT_OK, call);
                finish();
                overridePendingTransition(R.anim.anim_no_anim, R.anim.anim_slide_down);
            };rcList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
            rcList.setAdapter(adapter);
        }
    }
}
