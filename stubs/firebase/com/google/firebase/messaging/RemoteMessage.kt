// Stand-in for Firebase Cloud Messaging, used because the push service can't run here (Robolectric); only what the app uses.
package com.google.firebase.messaging

import android.os.Bundle

/** A message from the push service; its data is every string entry not reserved by the service. */
class RemoteMessage(private val bundle: Bundle) {
    val data: Map<String, String>
        get() = bundle.keySet()
            .filterNot { key -> RESERVED.any { key == it || key.startsWith("$it.") } }
            .mapNotNull { key -> bundle.getString(key)?.let { key to it } }
            .toMap()

    /** Builds a message addressed to [to] with the data given. */
    class Builder(private val to: String) {
        private val data = LinkedHashMap<String, String>()

        fun addData(key: String, value: String): Builder = apply { data[key] = value }

        fun setData(data: Map<String, String>): Builder = apply {
            this.data.clear()
            this.data.putAll(data)
        }

        fun build(): RemoteMessage = RemoteMessage(Bundle().apply {
            putString("google.to", to)
            data.forEach { (key, value) -> putString(key, value) }
        })
    }

    private companion object {
        val RESERVED = listOf("google", "gcm", "from", "message_type", "collapse_key")
    }
}
