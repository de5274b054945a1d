/*
 * Outcome of an album action: either a request was made or a grant issued.
 */
package com.melvito.android.domain

sealed interface AlbumActionResult {
    data class Requested(val request: PaidAlbumRequest) : AlbumActionResult
    data class Granted(val grant: PaidAlbumGrant) : AlbumActionResult
}
