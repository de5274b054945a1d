/*
 * Suspends until the deferred completes, then returns its call control scope.
 */
package com.melvito.android.calling

import androidx.core.telecom.CallControlScope
import kotlinx.coroutines.CompletableDeferred

internal suspend fun awaitReadyScope(ready: CompletableDeferred<CallControlScope>): CallControlScope = ready.await()
