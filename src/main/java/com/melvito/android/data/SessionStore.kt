/*
 * Contract for storing a session, with token lookup and compare-and-set built on the read, write
 * and clear methods.
 */
package com.melvito.android.data

interface SessionStore {
    fun readSession(): StoredSession?

    fun readToken(): String? = readSession()?.token

    fun writeSession(session: StoredSession)

    fun clear()

    /**
     * Locks on the store so the check and the write or clear happen together. A null session
     * clears.
     */
    fun compareAndSet(expectedToken: String, session: StoredSession?): Boolean = synchronized(this) {
        if (readToken() != expectedToken) {
            false
        } else {
            if (session == null) {
                clear()
            } else {
                writeSession(session)
            }
            true
        }
    }
}
