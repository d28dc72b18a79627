/*
 * Wraps an Apollo GraphQL error in an ApiRequestException that always carries code 5000. The title
 * shown to the user comes from the error's "extensions" category, and the message is the server's
 * own text. Callers get instances from the companion factories.
 */
package prilatia.net.optixapp.utilities

import prilatia.net.optixapp.dataModels.exceptions.ApiRequestException

class GraphqlException(title: String, message: String) :

    ApiRequestException(errorCode, title, message) {

    companion object {

        const val TIME_IN_FUTURE = "Start time must be in the future"
        const val errorCode = 5000


        /**
         * The title defaults to "Unexpected Error" and changes only when "extensions" is a
         * non-empty LinkedHashMap with a known "category" value. For example, "authentication"
         * gives "Session Expired", while a missing or unknown category keeps the default.
         */
        fun parseError(error: com.apollographql.apollo.api.Error):GraphqlException{
            var errorTitle = "Unexpected Error"
            if (error.customAttributes.getValue("extensions") is LinkedHashMap<*, *>){
            val extensionMap = error.customAttributes.getValue("extensions") as LinkedHashMap<*, *>
            if (extensionMap.isNotEmpty()){
               errorTitle = when(extensionMap["category"] as String?){
                    "validation" -> "Validation Error"
                    "graphql" -> "Request Error"
                    "internal" -> "Unexpected Error"
                    "schema" -> "Server Error"
                    "authentication" -> "Session Expired"
                    "authorization" -> "Authorization Error"
                    "booking" -> "Booking Failed"
                    "user" -> "Unexpected Error"
                    else -> "Unexpected Error"
                }

            }
                }
           return  GraphqlException(errorTitle, error.message)
        }

        fun genericErrorMessage():GraphqlException{
            // Title is the raw text "internal", not a mapped title, and the message is fixed.
            return GraphqlException("internal", "Unknown error")
        }
    }

}
