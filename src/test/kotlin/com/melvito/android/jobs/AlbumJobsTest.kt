package com.melvito.android.jobs

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.isSelectable
import com.melvito.android.AppDriver
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** J26–J28: private albums, free and paid, from the owner's and the buyer's side. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
class AlbumJobsTest : ScrollingJobsTest() {
    companion object {
        @BeforeClass @JvmStatic fun serve() { AppDriver.startServer() }
        @AfterClass @JvmStatic fun close() { AppDriver.stopServer() }
    }

    private fun data(answer: String) = JSONObject(answer).getJSONObject("data")

    /** The id of the newest free request of [requesterId] for [ownerId]'s album, as the owner sees it. */
    private fun freeRequest(email: String, password: String, ownerId: String, requesterId: String): String {
        val items = JSONObject(phone.asMember(email, password, "GET", "me/album-requests")).getJSONArray("data")
        return (0 until items.length()).map { items.getJSONObject(it) }
            .last { it.getString("ownerId") == ownerId && it.getString("requesterId") == requesterId && it.isNull("paidAgreementId") }.getString("id")
    }

    @Test
    fun j26_freePrivateAlbumRequestApprovedAndDeclined() {
        phone.signIn("alice@example.com", "alice-pass-1")
        // Alice asks for Dara's album, which has no paid offer; Dara approves.
        phone.tap("Dara Nguyen")
        phone.tap("Request access")
        val id = freeRequest("dara@example.com", "dara-pass-1", "mem-dara", "mem-alice")
        phone.asMember("dara@example.com", "dara-pass-1", "PATCH", "album-requests/$id", """{"status":"approved"}""")
        see("You can view this album for free.")
        // Ellis asks for Alice's album; Alice declines it in her photos.
        phone.asMember("ellis@example.com", "ellis-pass-1", "POST", "profiles/mem-alice/album-requests")
        phone.tap("Settings")
        phone.tap("Photos")
        see("Ellis Moore")
        phone.tap("Decline")
        see("declined")
        val mine = JSONObject(phone.asMember("ellis@example.com", "ellis-pass-1", "GET", "me/album-requests")).getJSONArray("data").getJSONObject(0)
        assertTrue(mine.toString(), mine.getString("status") == "declined")
    }

    @Test
    fun j27_paidAlbumOwnerSide() {
        phone.signIn("alice@example.com", "alice-pass-1")
        phone.tap("Settings")
        phone.tap("Paid album access")
        // The first offer (one day, 20 credits) with the owner's consent.
        phone.press(phone.shown(isSelectable() and hasAnyAncestor(hasScrollToIndexAction()), "an offer"))
        phone.tap("I confirm that I own these photos and agree to offer paid access.")
        phone.tap("Turn on paid access")
        see("Paid access is on.")
        // Chai, then Ben, ask for access on these terms.
        for ((email, password) in listOf("chai@example.com" to "chai-pass-1", "ben@example.com" to "ben-pass-1")) {
            val offer = data(phone.asMember(email, password, "GET", "profiles/mem-alice/album-access")).getJSONObject("offer")
            phone.asMember(email, password, "POST", "profiles/mem-alice/album-access/requests",
                """{"offerVersion":${offer.getInt("version")},"productVersion":1,"paidAccessAccepted":true,"requestId":"$email"}""")
        }
        phone.tap("Refresh")
        // Ben's (the newest) is approved with the owner's consent, Chai's declined, then Ben's access revoked.
        phone.tap("Review request")
        phone.tap("I agree to share my private album with this member.")
        phone.tap("Approve request")
        phone.tap("Decline")
        phone.tap("Revoke access")
        phone.tap("Confirm")
        val request = { email: String, password: String ->
            data(phone.asMember(email, password, "GET", "profiles/mem-alice/album-access")).getJSONObject("request").getString("status")
        }
        assertEquals("revoked", request("ben@example.com", "ben-pass-1"))
        assertEquals("declined", request("chai@example.com", "chai-pass-1"))
        see("Revoked")
        see("Declined")
    }

    @Test
    fun j28_paidAlbumBuyerSide() {
        phone.signIn("alice@example.com", "alice-pass-1")
        phone.tap("Ben Wong")
        phone.tap("I agree to send a request for access to this private album.")
        // The server is out of reach as Alice sends the request; she recovers it afterwards.
        phone.offline()
        phone.tap("Request access")
        see("Unfinished album purchase")
        phone.online()
        phone.tap("Check purchase status")
        // Ben approves on his terms; Alice pays for a quote with her credits.
        val request = data(phone.asMember("ben@example.com", "ben-pass-1", "GET", "me/album-access/requests")).getJSONArray("items").getJSONObject(0)
        phone.asMember("ben@example.com", "ben-pass-1", "POST", "album-access/requests/${request.getString("id")}/review",
            """{"decision":"approved","expectedVersion":${request.getInt("version")},"paidAccessAccepted":true}""")
        phone.tap("Continue to payment")
        see("Cost: 60 credits. Available: 500 credits.")
        phone.tap("I agree to pay for album access on these terms.")
        phone.tap("Pay 60 credits")
        see("Access until")
        // She cancels the access from her purchased access list; the unused time comes back.
        phone.tap("Settings")
        phone.tap("Paid album access")
        phone.tap("Cancel access")
        phone.tap("Confirm")
        val grant = data(phone.asMember("alice@example.com", "alice-pass-1", "GET", "me/album-access")).getJSONArray("items").getJSONObject(0)
        assertEquals("cancelled", grant.getString("status"))
        assertTrue(grant.toString(), grant.getLong("refundedCredits") > 0)
    }
}
