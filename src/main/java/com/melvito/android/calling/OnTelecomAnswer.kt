package com.melvito.android.calling

// Nothing to do for this telecom callback.
suspend fun onTelecomAnswer(callType: Int) {
}
