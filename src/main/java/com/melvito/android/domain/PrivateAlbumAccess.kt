/*
 * Records an evaluated private-album access result and decides whether it permits access at a
 * given elapsed time.
 */
package com.melvito.android.domain

data class PrivateAlbumAccess(
    val mode: String,
    val eligible: Boolean,
    val expiresAt: String?,
    val evaluatedAt: String,
    val requestStartedAtMs: Long,
    val deadlineElapsedMs: Long?
) {
    /**
     * Paid access needs a deadline with now strictly below it, so now 5000 at deadline 5000 is
     * denied; unknown modes are always denied.
     */
    fun permits(nowElapsedMs: Long): Boolean =
        eligible && when (mode) {
            "free", "owner" -> true
            "paid" -> deadlineElapsedMs?.let { nowElapsedMs < it } == true
            else -> false
        }
}
