/*
 * Plays a member's protected video in Compose through a Media3 ExoPlayer whose OkHttp client adds
 * the current bearer token to every request and blocks requests that leave the media's origin or
 * protected paths. It also stops loading once the signed-in member differs from the one captured
 * at composition. The composable works out the stream path and the approved subtitle path, and
 * shows an unavailable message when the stream path or session member is missing. It then
 * remembers a player per path, member, subtitles and lifecycle, and a DisposableEffect attaches
 * error, first-frame and pause-on-stop hooks and releases each player it replaces. allowedTo is
 * the URL check the interceptor runs on each request.
 */
package com.melvito.android.ui

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import com.melvito.android.AppContainer
import com.melvito.android.R
import com.melvito.android.TtmApplication
import com.melvito.android.data.protectedMediaAssetPath
import com.melvito.android.domain.MemberMedia
import java.io.IOException
import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl
import okhttp3.OkHttpClient

@OptIn(UnstableApi::class)
@Composable
fun ProtectedVideo(media: MemberMedia, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val container = (context.applicationContext as TtmApplication).container
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // The stream is used only when protectedMediaAssetPath accepts the content path and the result
    // ends in "/content"; anything else gives null and the unavailable text.
    val streamPath = media.contentPath?.let(::protectedMediaAssetPath)?.takeIf { it.endsWith("/content") }
    // Subtitles are attached only when their status is exactly "approved" and the resolved path
    // ends in "/subtitles"; otherwise the video plays without them.
    val subtitlePath = media.subtitles
        ?.takeIf { it.status == "approved" }
        ?.contentPath
        ?.let(::protectedMediaAssetPath)
        ?.takeIf { it.endsWith("/subtitles") }
    // Captured once here; the interceptor and authenticator compare every later session read
    // against this member.
    val subject = container.credentials.readSession()?.memberId
    // Keyed on the media's identity and paths, so an error or first-frame flag from a previous
    // item is not carried over to a new one.
    val hasError = remember(media.id, media.status, media.contentPath, media.subtitles) { mutableStateOf(false) }
    val firstFrame = remember(media.id, media.status, media.contentPath, media.subtitles) { mutableStateOf(false) }
    // Returning here happens before the player is remembered, so no player or client is built for
    // unplayable media.
    if (streamPath == null || subject == null) {
        Text(stringResource(R.string.video_unavailable), color = warmGray)
        return
    }
    // A new player is built when the path, member, subtitles or lifecycle change. The DisposableEffect
    // keyed on it releases the previous one.
    val player = remember(streamPath, subject, media.subtitles, lifecycle) {
        val mediaUrl = container.api.url(streamPath)
        // Throws IllegalArgumentException during composition when the URL is not HTTPS and the API
        // does not allow cleartext.
        require(mediaUrl.isHttps || container.api.allowCleartext) { "Secure media transport is required." }
        // With redirects disabled, OkHttp returns a 3xx response as it is instead of sending the
        // token to another location.
        val client = OkHttpClient.Builder()
            .followRedirects(false)
            .followSslRedirects(false)
            .addInterceptor { chain ->
                val current = chain.request()
                // The session is checked before and after the token fetch because accessToken
                // suspends and the account can change in between. Each IOException thrown here
                // reaches ExoPlayer as a playback error, which sets hasError.
                if (!current.url.allowedTo(mediaUrl, container) ||
                    container.credentials.readSession()?.memberId != subject
                ) {
                    throw IOException("Media access is no longer available.")
                }
                // runBlocking holds the thread that runs the request until the token is available;
                // a null token ends the load.
                val token = runBlocking { container.api.accessToken() }
                    ?: throw IOException("Sign in to play this video.")
                if (container.credentials.readSession()?.memberId != subject) {
                    throw IOException("The account changed.")
                }
                chain.proceed(
                    current.newBuilder()
                        .header("Authorization", "Bearer $token")
                        .header("Cache-Control", "no-store")
                        .build(),
                )
            }
            .authenticator { _, response ->
                if (response.priorResponse != null ||
                    container.credentials.readSession()?.memberId != subject
                ) return@authenticator null
                // The authenticator runs on an auth challenge. It retries at most once, because a
                // response with a priorResponse returns null first, and only for the same member.
                // The rejected token and the subject go to refreshSession, and the retry uses the
                // token then stored in credentials. Returning null hands the failed response back
                // to the player.
                val rejected = response.request.header("Authorization")?.removePrefix("Bearer ")
                    ?: return@authenticator null
                val refreshed = runBlocking {
                    container.api.refreshSession(rejected, subject)
                }
                if (!refreshed) return@authenticator null
                val token = container.credentials.readToken()
                    ?: return@authenticator null
                response.request.newBuilder()
                    .header("Authorization", "Bearer $token")
                    .build()
            }
            .build()
        val item = MediaItem.Builder()
            .setUri(mediaUrl.toString())
            .apply {
                // The side-loaded track is VTT, tagged English and marked default, so it is chosen
                // without user action.
                if (subtitlePath != null) {
                    setSubtitleConfigurations(
                        listOf(
                            MediaItem.SubtitleConfiguration.Builder(
                                Uri.parse(container.api.url(subtitlePath).toString()),
                            )
                                .setMimeType(MimeTypes.TEXT_VTT)
                                .setLanguage("en")
                                .setSelectionFlags(C.SELECTION_FLAG_DEFAULT)
                                .build(),
                        ),
                    )
                }
            }
            .build()
        // The media source factory uses the guarded client, so subtitle requests get the same
        // token and URL checks as the video.
        ExoPlayer.Builder(context)
            .setMediaSourceFactory(
                DefaultMediaSourceFactory(OkHttpDataSource.Factory(client)),
            )
            .build().apply {
                // The true flag lets the player manage audio focus itself.
                setAudioAttributes(AudioAttributes.DEFAULT, true)
                // prepare starts buffering, but playback waits for the user to press play.
                playWhenReady = false
                setMediaItem(item)
                prepare()
            }
    }
    // Keyed on the player, so when remember builds a new one this effect is disposed and the old
    // player is released.
    DisposableEffect(player, lifecycle) {
        val listener = object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) { hasError.value = true }
            override fun onRenderedFirstFrame() { firstFrame.value = true }
        }
        // Only ON_STOP is handled, which pauses playback; nothing resumes it when the lifecycle
        // starts again.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) player.pause()
        }
        player.addListener(listener)
        lifecycle.addObserver(observer)
        onDispose {
            lifecycle.removeObserver(observer)
            player.removeListener(listener)
            // The listener is removed before release, so the released player triggers no more
            // state writes.
            player.release()
        }
    }
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // factory runs once per view, update rebinds the view whenever a new player instance
        // appears, and onRelease detaches it so the view holds no released player.
        AndroidView(
            factory = { viewContext ->
                PlayerView(viewContext).apply {
                    setPlayer(player)
                    useController = true
                    setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING)
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(16f / 9f)
                .background(ink),
            onRelease = { it.player = null },
            update = { it.player = player },
        )
        if (hasError.value) {
            Text(stringResource(R.string.video_unavailable), color = accent)
        }
        if (firstFrame.value) {
            Text(
                stringResource(R.string.video_frame_rendered),
                color = warmGray,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        // This label depends only on the status, so it can appear even when the subtitle path was
        // rejected and no track was attached.
        if (media.subtitles?.status == "approved") {
            val edited = media.subtitles?.humanEdited == true
            Text(
                stringResource(
                    if (edited) R.string.edited_subtitles else R.string.machine_subtitles,
                ),
                color = warmGray,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

/**
 * A request passes only with the media URL's scheme, host and port, no query or fragment, and a
 * path that protectedMediaAssetPath still accepts once the API base path prefix is removed.
 */
private fun HttpUrl.allowedTo(expected: HttpUrl, container: AppContainer): Boolean {
    return scheme == expected.scheme && host == expected.host && port == expected.port &&
        encodedQuery == null && fragment == null &&
        protectedMediaAssetPath(encodedPath.removePrefix(container.api.url("").encodedPath)) != null
}
