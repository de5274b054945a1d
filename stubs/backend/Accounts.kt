// Stand-in for the platform's server: accounts, sign-in, profiles, discovery and member settings, used by the tests and the start.
package com.melvito.backend

import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.Period
import java.time.ZoneOffset
import org.json.JSONArray
import org.json.JSONObject

/** One member: account, profile, settings and balances (the money area moves the balances). */
internal class Member(val id: String, var email: String, var password: String, var name: String) {
    var role = "member"
    var deleted = false
    var birthDate = ""
    var province = ""
    var occupation = ""
    var introduction = ""
    var goal = ""
    var languages = listOf<String>()
    var interests = listOf<String>()
    val details = LinkedHashMap<String, Any>()
    var discoverable = true
    var showAge = true
    var showProvince = true
    var status = "draft"
    var termsAcceptedAt: String? = null
    var synthetic = false
    var verification = JSONObject()
    var locale = "en"
    var marketingConsent = false
    val favourites = LinkedHashSet<String>()
    val blocks = LinkedHashSet<String>()
    var preferences = JSONObject()
    var translationTarget = "en"
    var automaticTranslation = false
    var acceptGifts = true
    var spending = 0L
    var promotional = 0L
    var reinvestment = 0L
    var bundle = 0L
    var recovery = 0L
    val ledger = mutableListOf<JSONObject>()
    val entitlements = mutableListOf<JSONObject>()
    val devices = LinkedHashMap<String, JSONObject>()
    val notifications = mutableListOf<JSONObject>()
}

private class Pending(val id: String, val body: JSONObject, var code: String, var expiresAt: Instant, var attempts: Int = 0)

internal class Accounts(private val s: StandInServer) {
    val members = LinkedHashMap<String, Member>()
    private val pending = HashMap<String, Pending>()
    private val resets = HashMap<String, Pair<String, Instant>>()
    private val reports = mutableListOf<JSONObject>()
    private val random = SecureRandom()
    private val selectionKeys = listOf("provinces", "languages", "relationshipGoals", "education", "smoking", "drinking", "children", "wantsChildren")
    private val reasonLabels = mapOf("provinces" to "Lives in", "languages" to "Speaks", "relationshipGoals" to "Looking for", "education" to "Education",
        "smoking" to "Smoking", "drinking" to "Drinking", "children" to "Children", "wantsChildren" to "Wants children")
    private val advancedKeys = setOf("education", "occupation", "children", "smoking", "drinking", "wantsChildren")

    fun load() {
        s.seed.getJSONArray("members").objects().forEach { j ->
            val m = Member(j.str("id"), j.str("email"), j.str("password"), j.str("name"))
            m.birthDate = j.optString("birthDate"); m.province = j.optString("province"); m.occupation = j.optString("occupation")
            m.introduction = j.optString("introduction"); m.goal = j.optString("relationshipGoal")
            m.languages = j.optJSONArray("languages").strings(); m.interests = j.optJSONArray("interests").strings()
            j.optJSONObject("details")?.let { d -> d.keyList().forEach { m.details[it] = d.get(it) } }
            m.status = j.optString("status", "approved"); m.synthetic = j.optBoolean("synthetic", true)
            m.termsAcceptedAt = s.now().minusSeconds(86_400L * 30).toString()
            m.verification = j.optJSONObject("verification") ?: JSONObject()
            m.locale = j.optString("locale", "en"); m.translationTarget = m.locale
            m.automaticTranslation = j.optBoolean("automaticTranslation")
            m.preferences = j.optJSONObject("preferences") ?: JSONObject()
            m.spending = j.optLong("spendingCredits"); m.promotional = j.optLong("promotionalCredits")
            j.optJSONArray("entitlements").strings().forEach { grantEntitlement(m, it, "sandbox", 30) }
            members[m.id] = m
        }
        routes()
    }

    fun member(id: String): Member = members[id]?.takeUnless { it.deleted } ?: throw missing("member")

    fun visible(viewer: Member, id: String): Member =
        member(id).also { if (blocked(viewer, it)) throw missing("member") }

