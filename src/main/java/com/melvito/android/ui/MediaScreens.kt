/*
 * Shows and uploads a member's protected media in Compose. ProtectedImage fetches image bytes
 * through the application container's api and decodes them off the main thread. It falls back to a
 * person icon whenever loading fails or mayRead turns false. PhotosScreen keeps the chosen media
 * kind, evidence kind, title and video language in local state; a picked photo goes through
 * preparePhoto and a picked video through prepareVideo on the IO dispatcher before the bytes reach
 * the view model. Any thrown message ends up in photoError, and each listed item is shown by
 * MediaCard, which can open a subtitle consent dialog.
 */
package com.melvito.android.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PersonOutline
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.melvito.android.R
import com.melvito.android.TtmApplication
import com.melvito.android.data.protectedMediaAssetPath
import com.melvito.android.domain.MediaConfiguration
import com.melvito.android.domain.MemberMedia
import java.io.ByteArrayOutputStream
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.CancellationException

/**
 * Loads the image again whenever path or refreshKey changes. mayRead is asked before the request,
 * after decoding and on every recomposition, so revoking access hides an image that was already
 * loaded.
 */
@Composable
fun ProtectedImage(
    path: String?,
    description: String,
    modifier: Modifier = Modifier,
    refreshKey: Any? = null,
    mayRead: () -> Boolean = { true },
) {
    // Keying remember on the same values as the effect drops the previous bitmap in the very
    // composition where the path changes, before the effect has had a chance to clear it.
    var bitmap by remember(path, refreshKey) { mutableStateOf<Bitmap?>(null) }
    val container = (LocalContext.current.applicationContext as TtmApplication).container
    LaunchedEffect(path, refreshKey) {
        bitmap = null
        // Only paths that protectedMediaAssetPath accepts are fetched; a null or rejected path
        // keeps the placeholder icon.
        if (path != null && mayRead() && protectedMediaAssetPath(path) != null) {
            try {
                val bytes = container.api.imageBytes(path)
                // decodeByteArray returns null for bytes it can't decode, which also leaves the
                // placeholder in place. The decoding work runs on Dispatchers.Default rather than
                // the main thread.
                val decoded = withContext(Dispatchers.Default) { BitmapFactory.decodeByteArray(bytes, 0, bytes.size) }
                // Access may have been revoked while the image was loading.
                if (mayRead()) bitmap = decoded
            } catch (error: CancellationException) {
                // Cancellation is rethrown so a superseded load, such as one for an old path,
                // stops instead of being swallowed by the general catch below.
                throw error
            } catch (_: Exception) {
                // Any other failure, from the request or the decoding, just shows the icon.
                bitmap = null
            }
        }
    }
    Box(modifier.background(Sand), contentAlignment = Alignment.Center) {
        if (bitmap != null && mayRead()) {
            Image(bitmap!!.asImageBitmap(), description, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        } else {
            Icon(Icons.Outlined.PersonOutline, description, Modifier.size(36.dp), tint = WarmGray)
        }
    }
}

/**
 * Turns a picked image into upright JPEG bytes: reads at most 8 MB, checks the dimensions,
 * downsamples the longer side to 2048 pixels or less, applies the EXIF orientation and re-encodes
 * at quality 90. Failures surface as require or check messages that the caller shows.
 */
fun Context.preparePhoto(uri: Uri): ByteArray {
    val encoded = checkNotNull(contentResolver.openInputStream(uri)) { "Unable to open this photo." }.use {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        while (true) {
            val count = it.read(buffer)
            if (count < 0) break
            // The limit is checked before each write, so a stream of exactly 8 * 1024 * 1024 =
            // 8,388,608 bytes passes, while one more byte fails without buffering the overflow.
            require(output.size() + count <= 8 * 1024 * 1024) { "Choose an image smaller than 8 MB." }
            output.write(buffer, 0, count)
        }
        output.toByteArray()
    }
    val probe = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    // With inJustDecodeBounds only the size is read and no pixels are allocated; for data that
    // isn't an image the sizes stay at -1, and the check below rejects it.
    BitmapFactory.decodeByteArray(encoded, 0, encoded.size, probe)
    require(probe.outWidth in 1..20_000 && probe.outHeight in 1..20_000) { "Choose a valid image." }
    var sample = 1
    // Doubles the sample until the longer side, divided with integer division, fits 2048. For 5000
    // x 3000: 5000 and 2500 are too large, 1250 fits, so sample is 4 and the decoded bitmap is
    // about 1250 x 750.
    while (maxOf(probe.outWidth, probe.outHeight) / sample > 2048) sample *= 2
    val bitmap = checkNotNull(BitmapFactory.decodeByteArray(encoded, 0, encoded.size, BitmapFactory.Options().apply { inSampleSize = sample })) {
        "Unable to read this image."
    }
    // Unreadable or missing EXIF data counts as normal orientation instead of failing the upload.
    val orientation = runCatching {
        ExifInterface(encoded.inputStream()).getAttributeInt(
            ExifInterface.TAG_ORIENTATION,
            ExifInterface.ORIENTATION_NORMAL,
        )
    }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
    // Maps each EXIF orientation to the transform that makes the pixels upright; transpose and
    // transverse are a quarter turn followed by a horizontal mirror. Any other value leaves the
    // matrix as identity, and then the decoded bitmap is used as is.
    val rotated = Matrix()
        .apply {
            when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> setRotate(90f)
                ExifInterface.ORIENTATION_ROTATE_180 -> setRotate(180f)
                ExifInterface.ORIENTATION_ROTATE_270 -> setRotate(270f)
                ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> setScale(-1f, 1f)
                ExifInterface.ORIENTATION_FLIP_VERTICAL -> setScale(1f, -1f)
                ExifInterface.ORIENTATION_TRANSPOSE -> {
                    setRotate(90f)
                    postScale(-1f, 1f)
                }

                ExifInterface.ORIENTATION_TRANSVERSE -> {
                    setRotate(270f)
                    postScale(-1f, 1f)
                }
            }
        }
        .let { if (it.isIdentity) bitmap else Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, it, true) }
    // The orientation is now in the pixels themselves. If compression fails, check throws, and the
    // finally block still frees the bitmaps' memory.
    return try {
        ByteArrayOutputStream().use { output ->
            check(rotated.compress(Bitmap.CompressFormat.JPEG, 90, output))
            output.toByteArray()
        }
    } finally {
        // rotated is the same object as bitmap when no transform was needed, so it is recycled
        // separately only when createBitmap made a new one.
        if (rotated !== bitmap) rotated.recycle()
        bitmap.recycle()
    }
}

