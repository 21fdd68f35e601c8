package com.seltato.tinyserver.connection.meta

/** HTTP status codes with their reason phrases. */
enum class HttpStatus(val code: Int, val reason: String) {
    /**
     * Only these statuses can be sent; the reason follows the code on the status line.
     */
    SWITCHING_PROTOCOLS(101, "Switching Protocols"),
    OK(200, "OK"),
    NOT_FOUND(404, "Not Found"),
    INTERNAL_SERVER_ERROR(500, "Internal Server Error"),
}