    fun blocked(a: Member, b: Member) = b.id in a.blocks || a.id in b.blocks

    fun notify(m: Member, type: String, title: String, body: String) {
        m.notifications.add(0, obj("id" to s.nextId("note"), "type" to type, "title" to title, "body" to body, "status" to "unread", "createdAt" to s.stamp()))
    }

    fun grantEntitlement(m: Member, capability: String, source: String, days: Long) {
        val start = s.now()
        m.entitlements += obj("id" to s.nextId("ent"), "capability" to capability, "source" to source, "test" to (source == "sandbox"),
            "startsAt" to start.toString(), "expiresAt" to start.plusSeconds(days * 86_400).toString())
    }

    fun entitled(m: Member, capability: String) = m.entitlements.any {
        it.str("capability") == capability && it.instant("expiresAt").isAfter(s.now())
    }

    fun memberJson(m: Member) = obj("id" to m.id, "name" to m.name, "email" to m.email, "role" to m.role)

    fun age(m: Member): Int? = runCatching { Period.between(LocalDate.parse(m.birthDate), LocalDate.now(s.clock.withZone(ZoneOffset.UTC))).years }.getOrNull()

    private fun completion(m: Member): Int {
        val filled = listOf(m.name, m.birthDate, m.province, m.occupation, m.introduction, m.goal).count { it.isNotBlank() } +
            listOf(m.languages.isNotEmpty(), m.interests.isNotEmpty(), s.chat.photoPath(m, m) != null).count { it }
        return filled * 100 / 9
    }

    /** The Profile shape, as [viewer] may see it (hidden age or province, favourite flag, compatibility). */
    fun profileJson(m: Member, viewer: Member?): JSONObject {
        val own = viewer?.id == m.id
        val details = JSONObject().apply { m.details.forEach { (k, v) -> put(k, v.toString()) } }
        return obj(
            "id" to m.id, "name" to m.name, "age" to (if (own || m.showAge) age(m) else null),
            "province" to (if (own || m.showProvince) m.province else ""), "occupation" to m.occupation,
            "introduction" to m.introduction, "relationshipGoal" to m.goal, "languages" to arr(m.languages), "interests" to arr(m.interests),
            "photoUrl" to (viewer?.let { s.chat.photoPath(m, it) } ?: ""), "status" to m.status, "verification" to m.verification,
            "isFavourite" to (viewer?.favourites?.contains(m.id) == true),
            "compatibility" to (if (own || viewer == null) JSONObject().put("reasons", JSONArray()) else compatibility(viewer, m)),
            "synthetic" to m.synthetic, "birthDate" to (if (own) m.birthDate else ""),
            "termsAcceptedAt" to (if (own) m.termsAcceptedAt else null), "completion" to completion(m), "details" to details,
            "visibility" to obj("discoverable" to m.discoverable, "showAge" to m.showAge, "showProvince" to m.showProvince),
        )
    }

    private fun valuesFor(m: Member, key: String): List<String> = when (key) {
        "provinces" -> listOf(m.province)
        "languages" -> m.languages
        "relationshipGoals" -> listOf(m.goal)
        else -> listOfNotNull(m.details[key]?.toString())
    }

    private fun matches(wanted: List<String>, values: List<String>) = values.any { v -> wanted.any { it.equals(v, true) } }

    /** Score = share of the viewer's stated preferences that the profile meets. */
    private fun compatibility(viewer: Member, m: Member): JSONObject {
        val prefs = viewer.preferences
        val reasons = mutableListOf<String>()
        var considered = 0
        age(m)?.takeIf { m.showAge }?.let { age ->
            if (prefs.has("ageMin") || prefs.has("ageMax")) {
                considered++
                if (age in prefs.optInt("ageMin", 18)..prefs.optInt("ageMax", 99)) reasons += "Age $age is in your range"
            }
        }
        selectionKeys.forEach { key ->
            val wanted = prefs.optJSONArray(key).strings()
            if (wanted.isNotEmpty()) {
                considered++
                valuesFor(m, key).firstOrNull { v -> wanted.any { it.equals(v, true) } && (key != "provinces" || m.showProvince) }
                    ?.let { reasons += "${reasonLabels[key]}: $it" }
            }
        }
        return if (considered == 0) JSONObject().put("reasons", JSONArray()) else obj("score" to reasons.size * 100 / considered, "reasons" to arr(reasons))
    }

