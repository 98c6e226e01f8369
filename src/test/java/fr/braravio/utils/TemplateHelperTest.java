/*
 * Renders FreeMarker templates through the TemplateHelper builder (template, then withLocale, then
 * put, then asString) and checks the output, the locale choice with its English fallback, and the
 * errors for unknown names.
 */
package fr.braravio.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Locale;

import org.junit.jupiter.api.Test;

import freemarker.template.TemplateNotFoundException;

class TemplateHelperTest {
    private static String welcome(Locale locale) {
        // The data is fixed, so only the locale changes the output.
        return TemplateHelper.template("welcome").withLocale(locale).put("name", "Ann").put("site", "s").asString();
    }

    @Test
    void rendersTheTemplateWithTheDataPutIn() {
        // The template ends in a newline that asString keeps.
        assertEquals("Welcome Ann === Hello Ann, your account on s is ready.\n", welcome(Locale.ENGLISH));
    }

    @Test
    void picksTheTemplateOfTheLocaleAndEnglishOtherwise() {
        assertEquals("Bienvenue Ann === Bonjour Ann, votre compte sur s est pret.\n", welcome(Locale.FRENCH));
        // A null locale renders the same as English.
        assertEquals(welcome(Locale.ENGLISH), welcome(null));
        // bye exists only as bye_en.ftl: the German lookup fails and falls back to English
        assertEquals("Bye Ann === See you at ?, nobody === dropped\n",
                TemplateHelper.template("bye").withLocale(Locale.GERMAN).put("name", "Ann").asString());
    }

    @Test
    void anUnknownNameThrows() {
        // An unknown name throws even when a locale is given.
        assertThrows(RuntimeException.class, () -> TemplateHelper.template("missing").withLocale(Locale.FRENCH).asString());
        // the English lookup's own error is rethrown, not lost behind a null template
        assertInstanceOf(TemplateNotFoundException.class,
                assertThrows(RuntimeException.class, () -> TemplateHelper.template("missing").asString()).getCause());
    }
}
