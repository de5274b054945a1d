// Stand-in for Play services Tasks, used because Google Play services can't run here (Robolectric); only what the app calls.
package com.google.android.gms.tasks

/**
 * The outcome of an operation: a result or an exception. The stand-in's operations are local and quick, so a
 * Task is already complete when it is handed out, and a listener added to it runs at once on the calling thread.
 */
class Task<TResult> private constructor(private val result: TResult?, private val exception: Exception?) {

    /** Runs [listener] with the result if the operation succeeded. */
    fun addOnSuccessListener(listener: OnSuccessListener<in TResult>): Task<TResult> {
        @Suppress("UNCHECKED_CAST")
        if (exception == null) listener.onSuccess(result as TResult)
        return this
    }

    /** Runs [listener] with the exception if the operation failed. */
    fun addOnFailureListener(listener: OnFailureListener): Task<TResult> {
        exception?.let(listener::onFailure)
        return this
    }

    internal companion object {
        /** Runs [operation] now; what it returns or throws becomes the Task's outcome. */
        fun <T> run(operation: () -> T): Task<T> =
            try { Task(operation(), null) } catch (e: Exception) { Task(null, e) }
    }
}
