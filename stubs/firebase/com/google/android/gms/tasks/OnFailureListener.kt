// Stand-in for Play services Tasks, used because Google Play services can't run here (Robolectric); only what the app calls.
package com.google.android.gms.tasks

/** Called with the exception of a Task that failed. */
fun interface OnFailureListener {
    fun onFailure(e: Exception)
}
