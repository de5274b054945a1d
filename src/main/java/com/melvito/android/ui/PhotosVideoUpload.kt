/*
 * Reads a picked video on the IO dispatcher, uploads it through the model and reports failures as
 * photo errors, while a shared flag marks the work in progress.
 */
package com.melvito.android.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun uploadPickedVideo(
  model: MemberViewModel,
  preparing: MutableState<Boolean>,
  context: Context,
  uri: Uri,
  title: MutableState<String>,
  language: MutableState<String>,
) {
  preparing.value = true
  try {
    val (bytes, type) = withContext(Dispatchers.IO) { context.prepareVideo(uri) }
    // join suspends until the upload job finishes, so the flag stays set throughout.
    model.uploadIntro(
      title.value,
      bytes,
      type,
      language.value,
    ).join()
  } catch (cause: CancellationException) {
    // Cancellation must propagate instead of being reported as an error.
    throw cause
  } catch (cause: Exception) {
    model.photoError(cause.message ?: "Unable to prepare this video.")
  } finally {
    // Runs on success, error or cancellation, so the flag is always cleared.
    preparing.value = false
  }
}
