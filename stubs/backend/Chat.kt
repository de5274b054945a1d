// Stand-in for the platform's server: conversations, messages, presence, translation, media and free album requests, used by the tests and the start.
package com.melvito.backend

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer
import java.time.Instant
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import org.json.JSONObject

internal class Conversation(val id: String, val members: List<String>, var updatedAt: Instant) {
    val messages = mutableListOf<Message>()
    fun other(memberId: String) = members.first { it != memberId }
}

internal class Message(
    val id: String, val conversationId: String, val senderId: String, val text: String, val createdAt: Instant,
    val clientId: String, val language: String, val attachments: List<String>,
) {
    var readAt: Instant? = null
    /** The last translation each member asked for, keyed by member id. */
    val translations = HashMap<String, JSONObject>()
}

internal class Media(val id: String, val ownerId: String, val kind: String, val contentType: String, val sizeBytes: Long, val title: String, val conversationId: String?) {
    var bytes: ByteArray? = null
    var status = "awaiting_upload"
    var width: Int? = null
    var height: Int? = null
    var messageId: String? = null
    var subtitles: JSONObject? = null
}

internal class Chat(private val s: StandInServer) {
    val conversations = LinkedHashMap<String, Conversation>()
    val media = LinkedHashMap<String, Media>()
    private val albumRequests = mutableListOf<JSONObject>()
    private val imageTypes = setOf("image/jpeg", "image/png", "image/webp")

    fun load() {
        s.seed.getJSONArray("members").objects().forEach { j ->
            j.optJSONArray("photos").objects().forEach { p ->
                val png = solidPng(Integer.parseInt(p.str("color").removePrefix("#"), 16))
                val item = Media(s.nextId("media"), j.str("id"), p.optString("kind", "photo"), "image/png", png.size.toLong(), p.optString("title"), null)
                item.bytes = png; item.status = "approved"; item.width = 96; item.height = 96
                media[item.id] = item
            }
        }
        s.seed.optJSONArray("conversations").objects().forEach { c ->
            val ids = c.getJSONArray("members").strings()
            val conversation = Conversation(s.nextId("conv"), ids, s.now())
            c.optJSONArray("messages").objects().forEach { m ->
                val at = s.now().minusSeconds(m.optLong("minutesAgo") * 60)
                conversation.messages += Message(s.nextId("msg"), conversation.id, m.str("from"), m.str("text"), at, s.token(),
                    language(m.str("text"), "en"), emptyList()).also { if (m.optBoolean("read")) it.readAt = at }
                conversation.updatedAt = at
            }
            conversations[conversation.id] = conversation
        }
        routes()
    }

    private fun language(text: String, fallback: String): String {
        val thai = text.count { it.code in 0x0E00..0x0E7F }
        val latin = text.count { it in 'a'..'z' || it in 'A'..'Z' }
        return if (thai > latin) "th" else if (latin > thai) "en" else fallback
    }

    fun conversationFor(viewer: Member, id: String): Conversation =
        conversations[id]?.takeIf { viewer.id in it.members } ?: throw missing("conversation")

    fun between(a: String, b: String) = conversations.values.firstOrNull { a in it.members && b in it.members }

    /** The protected content path of [m]'s first approved profile photo that [viewer] may see. */
    fun photoPath(m: Member, viewer: Member): String? =
        media.values.firstOrNull { it.ownerId == m.id && it.kind == "photo" && it.status == "approved" && canSee(it, viewer) }?.let { "/api/native/v1/media/${it.id}/content" }

    fun freeAccess(ownerId: String, viewerId: String, states: Set<String> = setOf("approved")) =
        albumRequests.any { it.str("ownerId") == ownerId && it.str("requesterId") == viewerId && it.str("status") in states }

    private fun accessMode(item: Media, viewer: Member): String = when {
        item.ownerId == viewer.id -> "owner"
        freeAccess(item.ownerId, viewer.id) -> "free"
        s.money.activeGrant(item.ownerId, viewer.id) != null -> "paid"
        else -> "locked"
    }

