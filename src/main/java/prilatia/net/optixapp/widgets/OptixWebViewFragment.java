/*
 * Hosts a WebView built in code, with a centred ProgressBar over it, and configures it from
 * fragment arguments written by the factory methods. onCreateView enables JavaScript and DOM
 * storage, registers Bridge under the name "Android", and loads either the URL or inline HTML. The
 * spinner hides when the page finishes loading, unless native loading was requested; in that case
 * it waits for a canvasFinishLoading command. Bridge methods are called by JavaScript off the UI
 * thread. They pass messages to the callback on the UI thread through the activity, or hand
 * payment results to a SpreedlyWebViewOnboardingFragment parent.
 */
package prilatia.net.optixapp.widgets;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import org.json.JSONException;
import org.json.JSONObject;

import prilatia.net.optixapp.onboarding.fragments.SpreedlyWebViewOnboardingFragment;

/**
 * A WebView page with a spinner until it has loaded. Pages talk back through the JavaScript object
 * "Android": canvas pages call canvasCommand(json) (canvasFinishLoading ends the spinner when the
 * page does its own loading), other pages postMessage(json) or postError(), and the payment form
 * finishedAddingPaymentMethod() or failedAddingPaymentMethod().
 */
public class OptixWebViewFragment extends Fragment {

    /**
     * Receives the page's messages. Both methods run on the UI thread, posted there by Bridge.
     */
    public interface JavascriptFuncCallback {
        void onJavascriptFuncInvoked(String json);

        void onJavascriptFuncInvocationError();
    }

    private static final String ARG_URL = "url";
    private static final String ARG_HTML = "html";
    private static final String ARG_NATIVE_LOADING = "native_loading";
    private static final String ARG_PAYMENT_FORM = "payment_form";

    /**
     * May be null, in which case postMessage and postError drop what the page sends.
     */
    private JavascriptFuncCallback callback;
    private WebView webView;
    private ProgressBar progressBar;

    public static OptixWebViewFragment instance(String url) {
        return instance(url, null);
    }

    /**
     * Shows the URL, or the HTML when the URL is null.
     */
    public static OptixWebViewFragment instance(String url, String html) {
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        args.putString(ARG_HTML, html);
        return create(args);
    }

    /**
     * With nativeLoading true, page load does not hide the spinner; only the page's
     * canvasFinishLoading command does.
     */
    public static OptixWebViewFragment canvasInstance(String url, boolean nativeLoading) {
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        args.putBoolean(ARG_NATIVE_LOADING, nativeLoading);
        return create(args);
    }

    public static OptixWebViewFragment spreedlyInstanceOnboarding(String url) {
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        args.putBoolean(ARG_PAYMENT_FORM, true);
        return create(args);
    }

    /**
     * Settings go into the arguments Bundle so the fragment finds them again when the system
     * recreates it.
     */
    private static OptixWebViewFragment create(Bundle args) {
        OptixWebViewFragment fragment = new OptixWebViewFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void setCallback(JavascriptFuncCallback callback) {
        this.callback = callback;
    }

    public void evaluateJavaScript(String script) {
        // Does nothing before the view exists or after onDestroyView. The script's result is
        // discarded because no result callback is given.
        if (webView != null) webView.evaluateJavascript(script, null);
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Missing arguments act as an empty Bundle: no URL, so empty HTML is loaded and native
        // loading is off.
        final Bundle args = getArguments() != null ? getArguments() : new Bundle();
        FrameLayout root = new FrameLayout(inflater.getContext());
        webView = new WebView(inflater.getContext());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.addJavascriptInterface(new Bridge(), "Android");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs for every finished page load, so the parent's ready flag is set again on
                // each navigation inside the WebView.
                if (!args.getBoolean(ARG_NATIVE_LOADING)) hideProgress();
                if (getParentFragment() instanceof SpreedlyWebViewOnboardingFragment) {
                    ((SpreedlyWebViewOnboardingFragment) getParentFragment()).setWebviewReady(true);
                }
            }
        });
        root.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        progressBar = new ProgressBar(inflater.getContext());
        root.addView(progressBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // A null URL selects the inline HTML, loaded with no base URL; missing HTML falls back to
        // an empty string.
        String url = args.getString(ARG_URL);
        if (url != null) {
            webView.loadUrl(url);
        } else {
            webView.loadDataWithBaseURL(null, args.getString(ARG_HTML, ""), "text/html", "utf-8", null);
        }
        return root;
    }

    @Override
    public void onDestroyView() {
        // The WebView is destroyed and both view fields are cleared, so evaluateJavaScript and
        // hideProgress do nothing once the view is gone.
        if (webView != null) webView.destroy();
        webView = null;
        progressBar = null;
        super.onDestroyView();
    }

    private void hideProgress() {
        // The null check matters because a runnable posted by Bridge can run after onDestroyView.
        if (progressBar != null) progressBar.setVisibility(View.GONE);
    }

    private void onUiThread(Runnable runnable) {
        // When the fragment has no activity, the runnable is dropped without running.
        if (getActivity() != null) getActivity().runOnUiThread(runnable);
    }

    /**
     * WebView calls these methods on its own background thread, so work that touches views or
     * callers is posted to the UI thread.
     */
    private final class Bridge {

        @JavascriptInterface
        public void canvasCommand(final String json) {
            try {
                // Example: {"command":"canvasFinishLoading"} hides the spinner and is not
                // forwarded. {"command":"other"} is forwarded whole to postMessage. Text that
                // fails to parse is reported through postError instead.
                if ("canvasFinishLoading".equals(new JSONObject(json).optString("command"))) {
                    onUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideProgress();
                        }
                    });
                    return;
                }
            } catch (JSONException | NullPointerException e) {
                postError();
                return;
            }
            postMessage(json);
        }

        @JavascriptInterface
        public void postMessage(final String json) {
            // Reads the field once so the runnable uses the callback that was set when the message
            // arrived, even if setCallback changes it before the runnable runs.
            final JavascriptFuncCallback target = callback;
            if (target != null) onUiThread(new Runnable() {
                @Override
                public void run() {
                    target.onJavascriptFuncInvoked(json);
                }
            });
        }

        @JavascriptInterface
        public void postError() {
            final JavascriptFuncCallback target = callback;
            if (target != null) onUiThread(new Runnable() {
                @Override
                public void run() {
                    target.onJavascriptFuncInvocationError();
                }
            });
        }

        @JavascriptInterface
        public void finishedAddingPaymentMethod() {
            // Only acts when nested in SpreedlyWebViewOnboardingFragment; otherwise the call is
            // ignored.
            if (getParentFragment() instanceof SpreedlyWebViewOnboardingFragment) {
                ((SpreedlyWebViewOnboardingFragment) getParentFragment()).finishedAddingPaymentMethod();
            }
        }

        @JavascriptInterface
        public void failedAddingPaymentMethod() {
            if (getParentFragment() instanceof SpreedlyWebViewOnboardingFragment) {
                ((SpreedlyWebViewOnboardingFragment) getParentFragment()).failedAddingPaymentMethod();
            }
        }
    }
}
