// Stand-in for androidx.core:core-telecom, used because the platform Telecom service it drives is part of the device and absent here (Robolectric); only what the app calls.
package androidx.core.telecom

/** The system's answer to a request about a call. */
sealed class CallControlResult {
    class Success : CallControlResult()

    /** Refused, with a reason code. */
    class Error(val errorCode: Int) : CallControlResult()
}
