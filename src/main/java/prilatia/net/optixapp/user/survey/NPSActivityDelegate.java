package prilatia.net.optixapp.user.survey;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import prilatia.net.optixapp.R;
import prilatia.net.optixapp.PrilatiaApplication;
import prilatia.net.optixapp.activities.GenericActivity;
import prilatia.net.optixapp.dataModels.exceptions.ApiRequestException;
import prilatia.net.optixapp.user.UserRepository;
import prilatia.net.optixapp.utilities.ApiErrorDialogButton;
import prilatia.net.optixapp.utilities.ApiErrorDialogUtil;
import prilatia.net.optixapp.utilities.Dialogs;
import prilatia.net.optixapp.utilities.analytics.Analytics;

/**
 * Delegate class responsible for showing the survey ({@link NPSDialogFragment}) and
 * the play store rating consequently ({@link prilatia.net.optixapp.utilities.Dialogs}).
 */
public final class NPSActivityDelegate implements NPSLifecycle.View, NPSDialogFragment.NPSScoreDialogInterface {

    @Inject
    UserRepository userRepository;

    private GenericActivity activity;
    private NPSViewModel viewModel;

    /**
     * Attaches the view and injects the needed dependencies. ({@link UserRepository} for this delegate)
     * @param generic Activity that will need the survey
     */
    public void onAttach(GenericActivity generic){
        activity = generic;
        // Inject only while no repository is set, so a repository assigned before the first attach
        // is kept and later attaches skip injection.
        if (userRepository == null)
            PrilatiaApplication.appComponent(generic).inject(this);
        // A new view model is made on each attach, and attaching it starts loading the survey
        // question at once.
        viewModel = new NPSViewModel(userRepository);
        viewModel.onViewAttached(this);
    }

    /**
     * Detaches the view
     */
    public void onDetach(){
        // Subscriptions are cleared before the activity is dropped, so a late result cannot reach
        // a detached view.
        viewModel.onViewDetached();
        activity = null;
    }

    /**
     * Shows a dialog fragment as a survey to answer a NPS question.
     * @param params {@link SurveyQuestion} params needed to show the correct question and scale.
     */
    @Override
    public void showNPSScoreDialog(SurveyQuestion params) {
        FragmentManager fm = activity.getSupportFragmentManager();
        // The tag must match the one used in show(), so a second question result cannot stack a
        // second dialog.
        Fragment fragment = fm.findFragmentByTag("npsScore");
        if (fragment != null) { // Already showing
            if (fragment instanceof NPSDialogFragment)
                ((NPSDialogFragment) fragment).setDialogInterface(this);
            return;
        }
        NPSDialogFragment npsDialogFragment = NPSDialogFragment.newInstance(params);
        npsDialogFragment.setDialogInterface(this);
        npsDialogFragment.show(fm, "npsScore");
    }

    /**
     * Dialog callback to answer the survey
     * @param dialogFragment Dialog that will perform the call
     * @param rating Obtained rating
     * @param feedback Obtained feedback (based on the rating).
     */
    @Override
    public void onAnswer(NPSDialogFragment dialogFragment, int rating, String feedback) {
        // The rating goes on as text, e.g. 9 becomes "9", and the view model parses it back into
        // the code given to surveyAnswered.
        viewModel.answerSurveyQuestion(rating + "", feedback, false);
        Map<String,String> params = new HashMap<>(1);
        params.put("action","answered");
        Analytics.Companion.getInstance(activity).trackEvent("nps_score",params);
    }

    /**
     * Dialog callback to reject the survey
     * @param dialogFragment Dialog that will perform the reject call
     */
    @Override
    public void onDismiss(NPSDialogFragment dialogFragment) {
        // Empty rating and feedback with the declined flag record a rejection; on success the view
        // model only logs it.
        viewModel.answerSurveyQuestion("","",true);
        Map<String,String> params = new HashMap<>(1);
        params.put("action","declined");
        Analytics.Companion.getInstance(activity).trackEvent("nps_score",params);
    }

    /**
     * Called by the viewModel after a successful survey answer.
     * @param msg Message to display.
     * @param code Rating obtained to determine the next step: show Google Play rating.
     */
    @Override
    public void surveyAnswered(String msg, int code) {
        // Display message
        Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
        // Show google play rating
        if (code >= 8) {
            // Only scores of 8 to 10 lead to the store review prompt; lower scores get just the
            // toast.
            Dialogs.with(activity).alert("Thanks for your feedback.", "Do you have a moment to leave a review on the Google Play Store?")
                    .withPositive("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The market scheme opens the store listing for this app's own package
                            // name.
                            Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
                            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                            activity.startActivity(goToMarket);
                        }
                    })
                    .withNegative("Not now", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).show();
        }
    }

    /**
     * Show NPS Error dialog.
     * @param err Error that occurred
     */
    @Override
    public void showNPSError(Throwable err) {
        // The OK button runs no action of its own.
        ApiErrorDialogButton btn = new ApiErrorDialogButton(activity.getString(R.string.apiError_OK), new Runnable() {
            @Override
            public void run() {
            }
        });

        if (err instanceof ApiRequestException) {
            ApiRequestException apiError = (ApiRequestException) err;
            new ApiErrorDialogUtil(activity, apiError.code, apiError.message, apiError.detail, null, btn, null, null);
        }
        else {
            // Errors that are not API errors get code 999 and a fixed title, with the throwable's
            // message as detail.
            new ApiErrorDialogUtil(activity, 999, "Error processing survey.", err.getMessage(), null, btn, null, null);
        }
    }
}
