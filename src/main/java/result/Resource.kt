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
    public data class Failure(val exception: MyIdException) : Resource<Nothing>()
}

/** Runs [block] on a [Resource.Success]; returns this resource so the calls chain. */
inline fun <T> Resource<T>.onSuccess(block: Resource.Success<T>.() -> Unit): Resource<T> {
    if (this is Resource.Success) block(this)
    return this
}

/** Runs [block] on a [Resource.Failure]; returns this resource so the calls chain. */
inline fun <T> Resource<T>.onFailure(block: Resource.Failure.() -> Unit): Resource<T> {
    if (this is Resource.Failure) block(this)
    return this
}
