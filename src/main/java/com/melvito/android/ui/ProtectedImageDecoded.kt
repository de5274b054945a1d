/*
 * Decodes image bytes into a Bitmap off the main thread.
 */
package com.melvito.android.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Yields null when the bytes cannot be decoded.
 */
private suspend fun decodeProtectedImage(bytes: ByteArray): Bitmap? =
  withContext(Dispatchers.IO) { BitmapFactory.decodeByteArray(bytes, 0, bytes.size) }
