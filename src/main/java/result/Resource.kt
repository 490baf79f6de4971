package result

import io.ktor.http.Headers
import uz.myid.android.sdk.capture.MyIdException

/**
 * Out variance lets Idle, Loading and Failure, typed Nothing, stand in for any Resource<T>.
 */
public sealed class Resource<out T> {
    public object Idle : Resource<Nothing>()
    public data class Loading(val isLoading: Boolean) : Resource<Nothing>()
    public data class Success<T>(val data: T? = null, val headers: Headers? = null) : Resource<T>()
    public data class Failure(val e: MyIdException) : Resource<Nothing>()
}
