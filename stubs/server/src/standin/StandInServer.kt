// Stand-in for the app's content servers: answers every host the app calls, over http on
// 127.0.0.1:80 and https on 127.0.0.1:443, with the files under stubs/server/content and an
// article service over stubs/server/articles.json. Paths are relative to the project root.
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.Executors
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

object StandInServer {
    private val home = File("stubs/server")
    private val content = File(home, "content")
    private const val STARTED = "standin.server.started"

    /**
     * Starts both servers once; later calls do nothing. A system property marks the start for the
     * whole JVM, since each Robolectric sandbox loads this class afresh.
     */
    @Synchronized
    fun start() {
        if (System.getProperty(STARTED) != null) return
        Articles.load(File(home, "articles.json"))
        var failure: Throwable? = null
        // Threads started from a daemon thread are daemons too, so the servers never keep the
        // JVM alive.
        val starter = Thread {
            try {
                val http = HttpServer.create(InetSocketAddress("127.0.0.1", 80), 0)
                val https = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)
                https.httpsConfigurator = HttpsConfigurator(sslContext())
                for (server in listOf(http, https)) {
                    server.createContext("/") { handle(it) }
                    server.executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
                    server.start()
                }
            } catch (e: Throwable) {
                failure = e
            }
        }
        starter.isDaemon = true
        starter.start()
        starter.join()
        failure?.let { throw it }
        System.setProperty(STARTED, "true")
    }

    private fun sslContext(): SSLContext {
        val password = "standin".toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12")
        File(home, "keystore.p12").inputStream().use { keyStore.load(it, password) }
        // The JDK's own provider, whatever providers the tests put first.
        val keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE")
        keys.init(keyStore, password)
        return SSLContext.getInstance("TLS", "SunJSSE").apply { init(keys.keyManagers, null, null) }
    }

    private fun handle(exchange: HttpExchange) {
        try {
            val path = exchange.requestURI.path
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val reply = try {
                Articles.answer(exchange.requestMethod, path, body) ?: file(path)
            } catch (e: Exception) {
                Reply(500, "text/plain", e.toString().toByteArray())
            }
            exchange.responseHeaders.set("Content-Type", reply.type)
            exchange.sendResponseHeaders(reply.status, if (reply.bytes.isEmpty()) -1 else reply.bytes.size.toLong())
            exchange.responseBody.write(reply.bytes)
        } finally {
            exchange.close()
        }
    }

    /**
     * A file under content/; for X.zip with no such file but a folder X/, a zip of that folder;
     * for a missing mp3 under audio-book/, a short silent mp3; for any other missing image, a
     * small grey PNG; otherwise 404.
     */
    private fun file(path: String): Reply {
        val name = path.trimStart('/')
        if (name.split('/').contains("..")) return notFound
        val file = File(content, name)
        val folder = File(content, name.removeSuffix(".zip"))
        return when {
            file.isFile -> Reply(200, typeOf(name), file.readBytes())
            name.endsWith(".zip") && folder.isDirectory -> Reply(200, "application/zip", zip(folder))
            name.startsWith("audio-book/") && name.endsWith(".mp3") ->
                Reply(200, "audio/mpeg", File(home, "silence.mp3").readBytes())
            name.endsWith(".png") || name.endsWith(".jpg") ->
                Reply(200, "image/png", File(home, "placeholder.png").readBytes())
            else -> notFound
        }
    }

    private fun typeOf(name: String) = when (name.substringAfterLast('.')) {
        "json" -> JSON_TYPE
        "txt", "bml" -> "text/plain; charset=utf-8"
        "png" -> "image/png"
        "jpg" -> "image/jpeg"
        "mp3" -> "audio/mpeg"
        "zip" -> "application/zip"
        else -> "application/octet-stream"
    }

    /** Entries are named relative to the folder, so the zip unpacks without the folder itself. */
    private fun zip(folder: File): ByteArray {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            folder.walkTopDown().filter { it.isFile }.sortedBy { it.path }.forEach {
                zip.putNextEntry(ZipEntry(it.relativeTo(folder).invariantSeparatorsPath))
                zip.write(it.readBytes())
                zip.closeEntry()
            }
        }
        return out.toByteArray()
    }
}

private const val JSON_TYPE = "application/json; charset=utf-8"

private class Reply(val status: Int, val type: String, val bytes: ByteArray)

private val notFound = Reply(404, "text/plain", "Not Found".toByteArray())

private fun jsonReply(status: Int, value: Map<String, Any?>) = Reply(status, JSON_TYPE, JSONObject(value).toString().toByteArray())

