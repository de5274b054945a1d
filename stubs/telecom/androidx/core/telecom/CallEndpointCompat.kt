// Stand-in for androidx.core:core-telecom, used because the platform Telecom service it drives is part of the device and absent here (Robolectric); only what the app calls.
package androidx.core.telecom

import android.os.ParcelUuid

/** Where call audio is played: the earpiece, the speaker and so on. */
class CallEndpointCompat(val name: CharSequence, val type: Int, val identifier: ParcelUuid) {
    override fun equals(other: Any?) =
        other is CallEndpointCompat && other.name.toString() == name.toString() && other.type == type && other.identifier == identifier

    override fun hashCode() = identifier.hashCode()

    override fun toString() = "CallEndpointCompat($name)"

    companion object {
        const val TYPE_EARPIECE = 1
        const val TYPE_SPEAKER = 4
    }
}
