package chat.anti.apiv2.common

import com.google.gson.annotations.SerializedName

/**
 * The envelope a Parse cloud function answers in: {"result": ...}.
 */
data class ResultResponse<T>(
    @SerializedName("result") val result: T
)