/** An org.json value as plain maps, lists and values, so that the article code reads it as Kotlin collections. */
private fun plain(value: Any?): Any? = when (value) {
    is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
    is JSONArray -> (0..<value.length()).map { plain(value.get(it)) }
    JSONObject.NULL -> null
    else -> value
}

/** The one JSON object that the text holds, with nothing after it. */
@Suppress("UNCHECKED_CAST")
private fun parseObject(text: String): Map<String, Any?> {
    val tokens = JSONTokener(text)
    val value = tokens.nextValue() as JSONObject
    require(tokens.nextClean() == '\u0000') { "text after the JSON value" }
    return plain(value) as Map<String, Any?>
}

private fun num(value: Any?): Int = (value as? Number)?.toInt() ?: 0

@Suppress("UNCHECKED_CAST")
private fun objects(value: Any?): List<Map<String, Any?>> = (value as? List<Map<String, Any?>>) ?: emptyList()

/**
 * The article service. GET: home, trends, categories, authors, tags. POST with a JSON body:
 * latest and list ({"paging": {"offset", "limit"}, "filter": {...}}), get, opened, liked and
 * disliked ({"id": n}). View, like and dislike counts change in memory only.
 */
private object Articles {
    private val getNames = setOf("home", "trends", "categories", "authors", "tags")
    private val postNames = setOf("latest", "list", "get", "opened", "liked", "disliked")
    private val counters = mapOf("opened" to "viewed", "liked" to "likes", "disliked" to "dislikes")

    private var categories = emptyList<Map<String, Any?>>()
    private var authors = emptyList<Map<String, Any?>>()
    private var tags = emptyList<Map<String, Any?>>()
    private var searches = emptyList<Map<String, Any?>>()
    private var articles = emptyList<MutableMap<String, Any?>>()

    fun load(file: File) {
        val data = parseObject(file.readText())
        categories = objects(data["categories"])
        authors = objects(data["authors"])
        tags = objects(data["tags"])
        searches = objects(data["searches"])
        articles = objects(data["articles"]).map { it.toMutableMap() }
    }

    /** The reply for an article-service path, or null when the path is not one. */
    @Synchronized
    @Suppress("UNCHECKED_CAST")
    fun answer(method: String, path: String, body: String): Reply? {
        val name = path.removePrefix("/articles/")
        if (!path.startsWith("/articles/") || (name !in getNames && name !in postNames)) return null
        if (method != (if (name in getNames) "GET" else "POST")) {
            return jsonReply(405, mapOf("error" to "method not allowed"))
        }
        val request = try {
            if (name in postNames) parseObject(body.ifBlank { "{}" }) else emptyMap()
        } catch (e: Exception) {
            return jsonReply(400, mapOf("error" to "bad request body"))
        }
        val result = when (name) {
            "home" -> home()
            "trends" -> mapOf("articles" to articles.sortedByDescending { num(it["viewed"]) }.take(10).map(::summary))
            "categories" -> mapOf("categories" to categories)
            "authors" -> mapOf("authors" to authors)
            "tags" -> mapOf("tags" to tags)
            "latest" -> page(newest(), request)
            "list" -> page(newest().filter { matches(it, request["filter"] as? Map<String, Any?> ?: emptyMap()) }, request)
            else -> {
                val article = articles.firstOrNull { num(it["id"]) == num(request["id"]) }
                    ?: return jsonReply(404, mapOf("error" to "no such article"))
                if (name == "get") {
                    mapOf("article" to full(article))
                } else {
                    val key = counters.getValue(name)
                    article[key] = num(article[key]) + 1
                    mapOf("id" to article["id"], key to article[key])
                }
            }
        }
        return jsonReply(200, result)
    }

    private fun newest() = articles.sortedByDescending { it["createdAt"] as String }

    private fun page(list: List<Map<String, Any?>>, request: Map<String, Any?>): Map<String, Any?> {
        val paging = request["paging"] as? Map<*, *> ?: emptyMap<String, Any?>()
        val offset = num(paging["offset"]).coerceAtLeast(0)
        val limit = (paging["limit"] as? Number)?.toInt()?.coerceAtLeast(0) ?: 10
        return mapOf("total" to list.size, "articles" to list.drop(offset).take(limit).map(::summary))
    }

    /** Every filter given must match: tag_id, category_id and author_id (a number or a list), search text. */
    private fun matches(article: Map<String, Any?>, filter: Map<String, Any?>): Boolean {
        ids(filter["tag_id"])?.let { wanted -> if (intList(article["tag_ids"]).none { it in wanted }) return false }
        ids(filter["category_id"])?.let { if (num(article["category_id"]) !in it) return false }
        ids(filter["author_id"])?.let { if (num(article["author_id"]) !in it) return false }
        val search = (filter["search"] as? String)?.trim()?.lowercase().orEmpty()
        return search.isEmpty() || search in searchText(article)
    }

