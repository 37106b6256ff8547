/*
 * Stand-in for AndroidX appcompat's AppCompatDelegate: keeps the default night mode the app sets.
 * The framework themes this app uses are light, so nothing else reads it.
 */
package androidx.appcompat.app;

public class AppCompatDelegate {

    public static final int MODE_NIGHT_NO = 1;

    private static int defaultNightMode = -1;

    public static void setDefaultNightMode(int mode) {
        defaultNightMode = mode;
    }
}
