/*
 * Stand-in for the support library's AlertDialog under the short member names that the app
 * calls, handing on to the framework AlertDialog.Builder: b(message) sets the message, a(view)
 * the content view, a(listener) and b(listener) the positive ("OK") and negative ("Cancel")
 * buttons, a(cancelListener) the cancel listener, a() makes the dialog cancelable, and b()
 * creates the dialog.
 */
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialog {

    public static class Builder {
        private final android.app.AlertDialog.Builder builder;

        public Builder(Context context) {
            builder = new android.app.AlertDialog.Builder(context);
        }

        public Builder a() {
            builder.setCancelable(true);
            return this;
        }

        public Builder a(View view) {
            builder.setView(view);
            return this;
        }

        public Builder b(CharSequence message) {
            builder.setMessage(message);
            return this;
        }

        public Builder a(DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(android.R.string.ok, listener);
            return this;
        }

        public Builder b(DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(android.R.string.cancel, listener);
            return this;
        }

        public Builder a(DialogInterface.OnCancelListener listener) {
            builder.setOnCancelListener(listener);
            return this;
        }

        public android.app.AlertDialog b() {
            return builder.create();
        }
    }
}
