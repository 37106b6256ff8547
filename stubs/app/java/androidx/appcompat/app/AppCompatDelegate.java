/*
 * Stand-in for AndroidX appcompat's AppCompatDelegate. The app asks for the light mode, and the
 * framework themes it uses (AppTheme, dialogStyle) are light already, so there is nothing to switch.
 */
package androidx.appcompat.app;

public class AppCompatDelegate {

    public static final int MODE_NIGHT_NO = 1;

    public static void setDefaultNightMode(int mode) {
    }
}
