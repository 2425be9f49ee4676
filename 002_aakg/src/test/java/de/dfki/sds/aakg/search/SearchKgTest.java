/*
 * Generates a search knowledge graph with SearchKg into a FileExportKg writing to a temporary
 * folder, then reads the exported files back. Each test checks that the row counts match what the
 * generation parameters imply. read() drops each file's header line and splits rows at tabs, so
 * the tests that use it rely on headers being on and tab as the separator. The last two tests
 * check the separator and header switches and how an empty first column is written.
 */
package de.dfki.sds.aakg.search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dfki.sds.aakg.kg.data.AAGroup;
import de.dfki.sds.aakg.kg.data.AAStuff;
import de.dfki.sds.aakg.kg.data.AAUser;
import de.dfki.sds.aakg.kg.impl.FileExportKg;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SearchKgTest {

    /**
     * Each mention is written once under each of these two properties, so their row counts in
     * spo.csv must be equal.
     */
    private static final String MENTIONS = "pimo:aa:mentions";
    private static final String MENTIONED_IN = "pimo:aa:isMentionedIn";

    /**
     * JUnit gives each test a fresh empty folder, so files left by one test never reach another.
     */
    @TempDir
    File dir;

    private static SearchKgParameters params(int words, int topics, int docs, int users, int groups,
            double privateTopics, double privateDocs, double shareUsers, double shareGroups) {
        SearchKgParameters par = new SearchKgParameters();
        par.setNrWords(words);
        par.setNrTopics(topics);
        par.setNrDocs(docs);
        par.setNrUsers(users);
        par.setNrGroups(groups);
        par.setPrivateTopicsFrac(privateTopics);
        par.setPrivateDocsFrac(privateDocs);
        par.setDocSharing2Users(shareUsers);
        par.setDocSharing2Groups(shareGroups);
        // Two topic types plus the document type give the three rows expected in classes.csv.
        par.setTopicPrefixAndTypeUris(new String[][] {{"t", "pimo:Topic"}, {"p", "pimo:Person"}});
        par.setDocTypeUri("pimo:Document");
        par.setPlainTextPropUri("pimo:plainText");
        par.setDocMentionsTopicPropUri(MENTIONS);
        par.setTopicIsMentionedInDocPropUri(MENTIONED_IN);
        return par;
    }

    /** file name -> rows without the header line, split at tabs */
    private Map<String, List<String[]>> read() throws Exception {
        Map<String, List<String[]>> files = new HashMap<>();
        for (File f : dir.listFiles()) {
            List<String> lines = Files.readAllLines(f.toPath());
            // The limit -1 keeps trailing empty fields, so a row with an empty last value still
            // has all its columns for r[col].
            files.put(f.getName(), lines.subList(1, lines.size()).stream().map(l -> l.split("\t", -1)).toList());
        }
        return files;
    }

    private static long count(List<String[]> rows, int col, String value) {
        return rows.stream().filter(r -> r[col].equals(value)).count();
    }

    @Test
    void uriExportFollowsParameters() throws Exception {
        // 20 topics and 200 docs make 220 resources. Private fractions of 0.5 give 10 private
        // topics and 100 private docs. Sharing fractions 0.1 and 0.2 of 200 docs give 20 and 40
        // shares, both under the 100 private docs.
        new SearchKg(new FileExportKg(dir)).createAll(params(50, 20, 200, 5, 3, 0.5, 0.5, 0.1, 0.2));
        Map<String, List<String[]>> f = read();

        // One file each for users, groups, classes, properties, resources, share2user,
        // share2group, user2group, spo and spl.
        assertEquals(10, f.size());
        assertEquals(6, f.get("users.csv").size()); // aakg + u1..u5
        assertEquals("aakg", f.get("users.csv").get(0)[1]);
        assertEquals(3, f.get("groups.csv").size());
        assertEquals(3, f.get("classes.csv").size()); // two topic types + the doc type
        assertEquals(5, f.get("properties.csv").size()); // type, label, plain text, both mention directions
        List<String[]> res = f.get("resources.csv");
        assertEquals(220, res.size());
        // A "0" in column 7 marks a private resource: 10 topics plus 100 docs.
        assertEquals(10 + 100, count(res, 7, "0")); // private topics and docs
        // The other 220 - 110 = 110 resources name user "aakg" in column 0.
        assertEquals(110, count(res, 0, "aakg")); // the public ones belong to aakg
        assertEquals(20, f.get("share2user.csv").size());
        assertEquals(40, f.get("share2group.csv").size()); // each shared doc once, not again per batch
        assertEquals(5, f.get("user2group.csv").size()); // one group per user for 3 groups

        List<String[]> spo = f.get("spo.csv");
        long mentions = count(spo, 2, MENTIONS);
        assertTrue(mentions > 0);
        assertEquals(mentions, count(spo, 2, MENTIONED_IN));
        // One further spo row per resource, plus one row for each mention direction.
        assertEquals(220 + 2 * mentions, spo.size());
        long texts = count(f.get("spl.csv"), 2, "pimo:plainText");
        assertEquals(220 + texts, f.get("spl.csv").size());
        // Only documents carry plain text, so there are at most 200 text rows.
        assertTrue(texts > 0 && texts <= 200);
    }

    @Test
    void idExportFollowsOtherParameters() throws Exception {
        // With idVersion(true), numeric ids are written in place of URIs and usernames, as the
        // digit checks below rely on.
        FileExportKg kg = new FileExportKg(dir).idVersion(true);
        // A private fraction of 1.0 makes all 5 topics private. 0.2 of 30 docs makes 6. That gives
        // 35 resources, 11 of them private. 0.5 of 30 docs would be 15 user shares, but only 6
        // docs are private.
        new SearchKg(kg).createAll(params(10, 5, 30, 2, 2, 1.0, 0.2, 0.5, 0.0));
        Map<String, List<String[]>> f = read();

        // Two generated users plus aakg.
        assertEquals(3, f.get("users.csv").size());
        assertEquals(2, f.get("groups.csv").size());
        List<String[]> res = f.get("resources.csv");
        assertEquals(35, res.size());
        assertEquals(5 + 6, count(res, 7, "0"));
        assertEquals(35 - 11, count(res, 0, "1")); // aakg has user id 1
        assertEquals(6, f.get("share2user.csv").size()); // capped by the 6 private docs
        assertEquals(0, f.get("share2group.csv").size());
        assertEquals(2, f.get("user2group.csv").size());
        // Columns 1 and 2 of every spo row hold ids.
        assertTrue(f.get("spo.csv").stream().allMatch(r -> r[1].matches("\\d+") && r[2].matches("\\d+")));
    }

    @Test
    void separatorAndHeadersOptionsApplyToWholeFiles() throws Exception {
        new SearchKg(new FileExportKg(dir).separator(",")).createAll(params(10, 5, 30, 2, 2, 0.5, 0.5, 0.1, 0.1));
        // With "," as the separator, the header line and the aakg row are both joined by commas.
        assertEquals(List.of("id,username,firstName,lastName,email", "1,aakg,Technical User,aakg,aakg@users.example"),
            Files.readAllLines(new File(dir, "users.csv").toPath()).subList(0, 2));
        // A second exporter on the same folder rewrites users.csv. The file then holds only this
        // user, with no header line. The user is given id 1 although it was passed with id 0.
        new FileExportKg(dir).headers(false).getOrCreateUsers(new AAUser(0, "u1", "Ann", "Lee", "ann@example.org"));
        assertEquals(List.of("1\tu1\tAnn\tLee\tann@example.org"), Files.readAllLines(new File(dir, "users.csv").toPath()));
    }

    @Test
    void emptyFirstColumnKeepsItsSeparator() throws Exception {
        // A group known only by name, and a user with an empty username.
        AAGroup team = new AAGroup();
        team.setName("team");
        AAStuff stuff = new AAStuff();
        stuff.addUser2Groups(new AAUser(0, "", "Ann", "Lee", "ann@example.org"), team);
        new FileExportKg(dir).headers(false).create(stuff);
        // The empty username still ends with its separator, so the row starts with a tab.
        assertEquals(List.of("\tteam"), Files.readAllLines(new File(dir, "user2group.csv").toPath()));
    }
}
