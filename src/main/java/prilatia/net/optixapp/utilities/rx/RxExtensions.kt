/*
 * Wraps common RxJava chains as extension functions. They cover thread scheduling, where work runs
 * on a new thread and results arrive on the Android main thread, and timers that call back on the
 * main thread. They also unwrap API responses, log errors through Timber, convert response bodies
 * to JSON, and flatten streams of Optional values. Each function returns a new stream, and none of
 * them keeps state between calls.
 */
package prilatia.net.optixapp.utilities.rx

import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiFunction
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import okhttp3.ResponseBody
import org.json.JSONArray
import org.json.JSONObject
import prilatia.net.optixapp.api.PlainJsonResponseConverter
import prilatia.net.optixapp.api.RetrofitResponse
import prilatia.net.optixapp.dataModels.exceptions.ApiRequestException
import prilatia.net.optixapp.utilities.Optional
import timber.log.Timber

fun <T> Flowable<T>.observeOnMain(): Flowable<T> {
    return this.observeOn(AndroidSchedulers.mainThread())
}

fun <T> Flowable<T>.onNewThread(): Flowable<T> {
    return this.subscribeOn(Schedulers.newThread())
}

/**
 * Work runs on a fresh thread for each subscription, and consumers receive items on the main
 * thread.
 */
fun <T> Flowable<T>.withDefaultThreading(): Flowable<T> {
    return this.onNewThread().observeOnMain()
}

fun <T> Flowable<T>.doOnMain(func: (T) -> Unit): Flowable<T> {
    // observeOn delivers each item on the main thread, so func runs on the main thread.
    return this.observeOn(AndroidSchedulers.mainThread())
        .doOnNext { func(it) }
}

fun <T> Single<T>.observeOnMain(): Single<T> {
    return this.observeOn(AndroidSchedulers.mainThread())
}

fun <T> Single<T>.onNewThread(): Single<T> {
    return this.subscribeOn(Schedulers.newThread())
}

fun <T> Single<T>.withDefaultThreading(): Single<T> {
    return this.onNewThread().observeOnMain()
}

/**
 * Calling delay(500) runs onComplete on the main thread about 500 ms later, and disposing the
 * returned Disposable before then cancels it.
 */
fun delay(millis: Long, onComplete: () -> Unit = {}): Disposable {
    return Completable.timer(millis, TimeUnit.MILLISECONDS)
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe { onComplete() }
}

/**
 * Has the same effect as delay(1000, onComplete).
 */
fun runOnUIWithSecDelay(onComplete: () -> Unit = {}): Disposable {
    return Completable.timer(1, TimeUnit.SECONDS)
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe { onComplete() }
}

// Emits each item no earlier than the given delay after subscription
fun <T> Flowable<T>.notBeforeMillis(millis: Long): Flowable<T> {
    return this.compose { upstream -> upstream.zipWith(Flowable.timer(millis, TimeUnit.MILLISECONDS), BiFunction<T, Long, T> { t, _ -> t }) }
}

fun <T> Flowable<T>.notBefore(time: Long, unit: TimeUnit): Flowable<T> {
    return this.compose { upstream -> upstream.zipWith(Flowable.timer(time, unit), BiFunction<T, Long, T> { t, _ -> t }) }
}

fun <T> Single<RetrofitResponse<T>>.unwrap(): Single<T> {
    // When the status is not a success, the exception thrown inside map becomes the Single's
    // onError, carrying the status code and message.
    return this.map { (status, obj) ->
        if (!status.isSuccess())
            throw ApiRequestException(status.code, status.message, "")

        obj
    }
}

fun <T> Single<T>.logErrors(): Single<T> {
    return this.doOnError { Timber.e(it) }
}

fun <T> Flowable<T>.logErrors(): Flowable<T> {
    return this.doOnError { Timber.e(it) }
}

fun Single<ResponseBody>.convertToJson(): Single<JSONObject> {
    // Any exception the converter throws inside map, such as one for malformed JSON, reaches
    // subscribers as onError.
    return this.map { PlainJsonResponseConverter(it).convert() }
}

fun Single<ResponseBody>.convertGraphqlToJson(): Single<JSONObject> {
    return this.map { PlainJsonResponseConverter(it).convertGraphql() }
}

fun Single<ResponseBody>.convertToJsonArray(): Single<JSONArray> {
    return this.map { PlainJsonResponseConverter(it).convertAsArray() }
}

fun Single<ResponseBody>.convertToBoolean(): Single<Boolean> {
  return this.map { PlainJsonResponseConverter(it).convertAsBoolean() }
}

fun <T> Flowable<Optional<T>>.getIfPresent(): Flowable<T> {
    // Absent values are filtered out first, so getOrThrow only ever sees present ones.
    return this.filter { it.isPresent() }.map { it.getOrThrow() }
}

fun <T> Flowable<Optional<T>>.getOrEmpty(): Flowable<T> {
    return this.flatMap {
        if (it.isPresent())
            Flowable.just(it.getOrThrow())
        else
            Flowable.empty()
    }
}

fun <T> Flowable<Optional<T>>.getOrSwitchTo(other: Flowable<T>): Flowable<T> {
    // The other Flowable is used only when no present value is emitted before completion. For
    // example, [absent, absent] yields other's items, while [absent, x] yields just x.
    return this.getOrEmpty().switchIfEmpty(other)
}
