/*
 * Plain JVM tests of two pure rules: mayRenderPrivateMedia, traced with small millisecond numbers,
 * and ReferralProgramme.claimTermsReady, checked by changing one term at a time.
 */
package com.melvito.android.ui

import com.melvito.android.domain.MemberMedia
import com.melvito.android.domain.PrivateAlbumAccess
import com.melvito.android.domain.ReferralProgramme
import com.melvito.android.domain.mayRenderPrivateMedia
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the private photo and referral screens rest on. */
class FeatureRulesTest {
    /**
     * An approved private photo owned by owner, with the given access and the time of its last
     * authorization check.
     */
    private fun privatePhoto(access: PrivateAlbumAccess?, checkedAt: Long) = MemberMedia(
        "m1", "owner", "private", "approved", "image/jpeg", 10, "", "media/m1/content", null, null, null,
        privateAccess = access, authorizationCheckedAtMs = checkedAt,
    )

    @Test
    fun privatePhotoShowsOnlyInForegroundAfterRecheckAndBeforeItsDeadline() {
        val paid = PrivateAlbumAccess("paid", true, "2030-01-01T00:00:00Z", "2029-12-31T00:00:00Z", 0, 5_000)
        // The check at 2000 came after the return to the foreground at 1000, and 4999 is under the
        // access limit of 5000.
        assertTrue(mayRenderPrivateMedia(privatePhoto(paid, 2_000), "viewer", 4_999, 1_000, true))
        // At exactly 5000 the photo is refused, so the limit is exclusive.
        assertFalse(mayRenderPrivateMedia(privatePhoto(paid, 2_000), "viewer", 5_000, 1_000, true))
        // Not in the foreground, the photo is refused even within time.
        assertFalse(mayRenderPrivateMedia(privatePhoto(paid, 2_000), "viewer", 4_000, 1_000, false))
        // Back from the background at 3000, the check made at 2000 is stale until media reloads.
        assertFalse(mayRenderPrivateMedia(privatePhoto(paid, 2_000), "viewer", 4_000, 3_000, true))
        // The owner sees the photo with no access grant and no check.
        assertTrue(mayRenderPrivateMedia(privatePhoto(null, 0), "owner", 4_000, 3_000, true))
    }

    @Test
    fun referralCodeIsClaimableOnlyUnderCompleteUsdCardTerms() {
        val ready = ReferralProgramme(
            "Friends", 50, "USD", 1_000, 86_400, false, id = "p1", version = 1, active = true, policyVersion = 1,
            eligiblePurchaseKind = "credit_package", claimWindowSeconds = 604_800, maxReferralsPerReferrer = 5,
            issuedCreditsExpire = false, refundPolicy = "any_refund_reverses_reward",
            riskPolicy = "finance_review_after_reversal", eligiblePaymentType = "card",
        )
        assertTrue(ready.claimTermsReady)
        // Each copy changes one term, and any one change makes the terms not ready.
        assertFalse(ready.copy(currency = "THB").claimTermsReady)
        assertFalse(ready.copy(eligiblePaymentType = "wallet").claimTermsReady)
        assertFalse(ready.copy(claimWindowSeconds = null).claimTermsReady)
    }
}
