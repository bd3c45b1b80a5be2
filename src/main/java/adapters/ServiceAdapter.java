/*
 * Shows a list of strings as spinner text rows, with each row's position used as its id. The list
 * is held by reference, so the spinner only shows changes to it after notifyDataSetChanged.
 */
package adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The main screen's spinners: one text row per entry (service names, country names, servers).
 */
public class ServiceAdapter extends BaseAdapter {
    public final ArrayList<String> items;

    public ServiceAdapter(ArrayList<String> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public String getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast is sound only because this adapter inflates nothing but simple_spinner_item.
        // BaseAdapter's default drop-down view also comes from this method.
        TextView view = convertView != null ? (TextView) convertView : (TextView) LayoutInflater.from(parent.getContext())
                .inflate(android.R.layout.simple_spinner_item, parent, false);
        view.setText(items.get(position));
        return view;
    }
}
