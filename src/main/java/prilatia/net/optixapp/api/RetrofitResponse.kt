/*
 * Gson model for typed Retrofit responses: status decides success and response carries the
 * payload.
 */
package prilatia.net.optixapp.api

import com.google.gson.annotations.Expose

/**
 * The REST envelope: `{"status": {...}, "response": payload}`.
 */
data class RetrofitResponse<T>(@Expose val status: Status, @Expose val response: T) {

    data class Status(@Expose val code: Int, @Expose val message: String, @Expose val detail: String) {
        /**
         * 2xx only, the same range PlainJsonResponseConverter checks: 201 succeeds, 304 fails.
         */
        fun isSuccess() = code in 200..299
    }
}
