// Stand-in for the LiveKit SDK, used because its media engine can't run here (Robolectric); only what the app calls.
package io.livekit.android

import io.livekit.android.audio.AudioHandler

/**
 * Audio settings. With no media engine there is no audio device module, customizer or audio processing, so
 * those can only be null here.
 */
class AudioOptions(
    val audioOutputType: AudioType? = null,
    val audioHandler: AudioHandler? = null,
    val audioDeviceModule: Nothing? = null,
    val javaAudioDeviceModuleCustomizer: Nothing? = null,
    val disableCommunicationModeWorkaround: Boolean = false,
    val audioProcessorOptions: Nothing? = null,
    val disableAudioPrewarming: Boolean = false,
)
