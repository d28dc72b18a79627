/*
 * Wraps Retrofit's RxJava 2 adapter so that each reactive type a service method returns sends its
 * errors through toApiError. get asks the delegate first and returns null when it cannot handle
 * the type, so Retrofit moves on to the next factory. Otherwise the adapter it returns keeps the
 * delegate's response type and only adds an onErrorResumeNext step. toApiError reads the error
 * body and rebuilds the failure from its status object.
 */
package prilatia.net.optixapp.api

import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.functions.Function
import java.lang.reflect.Type
import org.json.JSONObject
import prilatia.net.optixapp.dataModels.exceptions.ApiRequestException
import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory

/**
 * RxJava 2 call adapters whose HttpException, when its body is the server's envelope, becomes
 * ApiRequestException(code, message, detail). Calls returning Response<T> see no HttpException
 * and are left as they are.
 */
class ApiErrorCallAdapterFactory : CallAdapter.Factory() {
    /**
     * create() sets no default scheduler, so calls run on the subscribing thread unless callers
     * add subscribeOn.
     */
    private val rx = RxJava2CallAdapterFactory.create()

    override fun get(returnType: Type, annotations: Array<Annotation>, retrofit: Retrofit): CallAdapter<*, *>? {
        @Suppress("UNCHECKED_CAST")
        val delegate = rx.get(returnType, annotations, retrofit) as CallAdapter<Any, Any>? ?: return null
        // responseType is passed through, so the converters decode the same body type the delegate
        // expects.
        return object : CallAdapter<Any, Any> {
            override fun responseType(): Type = delegate.responseType()

            @Suppress("UNCHECKED_CAST")
            override fun adapt(call: Call<Any>): Any = when (val s = delegate.adapt(call)) {
                is Single<*> -> (s as Single<Any>).onErrorResumeNext(Function<Throwable, Single<Any>> { Single.error(it.toApiError()) })
                is Flowable<*> -> (s as Flowable<Any>).onErrorResumeNext(Function<Throwable, Flowable<Any>> { Flowable.error(it.toApiError()) })
                is Observable<*> -> (s as Observable<Any>).onErrorResumeNext(Function<Throwable, Observable<Any>> { Observable.error(it.toApiError()) })
                is Maybe<*> -> (s as Maybe<Any>).onErrorResumeNext(Function<Throwable, Maybe<Any>> { Maybe.error(it.toApiError()) })
                is Completable -> s.onErrorResumeNext { Completable.error(it.toApiError()) }
                else -> s
            }
        }
    }
}

/**
 * The envelope's status of an HttpException's body as ApiRequestException; any other error as it is.
 */
fun Throwable.toApiError(): Throwable {
    // Errors that are not HTTP errors, such as IO or parsing failures, pass through unchanged.
    if (this !is HttpException) return this
    val status = try {
        // Reading the error body consumes it; a parse failure or a body without a status object
        // returns the original HttpException.
        response()?.errorBody()?.string()?.let { JSONObject(it).optJSONObject("status") }
    } catch (e: Exception) {
        null
    } ?: return this
    // Each missing field falls back: code to the HTTP status, message to the HttpException's
    // message, detail to "". For example, a 404 with {"status":{"message":"Not found"}} gives
    // ApiRequestException(404, "Not found", "").
    return ApiRequestException(status.optInt("code", code()), status.optString("message", message()), status.optString("detail"))
}
