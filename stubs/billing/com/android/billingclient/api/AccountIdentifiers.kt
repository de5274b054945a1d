// Stand-in for Play Billing, used because the Play Store billing service can't run here (Robolectric); only what the app calls.
package com.android.billingclient.api

/** The obfuscated account ids a purchase was bound to. */
class AccountIdentifiers internal constructor(val obfuscatedAccountId: String?, val obfuscatedProfileId: String?)
