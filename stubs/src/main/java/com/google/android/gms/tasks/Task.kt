// Stand-in for Google's Play services Tasks API (com.google.android.gms.tasks), which can't be had
// here: only the members that FirebaseStorage and kotlinx.coroutines.tasks.await call.
package com.google.android.gms.tasks

import java.util.concurrent.Executor

fun interface OnSuccessListener<T> {
    fun onSuccess(result: T)
}

fun interface OnFailureListener {
    fun onFailure(exception: Exception)
}

fun interface OnCompleteListener<T> {
    fun onComplete(task: Task<T>)
}

/**
 * A result that comes later. Listeners run on the thread that ends the task, or at once when it
 * has ended already.
 */
abstract class Task<T> {
    private val listeners = LinkedHashMap<Any, OnCompleteListener<T>>()
    private var value: T? = null

    @get:Synchronized
    var isComplete = false
        private set

    @get:Synchronized
    var isCanceled = false
        private set

    @get:Synchronized
    var exception: Exception? = null
        private set

    val isSuccessful: Boolean
        get() = isComplete && !isCanceled && exception == null

    /**
     * This stub returns null for the result of a task that failed or has not ended; Play services
     * throws in both cases.
     */
    @Suppress("UNCHECKED_CAST")
    val result: T
        get() = value as T

    /**
     * setResult, setException and cancel are public on this Task; in Play services the outcome is
     * set through a TaskCompletionSource.
     */
    fun setResult(result: T) = finish { value = result }

    fun setException(exception: Exception) = finish { this.exception = exception }

    fun cancel(): Boolean = finish { isCanceled = true }

    @Synchronized
    private fun finish(outcome: () -> Unit): Boolean {
        if (isComplete) return false
        outcome()
        isComplete = true
        listeners.values.toList().forEach { it.onComplete(this) }
        return true
    }

    @Synchronized
    protected fun addListener(key: Any, listener: OnCompleteListener<T>): Task<T> {
        if (isComplete) listener.onComplete(this) else listeners[key] = listener
        return this
    }

    @Synchronized
    protected fun removeListener(key: Any) {
        listeners.remove(key)
    }

    fun addOnCompleteListener(listener: OnCompleteListener<T>) = addListener(listener, listener)

    fun addOnCompleteListener(executor: Executor, listener: OnCompleteListener<T>) =
        addListener(listener) { executor.execute { listener.onComplete(it) } }

    fun addOnSuccessListener(listener: OnSuccessListener<T>) =
        addListener(listener) { if (it.isSuccessful) listener.onSuccess(it.result) }

    fun addOnFailureListener(listener: OnFailureListener) =
        addListener(listener) { task -> task.exception?.let(listener::onFailure) }
}
