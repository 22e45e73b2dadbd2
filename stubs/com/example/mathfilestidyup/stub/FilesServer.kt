/*
 * Stand-in for the files server (stubs/): a small working server for the app's contract,
 * api/MathFilesApi.kt, on the JDK's built-in HTTP server. It listens on 127.0.0.1, keeps users,
 * sections and documents in memory and the uploaded files in the data folder it is given. Tests
 * and the start command run it in-process and point the app at it (system property
 * mathfiles.baseUrl).
 */
package com.example.mathfilestidyup.stub

import com.example.mathfilestidyup.api.AppVersion
import com.example.mathfilestidyup.api.DocumentResponse
import com.example.mathfilestidyup.api.LoginResponse
import com.example.mathfilestidyup.api.User
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import okhttp3.MultipartReader
import okio.buffer
import okio.source

class FilesServer(port: Int, private val dataDir: File, private val appVersion: AppVersion? = null) {
    private class HttpError(val code: Int, message: String) : Exception(message)
    private class Section(val id: Int, var name: String, var parentId: Int?, var position: Int)
    private class Password(val salt: ByteArray, val hash: ByteArray)

    private val gson = Gson()
    private val random = SecureRandom()
    private val users = mutableListOf<User>()
    private val passwords = mutableMapOf<Int, Password>()
    private val tokens = mutableMapOf<String, Int>()
    private val sections = mutableListOf<Section>()
    private val documents = mutableListOf<DocumentResponse>()
    private val contentTypes = mutableMapOf<Int, String>()
    private var nextId = 1
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        dataDir.mkdirs()
        server.createContext("/") { exchange -> exchange.use { answer(it) } }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun answer(ex: HttpExchange) {
        try {
            when (val result = route(ex)) {
                is File -> {
                    ex.responseHeaders.add("Content-Type", contentTypes[ex.requestURI.path.split('/')[3].toInt()])
                    ex.sendResponseHeaders(200, result.length())
                    result.inputStream().use { it.copyTo(ex.responseBody) }
                }
                Unit -> ex.sendResponseHeaders(204, -1)
                else -> send(ex, 200, result)
            }
        } catch (e: HttpError) {
            send(ex, e.code, mapOf("detail" to e.message))
        } catch (e: Exception) {
            send(ex, 400, mapOf("detail" to (e.message ?: e.toString())))
        }
    }

