package handlers;

import android.content.Intent;
import android.view.View;

import com.gartetra.Activities.MainActivity;
import com.gartetra.ListActivity;

/**
 * The service row: opens the service list (MODE 0) on the current pick; the answer comes back as request 100.
 */
public class ServicePickerClickListener implements View.OnClickListener {
    public final MainActivity activity;

    public ServicePickerClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(activity, ListActivity.class);
        intent.putExtra("MODE", 0);
        // The list opens on the spinner's current row. The pick returns through onActivityResult
        // with request code 100.
        intent.putExtra("SELECTED_INDEX", activity.serviceSpinner.getSelectedItemPosition());
        activity.startActivityForResult(intent, 100);
    }
}