    private fun ids(value: Any?): List<Int>? = when (value) {
        null -> null
        is List<*> -> value.map(::num)
        else -> listOf(num(value))
    }

    private fun intList(value: Any?): List<Int> = (value as? List<*>)?.map(::num) ?: emptyList()

    private fun searchText(article: Map<String, Any?>): String {
        val words = mutableListOf<Any?>(article["title"], article["short_desc"], authorName(article), category(article)?.get("name"))
        words.addAll(article["keywords"] as? List<*> ?: emptyList<Any?>())
        words.addAll(tagNames(article))
        objects(article["body"]).forEach { words.addAll(it.values) }
        return words.joinToString(" ").lowercase()
    }

    private fun authorName(article: Map<String, Any?>) =
        authors.firstOrNull { num(it["id"]) == num(article["author_id"]) }?.get("name") ?: ""

    private fun category(article: Map<String, Any?>) =
        categories.firstOrNull { num(it["id"]) == num(article["category_id"]) }

    private fun tagNames(article: Map<String, Any?>) =
        intList(article["tag_ids"]).mapNotNull { id -> tags.firstOrNull { num(it["id"]) == id }?.get("name") }

    /** The fields every list reads: the card types 1-4, 11, 12 and 100 all take theirs from here. */
    private fun summary(article: Map<String, Any?>): MutableMap<String, Any?> = linkedMapOf(
        "id" to article["id"],
        "title" to article["title"],
        "short_desc" to article["short_desc"],
        "thumbnail_url" to article["image"],
        "image_url" to article["image"],
        "category_id" to article["category_id"],
        "author_id" to article["author_id"],
        "tag_ids" to article["tag_ids"],
        "viewed" to article["viewed"],
        "likes" to article["likes"],
        "dislikes" to article["dislikes"],
        "createdAt" to article["createdAt"],
        "content" to listOf(mapOf("author_name" to authorName(article))),
    )

    /** The article page: its content holds title, author, body, tag names and related articles. */
    private fun full(article: Map<String, Any?>): Map<String, Any?> {
        val related = newest().filter {
            it["id"] != article["id"] &&
                (it["category_id"] == article["category_id"] || intList(it["tag_ids"]).any { id -> id in intList(article["tag_ids"]) })
        }.take(4).map {
            mapOf(
                "id" to it["id"], "title" to it["title"], "thumbnail_url" to it["image"],
                "date_of_publish" to (it["createdAt"] as String).take(10),
            )
        }
        val content = listOf(mapOf("title" to article["title"]), mapOf("author_name" to authorName(article))) +
            objects(article["body"]) +
            listOf(mapOf("tag_names" to tagNames(article)), mapOf("relevance" to related))
        return summary(article) + mapOf("banner_url" to article["image"], "content" to content)
    }

    private fun card(type: Int, article: Map<String, Any?>) = summary(article) + ("type" to type)

    /** Cards of every type the home list draws, built from the same data. */
    private fun home(): Map<String, Any?> {
        val newest = newest()
        val cards = mutableListOf<Map<String, Any?>>()
        articles.maxByOrNull { num(it["viewed"]) }?.let { cards += card(12, it) }
        cards += mapOf("type" to 13) + categories.take(4).mapIndexed { i, c -> "id_${i + 1}" to c["id"] }
        newest.take(6).forEachIndexed { i, article -> cards += card(listOf(3, 4, 11, 2, 1, 100)[i], article) }
        articles.filter { it["audio_url"] != null }.forEach {
            cards += card(15, it) + mapOf("audio_url" to it["audio_url"], "audio_length" to it["audio_length"])
        }
        cards += mapOf("type" to 5, "articles" to newest.drop(6).map { card(2, it) })
        searches.forEach { cards += mapOf("type" to 8, "keyword" to it["keyword"], "title" to it["title"]) }
        categories.forEach { cards += mapOf("type" to 7, "id" to it["id"], "title" to it["name"]) }
        tags.forEach { cards += mapOf("type" to 6, "id" to it["id"], "title" to it["name"]) }
        categories.lastOrNull()?.let {
            cards += mapOf("type" to 14, "id" to it["id"], "title" to it["name"], "image_url" to "CategoryImages/category_${it["id"]}.png")
        }
        return mapOf("home" to cards)
    }
}
