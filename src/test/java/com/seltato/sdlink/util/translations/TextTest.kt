/*
 * Checks that Text.translate gives the stored text, fills in arguments and returns an unknown key
 * unchanged.
 */
package com.seltato.sdlink.util.translations

import kotlin.test.Test
import kotlin.test.assertEquals

class TextTest {
    @Test
    fun translatesKeys() {
        assertEquals("Grüß dich", Text.translate("greeting").toString())
        assertEquals("Hi Ann, 3 new", Text.translate("welcome", "Ann", 3).toString())
        assertEquals("missing.key", Text.translate("missing.key").toString())
    }
}
