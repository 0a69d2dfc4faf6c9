// Stand-in for the support library's obfuscated alert dialog builder, which no registry serves:
// builds a platform AlertDialog with the same calls.
package android.support.v7.app.c;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class a_2 {
    private final AlertDialog.Builder builder;

    public a_2(Context context) {
        builder = new AlertDialog.Builder(context);
    }

    // No title bar.
    public a_2 a() {
        builder.setTitle(null);
        return this;
    }

    public a_2 a(View view) {
        builder.setView(view);
        return this;
    }

    public a_2 b(String message) {
        builder.setMessage(message);
        return this;
    }

    public a_2 a(DialogInterface.OnClickListener listener) {
        builder.setPositiveButton(android.R.string.ok, listener);
        return this;
    }

    public a_2 b(DialogInterface.OnClickListener listener) {
        builder.setNegativeButton(android.R.string.cancel, listener);
        return this;
    }

    public a_2 a(DialogInterface.OnCancelListener listener) {
        builder.setOnCancelListener(listener);
        return this;
    }

    public Dialog b() {
        return builder.create();
    }
}
