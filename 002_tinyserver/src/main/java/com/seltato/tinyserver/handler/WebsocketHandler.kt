package com.seltato.tinyserver.handler

import com.seltato.tinyserver.connection.WebSocketSession

/**
 * Handler for WebSocket endpoints.
 *
 * Receives the opening, the text messages and the closing of each session.
 */
interface WebsocketHandler : RouteHandler {
    fun onOpen(session: WebSocketSession) {}
    /**
     * Only text frames reach this; the server drops binary frames.
     */
    fun onMessage(session: WebSocketSession, text: String)
    fun onClose(session: WebSocketSession) {}
}
