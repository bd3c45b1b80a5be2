package listeners;

import android.content.Intent;
import android.view.View;

import com.gartetra.Activities.MainActivity;
import com.gartetra.ListActivity;

/**
 * The server row: opens the server list (the given MODE, 2) of the selected service and country; the answer
 * comes back as request 300.
 */
public class ServerClickListener implements View.OnClickListener {
    public final int mode;
    public final MainActivity activity;

    public ServerClickListener(int mode, MainActivity activity) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(activity, ListActivity.class);
        intent.putExtra("MODE", mode);
        // Row 0 is "Random server", so this position is one more than the index into the servers
        // array.
        intent.putExtra("SELECTED_INDEX", activity.serverSpinner.getSelectedItemPosition());
        // Service and country let the list show the same servers the spinner was filled with.
        intent.putExtra("SELECTED_SERVICE", activity.selectedService);
        intent.putExtra("SELECTED_COUNTRY", activity.selectedCountry);
        activity.startActivityForResult(intent, 300);
    }
}
