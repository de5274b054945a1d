package com.melvito.android.ui

/**
 * Fixed texts shown for failed member-service requests, so no server detail reaches the screen.
 */
internal object SafeServiceMessages {
    const val REQUEST_NOT_COMPLETED = "The request was not completed. Please try again."
}
