/*
 * Refreshes features and paid profiles in turn, awaiting each job, with 30-second pauses until
 * cancelled.
 */
package com.melvito.android.ui

import kotlinx.coroutines.delay

suspend fun refreshLoop(model: MemberViewModel) {
    model.refreshFeatures().join()
    while (true) {
        model.refreshPaidProfiles().join()
        delay(30_000)
        model.refreshFeatures().join()
    }
}
