/*
 * Declares the contract between the NPS view model and its view: the view model fetches and
 * answers the survey question, and the view shows the dialog, the post-answer message and errors.
 */
package prilatia.net.optixapp.user.survey;

import prilatia.net.optixapp.utilities.Lifecycle;

/**
 * Declares the interfaces for NPS {@link Lifecycle.ViewModel} and {@link Lifecycle.View}
 */
interface NPSLifecycle {

    interface ViewModel extends Lifecycle.ViewModel {
        void obtainSurveyQuestion();
        void answerSurveyQuestion(String rating, String feedback, boolean cancelled);
    }

    interface View extends Lifecycle.View {
        void showNPSScoreDialog(SurveyQuestion params);
        void surveyAnswered(String msg, int code);
        void showNPSError(Throwable err);
    }
}
