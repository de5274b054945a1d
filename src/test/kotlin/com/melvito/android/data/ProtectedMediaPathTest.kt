/*
 * Checks that protectedMediaPath keeps only paths of the form media/<id>/content under the
 * /api/platform/ or /api/native/v1/ prefix. Other asset kinds, full URLs to other hosts and paths
 * with ".." segments give null. protectedMediaAssetPath accepts subtitles under /media/ but not
 * thumbnail.
 */
package com.melvito.android.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ProtectedMediaPathTest {
    @Test
    fun mediaPathsKeepOnlyTheProtectedShapes() {
        assertEquals("media/ab-1/content", protectedMediaPath("/api/platform/media/ab-1/content"))
        assertEquals("media/ab-1/content", protectedMediaPath("/api/native/v1/media/ab-1/content"))
        assertNull(protectedMediaPath("/api/native/v1/media/ab-1/poster"))
        assertNull(protectedMediaPath("https://elsewhere.example/media/ab-1/content"))
        // A ".." segment is refused even though the path ends in content.
        assertNull(protectedMediaPath("/api/native/v1/media/../secret/content"))
        assertEquals("media/x9/subtitles", protectedMediaAssetPath("/media/x9/subtitles"))
        assertNull(protectedMediaAssetPath("/media/x9/thumbnail"))
    }
}
