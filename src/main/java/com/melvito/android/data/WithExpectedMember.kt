package com.melvito.android.data

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Runs block under the lock with the signed-in member id; nobody signed in is a 401 ApiException.
 */
suspend fun <T> Mutex.withExpectedMember(credentials: SessionStore, block: suspend (String) -> T): T = withLock {
    block(credentials.readSession()?.memberId ?: throw ApiException("unauthorized", "Please sign in again.", 401))
}
