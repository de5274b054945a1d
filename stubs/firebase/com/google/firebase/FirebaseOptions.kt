// Stand-in for Firebase, used because the real Firebase services can't run here (Robolectric); only what the app calls.
package com.google.firebase

/** The project values a [FirebaseApp] is started with, kept as given. */
class FirebaseOptions private constructor(
    val apiKey: String,
    val applicationId: String,
    val projectId: String?,
    val gcmSenderId: String?,
) {
    class Builder {
        private var apiKey: String? = null
        private var applicationId: String? = null
        private var projectId: String? = null
        private var gcmSenderId: String? = null

        fun setApiKey(apiKey: String): Builder = apply { this.apiKey = apiKey }
        fun setApplicationId(applicationId: String): Builder = apply { this.applicationId = applicationId }
        fun setProjectId(projectId: String?): Builder = apply { this.projectId = projectId }
        fun setGcmSenderId(gcmSenderId: String?): Builder = apply { this.gcmSenderId = gcmSenderId }

        /** The API key and the application id are required. */
        fun build(): FirebaseOptions = FirebaseOptions(
            requireNotNull(apiKey?.takeIf { it.isNotEmpty() }) { "ApiKey must be set." },
            requireNotNull(applicationId?.takeIf { it.isNotEmpty() }) { "ApplicationId must be set." },
            projectId,
            gcmSenderId,
        )
    }
}
