package prilatia.net.optixapp.utilities.rx

import android.text.Editable
import android.widget.EditText
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.FlowableTransformer
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit
import org.reactivestreams.Publisher
import prilatia.net.optixapp.utilities.Optional
import prilatia.net.optixapp.utilities.OptixViewUtils

class RxTextWatcher private constructor(private val editText: EditText) {

    /**
     * Only changes made after subscription arrive, and no initial text is emitted.
     */
    private val subject: PublishSubject<Optional<CharSequence>> = PublishSubject.create<Optional<CharSequence>>()
    /**
     * Zero means the text passes through without debouncing.
     */
    private var debounceInMillis: Long = 0

    private val watcher = object : OptixViewUtils.TextWatcherAdapter() {
        override fun afterTextChanged(s: Editable) {
            subject.onNext(Optional.of(s))
        }
    }

    init {
        this.editText.addTextChangedListener(watcher)
    }

    /**
     * Accepts updates from the [EditText] only after [timeout] of [unit]s have passed since the
     * last update.
     *
     * @param timeout The timeout interval.
     * @param unit A [TimeUnit] representing the time unit for the interval.
     */
    fun debounceHits(timeout: Long, unit: TimeUnit): RxTextWatcher {
        // For example, debounceHits(1, TimeUnit.SECONDS) stores 1000. This must be set before
        // onTextChanged, which reads it when composing.
        debounceInMillis = TimeUnit.MILLISECONDS.convert(timeout, unit)
        return this
    }

    /**
     * Observer method for text changes from the attached [editText].
     */
    fun onTextChanged(func: (CharSequence) -> Unit) {
        // LATEST drops intermediate texts when the consumer lags and keeps only the newest.
        subject.toFlowable(BackpressureStrategy.LATEST)
                .getIfPresent()
                .compose(debounceComposer())
                .subscribe({ text -> func(text) }, { error -> error.printStackTrace() })
    }

    private fun debounceComposer() = object : FlowableTransformer<CharSequence, CharSequence> {
        override fun apply(upstream: Flowable<CharSequence>): Publisher<CharSequence> {
            return when {
                debounceInMillis > 0 -> upstream.debounce(debounceInMillis,
                        TimeUnit.MILLISECONDS)
                else -> upstream
            }
        }
    }

    companion object {
        @JvmStatic fun from(editText: EditText) = RxTextWatcher(editText)
    }
}
