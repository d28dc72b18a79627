/*
 * Static view helpers: colour-filter tinting of single drawables or all of a TextView's compound
 * drawables, setting tinted compound drawables with padding, hiding the soft keyboard and clearing
 * the search plate background of an AppCompat SearchView. addTextViewDrawable and
 * tintTextViewDrawables both go through tintDrawable. TextWatcherAdapter gives empty TextWatcher
 * methods so a subclass overrides only the callbacks it needs.
 */
package prilatia.net.optixapp.utilities;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.DimenRes;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;

/**
 * View helpers: tinting, compound drawables, keyboard and search view styling.
 */
public final class OptixViewUtils {

    private OptixViewUtils() {
    }

    public static Drawable tintDrawable(Drawable drawable, int color) {
        // mutate gives the drawable its own state, so the filter does not tint other drawables
        // loaded from the same resource; SRC_IN keeps the drawable's alpha and replaces its
        // colour. Null passes through unchanged.
        if (drawable != null) drawable.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        return drawable;
    }

    public static void tintTextViewDrawables(TextView textView, int color) {
        // The array holds start, top, end and bottom; empty slots are null, which tintDrawable
        // passes over.
        for (Drawable drawable : textView.getCompoundDrawablesRelative()) tintDrawable(drawable, color);
    }

    /**
     * Sets the compound drawables, tinted with the colour resource and spaced by the padding
     * dimension.
     */
    public static void addTextViewDrawable(TextView textView, Drawable left, Drawable top, Drawable right, Drawable bottom,
                                           @ColorRes int colorRes, @DimenRes int paddingRes) {
        int color = ContextCompat.getColor(textView.getContext(), colorRes);
        for (Drawable drawable : new Drawable[]{left, top, right, bottom}) {
            // setCompoundDrawables draws nothing for a drawable without bounds, so each one is
            // given its intrinsic size here.
            if (drawable != null) tintDrawable(drawable, color).setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        }
        textView.setCompoundDrawables(left, top, right, bottom);
        // The padding dimension is converted to whole pixels.
        textView.setCompoundDrawablePadding(textView.getResources().getDimensionPixelSize(paddingRes));
    }

    public static void closeKeyboard(Activity activity, View view) {
        if (activity == null || view == null) return;
        // Hiding needs the window token of a view in the window that holds the input; a missing
        // service is skipped.
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        view.clearFocus();
    }

    public static void removeHorizontalLineFromSearchView(SearchView searchView) {
        // search_plate is the inner AppCompat view whose background shows the line; if the layout
        // has no such view nothing changes.
        View plate = searchView.findViewById(androidx.appcompat.R.id.search_plate);
        if (plate != null) plate.setBackgroundColor(android.graphics.Color.TRANSPARENT);
    }

    /**
     * TextWatcher with empty methods, to override only the ones needed.
     */
    public abstract static class TextWatcherAdapter implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }
}
