// Stand-in for androidx.appcompat's AppCompatActivity: the platform Activity does all its callers need.
package androidx.appcompat.app;

import android.app.Activity;

/**
 * Base class for activities; everything comes from {@link Activity}.
 */
public class AppCompatActivity extends Activity {
}
