/*
 * Builds the app's shared objects once from a Context: one ApiClient and CredentialStore feed most
 * repositories, a Room cache database backs the member repository's profile cache and message
 * outbox, and coordinators for calls, push and billing sit on top of them. Kotlin runs the
 * property initializers in declaration order, so each value must be declared after everything it
 * is built from, such as api before the repositories and repository before calls and push. Each
 * repository that keeps work to send later gets its own CredentialStore, opened under a distinct
 * name and key, so those queues stay apart.
 */
package com.melvito.android

import android.content.Context
import androidx.room.Room
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.melvito.android.billing.PlayBillingCoordinator
import com.melvito.android.calling.CallCoordinator
import com.melvito.android.data.ApiAlbumAccessRepository
import com.melvito.android.data.ApiCallRepository
import com.melvito.android.data.ApiClient
import com.melvito.android.data.ApiEarningsRepository
import com.melvito.android.data.ApiGiftRepository
import com.melvito.android.data.ApiGoogleBillingRepository
import com.melvito.android.data.ApiMediaRepository
import com.melvito.android.data.ApiMemberRepository
import com.melvito.android.data.ApiMemberServicesRepository
import com.melvito.android.data.ApiPaidAppointmentsRepository
import com.melvito.android.data.ApiPlacementRepository
import com.melvito.android.data.ApiReferralRepository
import com.melvito.android.data.ApiRestrictedCreditsRepository
import com.melvito.android.data.ApiSchedulingRepository
import com.melvito.android.data.CacheDatabase
import com.melvito.android.data.CredentialStore
import com.melvito.android.data.MESSAGE_ATTACHMENTS_MIGRATION
import com.melvito.android.data.PlatformRealtime
import com.melvito.android.data.PreferencesRepository
import com.melvito.android.data.RetryWorker
import com.melvito.android.data.SessionStore
import com.melvito.android.domain.CallRepository
import com.melvito.android.domain.GoogleBillingRepository
import com.melvito.android.domain.MemberRepository
import com.melvito.android.push.PushCoordinator
import kotlinx.coroutines.flow.MutableStateFlow
import java.util.concurrent.TimeUnit

/**
 * The context is a plain constructor parameter, not a property, so it can be reached only through
 * the members and the retry lambda that are given it.
 */
class AppContainer(context: Context) {
    val credentials = CredentialStore(context)
    val preferences = PreferencesRepository(context)
    /**
     * The server comes from BuildConfig unless the `ttm.api.baseUrl` system property names another;
     * `ttm.api.cleartext=true` then lets it be plain http (the start and the tests point both at the
     * local stand-in server).
     */
    val api = ApiClient(
        credentials,
        baseUrl = System.getProperty("ttm.api.baseUrl") ?: BuildConfig.API_BASE_URL,
        allowCleartext = System.getProperty("ttm.api.cleartext") == "true",
    )
    val realtime = PlatformRealtime(api)
    val media = ApiMediaRepository(api)
    val scheduling = ApiSchedulingRepository(api)
    /**
     * Opens the cache file ttm-cache.db, and registers MESSAGE_ATTACHMENTS_MIGRATION so that Room
     * can upgrade an older file that this migration covers.
     */
    val database = Room.databaseBuilder(
        context, CacheDatabase::class.java, "ttm-cache.db"
    ).addMigrations(MESSAGE_ATTACHMENTS_MIGRATION).build()
    /**
     * scheduleRetry uses ExistingWorkPolicy.KEEP under one unique name, so calling it while a
     * retry is already queued or running keeps that job and adds no second one. If the worker asks
     * to retry, WorkManager's exponential backoff starts at 30 seconds and doubles, giving waits
     * of about 30, 60 and then 120 seconds.
     */
    val repository: MemberRepository = ApiMemberRepository(
        api = api,
        credentials = credentials,
        profileCache = database.profiles(),
        preferences = preferences,
        outbox = database.outbox(),
        pendingVerification = CredentialStore(
            context, "pending_verification", "ttm.pending_verification.v1",
        ),
        // Queues a single outbox retry job that runs once the network is available.
        scheduleRetry = {
            WorkManager.getInstance(context).enqueueUniqueWork(
                "ttm-message-outbox",
                ExistingWorkPolicy.KEEP,
                OneTimeWorkRequest.Builder(RetryWorker::class.java)
                    .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                    .build(),
            )
        },
    )
    /**
     * calls and push each build their own ApiCallRepository over the same api, so they share the
     * client and its credentials but not the repository instance.
     */
    val calls = CallCoordinator(context, ApiCallRepository(api), credentials, repository, preferences)
    val push = PushCoordinator(
        context,
        api,
        credentials,
        preferences,
        ApiCallRepository(api),
        repository,
    )
    /**
     * Holds the id of a conversation requested from outside the UI, such as from an intent extra,
     * and is null when none is pending.
     */
    val pendingConversation = MutableStateFlow<String?>(null)
    val billing = PlayBillingCoordinator(
        context, ApiGoogleBillingRepository(api), credentials,
    )
    val gifts = ApiGiftRepository(
        api, credentials,
        CredentialStore(context, "pending_gifts", "ttm.pending_gifts.v1"),
        CredentialStore(context, "pending_gift_reviews", "ttm.pending_gift_reviews.v1"),
    )
    val placements = ApiPlacementRepository(
        api, credentials,
        CredentialStore(context, "pending_placements", "ttm.pending_placements.v1"),
    )
    val albums = ApiAlbumAccessRepository(
        api, credentials,
        CredentialStore(
            context,
            "pending_album_access",
            "ttm.pending_album_access.v1",
        ),
    )
    val services = ApiMemberServicesRepository(
        api, credentials,
        CredentialStore(
            context, "pending_member_services", "ttm.pending_member_services.v1",
        ),
    )
    /**
     * paidAppointments gets two separate stores, one for appointments and one for joins, each
     * opened under its own name and key.
     */
    val paidAppointments = ApiPaidAppointmentsRepository(
        api, credentials,
        CredentialStore(
            context, "pending_paid_appointments", "ttm.pending_paid_appointments.v1",
        ),
        CredentialStore(
            context, "pending_appointment_joins", "ttm.pending_appointment_joins.v1",
        ),
    )
    val referrals = ApiReferralRepository(api)
    val earnings = ApiEarningsRepository(
        api, credentials,
        CredentialStore(context, "pending_payouts", "ttm.pending_payouts.v1"),
    )
    val restrictedCredits = ApiRestrictedCreditsRepository(
        api, credentials,
        CredentialStore(
            context, "pending_restricted_credits", "ttm.pending_restricted_credits.v1",
        ),
    )
}
