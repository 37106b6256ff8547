/*
 * Stand-in for AndroidX appcompat's AppCompatActivity (AndroidX is not served from Maven Central).
 * Only what this app uses: a plain framework Activity.
 */
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
