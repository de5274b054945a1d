// Stand-in for the LiveKit SDK, used because its media engine can't run here (Robolectric); only what the app calls.
package io.livekit.android.events

import kotlinx.coroutines.flow.SharedFlow

/** A source of events. */
interface EventListenable<out T> {
    val events: SharedFlow<T>
}

/** Passes every event to [collector] until the caller is cancelled. */
suspend fun <T> EventListenable<T>.collect(collector: suspend (T) -> Unit) {
    events.collect { collector(it) }
}
