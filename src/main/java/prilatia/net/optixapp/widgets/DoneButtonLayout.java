/*
 * Builds a vertical bottom bar entirely in code: a 1dp line, a description text that starts
 * hidden, and a row in which a hidden secondary button and a frame holding the primary button with
 * a spinner over it share the width. Callers wire listeners, labels, colours and visibility
 * through setters. The primary label is kept in primaryText, so showLoadingAnimation can blank the
 * button while the spinner shows and hideLoadingAnimation can put the label back. The label can
 * also come from android:text in XML, which is read at the end of construction.
 */
package prilatia.net.optixapp.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import prilatia.net.optixapp.R;
import prilatia.net.optixapp.utilities.AppUtil;

/**
 * Bottom action bar: an optional description line above a primary button and an optional
 * secondary button. The primary button can be swapped for a spinner while its action runs.
 */
public class DoneButtonLayout extends LinearLayout {

    private final View blackLine;
    private final TextView descriptionTextView;
    private final Button primaryButton;
    private final Button secondaryButton;
    private final ProgressBar progressBar;
    /**
     * Last label asked for the primary button, kept apart from the button's own text because that
     * text is cleared while the spinner shows.
     */
    private CharSequence primaryText = "";

    public DoneButtonLayout(Context context) {
        this(context, null);
    }

    public DoneButtonLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);
        // 16dp side padding, halved to 8dp for the vertical padding of the description and the
        // button row.
        int padding = AppUtil.dpToPixel(16f);

        blackLine = new View(context);
        blackLine.setBackgroundColor(ContextCompat.getColor(context, R.color.black_primary));
        addView(blackLine, new LayoutParams(LayoutParams.MATCH_PARENT, AppUtil.dpToPixel(1f)));

        descriptionTextView = new TextView(context);
        descriptionTextView.setGravity(Gravity.CENTER);
        descriptionTextView.setPadding(padding, padding / 2, padding, 0);
        descriptionTextView.setVisibility(GONE);
        addView(descriptionTextView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        LinearLayout row = new LinearLayout(context);
        row.setPadding(padding, padding / 2, padding, padding / 2);
        secondaryButton = new Button(context);
        secondaryButton.setVisibility(GONE);
        // Width 0 with weight 1 splits the row's width among its visible children, so while the
        // secondary button is GONE the primary frame takes the whole row.
        row.addView(secondaryButton, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        FrameLayout primaryFrame = new FrameLayout(context);
        primaryButton = new Button(context);
        primaryButton.setTextColor(Color.WHITE);
        primaryButton.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary));
        primaryFrame.addView(primaryButton, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        progressBar = new ProgressBar(context);
        progressBar.setVisibility(GONE);
        int size = AppUtil.dpToPixel(32f);
        // The 32dp spinner is centred in the same frame as the button, so it takes the button's
        // place on screen while loading.
        primaryFrame.addView(progressBar, new FrameLayout.LayoutParams(size, size, Gravity.CENTER));
        row.addView(primaryFrame, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Reads android:text from the XML attributes. With no such attribute, getText(0) is null
        // and the label stays empty. The TypedArray is recycled and must not be used afterwards.
        android.content.res.TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
        if (a.getText(0) != null) setPrimaryActionButtonText(a.getText(0).toString());
        a.recycle();
    }

    public void setPrimaryButtonClickListener(OnClickListener listener) {
        primaryButton.setOnClickListener(listener);
    }

    public void setSecondaryButtonClickListener(OnClickListener listener) {
        secondaryButton.setOnClickListener(listener);
    }

    public void setPrimaryActionButtonText(String text) {
        primaryText = text;
        // While the spinner is visible, only the stored label changes so the blank button stays
        // blank; hideLoadingAnimation shows the new label later.
        if (progressBar.getVisibility() != VISIBLE) primaryButton.setText(text);
    }

    public void setSecondaryActionButtonText(String text) {
        secondaryButton.setText(text);
    }

    public void showSecondaryButton() {
        secondaryButton.setVisibility(VISIBLE);
    }

    public void enableButtons(boolean primaryEnabled, boolean secondaryEnabled) {
        primaryButton.setEnabled(primaryEnabled);
        // A disabled primary button is also drawn at half opacity. The secondary button only
        // changes its enabled state.
        primaryButton.setAlpha(primaryEnabled ? 1f : 0.5f);
        secondaryButton.setEnabled(secondaryEnabled);
    }

    public void enableDescription(boolean enabled) {
        descriptionTextView.setVisibility(enabled ? VISIBLE : GONE);
    }

    public void setDescriptionText(String text) {
        descriptionTextView.setText(text);
    }

    public void setDescriptionColour(int color) {
        descriptionTextView.setTextColor(color);
    }

    /**
     * Shows "label" followed by the value in bold as the description.
     */
    public void setSpannableText(Context context, String label, String value) {
        // Example: label "Total: " and value "12" give start 7, so the bold span covers indices 7
        // to 9 and only the value is bold. The colour is forced to black_primary, overriding
        // setDescriptionColour, and visibility still depends on enableDescription.
        SpannableStringBuilder text = new SpannableStringBuilder(label);
        int start = text.length();
        text.append(value);
        text.setSpan(new StyleSpan(Typeface.BOLD), start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        descriptionTextView.setTextColor(ContextCompat.getColor(context, R.color.black_primary));
        descriptionTextView.setText(text);
    }

    public void showBlackLine(boolean show) {
        blackLine.setVisibility(show ? VISIBLE : GONE);
    }

    public void showLoadingAnimation() {
        primaryButton.setText("");
        // Taps are blocked by making the button unclickable rather than disabling it, so it is not
        // dimmed the way enableButtons dims it.
        primaryButton.setClickable(false);
        progressBar.setVisibility(VISIBLE);
    }

    public void hideLoadingAnimation() {
        progressBar.setVisibility(GONE);
        // Clickability is restored to true whatever it was before showLoadingAnimation.
        primaryButton.setClickable(true);
        // Puts back primaryText, including any label that was set while loading.
        primaryButton.setText(primaryText);
    }
}
