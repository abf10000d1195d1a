@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package kotlinx.coroutines.experimental.intrinsics

import kotlin.coroutines.experimental.Continuation
import kotlin.coroutines.experimental.intrinsics.COROUTINE_SUSPENDED
import kotlinx.coroutines.experimental.AbstractCoroutine
import kotlinx.coroutines.experimental.CompletedExceptionally
import kotlinx.coroutines.experimental.MODE_IGNORE

/**
 * Starts undispatched coroutine.
 * The code of this block executes in the current thread until the first suspension point.
 * See [startCoroutine] for additional details.
 */
internal fun <T> (suspend () -> T).startCoroutineUndispatched(
    completion: Continuation<T>
) {
    /* context is ignored */
    val result = try {
        (this as Function1<Continuation<T>, Any?>).invoke(completion)
    } catch (e: Throwable) {
        // An exception thrown before the first suspension goes to completion, not to the caller.
        completion.resumeWithException(e)
        return
    }
    // A suspended block resumes completion itself later, so only a direct result is delivered
    // here.
    if (result !== COROUTINE_SUSPENDED) completion.resume(result as T)
}

/**
 * Starts undispatched coroutine.
 * The code of this block executes in the current thread until the first suspension point.
 * See [startCoroutine] for additional details.
 */
internal fun <R, T> (suspend R.() -> T).startCoroutineUndispatched(
    receiver: R,
    completion: Continuation<T>
) {
    /* context is ignored */
    val result = try {
        (this as Function2<R, Continuation<T>, Any?>).invoke(receiver, completion)
    } catch (e: Throwable) {
        completion.resumeWithException(e)
        return
    }
    if (result !== COROUTINE_SUSPENDED) completion.resume(result as T)
}

/**
 * Runs [block] undispatched with this coroutine as its continuation and returns
 * either its result or [COROUTINE_SUSPENDED].
 */
internal fun <T> AbstractCoroutine<in T>.startUndispatchedOrReturn(
    block: suspend () -> T
): Any? {
    initParentJob()
    return undispatchedResult {
        (block as Function1<Continuation<T>, Any?>).invoke(this as Continuation<T>)
    }
}

/**
 * Runs [block] on [receiver] undispatched with this coroutine as its continuation and returns
 * either its result or [COROUTINE_SUSPENDED].
 */
internal fun <T, R> AbstractCoroutine<in T>.startUndispatchedOrReturn(
    receiver: R,
    block: suspend R.() -> T
): Any? {
    initParentJob()
    return undispatchedResult {
        (block as Function2<R, Continuation<T>, Any?>).invoke(receiver, this as Continuation<T>)
    }
}

private inline fun <T> AbstractCoroutine<in T>.undispatchedResult(
    startBlock: () -> Any?
): Any? {
    val result = try {
        startBlock()
    } catch(e: Throwable) {
        // A thrown exception is wrapped so it passes through makeCompletingOnce like a normal
        // result.
        CompletedExceptionally(e)
    }
    return when {
        result == COROUTINE_SUSPENDED -> COROUTINE_SUSPENDED // early return
        // If the coroutine cannot complete now, its outcome arrives by a later resume, so the
        // caller is told to suspend.
        !makeCompletingOnce(result, MODE_IGNORE) -> COROUTINE_SUSPENDED
        // Rethrown only after the coroutine has taken the exception as its final state.
        result is CompletedExceptionally -> throw result.exception
        else -> result
    }
}
