/*
 * Serves classpath bytes for a request path under a fixed root. For "/", or for any miss when SPA
 * fallback is on, it serves the first welcome file found; otherwise it answers 404. The setters
 * change shared configuration and return the handler for chaining. Both lookups strip a leading
 * slash, because class loader resource names have none.
 */
package com.seltato.tinyserver.routing

import com.seltato.tinyserver.connection.HttpRequest
import com.seltato.tinyserver.connection.HttpResponse
import com.seltato.tinyserver.connection.meta.HttpStatus
import com.seltato.tinyserver.handler.HttpHandler
import com.seltato.tinyserver.normalizePath
import java.io.IOException

/**
 * Serves static resources from the classpath.
 *
 * Uses the provided class loader and resource root to find files.
 * Supports configurable welcome files and SPA fallback routing.
 *
 * @property loader The class loader to use for loading resources
 * @property root The resource root path (e.g., "/static")
 */
class StaticResourceHandler(
    private val loader: ClassLoader,
    private val root: String,
) : HttpHandler {
    /**
     * Order matters, because the first existing name wins. If this list is empty, no welcome file
     * is ever found, so the root returns 404.
     */
    private val welcomeFiles: MutableList<String> = mutableListOf("index.html")
    private var spaFallback: Boolean = false

    fun setWelcomeFiles(vararg files: String): StaticResourceHandler {
        welcomeFiles.clear()
        welcomeFiles.addAll(files)
        return this
    }

    fun setSpaFallback(fallback: Boolean): StaticResourceHandler {
        this.spaFallback = fallback
        return this
    }

    @Throws(IOException::class)
    override fun handle(request: HttpRequest): HttpResponse {
        // Try direct resource match
        if (request.path != "/") {
            val file = findResource(request.path)
            if (file != null) {
                return HttpResponse()
                    .contentType(MimeTypes.forPath(request.path))
                    .body(file)
            }
        }

        // SPA fallback
        if (spaFallback || request.path == "/") {
            // The content type is always text/html here, whatever the welcome file's extension.
            val fallback = findWelcome()
            if (fallback != null) {
                return HttpResponse()
                    .contentType("text/html")
                    .body(fallback)
            }
        }

        // 404
        return HttpResponse()
            .status(HttpStatus.NOT_FOUND)
            .body("404 Not Found")
    }

    @Throws(IOException::class)
    private fun findResource(path: String): ByteArray? {
        val cleanPath = normalizePath(path)
        // For example, root "/static" with path "/css/a.css" becomes "/static/css/a.css" and is
        // then looked up as "static/css/a.css".
        val resourcePath = "$root$cleanPath"
        return loader.getResourceAsStream(resourcePath.trimStart('/'))?.use { it.readAllBytes() }
    }

    @Throws(IOException::class)
    private fun findWelcome(): ByteArray? {
        for (name in welcomeFiles) {
            val resourcePath = "$root/$name"
            // The method returns on the first name that resolves; the elvis continue skips names
            // that are missing.
            return loader.getResourceAsStream(resourcePath.trimStart('/'))?.use { it.readAllBytes() } ?: continue
        }
        return null
    }

    /**
     * MIME type detection based on file extension.
     */
    object MimeTypes {
        private val types = mapOf(
            "html" to "text/html",
            "css" to "text/css",
            "js" to "application/javascript",
            "json" to "application/json",
            "png" to "image/png",
            "svg" to "image/svg+xml",
            "jpg" to "image/jpeg",
            "woff2" to "font/woff2",
        )

        fun forPath(path: String): String {
            // "a.tar.gz" yields "gz", and a path with no dot yields "". The lookup is
            // case-sensitive, so "PNG" also falls back to application/octet-stream.
            val extension = path.substringAfterLast('.', "")
            return types[extension] ?: "application/octet-stream"
        }
    }
}