/**
 * Validates a picked video and returns its bytes with a normalized MIME type. The type and
 * duration are checked before any bytes are read, so a rejected file never fills the 40 MB buffer.
 */
internal fun Context.prepareVideo(uri: Uri): Pair<ByteArray, String> {
    // Lowercases with Locale.ROOT and drops parameters, so "Video/MP4; codecs=avc1" becomes
    // "video/mp4".
    val mime = contentResolver.getType(uri)?.lowercase(Locale.ROOT)?.substringBefore(';')
    // A null type fails this check too, which is what lets mime!! on the return line hold.
    require(mime in listOf("video/mp4", "video/webm")) { "Choose an MP4 or WebM video." }

    val retriever = MediaMetadataRetriever()
    try {
        retriever.setDataSource(this, uri)
        // The duration key is in milliseconds, so 1..120_000 allows up to two minutes; missing or
        // non-numeric metadata counts as invalid.
        val duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()
        require(duration != null && duration in 1L..120_000L) { "Choose a video no longer than 120 seconds." }
    } finally {
        // Released in finally so the retriever's resources are freed even when the duration check
        // throws.
        retriever.release()
    }

    val encoded = checkNotNull(contentResolver.openInputStream(uri)) { "Unable to open this video." }.use {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        while (true) {
            val count = it.read(buffer)
            if (count < 0) break
            // Same pre-write limit as for photos, here 40 * 1024 * 1024 = 41,943,040 bytes.
            require(output.size() + count <= 40 * 1024 * 1024) { "Choose a video smaller than 40 MB." }
            output.write(buffer, 0, count)
        }
        output.toByteArray()
    }
    // An empty stream gets through the loop but is still rejected here.
    require(encoded.isNotEmpty()) { "Choose a valid video." }
    return encoded to mime!!
}

/**
 * preparing only blocks the choose button while local preparation runs; state.busy covers the view
 * model's own work.
 */
