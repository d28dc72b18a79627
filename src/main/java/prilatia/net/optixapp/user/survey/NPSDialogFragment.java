package prilatia.net.optixapp.user.survey;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import prilatia.net.optixapp.R;
import prilatia.net.optixapp.utilities.OptixViewUtils;
import prilatia.net.optixapp.widgets.SegmentedSeekBar;

/**
 * A simple {@link DialogFragment} subclass.
 * Use the {@link NPSDialogFragment#newInstance} factory method to
 * create an instance of this fragment.
 * Used to perform the NPS Score by the user and (Optional) the feedback.
 */
public class NPSDialogFragment extends DialogFragment {

    private Button cancelButton;
    private Button okButton;
    private SurveyQuestion question;
    private NPSScoreDialogInterface dialogInterface;
    private TextView npsTitle;
    private View scoreLayout;
    private View feedbackLayout;
    /**
     * This tells Send apart from any other way the dialog goes away; onDestroy reports a decline
     * only while it is false.
     */
    private boolean answered = false;
    /**
     * This is the last progress reported by the seek bar. Next stays disabled until one arrives,
     * so 0 is never sent without a touch.
     */
    private int rating = 0;

    /**
     * The framework recreates fragments through this constructor, so the question travels in the
     * arguments, not as a field.
     */
    public NPSDialogFragment() {
        // Required empty public constructor
    }

