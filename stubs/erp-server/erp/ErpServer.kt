/*
 * Stand-in for the company's ERP web server, which can't be had here: the one JSON-RPC 2.0 call the
 * app makes, POST /web/session/authenticate, on a loopback port. It checks db, login and password
 * against the database and users of a data file (stubs/erp-server/users.json) and answers a result
 * built from the user's record in the shape of the app's model/result classes, or a JSON-RPC error
 * whose data.message says why. On its own (settings erp.port, erp.data):
 *   mvn -q test-compile exec:java -Dexec.mainClass=erp.ErpServerKt -Dexec.classpathScope=test -Derp.port=8069
 */
package erp

import com.google.gson.JsonArray
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

class ErpServer(dataFile: File, port: Int) {

    private val data = JsonParser.parseString(dataFile.readText()).asJsonObject
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    /** How many authenticate calls have reached the server. */
    @Volatile
    var calls = 0
        private set

    val port: Int get() = server.address.port

    init {
        server.createContext("/web/session/authenticate") { exchange ->
            calls++
            val request = JsonParser.parseString(exchange.requestBody.reader().readText()).asJsonObject
            val params = request.getAsJsonObject("params")
            val db = params["db"]?.asString
            val user = data.getAsJsonArray("users").map { it.asJsonObject }.firstOrNull {
                it["login"].asString == params["login"]?.asString && it["password"].asString == params["password"]?.asString
            }
            val answer = JsonObject()
            answer.addProperty("jsonrpc", "2.0")
            answer.add("id", request["id"] ?: JsonNull.INSTANCE)
            when {
                db != data["db"].asString -> answer.add("error", error("KeyError", "Database \"$db\" does not exist"))
                user == null -> answer.add("error", error("AccessDenied", "Access Denied"))
                else -> answer.add("result", result(user))
            }
            val body = answer.toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
    }

    private fun error(name: String, message: String) = JsonObject().apply {
        addProperty("code", 200)
        addProperty("message", "ERP Server Error")
        add("data", JsonObject().apply {
            add("arguments", JsonArray().apply { add(message) })
            addProperty("debug", "")
            addProperty("message", message)
            addProperty("name", name)
        })
    }

    private fun result(user: JsonObject) = JsonObject().apply {
        addProperty("uid", user["uid"].asInt)
        add("user_context", JsonObject().apply {
            add("lang", user["lang"])
            add("tz", user["tz"])
            add("uid", user["uid"])
        })
        add("user_companies", JsonObject().apply {
            add("allowed_companies", user["companies"])
            add("current_company", user["current_company"])
        })
        add("currencies", data["currencies"])
        add("uom_ids", data["uom_ids"])
    }

    fun start() = server.start()

    fun stop() = server.stop(0)
}

fun main() {
    val server = ErpServer(File(System.getProperty("erp.data", "stubs/erp-server/users.json")), Integer.getInteger("erp.port", 8069))
    server.start()
    println("ERP stand-in listening on http://127.0.0.1:${server.port}")
}