    /** Profiles [viewer] may discover, narrowed by the query filters, the viewer's deal-breakers and blocks. */
    fun discover(viewer: Member, q: Map<String, String>): List<Member> {
        fun given(key: String) = q[key]?.trim()?.takeIf { it.isNotEmpty() && it != "all" }
        val advanced = advancedKeys.filter { given(it) != null }
        if (advanced.isNotEmpty() && !entitled(viewer, "advanced_search")) throw Fail(403, "advanced_search_required", "Advanced filters need an active membership.")
        val minAge = q["minAge"]?.toIntOrNull() ?: 18
        val maxAge = q["maxAge"]?.toIntOrNull() ?: 99
        val breakers = viewer.preferences.optJSONArray("dealBreakers").strings()
        return members.values.filter { m ->
            m.id != viewer.id && !m.deleted && m.discoverable && m.status == "approved" && !blocked(viewer, m) &&
                (given("q")?.let { text -> listOf(m.name, m.occupation, m.introduction, m.province, m.interests.joinToString(" ")).any { it.contains(text, true) } } ?: true) &&
                (given("province")?.equals(m.province, true) ?: true) &&
                (given("language")?.let { l -> m.languages.any { it.equals(l, true) } } ?: true) &&
                (given("goal")?.equals(m.goal, true) ?: true) &&
                (age(m)?.let { it in minAge..maxAge } ?: true) &&
                advanced.all { key -> if (key == "occupation") m.occupation.contains(given(key)!!, true) else m.details[key]?.toString().equals(given(key), true) } &&
                breakers.all { breaker ->
                    val key = mapOf("province" to "provinces", "language" to "languages", "relationshipGoal" to "relationshipGoals")[breaker] ?: breaker
                    val wanted = viewer.preferences.optJSONArray(key).strings()
                    wanted.isEmpty() || (key in advancedKeys && !entitled(viewer, "advanced_search")) || matches(wanted, valuesFor(m, key))
                }
        }.sortedWith(compareByDescending<Member> { compatibility(viewer, it).optInt("score", -1) }.thenBy { it.name })
    }

    private fun preferencesJson(m: Member) = JSONObject().apply {
        put("ageMin", m.preferences.optInt("ageMin", 18)); put("ageMax", m.preferences.optInt("ageMax", 99))
        selectionKeys.forEach { put(it, m.preferences.optJSONArray(it) ?: JSONArray()) }
        put("dealBreakers", m.preferences.optJSONArray("dealBreakers") ?: JSONArray())
    }

    private fun savedAdvanced(m: Member) = advancedKeys.any { m.preferences.optJSONArray(it).strings().isNotEmpty() } ||
        m.preferences.optJSONArray("dealBreakers").strings().any { it in advancedKeys }

    private fun code() = (100_000 + random.nextInt(900_000)).toString()

    private fun checkPassword(password: String) {
        if (password.length < 8) throw Fail(422, "weak_password", "Use a password of at least 8 characters.")
    }

    private fun checkBirthDate(value: String) {
        val born = runCatching { LocalDate.parse(value) }.getOrNull() ?: throw Fail(422, "invalid_birth_date", "Enter the birth date as YYYY-MM-DD.")
        if (Period.between(born, LocalDate.now(s.clock.withZone(ZoneOffset.UTC))).years < 18) throw Fail(422, "underage", "Members must be 18 or older.")
    }

    private fun challenge(p: Pending) = obj("verificationId" to p.id, "developmentCode" to p.code, "expiresAt" to p.expiresAt.toString())

