package com.seltato.tinyserver

import kotlin.test.Test
import kotlin.test.assertEquals

class TinyServerTest {
    @Test
    fun normalizesPaths() {
        assertEquals("/b/c", normalizePath("/a/../../b//./c"))
        assertEquals("/", normalizePath(""))
        assertEquals("/a", normalizePath("a/"))
    }
}
