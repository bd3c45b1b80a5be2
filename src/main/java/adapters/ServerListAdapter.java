/*
 * Builds the row titles once, in the constructor, from the number of servers: position 0 is the
 * random pick and position i is server i. Rows reuse ServiceListAdapter's Holder and the item_list
 * layout, and every row shows the same iconRes. listener must be set before any row is tapped,
 * because the click handler calls it directly.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.gartetra.R;

import org.json.JSONArray;

import java.util.ArrayList;

/**
 * ListActivity's server rows: "Random server" first, then one row per server of the country (the same rows
 * as the main screen's server spinner); a tap hands the row index to the listener.
 */
public class ServerListAdapter extends RecyclerView.Adapter<ServiceListAdapter.Holder> {
    public interface OnServerClick {
        void onClick(int index);
    }

    public final Context context;
    public final ArrayList<String> titles;
    public final int selected, iconRes;
    public OnServerClick listener;

    public ServerListAdapter(Context context, JSONArray servers, int selected, int iconRes) {
        this.context = context;
        this.titles = titles(context, servers);
        this.selected = selected;
        this.iconRes = iconRes;
    }

    /** "Random server", "Server 1", "Server 2", ... */
    public static ArrayList<String> titles(Context context, JSONArray servers) {
        ArrayList<String> titles = new ArrayList<>();
        titles.add(context.getString(R.string.main_random_server));
        // With 3 servers the list holds 4 titles, with Server 1 to Server 3 at positions 1 to 3.
        // An empty array leaves only the random row.
        for (int i = 1; i <= servers.length(); i++) titles.add(context.getString(R.string.main_server_number, i));
        return titles;
    }

    @NonNull
    @Override
    public ServiceListAdapter.Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ServiceListAdapter.Holder(LayoutInflater.from(context).inflate(R.layout.item_list, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ServiceListAdapter.Holder holder, int position) {
        holder.title.setText(titles.get(position));
        holder.icon.setImageResource(iconRes);
        // INVISIBLE, unlike GONE, keeps the mark's space, so titles on marked and unmarked rows
        // stay aligned.
        holder.check.setVisibility(position == selected ? View.VISIBLE : View.INVISIBLE);
        // The position is read when the row is tapped, not when it is bound, so it follows the
        // holder if it is rebound.
        holder.itemView.setOnClickListener(v -> listener.onClick(holder.getAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        return titles.size();
    }
}
