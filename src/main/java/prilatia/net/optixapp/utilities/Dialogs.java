/*
 * Wraps AlertDialog.Builder in a fluent creator. with() makes one for a context, each setter puts
 * a title, message, items or buttons on the one builder and returns the same creator, and show()
 * builds and displays the dialog. Settings only accumulate on the builder, so a later call
 * replaces what an earlier one set for the same slot. For example, withOk after withPositive
 * leaves only the OK button.
 */
package prilatia.net.optixapp.utilities;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

/**
 * Chainable builder for simple alert dialogs.
 */
public final class Dialogs {

    private Dialogs() {
    }

    public static DialogCreator with(Context context) {
        return new DialogCreator(context);
    }

    public static class DialogCreator {

        private final AlertDialog.Builder builder;

        public DialogCreator(Context context) {
            builder = new AlertDialog.Builder(context);
        }

        public DialogCreator alert(CharSequence title, CharSequence message) {
            builder.setTitle(title).setMessage(message);
            return this;
        }

        public DialogCreator items(CharSequence title, CharSequence[] items, DialogInterface.OnClickListener listener) {
            builder.setTitle(title).setItems(items, listener);
            return this;
        }

        public DialogCreator withOk(DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(android.R.string.ok, listener);
            return this;
        }

        public DialogCreator withCancel(DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(android.R.string.cancel, listener);
            return this;
        }

        public DialogCreator withPositive(CharSequence text, DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(text, listener);
            return this;
        }

        public DialogCreator withNegative(CharSequence text, DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(text, listener);
            return this;
        }

        /**
         * Returns the dialog already on screen, so callers can keep it and dismiss it later.
         */
        public AlertDialog show() {
            return builder.show();
        }
    }
}
