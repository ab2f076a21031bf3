/*
 * Rewrites the URL of each request to carry a version query parameter, made of a fixed prefix plus
 * the dotted digits from getDottedDigits, then forwards the rebuilt request.
 */
package chat.anti.apiv2.common

import chat.anti.helpers.getDottedDigits
import okhttp3.Interceptor
import okhttp3.Response
import java.io.IOException

/**
 * Interceptor which add "version" query param
 */
val versionInterceptor: Interceptor = Interceptor { chain -> addVersionQuery(chain) }

@Throws(IOException::class)
private fun addVersionQuery(chain: Interceptor.Chain): Response {
    val request = chain.request()
    // addQueryParameter appends, so any version parameter already on the URL stays alongside the
    // new one.
    val url = request.url.newBuilder()
            .addQueryParameter("version", "android/antichat/" + getDottedDigits())
            .build()
    return chain.proceed(request.newBuilder().url(url).build())
}
