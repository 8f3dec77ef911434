// Relies on kotlinx.coroutines internals.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.coroutines

import kotlin.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.COMPLETING_WAITING_CHILDREN
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext
import kotlinx.coroutines.unboxState

object CoroutineBridge {

    /**
     * Starts [block] directly in the caller's thread with the thread context of [completion]
     * and resumes [completion] with its outcome unless it suspends.
     */
    @JvmStatic
    fun <R, T> runCoroutine(
        block: suspend R.() -> T,
        receiver: R,
        completion: Continuation<T>
    ) {
        // The probe wrapper is the continuation that gets resumed, so coroutine debug tooling sees
        // the same object it registered on creation.
        val wrappedContinuation = probeCoroutineCreated(completion)
        val result = try {
            val context = completion.context
            val oldValue = updateThreadContext(context, null)
            try {
                block.startCoroutineUninterceptedOrReturn(receiver, wrappedContinuation)
            } finally {
                // Restored in finally so the caller's thread context comes back even when block
                // throws; only the synchronous part of block runs under completion's context.
                restoreThreadContext(context, oldValue)
            }
        } catch (e: Throwable) {
            // A synchronous throw is delivered to completion instead of propagating to the caller.
            wrappedContinuation.resumeWithException(e)
            return
        }
        // After suspension the block resumes the continuation itself later; resuming here too
        // would complete it twice.
        if (result === COROUTINE_SUSPENDED) return
        wrappedContinuation.resumeWith(Result.success(result as T))
    }

    /**
     * Runs [block] in [scope] without dispatching and returns its result,
     * or [COROUTINE_SUSPENDED] when it has to wait.
     */
    @JvmStatic
    internal fun <T, R> invokeInScope(
        scope: ScopeCoroutine<T>,
        receiver: R,
        block: suspend R.() -> T
    ): Any? {
        var result: Any? = try {
            block.startCoroutineUninterceptedOrReturn(receiver, scope)
        } catch (e: Throwable) {
            // Wrapping the throwable lets the scope complete through the same path as a normal
            // return.
            CompletedExceptionally(e)
        }
        if (result === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
        // Process the result
        result = scope.makeCompletingOnce(result)
        // Children are still running, so the scope completes and resumes its caller later; report
        // suspension now.
        if (result === COMPLETING_WAITING_CHILDREN) return COROUTINE_SUSPENDED
        if (result is CompletedExceptionally) throw result.cause
        return result.unboxState()
    }
}
