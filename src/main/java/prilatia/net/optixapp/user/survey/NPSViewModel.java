/*
 * Fetches the current survey question from the user repository as soon as a view attaches, waits
 * one second, then asks the view on the main thread to show the dialog. The fetched question is
 * kept so a later answer or decline is posted against it. On success, a non-declined answer sends
 * a thank-you message and the parsed rating to the view, and failures go to the view's error
 * display. All subscriptions sit in one composite container that is cleared on detach, and the
 * view reference is nulled so late callbacks are skipped.
 */
package prilatia.net.optixapp.user.survey;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;

import java.util.concurrent.TimeUnit;

import prilatia.net.optixapp.user.UserRepository;
import prilatia.net.optixapp.utilities.AppUtil;
import prilatia.net.optixapp.utilities.Lifecycle;

import timber.log.Timber;

/**
 * ViewModel responsible of showing the survey and posting the answer.
 * Interacts with the {@link prilatia.net.optixapp.user.UserRepository}.
 */
final class NPSViewModel implements NPSLifecycle.ViewModel {

    private final UserRepository userRepository;

    private CompositeDisposable disposable = new CompositeDisposable();
    private NPSLifecycle.View view;
    private SurveyQuestion surveyQuestion;

    NPSViewModel(UserRepository userRepository) {
        this.userRepository = userRepository;
    }

    @Override
    public void onViewAttached(Lifecycle.View view) {
        // The cast requires the attached view to implement the NPS view interface, otherwise it
        // throws ClassCastException; each attach also starts a fresh fetch.
        this.view = (NPSLifecycle.View) view;
        obtainSurveyQuestion();
    }

    @Override
    public void onViewDetached() {
        // Clearing disposes pending work but keeps the container usable, so a later attach can add
        // new subscriptions.
        disposable.clear();
        view = null;
    }

    /**
     * Obtains the current survey question.
     */
    @Override
    public void obtainSurveyQuestion() {
        // The one-second delay runs before the switch to the main thread, where the view callback
        // must run.
        disposable.add(
                userRepository.obtainSurveyQuestion()
                        .delay(1, TimeUnit.SECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<SurveyQuestion>() {
                            @Override
                            public void accept(SurveyQuestion params) throws Exception {
                                surveyQuestion = params;
                                if (view != null)
                                    view.showNPSScoreDialog(surveyQuestion);
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable err) throws Exception {
                                // Fetch errors are only logged, so no dialog appears and the user
                                // sees nothing.
                                Timber.e(err);
                            }
                        })
        );
    }

    /**
     * Answers the given question.
     * If the rating is 8 or more we ask the user to rate the app in Google Play.
     * @param answer Answer given by the user.
     * @param feedback Feedback to be posted.
     */
    @Override
    public void answerSurveyQuestion(final String answer, final String feedback, final boolean declined) {
        // With no fetched question there is nothing to answer against, so both answers and
        // declines are dropped.
        if (surveyQuestion == null)
            return;
        disposable.add(
                userRepository.answerSurveyQuestion(surveyQuestion, answer, feedback, declined)
                        .subscribe(new Consumer<Boolean>() {
                            @Override
                            public void accept(Boolean result) throws Exception {
                                if (!declined) {
                                    // The rating string was built from an int, so "9" parses to 9,
                                    // which the view compares against 8 to offer a store review.
                                    if (view != null)
                                        view.surveyAnswered("Thank you for answering!", AppUtil.parseStringToInt(answer));
                                }
                                else
                                    Timber.i("NPS dismissed");
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable err) throws Exception {
                                // Errors from a decline reach this handler too, so a failed
                                // decline still shows an error dialog.
                                if (view != null)
                                    view.showNPSError(err);
                                Timber.e(err);
                            }
                        })
        );
    }
}