    private fun send(ex: HttpExchange, code: Int, body: Any?) {
        val bytes = gson.toJson(body).toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun route(ex: HttpExchange): Any? {
        val path = ex.requestURI.path.trim('/')
        val call = "${ex.requestMethod} $path"
        val id = path.split('/').getOrNull(2)?.toIntOrNull() ?: 0
        when (call) {
            "POST api/auth/register" -> return register(form(ex))
            "POST api/auth/login" -> return login(form(ex))
        }
        val me = users.find { it.id == tokens[ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")] }
            ?: throw HttpError(401, "Not authenticated")
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        fun need(right: Boolean, what: String) {
            if (!me.is_admin && !right) throw HttpError(403, "You may not $what")
        }
        return when {
            call == "GET api/auth/me" -> me
            call == "GET api/app/version" -> appVersion ?: throw HttpError(404, "No version is published")
            call == "GET api/users" -> users.also { need(false, "manage users") }
            call.matches(Regex("PATCH api/users/\\d+")) -> { need(false, "manage users"); updateUser(id, json(ex)) }
            call == "GET api/sections" -> { need(me.can_view, "view"); mapOf("tree" to tree(null)) }
            call == "GET api/documents" -> {
                need(me.can_view, "view")
                documents.filter { it.section_id == query["section_id"]?.toInt() }
            }
            call == "POST api/documents/upload" -> { need(me.can_upload, "upload"); upload(ex) }
            call.matches(Regex("GET api/documents/\\d+/download")) -> {
                need(me.can_download, "download")
                File(document(id).location)
            }
            call.matches(Regex("DELETE api/documents/\\d+")) -> {
                need(me.can_upload, "delete documents")
                val doc = document(id)
                documents.remove(doc)
                if (query["delete_file"] == "true") File(doc.location).delete()
                Unit
            }
            call.matches(Regex("PATCH api/documents/\\d+")) -> {
                need(me.can_upload, "rename documents")
                val doc = document(id)
                doc.copy(display_name = json(ex)["display_name"].asString).also { documents[documents.indexOf(doc)] = it }
            }
            else -> {
                need(me.can_edit_folders, "edit folders")
                editSections(call, id, ex, query)
            }
        }
    }

    private fun editSections(call: String, id: Int, ex: HttpExchange, query: Map<String, String>): Any? = when {
        call == "POST api/sections" -> {
            val body = json(ex)
            val parentId = target(body)
            val name = body["name"].asString.ifBlank { throw HttpError(400, "A name is required") }
            Section(nextId++, name, parentId, nextPosition(parentId)).also { sections += it }.let { node(it) }
        }
        call == "PATCH api/sections/reorder" -> {
            json(ex)["updates"].asJsonArray.forEach {
                val update = it.asJsonObject
                section(update["id"].asInt).position = update["position"].asInt
            }
            mapOf("ok" to true)
        }
        call.matches(Regex("PATCH api/sections/\\d+")) -> {
            val section = section(id)
            section.name = json(ex)["name"].asString.ifBlank { throw HttpError(400, "A name is required") }
            node(section)
        }
        call.matches(Regex("PATCH api/sections/\\d+/move")) -> {
            val section = section(id)
            val parentId = target(json(ex))
            if (parentId != null && parentId in subtree(id)) throw HttpError(400, "Cannot move a section into itself")
            section.parentId = parentId
            section.position = nextPosition(parentId)
            node(section)
        }
        call.matches(Regex("POST api/sections/\\d+/copy")) -> node(copy(section(id), target(json(ex))))
        call.matches(Regex("DELETE api/sections/\\d+")) -> {
            val ids = subtree(section(id).id)
            sections.removeAll { it.id in ids }
            val docs = documents.filter { it.section_id in ids }
            documents.removeAll(docs)
            if (query["cascade_docs"] != "true") documents += docs.map { it.copy(section_id = null) }
            Unit
        }
        else -> throw HttpError(404, "Not found")
    }

    private fun register(form: Map<String, String>): Any {
        val name = form["username"].orEmpty().trim()
        if (name.isEmpty()) throw HttpError(400, "A username is required")
        if (users.any { it.username == name }) throw HttpError(400, "Username already registered")
        val first = users.isEmpty()
        val user = User(nextId++, name, first, true, true, first, first)
        val salt = ByteArray(16).also { random.nextBytes(it) }
        passwords[user.id] = Password(salt, hash(salt, form["password"].orEmpty()))
        users += user
        return mapOf("id" to user.id, "username" to name)
    }

    private fun login(form: Map<String, String>): LoginResponse {
        val user = users.find { it.username == form["username"] }
        val password = user?.let { passwords[it.id] }
        if (user == null || password == null ||
            !MessageDigest.isEqual(password.hash, hash(password.salt, form["password"].orEmpty()))
        ) throw HttpError(401, "Incorrect username or password")
        val token = ByteArray(24).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
        tokens[token] = user.id
        return LoginResponse(token, "bearer", user.username, user.is_admin, user.can_view,
            user.can_download, user.can_upload, user.can_edit_folders)
    }

    private fun updateUser(id: Int, body: JsonObject): User {
        val user = users.find { it.id == id } ?: throw HttpError(404, "User not found")
        fun flag(name: String, old: Boolean) = body[name]?.asBoolean ?: old
        val updated = user.copy(
            is_admin = flag("is_admin", user.is_admin), can_view = flag("can_view", user.can_view),
            can_download = flag("can_download", user.can_download), can_upload = flag("can_upload", user.can_upload),
            can_edit_folders = flag("can_edit_folders", user.can_edit_folders)
        )
        users[users.indexOf(user)] = updated
        return updated
    }

    private fun upload(ex: HttpExchange): DocumentResponse {
        val boundary = ex.requestHeaders.getFirst("Content-Type").orEmpty().substringAfter("boundary=", "")
        val fields = mutableMapOf<String, String>()
        val id = nextId++
        var stored: File? = null
        var fileName = ""
        MultipartReader(ex.requestBody.source().buffer(), boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val disposition = part.headers["Content-Disposition"].orEmpty()
                val name = Regex("\\bname=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1).orEmpty()
                val file = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
                if (file == null) {
                    fields[name] = part.body.readUtf8()
                } else {
                    fileName = file
                    contentTypes[id] = part.headers["Content-Type"] ?: "application/octet-stream"
                    stored = File(dataDir, "$id-${File(file).name}").also { out -> out.outputStream().use { part.body.inputStream().copyTo(it) } }
                }
            }
        }
        val file = stored ?: throw HttpError(400, "A file is required")
        val sectionId = fields["section_id"]?.toInt()?.also { section(it) }
        val doc = DocumentResponse(
            id, sectionId, fields["display_name"]?.ifBlank { null } ?: fileName, fileName,
            fileName.substringAfterLast('.', "").lowercase(), file.length(), file.path, fields["notes"],
            TIME.format(Instant.now())
        )
        documents += doc
        return doc
    }

    // Copies only the sections of the original subtree, so a copy into the section itself ends.
    private fun copy(source: Section, parentId: Int?, original: Set<Int> = subtree(source.id)): Section {
        val copy = Section(nextId++, source.name, parentId, nextPosition(parentId)).also { sections += it }
        documents.filter { it.section_id == source.id }.forEach { doc ->
            val id = nextId++
            val file = File(dataDir, "$id-${doc.original_name}").also { File(doc.location).copyTo(it) }
            contentTypes[id] = contentTypes[doc.id]!!
            documents += doc.copy(id = id, section_id = copy.id, location = file.path)
        }
        sections.filter { it.parentId == source.id && it.id in original }.sortedBy { it.position }
            .forEach { copy(it, copy.id, original) }
        return copy
    }

    private fun tree(parentId: Int?): List<Map<String, Any?>> =
        sections.filter { it.parentId == parentId }.sortedWith(compareBy({ it.position }, { it.id })).map { node(it) }

    private fun node(s: Section): Map<String, Any?> = mapOf(
        "id" to s.id, "name" to s.name, "parent_id" to s.parentId, "type" to "folder",
        "item_count" to documents.count { it.section_id == s.id }, "children" to tree(s.id)
    )

    private fun subtree(id: Int): Set<Int> = setOf(id) + sections.filter { it.parentId == id }.flatMap { subtree(it.id) }

    private fun nextPosition(parentId: Int?) = (sections.filter { it.parentId == parentId }.maxOfOrNull { it.position } ?: -1) + 1

    private fun target(body: JsonObject): Int? = body["parent_id"]?.takeIf { !it.isJsonNull }?.asInt?.also { section(it) }

    // Salted SHA-256 of the password.
    private fun hash(salt: ByteArray, password: String): ByteArray =
        MessageDigest.getInstance("SHA-256").apply { update(salt) }.digest(password.toByteArray())

    private fun section(id: Int) = sections.find { it.id == id } ?: throw HttpError(404, "Section not found")

    private fun document(id: Int) = documents.find { it.id == id } ?: throw HttpError(404, "Document not found")

    private fun json(ex: HttpExchange): JsonObject = gson.fromJson(ex.requestBody.reader().readText(), JsonObject::class.java)

    private fun form(ex: HttpExchange): Map<String, String> = ex.requestBody.reader().readText().split('&')
        .filter { '=' in it }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private companion object {
        val TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS").withZone(ZoneOffset.UTC)
    }
}
