package base;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The app's screens' base class.
 */
public class BaseActivity extends AppCompatActivity {
}
