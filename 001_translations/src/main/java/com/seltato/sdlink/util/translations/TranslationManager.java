package com.seltato.sdlink.util.translations;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Translations loaded once from the classpath resource {@code lang/en_us.properties}.
 */
public enum TranslationManager {
    INSTANCE;

    private final Properties translations = new Properties();

    TranslationManager() {
        // Read as UTF-8 rather than the ISO-8859-1 that Properties assumes for streams; a missing
        // resource leaves every key returned unchanged.
        try (InputStream in = TranslationManager.class.getClassLoader().getResourceAsStream("lang/en_us.properties")) {
            if (in != null) translations.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            // A read error fails initialisation of the enum class.
            throw new UncheckedIOException(e);
        }
    }

    /** Returns the text of the key, or the key itself where it has none. */
    public String translate(String key) {
        return translations.getProperty(key, key);
    }
}