    fun canSee(item: Media, viewer: Member): Boolean {
        if (item.ownerId == viewer.id) return true
        val owner = s.accounts.members[item.ownerId] ?: return false
        if (owner.deleted || s.accounts.blocked(owner, viewer) || item.status != "approved") return false
        return when (item.kind) {
            "private" -> accessMode(item, viewer) != "locked"
            "chat" -> item.messageId != null && conversations[item.conversationId]?.members?.contains(viewer.id) == true
            "verification" -> false
            else -> true
        }
    }

    fun mediaJson(item: Media, viewer: Member): JSONObject {
        val visible = item.bytes != null && canSee(item, viewer)
        val json = obj("id" to item.id, "ownerId" to item.ownerId, "kind" to item.kind, "status" to item.status, "contentType" to item.contentType,
            "sizeBytes" to item.sizeBytes, "title" to item.title, "contentPath" to (if (visible) "/api/native/v1/media/${item.id}/content" else null),
            "reviewNote" to null, "width" to item.width, "height" to item.height, "durationSeconds" to null, "posterPath" to null,
            "conversationId" to item.conversationId)
        item.subtitles?.let { json.put("subtitles", it.copy().apply { if (optString("status") == "approved" && visible) put("contentPath", "/api/native/v1/media/${item.id}/subtitles") }) }
        if (item.kind == "private") {
            val mode = accessMode(item, viewer)
            val access = obj("mode" to mode, "eligible" to (mode != "locked"), "evaluatedAt" to s.stamp())
            if (mode == "paid") access.put("expiresAt", s.money.activeGrant(item.ownerId, viewer.id)!!.str("expiresAt"))
            json.put("privateAccess", access)
        }
        return json
    }

    private fun messageJson(m: Message, viewer: Member) = obj(
        "id" to m.id, "conversationId" to m.conversationId, "senderId" to m.senderId, "text" to m.text, "createdAt" to m.createdAt.toString(),
        "readAt" to m.readAt?.toString(), "clientId" to m.clientId, "language" to m.language, "translation" to m.translations[viewer.id],
        "attachments" to arr(m.attachments.mapNotNull { media[it] }.map { mediaJson(it, viewer) }),
    )

    private fun conversationJson(c: Conversation, viewer: Member): JSONObject {
        val other = s.accounts.members.getValue(c.other(viewer.id))
        val last = c.messages.lastOrNull()
        return obj("id" to c.id, "profile" to s.accounts.profileJson(other, viewer),
            "lastMessage" to last?.let { obj("id" to it.id, "text" to it.text.ifEmpty { "Photo" }, "senderId" to it.senderId, "createdAt" to it.createdAt.toString()) },
            "unreadCount" to c.messages.count { it.senderId != viewer.id && it.readAt == null }, "updatedAt" to c.updatedAt.toString())
    }

    fun export(m: Member) = arr(conversations.values.filter { m.id in it.members }.map { c ->
        obj("id" to c.id, "with" to c.other(m.id), "messages" to arr(c.messages.map { messageJson(it, m) }))
    })

    /** A new message from [sender], shared by the messages endpoint; realtime events go to both members. */
    fun post(sender: Member, c: Conversation, text: String, clientId: String, language: String, attachments: List<String>): Message {
        val message = Message(s.nextId("msg"), c.id, sender.id, text, s.now(), clientId, language, attachments)
        c.messages += message; c.updatedAt = message.createdAt
        attachments.forEach { media.getValue(it).messageId = message.id }
        s.emit(c.members, "message.created", obj("messageId" to message.id, "conversationId" to c.id, "senderId" to sender.id, "createdAt" to message.createdAt.toString()))
        return message
    }

    private fun newUpload(r: Req, kind: String, conversationId: String?): JSONObject {
        val type = r.need("contentType").substringBefore(';').trim()
        val size = r.long("sizeBytes")
        val video = kind == "intro_video"
        if (video && type !in setOf("video/mp4", "video/webm") || !video && type !in imageTypes) throw Fail(422, "unsupported_media_type", "This file type is not supported.")
        val limit = if (video) s.seed.getJSONObject("media").getLong("maximumVideoBytes") else 8L * 1024 * 1024
        if (size !in 1..limit) throw Fail(422, "file_too_large", "This file is too large.")
        if (kind in setOf("photo", "private") && media.values.count { it.ownerId == r.me.id && it.kind in setOf("photo", "private") } >= 12)
            throw Fail(409, "photo_limit", "Delete a photo before adding another.")
        val item = Media(s.nextId("media"), r.me.id, kind, type, size, r.text("title").trim(), conversationId)
        if (video && r.text("language") !in setOf("en", "th")) throw Fail(422, "unsupported_language", "Choose English or Thai.")
        media[item.id] = item
        return obj("media" to mediaJson(item, r.me), "upload" to obj("method" to "PUT", "path" to "/media/${item.id}/content"))
    }