    /**
     * Initializes the dialog fragment with a {@link SurveyQuestion} model parcel that has the
     * questions and scale labels to display.
     * @param params Question to show.
     * @return New dialog fragment instance.
     */
    public static NPSDialogFragment newInstance(SurveyQuestion params) {
        NPSDialogFragment fragment = new NPSDialogFragment();
        Bundle args = new Bundle();
        // This key must match the one read in onCreate.
        args.putParcelable("question", params);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getDialog().getWindow() != null)
            getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        question = getArguments().getParcelable("question");
    }

    @Override
    public void onDetach() {
        // Fragments are destroyed before they detach, so the decline sent from onDestroy still
        // reaches the callback. A recreated fragment has no callback unless it is set again.
        dialogInterface = null;
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Any close without Send counts as declined: the Dismiss button, back, or destruction on
        // recreation.
        if (!answered && dialogInterface != null)
            dialogInterface.onDismiss(NPSDialogFragment.this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Outside taps are ignored so a stray touch cannot decline the survey.
        getDialog().setCanceledOnTouchOutside(false);
        View view = inflater.inflate(R.layout.fragment_nps_score_dialog, container, false);
        // A window feature must be requested before the dialog's content is set, which happens
        // after onCreateView returns.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // Not showing dialog.
        if (question == null) {
            // With no question nothing can be shown. Dismissing still runs onDestroy, which
            // reports a decline if a callback is set.
            dismiss();
            return view;
        }

        npsTitle = view.findViewById(R.id.nps_title);
        scoreLayout = view.findViewById(R.id.scoreContent);
        feedbackLayout = view.findViewById(R.id.feedbackContent);

        cancelButton = view.findViewById(R.id.dialogCancelButton);
        okButton = view.findViewById(R.id.dialogOKButton);
        // Next stays off until the seek bar reports a score.
        okButton.setEnabled(false);
        // Initialize Next number selection page
        showScoreContent(true);

        return view;
    }

    /**
     * Sets interface to communicate dialog events.
     * @param dialogInterface Interface.
     */
    public void setDialogInterface(NPSScoreDialogInterface dialogInterface) {
        this.dialogInterface = dialogInterface;
    }

    /**
     * Shows the NPS Feedback.
     * Shows a {@link EditText} with the second question.
     * {@link OptixViewUtils} is used for opening or hiding the keyboard.
     */
    private void showFeedbackContent() {
        // The views exist only after onCreateView found a question; otherwise this does nothing.
        if (question == null || scoreLayout == null || feedbackLayout == null || cancelButton == null || okButton == null || npsTitle == null)
            return;
        scoreLayout.setVisibility(View.GONE);
        feedbackLayout.setVisibility(View.VISIBLE);

        okButton.setText(getString(R.string.NPSFragment_send));
        npsTitle.setText(question.getQuestion2());
        final EditText editText = feedbackLayout.findViewById(R.id.editTextView);
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);

        cancelButton.setText(R.string.NPSFragment_back);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OptixViewUtils.closeKeyboard(getActivity(), editText);
                showScoreContent(false);
            }
        });
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before dismiss so onDestroy does not also report a decline.
                answered = true;
                if (dialogInterface != null)
                    dialogInterface.onAnswer(NPSDialogFragment.this, rating, editText.getText().toString());
                dismiss();
            }
        });
        // Send is always enabled because feedback is optional.
        enableDoneButton(true);
    }

    /**
     * Shows the first question of the survey
     * It shows the 0 to 10 score scale with its labels.
     * @param showFirst Bool variable to indicate if do the initial animation of the scale toggling thumb visibility or
     *                  if it haven't to because it does not make sense  (second time we click back)
     */
    private void showScoreContent(boolean showFirst) {
        if (question == null || scoreLayout == null || feedbackLayout == null || cancelButton == null || okButton == null || npsTitle == null)
            return;
        scoreLayout.setVisibility(View.VISIBLE);
        feedbackLayout.setVisibility(View.GONE);

        okButton.setText(getString(R.string.NPSFragment_next));
        npsTitle.setText(question.getQuestion1());

        final TextView negativeDescription = scoreLayout.findViewById(R.id.negativeTextView);
        negativeDescription.setText(question.getMinLabel());
        final TextView positiveDescription = scoreLayout.findViewById(R.id.positiveTextView);
        positiveDescription.setText(question.getMaxLabel());

        // The number row, listener and hidden thumb are set up only on first show. Coming back
        // from feedback keeps the earlier score, so Next is simply enabled again.
        if (showFirst) {
            final LinearLayout numberLayout = scoreLayout.findViewById(R.id.numberLayout);
            // -1 matches none of 0 to 10, so no number is highlighted.
            setNumberList(numberLayout, -1);
            final SegmentedSeekBar seekbar = scoreLayout.findViewById(R.id.seekbar);
            // An invisible thumb keeps any score from looking preselected until the first touch.
            showSeekBar(seekbar, false);

            seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    setNumberList(numberLayout, progress);
                    setScoreDescriptionTextViewColor(positiveDescription, negativeDescription, progress);
                    // The first progress change enables Next.
                    if (!okButton.isEnabled())
                        enableDoneButton(true);
                    rating = progress;
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    showSeekBar(seekBar, true);
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
        }
        else
            enableDoneButton(true);

        cancelButton.setText(R.string.NPSFragment_dismiss);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFeedbackContent();
            }
        });
    }

    private void enableDoneButton(boolean flag) {
        okButton.setEnabled(flag);
        if (flag)
            okButton.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
        else
            okButton.setTextColor(ContextCompat.getColor(getContext(), R.color.black_quaternary));
    }

    private void showSeekBar(SeekBar seekBar, boolean show) {
        if (seekBar == null)
            return;
        // mutate() keeps the alpha change from affecting other views that share the same thumb
        // drawable.
        if (show)
            seekBar.getThumb().mutate().setAlpha(255);
        else
            seekBar.getThumb().mutate().setAlpha(0);
    }


    /**
     * Fills the layout with the numbers of the score scale (0 to 10), highlighting the selected one.
     * @param layout Linear layout of text views so we can modify it.
     * @param selectedInt If is has a value on his own we will set that item selected.
     */
    private void setNumberList(LinearLayout layout, int selectedInt) {
        if (layout == null)
            return;
        // The row is rebuilt on every progress change; clearing first keeps it at exactly 11
        // numbers.
        layout.removeAllViews();
        for (int i = 0; i <= 10; i++) {
            TextView number = new TextView(getContext());
            number.setText(String.valueOf(i));
            number.setGravity(Gravity.CENTER);
            // Zero width with weight 1 gives each of the 11 numbers an equal share of the row.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            number.setLayoutParams(layoutParams);
            layout.addView(number);
            if (selectedInt == i)
                number.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
            else
                number.setTextColor(ContextCompat.getColor(getContext(), R.color.black_secondary));
        }
    }

    private void setScoreDescriptionTextViewColor(TextView positiveTV , TextView negativeTV , int progress) {
        if (positiveTV == null || negativeTV == null)
            return;
        // Only the end scores highlight a label: 0 the negative one, 10 the positive one. Scores
        // in between grey both.
        if (progress == 0) {
            negativeTV.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
            positiveTV.setTextColor(ContextCompat.getColor(getContext(), R.color.black_secondary));
        }
        else if( progress ==10) {
            positiveTV.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
            negativeTV.setTextColor(ContextCompat.getColor(getContext(), R.color.black_secondary));
        }
        else {
            negativeTV.setTextColor(ContextCompat.getColor(getContext(), R.color.black_secondary));
            positiveTV.setTextColor(ContextCompat.getColor(getContext(), R.color.black_secondary));
        }
    }

    /**
     * Interface implemented by the caller to get the response and feedback of the survey
     */
    interface NPSScoreDialogInterface {
        void onAnswer(NPSDialogFragment dialogFragment, int rating, String feedback);

        void onDismiss(NPSDialogFragment dialogFragment);
    }
}
