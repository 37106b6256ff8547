/*
 * Stand-in for AndroidX appcompat's AlertDialog: its Builder hands on to the framework's AlertDialog.Builder.
 */
package androidx.appcompat.app;

import android.content.Context;

public class AlertDialog {

    public static class Builder extends android.app.AlertDialog.Builder {
        public Builder(Context context) {
            super(context);
        }
    }
}
