/*
 * Stand-in for the office server's visit-form API, which can't be had here: the two calls that
 * VisitFormTab makes on <server>/api/v1/app/visit-form/ with "Authorization: Bearer <token>".
 * POST keeps the multipart upload (front, back, form_no, cp_declared) and its photos in `folder`;
 * GET lists the uploads, newest first. Reading the forms is the office's work and isn't rebuilt:
 * every upload stays "pending" with no client name.
 * Run alone: VisitFormServerKt <port> <device token> <folder>.
 */
package com.dravonix.calluploader.stub

import fi.iki.elonen.NanoHTTPD
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

class VisitFormServer(port: Int, private val token: String, private val folder: File) :
    NanoHTTPD("127.0.0.1", port) {

    class Upload(val formNo: String, val cpDeclared: String, val front: File, val back: File?)

    val uploads = mutableListOf<Upload>()

    override fun serve(session: IHTTPSession): Response {
        if (session.uri != "/api/v1/app/visit-form/") return answer(Response.Status.NOT_FOUND, error("No such page."))
        if (session.headers["authorization"] != "Bearer $token") {
            return answer(Response.Status.UNAUTHORIZED, error("This phone's device token isn't known."))
        }
        if (session.method == Method.GET) {
            val rows = JSONArray()
            synchronized(uploads) {
                uploads.asReversed().forEach {
                    rows.put(JSONObject().put("form_no", it.formNo).put("client_name", "").put("status", "pending"))
                }
            }
            return answer(Response.Status.OK, JSONObject().put("uploads", rows))
        }
        val files = HashMap<String, String>()
        session.parseBody(files)
        // NanoHTTPD 2.3.1 numbers each file part after the first one: "back" arrives as "back1".
        val file = { part: String ->
            files.entries.firstOrNull { it.key.startsWith(part) && it.key.removePrefix(part).all(Char::isDigit) }?.value
        }
        if (file("front") == null) return answer(Response.Status.BAD_REQUEST, error("The front page is missing."))
        val formNo = session.parms["form_no"] ?: ""
        synchronized(uploads) {
            if (formNo.isNotEmpty() && uploads.any { it.formNo == formNo }) {
                return answer(Response.Status.CONFLICT, error("Form $formNo was already uploaded."))
            }
            folder.mkdirs()
            val n = uploads.size + 1
            val keep = { part: String -> file(part)?.let { File(it).copyTo(File(folder, "${n}_$part.jpg"), true) } }
            uploads.add(Upload(formNo, session.parms["cp_declared"] ?: "", keep("front")!!, keep("back")))
        }
        return answer(Response.Status.CREATED, JSONObject().put("form", JSONObject().put("form_no", formNo)))
    }

    private fun error(msg: String) = JSONObject().put("error", msg)

    private fun answer(status: Response.Status, json: JSONObject) =
        newFixedLengthResponse(status, "application/json", json.toString())
}

fun main(args: Array<String>) {
    val server = VisitFormServer(args[0].toInt(), args[1], File(args[2]))
    server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false)
    println("Visit-form stand-in on http://127.0.0.1:${server.listeningPort}/")
}
