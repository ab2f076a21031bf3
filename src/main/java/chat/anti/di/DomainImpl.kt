/*
 * Process-wide holder that builds the networking stack and repositories on first use. initialize
 * must run before get, because get unwraps the stored instance with !! and throws
 * NullPointerException otherwise; calling initialize again replaces the instance and with it every
 * cached object. Each lazy property is built once per instance, and asking for the dialogue
 * repository pulls in the API, Retrofit, token provider and database helper in turn.
 */
package chat.anti.di

import android.content.Context
import chat.anti.R
import chat.anti.apiv2.common.SessionTokenInterceptor
import chat.anti.apiv2.common.TokenProvider
import chat.anti.apiv2.common.TokenProviderImpl
import chat.anti.apiv2.common.versionInterceptor
import chat.anti.apiv2.dialogues.DialogueRepository
import chat.anti.apiv2.dialogues.DialogueRepositoryImpl
import chat.anti.apiv2.dialogues.api.DialogueApi
import chat.anti.helpers.DBHelper
import chat.anti.helpers.getDottedDigits
import chat.anti.repositories.DialogueModeratorsInMemoryRepository
import chat.anti.repositories.DialogueModeratorsRepository
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class DomainImpl private constructor(private val context: Context) : Domain {

    val tokenProvider: TokenProvider by lazy { createTokenProvider() }

    val retrofit: Retrofit by lazy { createRetrofit() }

    val dialogueApi: DialogueApi by lazy { createDialogueApi() }

    private val dialogueRepositoryInstance by lazy { createDialogueRepository() }

    private val moderatorsRepository by lazy { createModeratorsRepository() }

    val dbHelper: DBHelper by lazy { createDbHelper() }

    companion object {
        private var instance: Domain? = null

        @JvmStatic
        fun initialize(context: Context) {
            instance = DomainImpl(context)
        }

        @JvmStatic
        fun get(): Domain {
            return instance!!
        }
    }

    private fun createDbHelper() = DBHelper.getInstance(context)

    private fun createDialogueApi(): DialogueApi = retrofit.create(DialogueApi::class.java)

    private fun createModeratorsRepository(): DialogueModeratorsRepository {
        // Held by a lazy property, so its contents last as long as this DomainImpl instance.
        return DialogueModeratorsInMemoryRepository()
    }

    private fun createDialogueRepository(): DialogueRepository {
        return DialogueRepositoryImpl(
            dialogueApi,
            "android/antichat/${getDottedDigits()}",
            "antichat",
            dbHelper
        )
    }

    private fun createRetrofit(): Retrofit {
        val logging = HttpLoggingInterceptor()
        logging.level = HttpLoggingInterceptor.Level.BODY

        // OkHttp runs application interceptors in the order they are added, so the BODY logger
        // sees each request before the session-token and version interceptors handle it.
        val httpClient = OkHttpClient.Builder()
            .addInterceptor(logging)
            .addInterceptor(SessionTokenInterceptor(tokenProvider))
            .addInterceptor(versionInterceptor)

        return Retrofit.Builder()
            .baseUrl(context.getString(R.string.apiv2_base_url))
            .addConverterFactory(GsonConverterFactory.create())
            .client(httpClient.build())
            .build()
    }

    private fun createTokenProvider(): TokenProvider {
        return TokenProviderImpl()
    }

    override fun getDialogueRepository(): DialogueRepository {
        return dialogueRepositoryInstance
    }

    override fun getDialogueModeratorsRepository(): DialogueModeratorsRepository {
        return moderatorsRepository
    }
}