    private fun owned(r: Req): Media = media[r["id"]]?.takeIf { it.ownerId == r.me.id } ?: throw missing("media")

    private fun routes() {
        s.route("GET", "conversations") { r ->
            arr(conversations.values.filter { c -> r.me.id in c.members && s.accounts.members[c.other(r.me.id)]?.let { !it.deleted && !s.accounts.blocked(r.me, it) } == true }
                .sortedByDescending { it.updatedAt }.map { conversationJson(it, r.me) })
        }
        s.route("POST", "conversations") { r ->
            val other = s.accounts.visible(r.me, r.need("profileId"))
            if (other.id == r.me.id) throw Fail(422, "invalid_request", "You cannot message yourself.")
            val c = between(r.me.id, other.id) ?: Conversation(s.nextId("conv"), listOf(r.me.id, other.id), s.now()).also { conversations[it.id] = it }
            conversationJson(c, r.me)
        }
        s.route("GET", "conversations/{id}/messages") { r -> arr(conversationFor(r.me, r["id"]).messages.map { messageJson(it, r.me) }) }
        s.route("POST", "conversations/{id}/messages") { r ->
            val c = conversationFor(r.me, r["id"])
            val other = s.accounts.members.getValue(c.other(r.me.id))
            if (other.deleted || s.accounts.blocked(r.me, other)) throw Fail(403, "blocked", "You can't message this member.")
            val clientId = r.text("clientId")
            c.messages.firstOrNull { clientId.isNotEmpty() && it.senderId == r.me.id && it.clientId == clientId }?.let { return@route messageJson(it, r.me) }
            val text = r.text("text").trim()
            val attachments = r.body.optJSONArray("attachmentIds").strings()
            if (attachments.size > 4 || attachments.toSet().size != attachments.size) throw Fail(422, "invalid_attachment", "Attach up to four different photos.")
            attachments.forEach { id ->
                val item = media[id]
                if (item == null || item.ownerId != r.me.id || item.conversationId != c.id || item.status != "approved" || item.messageId != null)
                    throw Fail(422, "invalid_attachment", "One of the photos is not ready to send.")
            }
            if (text.isEmpty() && attachments.isEmpty()) throw Fail(422, "empty_message", "Write a message first.")
            if (text.length > 2000) throw Fail(422, "message_too_long", "Keep messages under 2000 characters.")
            val language = r.text("language").takeIf { it in setOf("en", "th") } ?: language(text, r.me.locale)
            messageJson(post(r.me, c, text, clientId.ifEmpty { s.token() }, language, attachments), r.me)
        }
        s.route("POST", "conversations/{id}/read") { r ->
            val c = conversationFor(r.me, r["id"])
            val now = s.now()
            val unread = c.messages.filter { it.senderId != r.me.id && it.readAt == null }
            unread.forEach { it.readAt = now }
            if (unread.isNotEmpty()) s.emit(listOf(c.other(r.me.id)), "message.read", obj("conversationId" to c.id, "memberId" to r.me.id, "readAt" to now.toString()))
            obj("conversationId" to c.id, "read" to unread.size)
        }
        s.route("POST", "messages/{id}/translation") { r ->
            val message = conversations.values.filter { r.me.id in it.members }.flatMap { it.messages }.firstOrNull { it.id == r["id"] }
                ?: throw missing("message")
            val target = r.need("targetLanguage")
            if (target !in setOf("en", "th")) throw Fail(422, "unsupported_language", "Choose English or Thai.")
            if (r.flag("automatic") && !r.me.automaticTranslation) throw Fail(409, "automatic_translation_disabled", "Automatic translation is off.")
            // No translator here: the visible transformation marks the text with its target language.
            val translated = if (message.language == target) message.text else "[$target] ${message.text}"
            val translation = obj("text" to translated, "status" to "ready", "language" to target)
            message.translations[r.me.id] = translation
            s.emit(listOf(r.me.id), "message.translated", obj("messageId" to message.id, "conversationId" to message.conversationId))
            obj("messageId" to message.id, "translation" to translation)
        }
        s.route("POST", "presence") { r ->
            val expires = s.now().plusSeconds(45)
            r.text("conversationId").takeIf { it.isNotEmpty() }?.let { id ->
                val c = conversationFor(r.me, id)
                s.emit(listOf(c.other(r.me.id)), "presence.updated", obj("conversationId" to c.id, "memberId" to r.me.id,
                    "typing" to r.flag("typing"), "online" to true, "expiresAt" to expires.toString()))
            }
            s.money.presenceHeartbeat(r.me, expires)
            obj("online" to true, "expiresAt" to expires.toString())
        }

        s.route("GET", "media/configuration") { s.seed.getJSONObject("media") }
        s.route("GET", "me/photos") { r -> arr(media.values.filter { it.ownerId == r.me.id && it.kind != "chat" && it.bytes != null }.map { mediaJson(it, r.me) }) }
        s.route("GET", "profiles/{id}/photos") { r ->
            val owner = s.accounts.visible(r.me, r["id"])
            arr(media.values.filter { it.ownerId == owner.id && it.kind in setOf("photo", "private", "intro_video") && (it.status == "approved" || owner.id == r.me.id) }
                .map { mediaJson(it, r.me) })
        }
        s.route("POST", "me/photos") { r ->
            // The app names a profile photo "profile".
            val kind = r.text("kind").ifEmpty { "photo" }.let { if (it == "profile") "photo" else it }
            if (kind !in setOf("photo", "private", "verification", "intro_video")) throw Fail(422, "invalid_kind", "Unsupported media kind.")
            if (kind == "intro_video" && !s.seed.getJSONObject("media").getBoolean("introVideoEnabled")) throw Fail(403, "intro_video_disabled", "Intro videos are not available.")
            newUpload(r, kind, null)
        }
        s.route("POST", "conversations/{id}/media") { r -> newUpload(r, "chat", conversationFor(r.me, r["id"]).id) }
        s.route("GET", "conversations/{id}/media") { r ->
            val c = conversationFor(r.me, r["id"])
            arr(media.values.filter { it.ownerId == r.me.id && it.conversationId == c.id && it.messageId == null && it.bytes != null }.map { mediaJson(it, r.me) })
        }
        s.route("PUT", "media/{id}/content") { r ->
            val item = owned(r)
            if (item.bytes != null) throw Fail(409, "already_uploaded", "This media was already uploaded.")
            if (r.contentType.substringBefore(';').trim() != item.contentType) throw Fail(422, "content_type_mismatch", "The file type differs from the announced one.")
            if (r.bytes.size.toLong() != item.sizeBytes) throw Fail(422, "size_mismatch", "The file size differs from the announced one.")
            val b = r.bytes
            val image = when (item.contentType) {
                "image/png" -> b.size > 24 && b[0] == 0x89.toByte() && b[1] == 'P'.code.toByte()
                "image/jpeg" -> b.size > 2 && b[0] == 0xFF.toByte() && b[1] == 0xD8.toByte()
                "image/webp" -> b.size > 12 && String(b, 0, 4) == "RIFF" && String(b, 8, 4) == "WEBP"
                else -> true
            }
            if (!image) throw Fail(422, "invalid_image", "The file is not a valid image.")
            if (item.contentType == "image/png") { item.width = ByteBuffer.wrap(b, 16, 8).int; item.height = ByteBuffer.wrap(b, 20, 4).int }
            item.bytes = b; item.status = "uploaded"
            obj("id" to item.id, "status" to item.status)
        }
        s.route("POST", "media/{id}/complete") { r ->
            val item = owned(r)
            if (item.bytes == null) throw Fail(409, "upload_incomplete", "Upload the file first.")
            // There is no moderation queue in the stand-in: a completed upload is approved.
            item.status = "approved"
            mediaJson(item, r.me)
        }
        s.route("POST", "media/{id}/subtitles") { r ->
            val item = owned(r)
            val config = s.seed.getJSONObject("media")
            if (item.kind != "intro_video") throw Fail(422, "not_a_video", "Subtitles are only for intro videos.")
            if (!r.flag("processingConsent")) throw Fail(422, "consent_required", "Subtitles need your consent.")
            if (r.text("expectedProvider") != config.str("subtitleProvider") || r.text("expectedModelReference") != config.optString("subtitleModelReference"))
                throw Fail(409, "subtitle_terms_changed", "Subtitle processing has changed.")
            if (item.subtitles?.optString("status") in setOf("processing", "approved")) throw Fail(409, "subtitles_exist", "Subtitles were already requested.")
            item.subtitles = obj("language" to "en", "status" to "processing", "version" to 0, "humanEdited" to false)
            mediaJson(item, r.me)
        }
        s.route("DELETE", "me/photos/{id}") { r -> media.remove(owned(r).id) }
        for (asset in listOf("content", "poster", "subtitles")) s.route("GET", "media/{id}/$asset") { r ->
            val item = media[r["id"]]?.takeIf { it.bytes != null && canSee(it, r.me) } ?: throw missing("media")
            when (asset) {
                "content" -> Raw(item.contentType, item.bytes!!)
                else -> throw Fail(404, "not_found", "This media has no $asset.")
            }
        }

        s.route("POST", "profiles/{id}/album-requests") { r ->
            val owner = s.accounts.visible(r.me, r["id"])
            if (owner.id == r.me.id) throw Fail(422, "invalid_request", "This is your own album.")
            if (albumRequests.any { it.str("ownerId") == owner.id && it.str("requesterId") == r.me.id && it.str("status") in setOf("pending", "approved") })
                throw Fail(409, "album_request_exists", "You already asked for this album.")
            val request = obj("id" to s.nextId("albumreq"), "ownerId" to owner.id, "requesterId" to r.me.id, "status" to "pending",
                "createdAt" to s.stamp(), "accessMode" to "free", "paidAgreementId" to null)
            albumRequests += request
            s.accounts.notify(owner, "album_request", "${r.me.name} asked to see your private album", "Approve or decline in your album requests.")
            s.emit(listOf(owner.id), "album_access.updated", obj("id" to request.str("id"), "ownerId" to owner.id))
            request
        }
        s.route("GET", "me/album-requests") { r ->
            arr(albumRequests.filter { it.str("ownerId") == r.me.id || it.str("requesterId") == r.me.id } + s.money.paidAlbumRequestSummaries(r.me))
        }
        s.route("PATCH", "album-requests/{id}") { r ->
            val request = albumRequests.firstOrNull { it.str("id") == r["id"] && it.str("ownerId") == r.me.id } ?: throw missing("request")
            val status = r.need("status")
            val allowed = mapOf("pending" to setOf("approved", "declined"), "approved" to setOf("revoked"))
            if (status !in allowed[request.str("status")].orEmpty()) throw Fail(409, "album_request_closed", "This request can no longer change to $status.")
            request.put("status", status).put("decidedAt", s.stamp())
            s.accounts.members[request.str("requesterId")]?.let { s.accounts.notify(it, "album_request", "${r.me.name} $status your album request", "") }
            s.emit(listOf(request.str("requesterId"), r.me.id), "album_access.updated", obj("id" to request.str("id"), "ownerId" to r.me.id))
            request
        }
    }
}

/** A solid-colour RGB PNG, for the seed members' photos. */
internal fun solidPng(rgb: Int, size: Int = 96): ByteArray {
    val raw = ByteArrayOutputStream()
    repeat(size) { raw.write(0); repeat(size) { raw.write(rgb shr 16 and 255); raw.write(rgb shr 8 and 255); raw.write(rgb and 255) } }
    val packed = ByteArrayOutputStream().also { DeflaterOutputStream(it).use { d -> d.write(raw.toByteArray()) } }.toByteArray()
    val out = ByteArrayOutputStream()
    val data = DataOutputStream(out)
    out.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
    fun chunk(type: String, body: ByteArray) {
        val typed = type.toByteArray() + body
        data.writeInt(body.size); data.write(typed); data.writeInt(CRC32().apply { update(typed) }.value.toInt())
    }
    chunk("IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put(8).put(2).put(0).put(0).put(0).array())
    chunk("IDAT", packed)
    chunk("IEND", ByteArray(0))
    return out.toByteArray()
}
