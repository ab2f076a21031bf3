/*
 * Adds the application id and the current session token as headers to each request before passing
 * it down the OkHttp chain.
 */
package chat.anti.apiv2.common

import okhttp3.Interceptor
import okhttp3.Response
import java.io.IOException

class SessionTokenInterceptor(private val tokenProvider: TokenProvider) : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
               .newBuilder()
               .addHeader("X-Parse-Application-Id", tokenProvider.getApplicationId())
               .addHeader("X-Parse-Session-Token", tokenProvider.getSessionToken() ?: "")
               .build()

        return chain.proceed(request)
    }
}