@Composable
fun PhotosScreen(state: UiState, model: MemberViewModel) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var kind by remember { mutableStateOf("profile") }
    var evidenceKind by remember { mutableStateOf("selfie") }
    var title by remember { mutableStateOf("") }
    var preparing by remember { mutableStateOf(false) }
    // Defaults the intro video language to Thai only when the device language is Thai, otherwise
    // English.
    var videoLanguage by remember { mutableStateOf(if (Locale.getDefault().language == "th") "th" else "en") }
    // Holds the media and the configuration as they were when the subtitle button was pressed; a
    // non-null value shows the consent dialog.
    var subtitleConsent by remember { mutableStateOf<Pair<MemberMedia, MediaConfiguration>?>(null) }
    // Returns null and launches nothing when the picker closes without a selection.
    fun upload(uri: Uri?) = uri?.let { source ->
        scope.launch {
            preparing = true
            try {
                // Reading and decoding run off the main thread. Messages from require and check
                // become the text passed to photoError.
                val bytes = withContext(Dispatchers.IO) { context.preparePhoto(source) }
                // The evidence kind is sent only for verification uploads and is null for profile
                // or private photos.
                model.uploadPhoto(
                    kind,
                    title,
                    bytes,
                    evidenceKind.takeIf { kind == "verification" },
                )
            } catch (error: Exception) {
                model.photoError(error.message ?: context.getString(R.string.generic_error))
            } finally {
                preparing = false
            }
        }
    }
    // Both launchers use the same PickVisualMedia contract; the Button below picks which one to
    // launch by kind, with an image-only or video-only filter.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia(), ::upload)
    val videoLauncher = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { source ->
        source ?: return@rememberLauncherForActivityResult
        scope.launch {
            preparing = true
            try {
                // Same flow as a photo upload: messages from prepareVideo reach photoError, and
                // preparing is reset in finally whether or not the upload succeeded.
                val (bytes, mimeType) = withContext(Dispatchers.IO) { context.prepareVideo(source) }
                model.uploadIntro(title, bytes, mimeType, videoLanguage)
            } catch (error: Exception) {
                model.photoError(error.message ?: context.getString(R.string.generic_error))
            } finally {
                preparing = false
            }
        }
    }
    // Runs once when the screen enters composition, loading the media list and the configuration
    // that decides whether intro videos and subtitles are available.
    LaunchedEffect(Unit) {
        model.loadPhotos()
        model.loadMediaConfiguration()
    }
    LazyColumn(contentPadding = PaddingValues(24.dp), verticalArrangement = Arrangement.spacedBy(20.dp)) {
        item { Text(stringResource(R.string.photos), style = MaterialTheme.typography.headlineMedium) }
        item { OutlinedButton(model::loadPhotos) { Text(stringResource(R.string.refresh)) } }
        item { Text(stringResource(R.string.media_type), style = MaterialTheme.typography.titleMedium) }
        item {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                listOf(
                    "profile" to R.string.profile_photo,
                    "private" to R.string.private_album,
                    "verification" to R.string.verification_evidence,
                    "intro_video" to R.string.introduction_video,
                ).forEach { (value, label) ->
                    FilterChip(kind == value, { kind = value }, { Text(stringResource(label)) })
                }
            }
        }
        if (kind == "verification") {
            item {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    listOf("selfie" to R.string.selfie, "identity_document" to R.string.identity_document)
                        .forEach { (value, label) ->
                            FilterChip(evidenceKind == value, { evidenceKind = value }, { Text(stringResource(label)) })
                        }
                }
            }
        }
        if (kind == "intro_video") {
            item {
                Column {
                    Text(stringResource(R.string.video_limits), color = WarmGray)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        listOf("en" to R.string.language_english, "th" to R.string.language_thai).forEach { (value, label) ->
                            FilterChip(
                                selected = videoLanguage == value,
                                onClick = { videoLanguage = value },
                                label = { Text(stringResource(label)) },
                            )
                        }
                    }
                }
            }
        }
        // Input beyond 120 characters is cut off, not refused.
        item { OutlinedTextField(title, { title = it.take(120) }, label = { Text(stringResource(R.string.title)) }, modifier = Modifier.fillMaxWidth()) }
        item {
            // Video picking stays disabled until the configuration has loaded with
            // introVideoEnabled true; the photo kinds only need nothing to be busy or preparing.
            Button(
                onClick = {
                    if (kind == "intro_video") {
                        videoLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.VideoOnly))
                    } else {
                        picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                    }
                },
                modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
                enabled = !state.busy &&
                    !preparing &&
                    (kind != "intro_video" || state.mediaConfiguration?.introVideoEnabled == true),
            ) {
                Text(stringResource(if (preparing) R.string.loading else if (kind == "intro_video") R.string.choose_video else R.string.choose_photo))
            }
        }
        // Keys by media id so rows keep their state when the list reloads. The subtitles callback
        // can use mediaConfiguration!! because MediaCard enables that button only for provider
        // "local" or "openai", which needs a non-null configuration in the same state.
        items(state.photos, key = { it.id }) {
                MediaCard(
                    photo = it,
                    subtitleProvider = state.mediaConfiguration?.subtitleProvider,
                    remove = { model.deletePhoto(it.id) },
                    subtitles = { subtitleConsent = it to state.mediaConfiguration!! },
                )
        }
        item { Text(stringResource(R.string.album_requests), style = MaterialTheme.typography.titleLarge) }
        // Shows a placeholder line only when there are no requests; the items call below then adds
        // nothing.
        if (state.albumRequests.isEmpty()) item { Text(stringResource(R.string.no_album_requests), color = WarmGray) }
        items(state.albumRequests, key = { it.id }) { request -> AlbumRequestCard(request, state, model) }
    }
    // The confirm button stays enabled only while the current configuration still has the provider
    // and model reference the dialog was opened with, so consent covers what the text describes.
    // Confirming or dismissing clears subtitleConsent and closes the dialog.
    subtitleConsent?.let { (media, configuration) ->
        AlertDialog(
            onDismissRequest = { subtitleConsent = null },
            title = { Text(stringResource(R.string.generate_subtitles)) },
            text = {
                Column(
                    Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Provider "local" gets its own consent text; every other provider value uses
                    // the general processing text.
                    Text(stringResource(
                        if (configuration.subtitleProvider == "local") {
                            R.string.subtitle_local_processing_consent
                        } else {
                            R.string.subtitle_processing_consent
                        },
                    ))
                    configuration.subtitleModelReference?.let { Text(stringResource(R.string.subtitle_model_reference, it), style = MaterialTheme.typography.bodySmall) }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    model.requestSubtitles(media.id, configuration.subtitleProvider, configuration.subtitleModelReference)
                    subtitleConsent = null
                }, enabled = !state.busy &&
                    state.mediaConfiguration?.subtitleProvider == configuration.subtitleProvider &&
                    state.mediaConfiguration?.subtitleModelReference == configuration.subtitleModelReference
                ) { Text(stringResource(R.string.review_and_consent)) }
            },
            dismissButton = { TextButton({ subtitleConsent = null }) { Text(stringResource(R.string.cancel)) } },
        )
    }
}

