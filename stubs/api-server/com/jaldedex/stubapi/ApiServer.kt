/*
 * Stand-in for the app's GraphQL API, which can't be had here. A small HTTP server on 127.0.0.1
 * that answers the queries and the mutation the app sends (POST /graphql, session cookie
 * required), computed from data.json beside this file, and serves the placeholder avatar images
 * that the data points at (GET /avatars/NAME.png).
 */
package com.jaldedex.stubapi

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import javax.imageio.ImageIO
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put

private const val JSON_TYPE = "application/json; charset=utf-8"
private val UPDATED_AT_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)

private fun JsonObject.str(key: String) = this[key]?.jsonPrimitive?.contentOrNull
private fun JsonObject.list(key: String) = this[key]?.jsonArray?.map { it.jsonObject } ?: emptyList()
private fun JsonObject.with(vararg pairs: Pair<String, JsonElement>) = JsonObject(this + pairs)
private fun JsonElement?.strings() = (this as? JsonArray)?.map { it.jsonPrimitive.content } ?: emptyList()

/**
 * One selected field (alias, name, evaluated arguments, sub-selection), or an inline fragment when
 * on names its type.
 */
private class Sel(val key: String, val name: String, val args: JsonObject, val sub: List<Sel>?, val on: String? = null)

/**
 * Reads a GraphQL document into its operation type and selection tree, evaluating each argument
 * against the request's variables. Variable definitions are skipped.
 */
private class Parser(text: String, private val variables: JsonObject) {
    private val tokens = Regex("""[\s,]+|#[^\n]*|(\.\.\.|[{}()\[\]:$!=@]|"(?:\\.|[^"\\])*"|-?\d+(?:\.\d+)?|\w+)""")
        .findAll(text).mapNotNull { it.groups[1]?.value }.toList()
    private var i = 0

    private fun peek() = tokens.getOrNull(i)
    private fun next() = tokens.getOrNull(i++) ?: throw IllegalArgumentException("Syntax Error: unexpected end of query")
    private fun expect(token: String) = require(next() == token) { "Syntax Error: expected $token" }

    fun operation(): Pair<String, List<Sel>> {
        val type = if (peek() == "{") "query" else next()
        if (peek() != "(" && peek() != "{") next()
        if (peek() == "(") {
            var depth = 0
            do { when (next()) { "(" -> depth++; ")" -> depth-- } } while (depth > 0)
        }
        return type to selections()
    }

    private fun selections(): List<Sel> {
        expect("{")
        val out = mutableListOf<Sel>()
        while (peek() != "}") {
            out += if (peek() == "...") {
                next(); expect("on")
                val type = next()
                Sel(type, type, JsonObject(emptyMap()), selections(), on = type)
            } else field()
        }
        next()
        return out
    }

    private fun field(): Sel {
        val key = next()
        var name = key
        if (peek() == ":") { next(); name = next() }
        val args = mutableMapOf<String, JsonElement>()
        if (peek() == "(") {
            next()
            while (peek() != ")") { val argName = next(); expect(":"); args[argName] = value() }
            next()
        }
        return Sel(key, name, JsonObject(args), if (peek() == "{") selections() else null)
    }

    private fun value(): JsonElement = when (val t = next()) {
        "$" -> variables[next()] ?: JsonNull
        "{" -> buildJsonObject { while (peek() != "}") { val k = next(); expect(":"); put(k, value()) }; next() }
        "[" -> buildJsonArray { while (peek() != "]") add(value()); next() }
        "null" -> JsonNull
        "true", "false" -> JsonPrimitive(t.toBoolean())
        else -> if (t.startsWith('"')) Json.parseToJsonElement(t) else t.toIntOrNull()?.let(::JsonPrimitive) ?: JsonPrimitive(t)
    }
}

/**
 * Binds 127.0.0.1 on a free port at construction; start() serves at url, stop() ends it. The data
 * is held in memory, so a completion sent by the mutation shows in later queries until stop.
 * "{server}" in the data stands for this server's url, and day or minute offsets for dates
 * relative to now.
 */
