/*
 * Decides whether media may be shown, and converts a server time window into a local elapsed-time
 * deadline.
 */
package com.melvito.android.domain

import java.time.Duration
import java.time.Instant
import java.util.concurrent.TimeUnit

fun mayRenderPrivateMedia(
    media: MemberMedia,
    viewerId: String?,
    nowElapsedMs: Long,
    revalidateAfterMs: Long,
    foreground: Boolean,
): Boolean {
    if (media.contentPath == null || viewerId == null) return false
    if (media.kind != "private") return true
    if (!foreground) return false
    // A non-owner needs an authorization check made at or after revalidateAfterMs.
    if (media.ownerId != viewerId && media.authorizationCheckedAtMs < revalidateAfterMs) return false
    val access = media.privateAccess ?: return true
    if (access.mode == "owner" && media.ownerId != viewerId) return false
    return access.permits(nowElapsedMs)
}

fun serverElapsedDeadline(evaluatedAt: String, expiresAt: String, requestStartedAtMs: Long): Long {
    // For example, a 30 s window started at 5000 ms gives 35000. A window that ends before it
    // starts counts as zero, and addExact throws on overflow.
    val duration = Duration.between(Instant.parse(evaluatedAt), Instant.parse(expiresAt)).toMillis().coerceAtLeast(0)
    require(duration <= TimeUnit.DAYS.toMillis(365)) { "Unsupported access duration." }
    return Math.addExact(requestStartedAtMs, duration)
}
