/*
 * Holds a catalogue's enabled and unmetered flags plus its paid call rates.
 */
package com.melvito.android.domain

data class CallCatalogue(val enabled: Boolean, val unmeteredEnabled: Boolean, val items: List<PaidCallRate>)
