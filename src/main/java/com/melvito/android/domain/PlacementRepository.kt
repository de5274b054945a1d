/*
 * Declares placement operations, mostly suspend calls, while pendingAttempt and erasePending are
 * plain functions; activate takes a PlacementQuote, such as quote returns, plus an online-presence
 * acceptance flag.
 */
package com.melvito.android.domain

interface PlacementRepository { suspend fun snapshot(): PlacementSnapshot; suspend fun quote(productId: String): PlacementQuote; suspend fun activate(quote: PlacementQuote, onlinePresenceAccepted: Boolean): MemberPlacement; suspend fun cancel(placement: MemberPlacement): MemberPlacement; suspend fun heartbeat(): String; suspend fun display(kind: String, filters: ProfileFilters?): PlacementDisplay; suspend fun recover(): MemberPlacement; fun pendingAttempt(): PendingPlacement?; fun erasePending(ownerId: String) }
