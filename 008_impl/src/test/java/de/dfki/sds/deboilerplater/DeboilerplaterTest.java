package de.dfki.sds.deboilerplater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dfki.sds.deboilerplater.impl.Deboilerplater;

import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;

class DeboilerplaterTest
{
    static final String URL = "http://example.org/news/mills.html";

    static String page(String name) throws Exception
    {
        return IOUtils.toString(DeboilerplaterTest.class.getResourceAsStream("/" + name), StandardCharsets.UTF_8);
    }

    @Test
    void keepsTheArticleAndFallsBackToTheInput() throws Exception
    {
        Deboilerplater deboilerplater = new Deboilerplater(1);

        String clean = deboilerplater.removeBoilerplateFromWebsite(URL, page("article.html"));
        // text after a <br> or <img> written without '/>' stays, the image's address made absolute
        assertTrue(clean.contains("while the iron axle was the original one"), clean);
        assertTrue(clean.contains("src=\"http://example.org/news/img/axle.png\"") && clean.contains("from the neighbouring town"), clean);
        assertFalse(clean.contains("Copyright") || clean.contains("newsletter") || clean.contains("Contact"));
        // relative links in the main content resolve against the page's url
        assertTrue(clean.contains("href=\"http://example.org/timetable.pdf\"") && clean.contains("href=\"http://example.org/news/mills.html?page=2\""), clean);

        // Readability finds nothing in plain text: the input comes back unchanged
        assertEquals("just text", deboilerplater.removeBoilerplateFromWebsite(URL, "just text"));
    }
}
