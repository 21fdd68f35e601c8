/*
 * Wraps the text that TranslationManager.INSTANCE gives for a key as a CharSequence, resolved once
 * when the object is built. When arguments are given, they are applied with String.format.
 */
package com.seltato.sdlink.util.translations;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class Text implements CharSequence {

    private final String translatedText;

    private Text(String key, @Nullable Object... data) {
        // With null or no arguments, String.format is skipped, so a translation with a literal
        // percent sign comes back unchanged.
        translatedText = data == null || data.length == 0 ?
                TranslationManager.INSTANCE.translate(key) :
                String.format(TranslationManager.INSTANCE.translate(key), data);
    }

    public static Text translate(@NotNull String key) {
        return new Text(key);
    }

    public static Text translate(@NotNull String key, @NotNull Object... data) {
        return new Text(key, data);
    }

    @Override
    public int length() {
        return translatedText.length();
    }

    @Override
    public char charAt(int index) {
        return translatedText.charAt(index);
    }

    /**
     * Every CharSequence method delegates to the resolved string.
     */
    @Override
    public @NotNull CharSequence subSequence(int start, int end) {
        return translatedText.subSequence(start, end);
    }

    @Override
    public @NotNull String toString() {
        return translatedText;
    }
}
