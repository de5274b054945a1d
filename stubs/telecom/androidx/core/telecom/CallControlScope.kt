// Stand-in for androidx.core:core-telecom, used because the platform Telecom service it drives is part of the device and absent here (Robolectric); only what the app calls.
package androidx.core.telecom

import android.telecom.DisconnectCause
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow

/** Controls one call the system knows about, for as long as it lasts. */
interface CallControlScope : CoroutineScope {
    /** Makes the call the active one. */
    suspend fun setActive(): CallControlResult

    /** Answers an incoming call as [callType]. */
    suspend fun answer(callType: Int): CallControlResult

    /** Ends the call; the addCall that made it then returns. */
    suspend fun disconnect(disconnectCause: DisconnectCause): CallControlResult

    /** Moves call audio to [endpoint], one of [availableEndpoints]. */
    suspend fun requestEndpointChange(endpoint: CallEndpointCompat): CallControlResult

    val currentCallEndpoint: Flow<CallEndpointCompat>
    val availableEndpoints: Flow<List<CallEndpointCompat>>
    val isMuted: Flow<Boolean>
}