    private fun routes() {
        s.route("POST", "auth/register", public = true) { r ->
            val email = r.need("email").lowercase()
            if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) throw Fail(422, "invalid_email", "Enter a valid email address.")
            r.need("name"); checkPassword(r.text("password")); checkBirthDate(r.text("birthDate"))
            r.consent("termsAccepted")
            if (members.values.any { it.email.equals(email, true) && !it.deleted } || pending.values.any { it.body.optString("email").equals(email, true) })
                throw Fail(409, "email_taken", "An account with this email already exists.")
            val p = Pending(s.nextId("ver"), r.body.copy().put("email", email), code(), s.now().plusSeconds(900))
            pending[p.id] = p
            challenge(p)
        }
        s.route("POST", "auth/resend", public = true) { r ->
            val p = pending[r.need("verificationId")] ?: throw Fail(404, "verification_not_found", "Start the sign-up again.")
            p.code = code(); p.expiresAt = s.now().plusSeconds(900); p.attempts = 0
            challenge(p)
        }
        s.route("POST", "auth/verify", public = true) { r ->
            val p = pending[r.need("verificationId")] ?: throw Fail(404, "verification_not_found", "Start the sign-up again.")
            if (!p.expiresAt.isAfter(s.now())) throw Fail(422, "code_expired", "The code expired. Ask for a new one.")
            if (r.text("code").trim() != p.code) {
                if (++p.attempts >= 5) { pending.remove(p.id); throw Fail(429, "too_many_attempts", "Too many wrong codes. Start the sign-up again.") }
                throw Fail(422, "invalid_code", "The code is not correct.")
            }
            pending.remove(p.id)
            val b = p.body
            val m = Member(s.nextId("mem"), b.str("email"), b.str("password"), b.str("name").trim())
            m.birthDate = b.optString("birthDate"); m.locale = b.optString("locale").takeIf { it == "th" } ?: "en"
            m.translationTarget = m.locale; m.marketingConsent = b.optBoolean("marketingConsent"); m.synthetic = false
            m.termsAcceptedAt = s.stamp()
            members[m.id] = m
            s.seed.optJSONObject("newMember")?.let {
                s.money.move(m, "spending", it.optLong("spendingCredits"), "welcome", "Welcome credits")
                s.money.move(m, "promotional", it.optLong("promotionalCredits"), "welcome", "Welcome promotional credits")
            }
            s.openSession(m)
        }
        s.route("POST", "auth/login", public = true) { r ->
            val m = members.values.firstOrNull { it.email.equals(r.text("email").trim(), true) && !it.deleted }
            if (m == null || m.password != r.text("password")) throw Fail(401, "invalid_credentials", "The email or password is not correct.")
            s.openSession(m)
        }
        s.route("POST", "auth/demo", public = true) { throw Fail(403, "demo_disabled", "Demo sign-in is not available.") }
        s.route("POST", "auth/refresh", public = true) { r -> s.renewSession(r.need("refreshToken")) }
        s.route("POST", "auth/password-reset/request", public = true) { r ->
            val email = r.need("email").lowercase()
            if (members.values.none { it.email.equals(email, true) && !it.deleted }) JSONObject().put("sent", true)
            // The real server mails the code; with no mail service here, the stand-in prints that mail.
            else code().let { resets[email] = it to s.now().plusSeconds(900); println("Mail to $email: your password reset code is $it"); obj("sent" to true, "developmentCode" to it) }
        }
        s.route("POST", "auth/password-reset/confirm", public = true) { r ->
            val email = r.need("email").lowercase()
            val (code, expires) = resets[email] ?: throw Fail(422, "invalid_code", "The code is not correct.")
            if (r.text("code").trim() != code || !expires.isAfter(s.now())) throw Fail(422, "invalid_code", "The code is not correct.")
            checkPassword(r.text("password"))
            val m = members.values.first { it.email.equals(email, true) && !it.deleted }
            m.password = r.text("password"); resets.remove(email); s.closeAllSessions(m.id)
        }
        s.route("GET", "auth/me") { r -> memberJson(r.me) }
        s.route("POST", "auth/logout") { r -> s.closeSession(r.headers["authorization"]?.removePrefix("Bearer ")?.trim()) }

