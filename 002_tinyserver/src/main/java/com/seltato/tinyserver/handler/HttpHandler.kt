package com.seltato.tinyserver.handler

import com.seltato.tinyserver.connection.HttpRequest
import com.seltato.tinyserver.connection.HttpResponse
import java.io.IOException

/**
 * Handler for HTTP requests.
 *
 * Handles standard HTTP requests by producing HTTP responses.
 */
fun interface HttpHandler : RouteHandler {
    /**
     * Handle an HTTP request and produce a response.
     *
     * @param request The HTTP request
     * @return The HTTP response
     */
    @Throws(IOException::class)
    fun handle(request: HttpRequest): HttpResponse
}
