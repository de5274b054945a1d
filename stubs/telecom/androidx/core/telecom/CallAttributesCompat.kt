// Stand-in for androidx.core:core-telecom, used because the platform Telecom service it drives is part of the device and absent here (Robolectric); only what the app calls.
package androidx.core.telecom

import android.net.Uri

/** What the system is told about a call when it is added. */
class CallAttributesCompat(
    val displayName: CharSequence,
    val address: Uri,
    val direction: Int,
    val callType: Int,
    val callCapabilities: Int,
) {
    companion object {
        const val DIRECTION_INCOMING = 1
        const val DIRECTION_OUTGOING = 2
        const val CALL_TYPE_AUDIO_CALL = 1
        const val CALL_TYPE_VIDEO_CALL = 2
        const val SUPPORTS_SET_INACTIVE = 2
    }
}
