package com.seltato.tinyserver.connection

import java.net.URLDecoder

/** A parsed HTTP request head; [path] is without the query string. */
class HttpRequest(val method: String, target: String, headers: Map<String, String>) {
    val path = target.substringBefore('?')
    /**
     * Names match regardless of case; for repeated names the last line wins.
     */
    private val headers = headers.toSortedMap(String.CASE_INSENSITIVE_ORDER)
    /**
     * "a=1&b" gives a to "1" and b to ""; empty pairs are skipped and a repeated name keeps its
     * last value.
     */
    private val query = target.substringAfter('?', "").split('&').filter { it.isNotEmpty() }
        .associate { decode(it.substringBefore('=')) to decode(it.substringAfter('=', "")) }

    /** Header value by case-insensitive name. */
    fun header(name: String): String? = headers[name]

    fun queryParam(name: String): String? = query[name]

    private fun decode(s: String) = URLDecoder.decode(s, Charsets.UTF_8)

    companion object {
        /** Parses the request line and headers, without the closing blank line. */
        fun parse(head: String): HttpRequest {
            val lines = head.split("\r\n")
            // A request line with fewer than two space-separated fields throws.
            val (method, target) = lines[0].split(' ')
            return HttpRequest(method, target, lines.drop(1).associate { it.substringBefore(':').trim() to it.substringAfter(':').trim() })
        }
    }
}
