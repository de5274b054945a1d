/*
 * Rethrows the given ApiException as is, so a call never returns.
 */
package com.melvito.android.ui

import com.melvito.android.data.ApiException

internal suspend fun throwPaidProfilesFailure(e: ApiException): Nothing = throw e
