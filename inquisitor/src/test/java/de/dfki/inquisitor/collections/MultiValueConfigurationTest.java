/*
 * Tests MultiValueConfiguration by writing config text to a temporary file through read and
 * parsing it with fromFile, then checking the typed getters. The cases cover repeated keys kept in
 * order, nested and repeated brace sections, IRI keys, the entry list and a toString round trip,
 * missing keys with defaults, and parse errors.
 */
package de.dfki.inquisitor.collections;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MultiValueConfigurationTest
{
    @TempDir
    Path dir;


    MultiValueConfiguration read(String content) throws IOException
    {
        Path file = Files.writeString(dir.resolve("test.conf"), content);
        return new MultiValueConfiguration().fromFile(file.toString());
    }


    @Test
    void readsRepeatedKeysNestedSectionsAndIriKeys() throws IOException
    {
        MultiValueConfiguration config = read("""
                # comment
                label = rdfs:label

                label = http://schema.org/name
                threshold = 0.75
                count = 7
                flag = TRUE
                names = a, b,,c
                empty =
                script = cost = 1f;
                http://www.w3.org/2000/01/rdf-schema#label {
                    subjectMemoryMetadata = true
                    inner {
                        deep = 1
                    }
                }
                entry {
                    attName = a
                }
                entry {
                    attName = b
                }
                """);

        assertEquals(List.of("rdfs:label", "http://schema.org/name"), config.getAllAsString("label"));
        assertEquals(0.75f, config.getUniqueAsFloat("threshold"));
        assertEquals(7, config.getUniqueAsInteger("count"));
        assertEquals(7L, config.getUniqueAsLong("count"));
        assertTrue(config.getUniqueAsBoolean("flag"));
        // In "a, b,,c" the empty item between the two commas is dropped and spaces are trimmed,
        // giving a, b, c. An empty value gives an empty list, not one empty string.
        assertEquals(List.of("a", "b", "c"), config.getUniqueAsParsedEnumString("names", ","));
        assertEquals(List.of(), config.getUniqueAsParsedEnumString("empty", ","));
        // Only the first "=" splits key from value, so the rest, including its own "=", stays in
        // the value.
        assertEquals("cost = 1f;", config.getUniqueAsString("script"));

        MultiValueConfiguration section = config.getUniqueAsConfiguration("http://www.w3.org/2000/01/rdf-schema#label");
        assertTrue(section.getUniqueAsBoolean("subjectMemoryMetadata"));
        assertEquals(1, section.getUniqueAsConfiguration("inner").getUniqueAsInteger("deep"));
        assertEquals(List.of("a", "b"), config.getAllAsConfiguration("entry").stream().map(c -> c.getUniqueAsString("attName")).toList());

        List<Map.Entry<String, ConfigurationValue>> lEntries = config.entryList();
        // Entries in file order are label, label, threshold, count, flag, names, empty, script,
        // the IRI section and two entry sections, which makes 11. The comment and blank line add
        // none, and inner counts inside its section.
        assertEquals(11, lEntries.size());
        assertEquals("label", lEntries.get(1).getKey());
        assertTrue(lEntries.get(8).getValue().isConfigurationValue());
        // Printing and then re-parsing must reproduce the same text.
        assertEquals(config.toString(), read(config.toString()).toString());
    }


    @Test
    void missingKeysGiveNullOrTheDefaultAndRepeatedKeysAreNotUnique() throws IOException
    {
        MultiValueConfiguration config = read("k = 1\nk = 2\n");

        assertNull(config.getUniqueAsString("missing"));
        assertNull(config.getUniqueAsInteger("missing"));
        // A missing boolean reads as false, not null.
        assertFalse(config.getUniqueAsBoolean("missing"));
        assertFalse(config.containsKey("missing"));
        assertEquals("x", config.getFirstAsString("missing", "x"));
        assertEquals(5, config.getFirstAsInteger("missing", 5));
        assertEquals(1, config.getFirstAsInteger("k", 5));
        assertEquals(List.of(), config.getAllAsString("missing"));
        // k holds two values, so unique getters throw; asking for a section where k holds plain
        // values throws too.
        assertThrows(IllegalStateException.class, () -> config.getUniqueAsString("k"));
        assertThrows(IllegalStateException.class, () -> config.getFirstAsConfiguration("k", null));
    }


    @Test
    void malformedOrMissingFilesFail()
    {
        assertTrue(assertThrows(IOException.class, () -> read("a = 1\nsection {\n  b = 2\n")).getMessage().contains("not closed"));
        assertTrue(assertThrows(IOException.class, () -> read("a = 1\njust words\n")).getMessage().contains(":2:"));
        assertThrows(IOException.class, () -> read("}\n"));
        // The File constructor reports the read failure unchecked.
        assertThrows(UncheckedIOException.class, () -> new MultiValueConfiguration(new File(dir.toFile(), "missing.conf")));
    }
}
