/*
 * Contract for paid album access: an owner's settings, a viewer's request that the owner reviews,
 * a quote that activates into a grant, and cancellation.
 */
package com.melvito.android.domain

interface AlbumAccessRepository {
    /**
     * An unfinished action is kept as a pending attempt. recover returns its outcome, or null.
     */
    fun pendingAttempt(): PendingAlbumAction?
    fun erasePending(memberId: String)
    suspend fun recover(): AlbumActionResult?
    suspend fun management(): AlbumManagement
    suspend fun settings(
        displayed: AlbumSettings,
        enabled: Boolean,
        selectedProduct: AlbumProduct?,
        paidAccessAccepted: Boolean,
    ): AlbumSettings

    suspend fun status(ownerId: String): AlbumStatus

    suspend fun quote(displayed: PaidAlbumRequest): AlbumQuote

    suspend fun request(displayed: AlbumStatus, paidAccessAccepted: Boolean): PaidAlbumRequest

    suspend fun review(displayed: PaidAlbumRequest, decision: String, paidAccessAccepted: Boolean): PaidAlbumRequest

    suspend fun activate(quote: AlbumQuote, paidAccessAccepted: Boolean): PaidAlbumGrant

    suspend fun cancel(grant: PaidAlbumGrant): PaidAlbumGrant
}
