/*
 * Checks the command-line import of a SQLite dump into an access-controlled store, and how the
 * store behaves afterwards: what each imported user may see, how literals are typed, and how
 * SPARQL updates, blank nodes, users and transactions work. makeDump builds the dump from an SQL
 * script on the classpath. seen puts a user into the dataset's context and lists what that user's
 * reads return, and it leaves that user in place.
 */
package de.dfki.sds.atickgsync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dfki.sds.atic.jenatic.InvocationContext;
import de.dfki.sds.aticsqlite.AticFactory;
import de.dfki.sds.aticsqlite.SqliteAticDatasetGraph;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Set;
import java.util.TreeSet;

import org.apache.jena.datatypes.xsd.XSDDatatype;
import org.apache.jena.graph.Node;
import org.apache.jena.graph.NodeFactory;
import org.apache.jena.query.Dataset;
import org.apache.jena.query.QueryExecution;
import org.apache.jena.query.QueryExecutionFactory;
import org.apache.jena.query.ResultSet;
import org.apache.jena.sparql.core.Quad;
import org.apache.jena.update.UpdateAction;
import org.apache.jena.vocabulary.RDF;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainCLITest {

    /**
     * The main graph of the imported data; D1, T1 and D2 are resources in it.
     */
    static final Node MAIN = NodeFactory.createURI("urn:graph:sds");
    static final Node D1 = NodeFactory.createURI("pimo:aa:doc:D1");
    static final Node T1 = NodeFactory.createURI("pimo:aa:topic:T1");
    static final Node D2 = NodeFactory.createURI("pimo:aa:doc:D2");

    @TempDir
    Path tmp;

    /**
     * Builds a fresh SQLite dump file in the temp directory from the SQL script resource.
     */
    private File makeDump() throws Exception {
        File dump = tmp.resolve("dump.sqlite").toFile();
        String sql;
        try (InputStream in = getClass().getResourceAsStream("/kgsync-dump.sql")) {
            sql = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + dump); Statement st = c.createStatement()) {
            // Splits on a semicolon that ends a line, so that executeUpdate runs one statement at
            // a time; the script must not end a line with a semicolon inside a string.
            for (String s : sql.split(";\\s*\n")) {
                // Skips the empty piece that follows the last semicolon.
                if (!s.isBlank()) {
                    st.executeUpdate(s);
                }
            }
        }
        return dump;
    }

    /** The subjects of the main graph that the user sees, and the system literals. */
    private static Set<String> seen(Dataset ds, String username, Node graph) {
        SqliteAticDatasetGraph dsg = (SqliteAticDatasetGraph) ds.asDatasetGraph();
        // The dataset graph's reads look for the user in this context; the user stays there after
        // return, and later steps rely on that.
        InvocationContext.builder().fromUser(dsg.getUser(username, InvocationContext.EMPTY)).build().transferContext(ds.getContext());
        // A sorted set, so duplicates collapse and failures print in a stable order.
        Set<String> seen = new TreeSet<>();
        // In the system graph each quad contributes its literal's text. Elsewhere it contributes
        // the part of the subject URI after the last colon plus the predicate's local name, so
        // pimo:aa:doc:D1 with a label predicate gives "D1 label".
        ds.executeRead(() -> dsg.find(graph, Node.ANY, Node.ANY, Node.ANY).forEachRemaining(q -> seen.add(
                q.getObject().isLiteral() && graph.equals(SqliteAticDatasetGraph.SYSTEM_GRAPH) ? q.getObject().getLiteralLexicalForm()
                        : q.getSubject().getURI().substring(q.getSubject().getURI().lastIndexOf(':') + 1) + " " + q.getPredicate().getLocalName())));
        return seen;
    }

    @Test
    void importsDumpWithUsersTriplesAndShares() throws Exception {
        File folder = tmp.resolve("atic").toFile();
        // Imports into a folder that does not exist yet.
        MainCLI.main(new String[]{"-i", "-d", makeDump().getPath(), "-a", folder.getPath()});

        Dataset ds = AticFactory.connectDataset(folder);
        SqliteAticDatasetGraph dsg = (SqliteAticDatasetGraph) ds.asDatasetGraph();
        try {
            assertEquals("Carol", dsg.getUser("carol", InvocationContext.EMPTY).getFirstName());
            // getGroup throws when the group is missing, so this call checks that the group was
            // imported.
            dsg.getGroup("team", InvocationContext.EMPTY);

            // the admin sees all valid triples; the two with a bad or missing resource were skipped
            Set<String> all = Set.of("D1 label", "D1 createdMillis", "D1 mentions", "T1 comment", "D2 mentions", "D2 label");
            assertEquals(all, seen(ds, "admin", MAIN));
            // alice: author of D1's triples (EDIT on D1 and T1), owner of D1
            assertEquals(Set.of("D1 label", "D1 createdMillis", "D1 mentions", "T1 comment"), seen(ds, "alice", MAIN));
            // bob: owner of T1, D1 shared with his group, D2 shared with him
            assertEquals(all, seen(ds, "bob", MAIN));
            // carol: author and owner of D2, author of a triple on T1
            assertEquals(Set.of("D2 mentions", "D2 label", "T1 comment"), seen(ds, "carol", MAIN));

            // system literals: alice's own one and the user-agnostic one
            assertEquals(Set.of("x", "y"), seen(ds, "alice", SqliteAticDatasetGraph.SYSTEM_GRAPH));
            assertEquals(Set.of("y"), seen(ds, "bob", SqliteAticDatasetGraph.SYSTEM_GRAPH));

            // literals typed by LiteralGuesser
            InvocationContext.EMPTY.transferContext(ds.getContext());
            // The context now has no user, so reads return nothing even where quads exist.
            assertTrue(ds.calculateRead(() -> !dsg.find(MAIN, D1, Node.ANY, Node.ANY).hasNext()), "no user sees nothing");
            // Called only to put admin back into the context before the literal checks.
            seen(ds, "admin", MAIN);
            ds.executeRead(() -> {
                // The stored millisecond value is expected to become an xsd:dateTime literal.
                assertTrue(dsg.contains(MAIN, D1, NodeFactory.createURI("pimo:system#createdMillis"),
                        NodeFactory.createLiteralDT("1970-01-01T00:00:00Z", XSDDatatype.XSDdateTime)));
                // Numeric text is expected as xsd:integer, and the comment keeps its language tag.
                assertTrue(dsg.contains(MAIN, D2, Node.ANY, NodeFactory.createLiteralDT("42", XSDDatatype.XSDinteger)));
                Quad comment = dsg.find(MAIN, T1, Node.ANY, Node.ANY).next();
                assertEquals("en", comment.getObject().getLiteralLanguage());
            });
        } finally {
            dsg.close();
        }
    }

    @Test
    void bracketedTextIsNotTypedAsJson() {
        Node p = NodeFactory.createURI("pimo:thing#label");
        // Two bracketed words together are not one JSON value, so this stays a plain string.
        assertEquals(NodeFactory.createLiteralString("[TODO] und [x]"), LiteralGuesser.guessLiteral(p, "[TODO] und [x]", null, null));
        // An unquoted key is not JSON.
        assertEquals(NodeFactory.createLiteralString("{a:1}"), LiteralGuesser.guessLiteral(p, "{a:1}", null, null));
        assertEquals("[\"a\",1]", LiteralGuesser.guessLiteral(p, "[\"a\",1]", null, null).getLiteralLexicalForm());
        // A valid JSON array keeps its text and gets the rdf:JSON datatype.
        assertEquals(RDF.dtRDFJSON, LiteralGuesser.guessLiteral(p, "[\"a\",1]", null, null).getLiteralDatatype());
    }

    @Test
    void helpMissingDumpAndMissingFolder() throws Exception {
        // Saved so the finally block can restore both streams for the tests that follow.
        PrintStream out = System.out;
        PrintStream err = System.err;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        File folder = tmp.resolve("kept").toFile();
        assertTrue(new File(folder, "data.txt").mkdirs());
        File dump = makeDump();
        try {
            // Both streams write into one buffer, so each message is found wherever it was
            // printed.
            System.setOut(new PrintStream(bytes, true, StandardCharsets.UTF_8));
            System.setErr(new PrintStream(bytes, true, StandardCharsets.UTF_8));
            MainCLI.main(new String[]{"-h"});
            // A dump path that does not exist.
            MainCLI.main(new String[]{"-i", "-d", tmp.resolve("nope.sqlite").toString(), "-a", folder.getPath()});
            // No store folder given.
            MainCLI.main(new String[]{"-i", "-d", dump.getPath()});
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        String printed = bytes.toString(StandardCharsets.UTF_8);
        assertTrue(printed.contains("--kgsync-dump"), printed);
        assertTrue(printed.contains("KGSync dump not found"), printed);
        assertTrue(printed.contains("ATIC folder not given"), printed);
        // nothing was deleted or created
        assertTrue(new File(folder, "data.txt").exists());
        // The missing dump must not be created, which simply opening a missing SQLite file over
        // JDBC would do.
        assertTrue(!tmp.resolve("nope.sqlite").toFile().exists());
    }

    @Test
    void sparqlJoinsAndDeletesOverBlankNodes() {
        Dataset ds = AticFactory.connectDataset(tmp.resolve("store").toFile());
        SqliteAticDatasetGraph dsg = (SqliteAticDatasetGraph) ds.asDatasetGraph();
        try {
            // Admin in the context, so reads are not filtered.
            InvocationContext.builder().fromUser(dsg.getUser("admin", InvocationContext.EMPTY)).build().transferContext(ds.getContext());
            // The blank node _:a links the two facts about the address.
            ds.executeWrite(() -> UpdateAction.parseExecute("INSERT DATA { GRAPH <urn:graph:sds> { <pimo:aa:doc:D1> <urn:p:addr> _:a ."
                    + " _:a <urn:p:city> \"Köln\"@de . _:a <urn:p:zip> \"50667\" } }", ds));
            // The join on ?a succeeds only if a blank node read back equals the one stored.
            String city = ds.calculateRead(() -> {
                try (QueryExecution qe = QueryExecutionFactory.create("SELECT ?c WHERE { GRAPH <urn:graph:sds> {"
                        + " <pimo:aa:doc:D1> <urn:p:addr> ?a . ?a <urn:p:city> ?c } }", ds)) {
                    ResultSet rs = qe.execSelect();
                    return rs.hasNext() ? rs.next().getLiteral("c").getString() : null;
                }
            });
            assertEquals("Köln", city);
            // The pattern has to find the blank subject to delete its zip quad.
            ds.executeWrite(() -> UpdateAction.parseExecute("DELETE WHERE { GRAPH <urn:graph:sds> { ?a <urn:p:zip> ?z } }", ds));
            assertTrue(ds.calculateRead(() -> !dsg.find(MAIN, Node.ANY, NodeFactory.createURI("urn:p:zip"), Node.ANY).hasNext()));
        } finally {
            dsg.close();
        }
    }

    @Test
    void userWithoutNamesOrEmailIsAdded() {
        Dataset ds = AticFactory.connectDataset(tmp.resolve("store").toFile());
        SqliteAticDatasetGraph dsg = (SqliteAticDatasetGraph) ds.asDatasetGraph();
        try {
            // Null names and a null email are allowed.
            dsg.addUser(null, null, null, "dave", InvocationContext.EMPTY);
            assertEquals("dave", dsg.getUser("dave", InvocationContext.EMPTY).getUsername());
        } finally {
            dsg.close();
        }
    }

    @Test
    void writeInReadTransactionFailsAndAbortDropsBufferedQuads() {
        Dataset ds = AticFactory.connectDataset(tmp.resolve("store").toFile());
        SqliteAticDatasetGraph dsg = (SqliteAticDatasetGraph) ds.asDatasetGraph();
        try {
            // A plain read transaction cannot promote, so addGroup throws.
            assertThrows(RuntimeException.class, () -> ds.executeRead(() -> dsg.addGroup("g", InvocationContext.EMPTY)));
            dsg.begin(org.apache.jena.query.ReadWrite.WRITE);
            // With an empty context this stores a user-agnostic quad.
            dsg.add(MAIN, D1, D1, D1, InvocationContext.EMPTY);
            // abort rolls back, whether the quad was still buffered or already executed; end then
            // only restores auto-commit.
            dsg.abort();
            dsg.end();
            // seen reads as admin, so an empty set means the quad is gone, not merely hidden.
            assertEquals(Set.of(), seen(ds, "admin", MAIN));
            // The refused addGroup left no group behind.
            assertThrows(IllegalStateException.class, () -> dsg.getGroup("g", InvocationContext.EMPTY));
        } finally {
            dsg.close();
        }
    }
}
