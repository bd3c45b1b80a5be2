/*
 * Binds ListItem rows to item_list views. A nonzero icon resource is used directly; a zero icon
 * means the flag is decoded from assets/flags/<code>.png each time the row is bound. selected is
 * fixed at construction, so the mark only moves when a new adapter is built. listener must be set
 * before any tap. The Holder is also used by ServerListAdapter.
 */
package adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.gartetra.R;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * ListActivity's service and country rows: icon (a service's drawable, else the country's flag from
 * assets/flags), title, and a mark on the current pick; a tap hands the row index to the listener.
 */
public class ServiceListAdapter extends RecyclerView.Adapter<ServiceListAdapter.Holder> {
    public interface OnItemClick {
        void onClick(int index);
    }

    public final Context context;
    public final ArrayList<ListItem> items;
    public final int selected;
    public OnItemClick listener;

    public ServiceListAdapter(Context context, ArrayList<ListItem> items, int selected) {
        this.context = context;
        this.items = items;
        this.selected = selected;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.item_list, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        ListItem item = items.get(position);
        holder.title.setText(item.title);
        // Zero is never a valid resource id, so it marks an item with no drawable of its own, such
        // as a country.
        if (item.icon != 0) {
            holder.icon.setImageResource(item.icon);
        } else {
            // As ConnectedActivity's flag: a code without a flag file shows the _unknown drawable.
            try (InputStream in = context.getAssets().open("flags/" + item.code + ".png")) {
                holder.icon.setImageDrawable(Drawable.createFromStream(in, item.code));
            } catch (Exception e) {
                holder.icon.setImageResource(R.drawable._unknown);
            }
        }
        holder.check.setVisibility(position == selected ? View.VISIBLE : View.INVISIBLE);
        // The position is read at tap time, so it matches the holder's current row.
        holder.itemView.setOnClickListener(v -> listener.onClick(holder.getAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * imgItemCheck is the selection mark toggled in onBindViewHolder.
     */
    public static class Holder extends RecyclerView.ViewHolder {
        public final ImageView icon, check;
        public final TextView title;

        public Holder(View view) {
            super(view);
            icon = view.findViewById(R.id.imgItemIcon);
            title = view.findViewById(R.id.txtItemTitle);
            check = view.findViewById(R.id.imgItemCheck);
        }
    }
}
