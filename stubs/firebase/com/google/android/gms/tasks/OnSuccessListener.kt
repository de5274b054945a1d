// Stand-in for Play services Tasks, used because Google Play services can't run here (Robolectric); only what the app calls.
package com.google.android.gms.tasks

/** Called with the result of a Task that succeeded. */
fun interface OnSuccessListener<TResult> {
    fun onSuccess(result: TResult)
}
