package handlers;

import androidx.annotation.NonNull;

import com.gartetra.Activities.MainActivity;

import de.blinkt.openvpn.OpenVpnApi;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * The OpenVPN profile download: the body goes to the OpenVPN engine on the UI thread; a failed download or a
 * body the engine refuses as a profile (an error answer too) shows the connection error.
 */
public class ProfileDownloadCallback implements Callback {
    public final MainActivity activity;

    public ProfileDownloadCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFailure(@NonNull Call call, @NonNull IOException e) {
        activity.showConnectionError();
    }

    @Override
    public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
        // The body is read here, off the UI thread. The HTTP status is not checked, so an error
        // page reaches startVpn like a profile.
        String profile = response.body().string();
        activity.runOnUiThread(() -> {
            try {
                // startVpn parses the text as a profile. A body it cannot use throws IOException,
                // which shows the connection error.
                OpenVpnApi.startVpn(activity, profile);
            } catch (IOException e) {
                activity.showConnectionError();
            }
        });
    }
}
