/*
 * Result of an API call: parsed success, HTTP error with status and body, or network failure.
 */
package ci.sotaci.scanner.net

sealed class ApiResult<out T> {
    data class Success<T>(val data: T) : ApiResult<T>()
    data class HttpError(val status: Int, val message: String?, val corps: String? = null) : ApiResult<Nothing>()
    data class NetworkError(val message: String) : ApiResult<Nothing>()
}