class ApiServer(dataJson: String = ApiServer::class.java.getResource("data.json")!!.readText()) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url = "http://127.0.0.1:${server.address.port}"

    private val root = Json.parseToJsonElement(dataJson.replace("{server}", url)).jsonObject
    private val today = LocalDate.now()
    private val zone = ZoneId.systemDefault().id
    private val me = root.str("me")
    private val spaces = root.list("spaces").associateBy { it.str("id") }
    private val memberships = root.list("memberships")
    private val agents = root.list("agents")
    private val images = root["images"]!!.jsonObject
    private val documents = root.list("documents").map {
        val minutesAgo = it["updated_at"]!!.jsonObject["minutes_ago"]!!.jsonPrimitive.long
        it.with("updated_at" to JsonPrimitive(UPDATED_AT_FORMAT.format(Instant.now().minus(minutesAgo, ChronoUnit.MINUTES))))
    }.toMutableList()
    private val tasks = root.list("tasks").let { all ->
        all.mapIndexed { index, t ->
            val documentId = t.str("document_id")
            val end = dateTime(t["end"] as? JsonObject)
            val start = dateTime(t["start"] as? JsonObject)
            t.with(
                "id" to JsonPrimitive("$documentId:${t.str("node_id")}"),
                "line_number" to JsonPrimitive(all.take(index).count { it.str("document_id") == documentId } + 1),
                "end" to end,
                "displayState" to if (end !is JsonObject) JsonNull else buildJsonObject {
                    for ((prefix, date) in listOf("start" to start, "end" to end)) {
                        put("${prefix}Date", (date as? JsonObject)?.str("date"))
                        put("${prefix}Time", (date as? JsonObject)?.str("time"))
                        put("${prefix}Timezone", (date as? JsonObject)?.str("timezone"))
                    }
                }
            )
        }
    }.toMutableList()

    init {
        server.createContext("/") { handle(it) }
    }

    fun start() = server.start()

    fun stop() = server.stop(0)

    /**
     * A stored {day, time} offset from today as the API's DateTimeDesc; only a timed one carries
     * a timezone, this machine's.
     */
    private fun dateTime(offset: JsonObject?): JsonElement = if (offset == null) JsonNull else buildJsonObject {
        put("date", today.plusDays(offset["day"]!!.jsonPrimitive.long).toString())
        put("time", offset.str("time"))
        put("timezone", if (offset.str("time") == null) null else zone)
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val (code, type, body) = try {
            when {
                exchange.requestMethod == "GET" && path.startsWith("/avatars/") -> image(path.removePrefix("/avatars/").removeSuffix(".png"))
                exchange.requestMethod != "POST" || path != "/graphql" -> Triple(404, JSON_TYPE, errorBody("Not found"))
                exchange.requestHeaders.getFirst("Cookie").isNullOrBlank() -> Triple(401, JSON_TYPE, errorBody("Not logged in"))
                else -> Triple(200, JSON_TYPE, graphql(exchange.requestBody.readBytes().decodeToString()).toString().toByteArray())
            }
        } catch (e: IllegalArgumentException) {
            Triple(400, JSON_TYPE, errorBody(e.message))
        } catch (e: Exception) {
            Triple(500, JSON_TYPE, errorBody(e.toString()))
        }
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(code, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    private fun errorBody(message: String?) =
        buildJsonObject { put("errors", buildJsonArray { add(buildJsonObject { put("message", message) }) }) }.toString().toByteArray()

    /**
     * A 64px PNG of one solid circle in the colour the data gives the image's name.
     */
    private fun image(name: String): Triple<Int, String, ByteArray> {
        val color = images.str(name) ?: return Triple(404, JSON_TYPE, errorBody("Not found"))
        val image = BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB)
        image.createGraphics().apply { this.color = Color.decode(color); fillOval(0, 0, 64, 64); dispose() }
        return Triple(200, "image/png", ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray())
    }

    private fun graphql(body: String): JsonObject {
        val request = Json.parseToJsonElement(body).jsonObject
        val variables = request["variables"] as? JsonObject ?: JsonObject(emptyMap())
        val (type, selections) = Parser(request.str("query") ?: throw IllegalArgumentException("Must provide query string."), variables).operation()
        return buildJsonObject {
            put("data", JsonObject(selections.associate { it.key to shape(rootField(it, type == "mutation"), it.sub) }))
        }
    }

    private fun rootField(field: Sel, mutation: Boolean): JsonElement = when (if (mutation) "mutation ${field.name}" else field.name) {
        "starredProjects" -> connection(documents.filter { live(it) && it["starred"] == JsonPrimitive(true) }, field.args)
        "recentProjects" -> connection(documents.filter(::live).sortedByDescending { it.str("updated_at") }, field.args)
        "tasks" -> tasks(field.args)
        "memberships" -> connection(memberships.filter { matches(it, field.args["filterby"]) }, field.args)
        "membership" -> memberships.find { it.str("space") == field.args.str("space_id") } ?: JsonNull
        "spaceAgents" -> spaceAgents(field.args)
        "mutation projectNodesCompletionUpdate" -> completeNodes(field.args["input"]!!.jsonObject)
        else -> throw IllegalArgumentException("Cannot query field \"${field.name}\" on type \"${if (mutation) "Mutation" else "Query"}\".")
    }

    /**
     * A field of a node: memberships and documents name their space by id, a space its parent
     * space by id; the rest is stored as is.
     */
    private fun field(node: JsonObject, field: Sel): JsonElement = when (field.name) {
        "space" -> spaces[node.str("space")] ?: JsonNull
        "parent_membership" -> memberships.find { it.str("space") == node.str("parent") } ?: JsonNull
        "documents_v2" -> spaceDocuments(node.str("id"), field.args)
        "info" -> info(node)
        else -> node[field.name] ?: JsonNull
    }

    /**
     * Keeps only the selected fields, under their aliases; an inline fragment applies when the
     * node's __typename is its type. A field with no sub-selection is a scalar or a JSON value.
     */
    private fun shape(value: JsonElement, selections: List<Sel>?): JsonElement = when {
        selections == null || value is JsonNull -> value
        value is JsonArray -> JsonArray(value.map { shape(it, selections) })
        else -> JsonObject(mutableMapOf<String, JsonElement>().also { select(value.jsonObject, selections, it) })
    }

    private fun select(node: JsonObject, selections: List<Sel>, out: MutableMap<String, JsonElement>) {
        for (s in selections) {
            if (s.on != null) {
                if (node.str("__typename") == s.on) select(node, s.sub!!, out)
            } else {
                out[s.key] = shape(field(node, s), s.sub)
            }
        }
    }

    /**
     * A page of nodes by first (or last) after the node whose id is the after cursor; totalCount
     * counts them all.
     */
    private fun connection(nodes: List<JsonObject>, args: JsonObject): JsonObject {
        var page = args.str("after")?.let { after -> nodes.drop(nodes.indexOfFirst { it.str("id") == after } + 1) } ?: nodes
        args["first"]?.jsonPrimitive?.intOrNull?.let { page = page.take(it) }
        args["last"]?.jsonPrimitive?.intOrNull?.let { page = page.takeLast(it) }
        return buildJsonObject {
            put("totalCount", nodes.size)
            put("edges", JsonArray(page.map { buildJsonObject { put("cursor", it.str("id")); put("node", it) } }))
        }
    }

    /**
     * Whether the node has each value the filter sets; null values and empty lists set nothing,
     * and a flag the node lacks is false.
     */
    private fun matches(node: JsonObject, filter: JsonElement?) = filter !is JsonObject || filter.all { (key, value) ->
        value is JsonNull || (value is JsonArray && value.isEmpty()) || (node[key] ?: JsonPrimitive(false)) == value
    }

    private fun live(document: JsonObject) = matches(document, buildJsonObject { put("deleted", false); put("archived", false) })

    /**
     * The document's info with its stats counted from its tasks, so a completion shows in them.
     */
    private fun info(document: JsonObject): JsonObject {
        val own = tasks.filter { it.str("document_id") == document.str("id") }
        val done = own.count { it["completed"] == JsonPrimitive(true) }
        val info = document["info"]!!.jsonObject
        val stats = info["stats"] as? JsonObject ?: JsonObject(emptyMap())
        return info.with("stats" to stats.with(
            "totalCount" to JsonPrimitive(own.size),
            "completedCount" to JsonPrimitive(done),
            "completed" to JsonPrimitive(own.isNotEmpty() && done == own.size),
        ))
    }

    /**
     * documents_v2 of a space: filterby on the documents' flags, then each orderby key (sort names
     * a document field or an info field, direction "asc" or "desc"), then the page.
     */
    private fun spaceDocuments(spaceId: String?, args: JsonObject): JsonObject {
        var found = documents.filter { it.str("space") == spaceId && matches(it, args["filterby"]) }
        (args["orderby"] as? JsonArray)?.reversed()?.forEach { order ->
            val sort = order.jsonObject.str("sort")
            val key = { d: JsonObject -> ((d[sort] ?: d["info"]?.jsonObject?.get(sort)) as? JsonPrimitive)?.content ?: "" }
            found = if (order.jsonObject.str("direction") == "desc") found.sortedByDescending(key) else found.sortedBy(key)
        }
        return connection(found, args)
    }

    /**
     * Tasks by filterby: completed, assignees, spaceIds (the document's space), type "for_me"
     * (assigned to the data's user) and dateRange on the end date, start inclusive and end
     * exclusive; a null dateRange keeps the undated ones. Dated tasks come by end, earliest first.
     */
    private fun tasks(args: JsonObject): JsonObject {
        val filter = args["filterby"] as? JsonObject ?: JsonObject(emptyMap())
        val spaceIds = filter["spaceIds"].strings()
        val assignees = filter["assignees"].strings()
        val range = filter["dateRange"]
        val found = tasks.filter { task ->
            val end = (task["end"] as? JsonObject)?.str("date")
            val space = documents.find { it.str("id") == task.str("document_id") }?.str("space")
            val rangeStart = ((range as? JsonObject)?.get("start") as? JsonObject)?.str("date")
            val rangeEnd = ((range as? JsonObject)?.get("end") as? JsonObject)?.str("date")
            matches(task, buildJsonObject { put("completed", filter["completed"] ?: JsonNull) }) &&
                (spaceIds.isEmpty() || space in spaceIds) &&
                (assignees.isEmpty() || task["assignees"].strings().any { it in assignees }) &&
                (filter.str("type") != "for_me" || me in task["assignees"].strings()) &&
                when (range) {
                    null -> true
                    is JsonNull -> end == null
                    else -> end != null && (rangeStart == null || end >= rangeStart) && (rangeEnd == null || end < rangeEnd)
                }
        }.sortedBy { (it["end"] as? JsonObject)?.let { end -> end.str("date") + end.str("time").orEmpty() } ?: "" }
        return connection(found, args)
    }

    private fun spaceAgents(args: JsonObject): JsonObject {
        val filter = args["filterby"] as? JsonObject
        val spaceId = filter?.str("spaceId")
        val query = filter?.str("query")
        return connection(agents.filter {
            (spaceId == null || it.str("space_id") == spaceId) && (query == null || it.str("name").orEmpty().contains(query, ignoreCase = true))
        }, args)
    }

    /**
     * Sets completed on the project's tasks with the given node ids and marks the project updated;
     * a project with none of them is an error.
     */
    private fun completeNodes(input: JsonObject): JsonObject {
        val projectId = input.str("projectId")
        val nodeIds = input["nodeIds"].strings()
        val completed = input["completed"]!!.jsonPrimitive
        require(tasks.any { it.str("document_id") == projectId && it.str("node_id") in nodeIds }) { "No nodes $nodeIds in project $projectId" }
        tasks.replaceAll { if (it.str("document_id") == projectId && it.str("node_id") in nodeIds) it.with("completed" to completed) else it }
        documents.replaceAll { if (it.str("id") == projectId) it.with("updated_at" to JsonPrimitive(UPDATED_AT_FORMAT.format(Instant.now()))) else it }
        return buildJsonObject { put("clientMutationId", input.str("clientMutationId")) }
    }
}

/**
 * Starts the stand-in alone and prints its url; it serves until the process is stopped.
 */
fun main() {
    val server = ApiServer()
    server.start()
    println(server.url)
}
