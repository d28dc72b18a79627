/*
 * Builds and shows an AlertDialog from inside its constructor, so creating an instance is the
 * whole call. The two static helpers wrap it: one for an unexpected failure and one for a caught
 * Throwable. Each ApiErrorDialogButton becomes a click listener that closes the dialog and then
 * runs the button's action, if it has one.
 */
package prilatia.net.optixapp.utilities;

import android.content.DialogInterface;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import prilatia.net.optixapp.R;
import prilatia.net.optixapp.activities.GenericActivity;
import prilatia.net.optixapp.dataModels.exceptions.ApiRequestException;

/**
 * Shows an error dialog on construction. The message is the title, the detail the body; the
 * description stands in for an empty message. The ok, cancel and retry buttons become the
 * positive, negative and neutral buttons. Back cancels the dialog; a dismiss button, if given,
 * runs when it is cancelled.
 */
public class ApiErrorDialogUtil {

    /**
     * Set before the activity check, so the code is kept even when no dialog appears.
     */
    public final int code;

    public ApiErrorDialogUtil(GenericActivity activity, int code, String message, String detail,
                              String description, ApiErrorDialogButton okButton) {
        this(activity, code, message, detail, description, okButton, null, null, null);
    }

    public ApiErrorDialogUtil(GenericActivity activity, int code, String message, String detail,
                              String description, ApiErrorDialogButton okButton,
                              ApiErrorDialogButton cancelButton, ApiErrorDialogButton retryButton) {
        this(activity, code, message, detail, description, okButton, cancelButton, retryButton, null);
    }

    public ApiErrorDialogUtil(GenericActivity activity, int code, String message, String detail,
                              String description, ApiErrorDialogButton okButton,
                              ApiErrorDialogButton cancelButton, ApiErrorDialogButton retryButton,
                              final ApiErrorDialogButton dismissButton) {
        this.code = code;
        // A null or finishing activity gets no dialog, but the object still carries its code.
        if (activity == null || activity.isFinishing()) return;
        boolean hasMessage = !TextUtils.isEmpty(message);
        String title = hasMessage ? message : description;
        StringBuilder body = new StringBuilder();
        // The description joins the body only when the message took the title and the description
        // differs from the detail. For example, message "Failed", description "Card declined" and
        // detail "Card declined" give the body "Card declined" once.
        if (hasMessage && !TextUtils.isEmpty(description) && !description.equals(detail)) body.append(description);
        // The blank line is inserted only when a description is already in the body.
        if (!TextUtils.isEmpty(detail)) body.append(body.length() > 0 ? "\n\n" : "").append(detail);
        // When both message and description are empty the title is "Error"; an empty body still
        // shows an empty message area.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(TextUtils.isEmpty(title) ? "Error" : title)
                .setMessage(body.toString());
        if (okButton != null) builder.setPositiveButton(okButton.title, listener(okButton));
        if (cancelButton != null) builder.setNegativeButton(cancelButton.title, listener(cancelButton));
        if (retryButton != null) builder.setNeutralButton(retryButton.title, listener(retryButton));
        // Only the dismiss button's action is used, not its title. It runs when the dialog is
        // cancelled, not when a button closes it.
        if (dismissButton != null) builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (dismissButton.action != null) dismissButton.action.run();
            }
        });
        builder.show();
    }

    public static void unexpected(GenericActivity activity) {
        // Code 999 with a null description, so the fixed message becomes the title and the fixed
        // detail becomes the body.
        new ApiErrorDialogUtil(activity, 999, "Unexpected error", "Something went wrong. Please try again.", null,
                new ApiErrorDialogButton(activity.getString(R.string.apiError_OK), null));
    }

    public static void showSimpleFromException(GenericActivity activity, Throwable t) {
        ApiErrorDialogButton ok = new ApiErrorDialogButton(activity.getString(R.string.apiError_OK), null);
        // An ApiRequestException supplies its own code, message and detail. Any other Throwable
        // shows under the title "Error" with code 999, and a null getMessage leaves the body
        // empty.
        if (t instanceof ApiRequestException) {
            ApiRequestException e = (ApiRequestException) t;
            new ApiErrorDialogUtil(activity, e.code, e.getErrorMessage(), e.detail, null, ok);
        } else {
            new ApiErrorDialogUtil(activity, 999, "Error", t.getMessage(), null, ok);
        }
    }

    private static DialogInterface.OnClickListener listener(final ApiErrorDialogButton button) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Button taps call dismiss rather than cancel, so the onCancel listener set for
                // the dismiss button does not also fire.
                dialog.dismiss();
                if (button.action != null) button.action.run();
            }
        };
    }
}
