package handlers;

import android.content.Intent;
import android.view.View;

import com.gartetra.Activities.MainActivity;
import com.gartetra.ListActivity;

/**
 * The country row: opens the country list (MODE 1) of the selected service; the answer comes back as request 200.
 */
public class CountryPickerClickListener implements View.OnClickListener {
    public final MainActivity activity;

    public CountryPickerClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(activity, ListActivity.class);
        intent.putExtra("MODE", 1);
        // The spinner's current row, so the list can mark the present pick.
        intent.putExtra("SELECTED_INDEX", activity.countrySpinner.getSelectedItemPosition());
        intent.putExtra("SELECTED_SERVICE", activity.selectedService);
        // 200 must match the request code MainActivity reads the picked country from.
        activity.startActivityForResult(intent, 200);
    }
}
