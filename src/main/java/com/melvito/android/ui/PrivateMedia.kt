/*
 * Shows a member's image only when mayRenderPrivateMedia allows it, and a lock placeholder
 * otherwise. The check takes the signed-in viewer id, a clock sample, a revalidation timestamp and
 * a foreground flag. A lifecycle observer keeps the flag and timestamp current, and a launched
 * effect re-samples the clock at the access deadline. The check runs once during composition to
 * pick the branch, and again inside the mayRead lambda handed to ProtectedImage.
 */
package com.melvito.android.ui

import android.os.SystemClock
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.melvito.android.R
import com.melvito.android.TtmApplication
import com.melvito.android.domain.MemberMedia
import com.melvito.android.domain.mayRenderPrivateMedia
import kotlinx.coroutines.delay

/**
 * Shows a member image only while the current viewer may render it, and a
 * locked placeholder otherwise. Backgrounding and resume force a revalidation.
 */
@Composable
fun ProtectedMemberImage(
    media: MemberMedia,
    modifier: Modifier = Modifier,
) {
    val app = LocalContext.current.applicationContext as TtmApplication
    // Null when there is no session; it is passed to the check unchanged.
    val viewerId = app.container.credentials.readSession()?.memberId
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Seeded from the current lifecycle state, and not keyed on media, so it carries over when the
    // media changes.
    var isForeground by remember {
        mutableStateOf(lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
    }
    // Keyed on media.id, so new media starts at 0 with no stamp until a pause, stop or return from
    // background.
    var revalidateAfterElapsedMs by remember(media.id) { mutableLongStateOf(0L) }

    DisposableEffect(lifecycle, media.id) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_PAUSE,
                Lifecycle.Event.ON_STOP -> {
                    isForeground = false
                    // elapsedRealtime keeps counting through deep sleep and ignores wall-clock
                    // changes, so it fits deadline comparisons.
                    revalidateAfterElapsedMs = SystemClock.elapsedRealtime()
                }
                Lifecycle.Event.ON_RESUME -> {
                    // After a pause, the resume stamps again with the later time: paused at 10_000
                    // and resumed at 14_000 leaves 14_000. A first resume while the flag is still
                    // false stamps as well.
                    if (!isForeground) {
                        revalidateAfterElapsedMs = SystemClock.elapsedRealtime()
                    }
                    isForeground = true
                }
                else -> Unit
            }
        }
        lifecycle.addObserver(observer)
        // Runs when the lifecycle or media.id changes, so an old observer stops writing into state
        // that belongs to other media.
        onDispose { lifecycle.removeObserver(observer) }
    }

    // Re-keyed when the grant changes, so the sample never predates the current privateAccess.
    var nowElapsedMs by remember(media.id, media.privateAccess) {
        mutableLongStateOf(SystemClock.elapsedRealtime())
    }
    // Re-sample the clock once the access deadline passes so the image locks.
    LaunchedEffect(
        media.id,
        media.privateAccess,
        media.authorizationCheckedAtMs,
        isForeground,
    ) {
        nowElapsedMs = SystemClock.elapsedRealtime()
        // In the background no timer is armed; the clock is only sampled above.
        if (isForeground) {
            val deadline = media.privateAccess?.deadlineElapsedMs
            if (deadline != null) {
                // With a deadline of 50_000 at 47_500, this waits 2_500 ms and then resamples so
                // the check can lock. A past deadline skips the wait. A key change cancels the
                // wait and restarts it.
                val waitMs = deadline - SystemClock.elapsedRealtime()
                if (waitMs > 0) delay(waitMs)
                nowElapsedMs = SystemClock.elapsedRealtime()
            }
        }
    }

    // Recomputed on each recomposition from the state read above.
    val canStartRender = mayRenderPrivateMedia(
        media = media,
        viewerId = viewerId,
        nowElapsedMs = nowElapsedMs,
        revalidateAfterMs = revalidateAfterElapsedMs,
        foreground = isForeground,
    )

    if (canStartRender) {
        ProtectedImage(
            path = media.contentPath,
            description = media.title,
            modifier = modifier,
            refreshKey = Triple(
                media.status,
                media.privateAccess,
                media.authorizationCheckedAtMs,
            ),
            mayRead = {
                mayRenderPrivateMedia(
                    media = media,
                    viewerId = viewerId,
                    nowElapsedMs = SystemClock.elapsedRealtime(),
                    revalidateAfterMs = revalidateAfterElapsedMs,
                    foreground = isForeground,
                )
            },
        )
    } else {
        // Reuses the caller's modifier so the placeholder takes the image's place and size.
        Box(
            modifier = modifier
                .background(sand),
            contentAlignment = Alignment.Center,
        ) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // No description is set because the text below already states that the photo is
                // locked.
                Icon(
                    imageVector = Icons.Outlined.Lock,
                    contentDescription = null,
                    tint = warmGray,
                )
                Text(
                    text = stringResource(R.string.locked_photo),
                    color = warmGray,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}