        s.route("GET", "profiles") { r -> arr(discover(r.me, r.query).map { profileJson(it, r.me) }) }
        s.route("GET", "profiles/{id}") { r -> profileJson(visible(r.me, r["id"]), r.me) }
        s.route("GET", "me/profile") { r -> profileJson(r.me, r.me) }
        s.route("PATCH", "me/profile") { r -> patchProfile(r.me, r.body); profileJson(r.me, r.me) }
        s.route("POST", "me/profile/submit") { r ->
            val m = r.me
            val missing = listOf("name" to m.name, "birthDate" to m.birthDate, "province" to m.province, "introduction" to m.introduction,
                "termsAccepted" to m.termsAcceptedAt.orEmpty()).filter { it.second.isBlank() }.map { it.first }
            if (missing.isNotEmpty()) throw Fail(422, "profile_incomplete", "Complete these fields first: ${missing.joinToString(", ")}.")
            // The stand-in has no review staff, so a complete profile is approved on submission.
            m.status = "approved"
            profileJson(m, m)
        }
        s.route("GET", "me/features") { r ->
            val m = r.me
            val advanced = entitled(m, "advanced_search")
            obj("advancedSearch" to advanced, "reason" to (if (advanced) "active_entitlement" else "membership_required"),
                "savedAdvancedRequirements" to savedAdvanced(m), "restrictedSavedRequirements" to (savedAdvanced(m) && !advanced),
                "entitlements" to arr(m.entitlements.filter { it.instant("expiresAt").isAfter(s.now()) }.map {
                    obj("source" to it.str("source"), "startsAt" to it.str("startsAt"), "expiresAt" to it.str("expiresAt"), "test" to it.getBoolean("test"))
                }), "evaluatedAt" to s.stamp())
        }
        s.route("GET", "me/preferences") { r -> preferencesJson(r.me) }
        s.route("PATCH", "me/preferences") { r ->
            val m = r.me
            val next = m.preferences.copy()
            val min = r.body.optInt("ageMin", next.optInt("ageMin", 18)); val max = r.body.optInt("ageMax", next.optInt("ageMax", 99))
            if (min < 18 || max > 99 || min > max) throw Fail(422, "invalid_age_range", "Choose ages between 18 and 99.")
            next.put("ageMin", min).put("ageMax", max)
            (selectionKeys + "dealBreakers").filter { r.body.has(it) }.forEach { next.put(it, arr(r.body.optJSONArray(it).strings().map { v -> v.trim() }.filter { v -> v.isNotEmpty() })) }
            val restricted = advancedKeys.any { next.optJSONArray(it).strings().isNotEmpty() && next.optJSONArray(it).toString() != m.preferences.optJSONArray(it)?.toString() }
            if (restricted && !entitled(m, "advanced_search")) throw Fail(403, "advanced_search_required", "Advanced requirements need an active membership.")
            m.preferences = next
            preferencesJson(m)
        }
        s.route("GET", "me/favourites") { r -> arr(r.me.favourites.mapNotNull { members[it] }.filter { !it.deleted && !blocked(r.me, it) }.map { profileJson(it, r.me) }) }
        s.route("POST", "me/favourites") { r ->
            val other = visible(r.me, r.need("profileId"))
            if (other.id == r.me.id) throw Fail(422, "invalid_request", "You cannot save your own profile.")
            if (r.me.favourites.add(other.id)) notify(other, "favourite", "${r.me.name} saved your profile", "Someone is interested in you.")
        }
        s.route("DELETE", "me/favourites/{id}") { r -> r.me.favourites.remove(r["id"]) }
        s.route("POST", "me/blocks") { r ->
            val other = member(r.need("profileId"))
            if (other.id == r.me.id) throw Fail(422, "invalid_request", "You cannot block yourself.")
            r.me.blocks += other.id; r.me.favourites -= other.id; other.favourites -= r.me.id
        }
        s.route("POST", "reports") { r ->
            val other = member(r.need("profileId"))
            if (r.text("reason").trim().length < 3) throw Fail(422, "invalid_request", "Describe the problem.")
            obj("id" to s.nextId("report"), "profileId" to other.id, "reporterId" to r.me.id, "reason" to r.text("reason").trim(),
                "status" to "received", "createdAt" to s.stamp()).also { reports += it }
        }
        s.route("POST", "me/deletion") { r ->
            if (r.text("confirmation") != "DELETE") throw Fail(422, "confirmation_required", "Type DELETE to confirm.")
            r.me.deleted = true; s.closeAllSessions(r.me.id)
            obj("status" to "deleted", "deletedAt" to s.stamp())
        }
        s.route("GET", "me/export") { r ->
            val m = r.me
            obj("exportedAt" to s.stamp(), "member" to memberJson(m), "profile" to profileJson(m, m), "preferences" to preferencesJson(m),
                "favourites" to arr(m.favourites), "blocks" to arr(m.blocks), "marketingConsent" to m.marketingConsent,
                "translation" to obj("targetLanguage" to m.translationTarget, "automatic" to m.automaticTranslation),
                "conversations" to s.chat.export(m), "wallet" to s.money.walletJson(m), "notifications" to arr(m.notifications),
                "reports" to arr(reports.of(m, "reporterId")))
        }
        s.route("GET", "me/translation-settings") { r -> obj("targetLanguage" to r.me.translationTarget, "automatic" to r.me.automaticTranslation) }
        s.route("PATCH", "me/translation-settings") { r ->
            val m = r.me
            val target = r.body.optString("targetLanguage", m.translationTarget)
            if (target !in setOf("en", "th")) throw Fail(422, "unsupported_language", "Choose English or Thai.")
            val automatic = r.body.optBoolean("automatic", m.automaticTranslation)
            if (automatic && !r.flag("processingConsent")) throw Fail(422, "consent_required", "Automatic translation needs your consent.")
            m.translationTarget = target; m.automaticTranslation = automatic
            obj("targetLanguage" to target, "automatic" to automatic)
        }
        s.route("POST", "me/devices") { r ->
            r.need("token"); val device = r.need("deviceId")
            r.me.devices[device] = r.body.copy().put("registeredAt", s.stamp())
            obj("deviceId" to device, "registered" to true)
        }
        s.route("DELETE", "me/devices/{deviceId}") { r -> r.me.devices.remove(r["deviceId"]); Unit }
        s.route("GET", "me/notifications") { r -> arr(r.me.notifications) }
    }

    private fun patchProfile(m: Member, b: JSONObject) {
        fun str(key: String) = if (b.has(key) && !b.isNull(key)) b.optString(key).trim() else null
        str("name")?.let { if (it.isEmpty() || it.length > 80) throw Fail(422, "invalid_name", "Enter a name of up to 80 characters."); m.name = it }
        str("birthDate")?.let { checkBirthDate(it); m.birthDate = it }
        str("province")?.let { m.province = it }
        str("occupation")?.let { m.occupation = it }
        str("introduction")?.let { if (it.length > 2000) throw Fail(422, "invalid_introduction", "Keep the introduction under 2000 characters."); m.introduction = it }
        str("relationshipGoal")?.let { m.goal = it }
        b.optJSONArray("languages")?.let { a -> m.languages = a.strings().map { it.trim() }.filter { it.isNotEmpty() } }
        b.optJSONArray("interests")?.let { a -> m.interests = a.strings().map { it.trim() }.filter { it.isNotEmpty() } }
        if (b.optBoolean("termsAccepted") && m.termsAcceptedAt == null) m.termsAcceptedAt = s.stamp()
        b.optJSONObject("details")?.let { d ->
            d.keyList().forEach { key ->
                val value = d.opt(key)
                when {
                    value == null || value == JSONObject.NULL || value.toString().isBlank() -> m.details.remove(key)
                    key == "heightCm" -> m.details[key] = (value as? Number)?.toInt()?.takeIf { it in 100..250 }
                        ?: throw Fail(422, "invalid_height", "Height must be between 100 and 250 cm.")
                    else -> m.details[key] = value.toString().trim()
                }
            }
        }
        b.optJSONObject("visibility")?.let { v ->
            if (v.has("discoverable")) m.discoverable = v.getBoolean("discoverable")
            if (v.has("showAge")) m.showAge = v.getBoolean("showAge")
            if (v.has("showProvince")) m.showProvince = v.getBoolean("showProvince")
        }
    }
}
