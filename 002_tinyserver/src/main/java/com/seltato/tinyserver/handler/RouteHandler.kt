package com.seltato.tinyserver.handler

/**
 * Marker interface for all route handlers.
 *
 * This enables unified registration in routers while maintaining
 * type safety through specific handler interfaces ([HttpHandler], [WebsocketHandler]).
 */
interface RouteHandler