/**
 * Intro videos use ProtectedVideo and other kinds a 1.4 aspect image, followed by title, status,
 * review note and subtitle controls. A blank title falls back to the kind with underscores turned
 * into spaces, so "intro_video" reads "intro video".
 */
@Composable
private fun MediaCard(
    photo: MemberMedia,
    subtitleProvider: String?,
    remove: () -> Unit,
    subtitles: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (photo.kind == "intro_video") {
            ProtectedVideo(photo, Modifier.fillMaxWidth())
        } else {
            ProtectedMemberImage(photo, Modifier.fillMaxWidth().aspectRatio(1.4f))
        }
        Text(photo.title.ifBlank { photo.kind.replace('_', ' ') }, style = MaterialTheme.typography.titleLarge)
        Text(photo.status.replace('_', ' '), color = Accent, style = MaterialTheme.typography.labelLarge)
        photo.reviewNote?.takeIf(String::isNotBlank)?.let {
            Text(it, style = MaterialTheme.typography.bodyMedium)
        }
        photo.subtitles?.let {
            Text(
                stringResource(R.string.subtitle_status, it.status.replace('_', ' ')),
                color = WarmGray,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // Subtitles can be requested for an intro video that is pending review or approved and has
        // no subtitle job yet, or only a failed one.
        if (photo.kind == "intro_video" &&
            photo.status in listOf("pending_review", "approved") &&
            (photo.subtitles == null || photo.subtitles.status == "failed")
        ) {
            // "unavailable" also shows an explanation below; a null or unknown provider leaves a
            // disabled button with no note.
            OutlinedButton(onClick = subtitles, enabled = subtitleProvider in listOf("local", "openai")) {
                Text(stringResource(R.string.generate_subtitles))
            }
            if (subtitleProvider == "unavailable") {
                Text(stringResource(R.string.subtitle_unavailable), color = WarmGray, style = MaterialTheme.typography.bodyMedium)
            }
        }
        // Only the label differs between video and photo; both call remove, which deletes by the
        // media id.
        TextButton(remove) { Text(stringResource(if (photo.kind == "intro_video") R.string.delete_media else R.string.delete_photo)) }
        HorizontalDivider()
    }
}
