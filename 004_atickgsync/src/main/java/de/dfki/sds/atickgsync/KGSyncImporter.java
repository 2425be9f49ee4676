/*
 * Rebuilds an ATIC store from a SQLite dump in a fixed sequence of phases that share one dataset
 * graph, one JDBC connection and an importer context. importing creates the importer user, then
 * runs usersAndGroups, graphs, spo, spl, sharing and system in that order. Later phases rely on
 * earlier ones: spo, spl and system look users up by name, and owner shares are granted only for
 * resources already present in the main graph. The triple phases stream each table inside one
 * write transaction, build Jena nodes through FixUtil and LiteralGuesser, and keep bad rows as
 * messages instead of failing.
 */
package de.dfki.sds.atickgsync;

import de.dfki.sds.atic.ac.Group;
import de.dfki.sds.atic.ac.Permission;
import de.dfki.sds.atic.ac.User;
import de.dfki.sds.atic.jenatic.AticTriple;
import de.dfki.sds.atic.jenatic.InvocationContext;
import de.dfki.sds.aticsqlite.AticFactory;
import de.dfki.sds.aticsqlite.SqliteAticDatasetGraph;
import de.dfki.sds.aticsqlite.SqliteAticGraph;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.apache.jena.graph.Graph;
import org.apache.jena.graph.Node;
import org.apache.jena.graph.Triple;
import org.apache.jena.query.Dataset;
import org.apache.jena.query.DatasetFactory;
import org.apache.jena.rdf.model.Model;

/**
 * Holds no instance state apart from the two static fields. Every phase receives the connection,
 * dataset graph, context and options as arguments, so one instance can run several imports one
 * after another.
 */
public class KGSyncImporter {

    private final static Logger LOGGER = Logger.getLogger(KGSyncImporter.class.getSimpleName());
    /**
     * Global switch read at the end of spo, spl, sharing and system; when true, each collected
     * error message is written to standard output after that phase, otherwise the messages are
     * dropped.
     */
    public static boolean PRINT_ERRORS = false;

    /**
     * Rebuilds aticFolder from the dump. The dataset is closed after all phases have run or when one fails.
     */
    public void importing(File kgSyncDumpSqlite, File aticFolder, KGSyncImportOptions options) throws SQLException {
        LOGGER.info("kgSyncDumpSqlite: " + kgSyncDumpSqlite.getAbsolutePath());
        LOGGER.info("aticFolder: " + aticFolder.getAbsolutePath());

        // The whole target folder is removed before import, so any store already at that path is
        // lost; deleteQuietly does not throw when the folder is absent.
        FileUtils.deleteQuietly(aticFolder);
        // Only the parent directory is created here. getAbsoluteFile is needed because a bare
        // relative name has a null getParentFile.
        aticFolder.getAbsoluteFile().getParentFile().mkdirs();
        Dataset dataset = AticFactory.connectDataset(aticFolder);
        // The cast exposes the ATIC-specific methods used by every phase (users, groups, sharing,
        // system graph); it fails with ClassCastException if the factory returns another
        // DatasetGraph type.
        SqliteAticDatasetGraph datasetGraph = (SqliteAticDatasetGraph) dataset.asDatasetGraph();
        try {

        // The importer account is created with the EMPTY context in its own write. It is then read
        // back by username so that a context can be built from the stored User, and that context
        // is passed to every phase as comemImporterCtx.
        datasetGraph.executeWrite(() -> {
            datasetGraph.addUser("KGSync Importer", "", "", "kgsync-importer", InvocationContext.EMPTY);
        });
        User importerUser = datasetGraph.calculateRead(() -> datasetGraph.getUser("kgsync-importer", InvocationContext.EMPTY));
        InvocationContext importerCtx = new InvocationContext.Builder().fromUser(importerUser).build();

        // The dump is opened through the SQLite JDBC driver by absolute path. The connection
        // closes through try-with-resources before the outer finally closes the dataset graph.
        String sqliteUrl = "jdbc:sqlite:" + kgSyncDumpSqlite.getAbsolutePath();
        try (Connection sqliteConn = DriverManager.getConnection(sqliteUrl)) {
            // Order matters here: users must exist before graphs, spo, spl and system look them
            // up, and sharing must follow spo and spl because its owner shares are filtered
            // against the filled main graph. A RuntimeException from any phase stops the remaining
            // ones.
            usersAndGroups(sqliteConn, datasetGraph, importerCtx, options);
            graphs(sqliteConn, datasetGraph, importerCtx, options);
            spo(sqliteConn, datasetGraph, importerCtx, options);
            spl(sqliteConn, datasetGraph, importerCtx, options);
            sharing(sqliteConn, datasetGraph, importerCtx, options);
            system(sqliteConn, datasetGraph, importerCtx, options);
        }

        } finally {
            datasetGraph.close();
        }
    }

    /**
     * Runs three write transactions: users, then groups, then memberships. The two id maps built
     * by the first two translate the dump's numeric ids into names, because the ATIC calls address
     * users and groups by name. The membership pass needs both maps complete, so the order of the
     * three blocks cannot change.
     */
    private void usersAndGroups(Connection sqliteConn, SqliteAticDatasetGraph datasetGraph, InvocationContext comemImporterCtx, KGSyncImportOptions options) {
        LOGGER.info("Importing users and groups");
        Map<Long, String> idUserMap = new HashMap<>();
        datasetGraph.executeWrite(() -> {
            int userCount = 0;
            // SELECT * relies on the columns user_id, username, email, first_name and last_name
            // being present. A missing column raises SQLException, which is rethrown unchecked
            // because the write lambda cannot throw checked exceptions.
            try (PreparedStatement ps = sqliteConn.prepareStatement("SELECT * FROM users"); ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    long id = rs.getLong("user_id");
                    String username = rs.getString("username");
                    String email = rs.getString("email");
                    String firstName = rs.getString("first_name");
                    String lastName = rs.getString("last_name");
                    idUserMap.put(id, username);
                    LOGGER.info(() -> "User id=" + id + ", username=" + username);
                    // Dump users are added with the EMPTY context, not with the importer context.
                    datasetGraph.addUser(firstName, lastName, email, username, InvocationContext.EMPTY);
                    userCount++;
                }
            } catch (SQLException ex) {
                throw new RuntimeException(ex);
            }
            LOGGER.info("Users loaded: " + userCount);
        });

        LOGGER.info("Reading groups");
        Map<Long, String> idGroupMap = new HashMap<>();
        datasetGraph.executeWrite(() -> {
            int groupCount = 0;
            try (PreparedStatement ps = sqliteConn.prepareStatement("SELECT * FROM groups"); ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    long groupId = rs.getLong("group_id");
                    String groupName = rs.getString("group_name");
                    // If group_id repeats, the later row's name replaces the earlier one in the
                    // map, but addGroup is still called for both names.
                    idGroupMap.put(groupId, groupName);
                    LOGGER.info("Create Group: " + groupName);
                    datasetGraph.addGroup(groupName, InvocationContext.EMPTY);
                    groupCount++;
                }
            } catch (SQLException ex) {
                throw new RuntimeException(ex);
            }
            LOGGER.info("Groups loaded: " + groupCount);
        });

        datasetGraph.executeWrite(() -> {
            int membershipCount = 0;
            try (PreparedStatement ps = sqliteConn.prepareStatement("SELECT * FROM group_members"); ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    long userId = rs.getLong("user_id");
                    long groupId = rs.getLong("group_id");
                    // Both ids are resolved through the maps filled above. A membership that
                    // points at a user or group id with no loaded row is logged and skipped
                    // instead of failing the whole transaction.
                    String username = idUserMap.get(userId);
                    String groupname = idGroupMap.get(groupId);
                    if (username == null) {
                        LOGGER.info("No user found for: " + userId);
                        continue;
                    }
                    if (groupname == null) {
                        LOGGER.info("No group found for: " + groupId);
                        continue;
                    }
                    LOGGER.info("userToGroup assignment: %s (%d), %s (%d)".formatted(username, userId, groupname, groupId));
                    datasetGraph.assignUserToGroup(username, groupname, InvocationContext.EMPTY);
                    membershipCount++;
                }
            } catch (SQLException ex) {
                throw new RuntimeException(ex);
            }
            LOGGER.info("Memberships assigned: " + membershipCount);
        });
        LOGGER.info("Users and groups import finished");
    }

    /**
     * Creates the main graph empty and grants the group named everyone EDIT on it. That group is
     * not created anywhere in this class, so the lookup must succeed against what the store
     * already holds.
     */
    private void graphs(Connection sqliteConn, SqliteAticDatasetGraph datasetGraph, InvocationContext comemImporterCtx, KGSyncImportOptions options) {
        LOGGER.info("Importing graphs");
        datasetGraph.executeWrite(() -> {
            // Graph.emptyGraph gives the new named graph no initial triples; spo and spl fill it
            // later.
            datasetGraph.addGraph(options.getMainGraph(), Graph.emptyGraph, comemImporterCtx);
        });
        Group everyoneGroup = datasetGraph.calculateRead(() -> datasetGraph.getGroup("everyone", InvocationContext.EMPTY));

        datasetGraph.executeWrite(() -> {
            datasetGraph.shareGraphs(Set.of(options.getMainGraph().getURI()), Set.of(everyoneGroup.getShareUri()), Permission.EDIT, comemImporterCtx);
        });
        LOGGER.info("graphs import finished");
    }

    /**
     * Imports resource-to-resource triples into the main graph. Rows are streamed in one write
     * transaction, and each kept row adds one triple under the importer context. It also records
     * the triple's subject and object URIs in editShares under the share URI of the row's user.
     * After the stream ends, a second write grants each user EDIT on their collected resources,
     * with one shareResources call per user.
     */
    private void spo(Connection sqliteConn, SqliteAticDatasetGraph datasetGraph, InvocationContext comemImporterCtx, KGSyncImportOptions options) {
        LOGGER.info("Importing spo");

        long totalTriples;
        // The row count is used only for the progress and ETA log. It includes rows that are
        // skipped later.
        try (Statement st = sqliteConn.createStatement(); ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM spo")) {
            rs.next();
            totalTriples = rs.getLong(1);
        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        }
        LOGGER.info("Total SPO triples to import: " + totalTriples);

        // Static setter called before the bulk add loop; spl and system call it again with the
        // same value.
        SqliteAticGraph.setDefaultBufferAndBatchSize(500000);

        // Cache for this phase only, mapping username to User, so each distinct user is read once
        // rather than once per row. It tests containsKey instead of a null result, so whatever the
        // first lookup returned is reused for that name.
        Map<String, User> userCache = new HashMap<>();

        // LEFT JOINs keep rows with unknown resources or users. Null URIs are recorded as errors
        // and skipped, and null usernames are skipped.
        String sql = "" //
                + "SELECT spo.s, spo.p, spo.o, rs.uri AS subject, rp.uri AS predicate, ro.uri AS object, spo.u, u.username\n" //
                + "FROM spo\n" //
                + "LEFT JOIN resources rs ON spo.s = rs.res_id\n" //
                + "LEFT JOIN resources rp ON spo.p = rp.res_id\n" //
                + "LEFT JOIN resources ro ON spo.o = ro.res_id\n" //
                + "LEFT JOIN users u ON spo.u = u.user_id\n";

        // Keyed by user share URI. The HashSet values remove duplicates, so a resource touched by
        // many triples of one user is shared once. Example: rows (A,p,B) and (A,q,C) by the same
        // user yield the set {A,B,C}.
        Map<String, Set<String>> editShares = new HashMap<>();
        // Messages are collected here instead of thrown, so one bad row does not abort the write
        // transaction.
        List<String> errorMessages = new ArrayList<>();

        datasetGraph.executeWrite(() -> {

            // Progress is logged every 100,000 added triples, and also at the row where the count
            // equals the total. Skipped rows are not counted, so that final line appears only when
            // no row was skipped.
            final long nextLogAtSep = 100_000;
            long startTime = System.currentTimeMillis();
            long nextLogAt = nextLogAtSep;
            int tripleCount = 0;

            try (PreparedStatement ps = sqliteConn.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String subject = rs.getString("subject");
                    String predicate = rs.getString("predicate");
                    String object = rs.getString("object");
                    String username = rs.getString("username");
                    
                    // A row whose user id has no match gets a null username from the LEFT JOIN and
                    // is dropped without an error message.
                    if(username == null){
                        continue;
                    }
                    
                    User user;
                    if (userCache.containsKey(username)) {
                        user = userCache.get(username);
                    } else {
                        user = datasetGraph.calculateRead(() -> datasetGraph.getUser(username, InvocationContext.EMPTY));
                        userCache.put(username, user);
                    }

                    Triple t;
                    try {
                        // fixTriple receives the raw URI strings, which may be null from the
                        // joins. A null result becomes a NullPointerException carrying the s/p/o
                        // text, so it reaches errorMessages the same way as an exception thrown by
                        // fixTriple itself.
                        t = Objects.requireNonNull(FixUtil.fixTriple(subject, predicate, object, null), "Resource Error: s=%s p=%s o=%s".formatted(subject, predicate, object));
                    } catch (Exception e) {
                        errorMessages.add(e.toString());
                        continue;
                    }

                    datasetGraph.add(options.getMainGraph(), t.getSubject(), t.getPredicate(), t.getObject(), comemImporterCtx);

                    // Both ends are granted, since in this table subject and object are both
                    // resources.
                    editShares.computeIfAbsent(user.getShareUri(), u -> new HashSet<>()).addAll(List.of(t.getSubject().getURI(), t.getObject().getURI()));

                    tripleCount++;

                    // Example: at 100,000 of 400,000 rows after 30,000 ms, the percentage is 25.0
                    // and the estimated total is 30,000 × 400,000 / 100,000 = 120,000 ms. That
                    // leaves 90,000 ms remaining, logged as ETA 1m 30s. The zero checks keep both
                    // divisions defined.
                    if (tripleCount >= nextLogAt || tripleCount == totalTriples) {
                        long elapsedMillis = System.currentTimeMillis() - startTime;
                        double percentage = totalTriples == 0 ? 100.0 : (tripleCount * 100.0 / totalTriples);
                        long estimatedTotalMillis = tripleCount == 0 ? 0 : (elapsedMillis * totalTriples / tripleCount);
                        long remainingMillis = Math.max(0, estimatedTotalMillis - elapsedMillis);

                        // Example: 150,500 ms gives 2 minutes and (150,500 % 60,000) / 1000 = 30
                        // seconds, printed as 2m 30s with %02d padding.
                        long elapsedMinutes = elapsedMillis / 60000;
                        long elapsedSeconds = (elapsedMillis % 60000) / 1000;

                        long remainingMinutes = remainingMillis / 60000;
                        long remainingSeconds = (remainingMillis % 60000) / 1000;

                        LOGGER.info(String.format(
                                "SPO progress: %,d / %,d (%.1f%%) | elapsed %dm %02ds | ETA %dm %02ds",
                                tripleCount,
                                totalTriples,
                                percentage,
                                elapsedMinutes,
                                elapsedSeconds,
                                remainingMinutes,
                                remainingSeconds
                        ));

                        // The threshold moves by a fixed step, so with a step of 100,000 lines
                        // appear at 100,000, 200,000 and so on, whatever the row count was when
                        // the previous line fired.
                        nextLogAt += nextLogAtSep;
                    }
                }
            } catch (SQLException ex) {
                throw new RuntimeException(ex);
            }
            LOGGER.info("TripleCount: " + tripleCount);
        });

        LOGGER.info("Edit shares: %d".formatted(editShares.size()));
        // Shares are granted in their own write transaction, after the triple write has ended.
        // Grouping by user means one call per user instead of one per triple.
        datasetGraph.executeWrite(() -> {
            editShares.forEach((userShareUri, resourceUris) -> {
                datasetGraph.shareResources(resourceUris, Set.of(userShareUri), Permission.EDIT, comemImporterCtx);
            });
        });
        LOGGER.info("spo import finished");

        if (PRINT_ERRORS) {
            for (String errorMsg : errorMessages) {
                System.out.println(errorMsg);
            }
        }
    }

    /**
     * Follows the same flow as spo, but the object is a literal built from the l_lex, l_lang and
     * l_dt columns. Only subject and predicate are joined to the resources table, and only the
     * subject is shared with the row's user.
     */
    private void spl(Connection sqliteConn, SqliteAticDatasetGraph datasetGraph, InvocationContext comemImporterCtx, KGSyncImportOptions options) {
        LOGGER.info("Importing spl");

        long totalTriples;
        // As in spo, the count covers every row of the table and feeds only the progress log.
        try (Statement st = sqliteConn.createStatement(); ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM spl")) {
            rs.next();
            totalTriples = rs.getLong(1);
        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        }
        LOGGER.info("Total SPL triples to import: " + totalTriples);

        SqliteAticGraph.setDefaultBufferAndBatchSize(500000);

        Map<String, User> userCache = new HashMap<>();

        String sql = "" //
                + "SELECT spl.s, spl.p, spl.l_lex, spl.l_lang, spl.l_dt, rs.uri AS subject, rp.uri AS predicate, spl.u, u.username\n" //
                + "FROM spl\n" //
                + "LEFT JOIN resources rs ON spl.s = rs.res_id\n" //
                + "LEFT JOIN resources rp ON spl.p = rp.res_id\n" //
                + "LEFT JOIN users u ON spl.u = u.user_id\n";

        Map<String, Set<String>> editShares = new HashMap<>();
        List<String> errorMessages = new ArrayList<>();

        datasetGraph.executeWrite(() -> {

            // Logs every 10,000 triples, a tenth of the spo step.
            final long nextLogAtSep = 10_000;
            long startTime = System.currentTimeMillis();
            long nextLogAt = nextLogAtSep;
            int tripleCount = 0;

            try (PreparedStatement ps = sqliteConn.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String subject = rs.getString("subject");
                    String predicate = rs.getString("predicate");
                    String lex = rs.getString("l_lex");
                    String lang = rs.getString("l_lang");
                    String dt = rs.getString("l_dt");
                    String username = rs.getString("username");
                    
                    if(username == null){
                        continue;
                    }

                    User user;
                    if (userCache.containsKey(username)) {
                        user = userCache.get(username);
                    } else {
                        user = datasetGraph.calculateRead(() -> datasetGraph.getUser(username, InvocationContext.EMPTY));
                        userCache.put(username, user);
                    }

                    Triple t;
                    try {
                        // Only the subject and predicate of the returned triple are read below;
                        // the object node comes from LiteralGuesser instead.
                        t = Objects.requireNonNull(FixUtil.fixTriple(subject, predicate, "urn:ignore", null), "Resource Error: s=%s p=%s".formatted(subject, predicate));
                    } catch (Exception e) {
                        errorMessages.add(e.toString());
                        continue;
                    }

                    // LiteralGuesser gets the fixed predicate with the raw lexical form, language
                    // and datatype. A null result is recorded as a Literal Error with all five raw
                    // values, and the row is skipped without adding anything.
                    Node literalNode = LiteralGuesser.guessLiteral(t.getPredicate(), lex, lang, dt);
                    if (literalNode == null) {
                        errorMessages.add("Literal Error: subject=%s predicate=%s lex=%s lang=%s dt=%s".formatted(subject, predicate, lex, lang, dt));
                        continue;
                    }

                    datasetGraph.add(options.getMainGraph(), t.getSubject(), t.getPredicate(), literalNode, comemImporterCtx);

                    // Only the subject is shared, because the object is a literal and has no URI.
                    editShares.computeIfAbsent(user.getShareUri(), u -> new HashSet<>()).add(t.getSubject().getURI());

                    tripleCount++;

                    if (tripleCount >= nextLogAt || tripleCount == totalTriples) {
                        long elapsedMillis = System.currentTimeMillis() - startTime;
                        double percentage = totalTriples == 0 ? 100.0 : (tripleCount * 100.0 / totalTriples);
                        long estimatedTotalMillis = tripleCount == 0 ? 0 : (elapsedMillis * totalTriples / tripleCount);
                        long remainingMillis = Math.max(0, estimatedTotalMillis - elapsedMillis);

                        long elapsedMinutes = elapsedMillis / 60000;
                        long elapsedSeconds = (elapsedMillis % 60000) / 1000;

                        long remainingMinutes = remainingMillis / 60000;
                        long remainingSeconds = (remainingMillis % 60000) / 1000;

                        LOGGER.info(String.format(
                                "SPL progress: %,d / %,d (%.1f%%) | elapsed %dm %02ds | ETA %dm %02ds",
                                tripleCount,
                                totalTriples,
                                percentage,
                                elapsedMinutes,
                                elapsedSeconds,
                                remainingMinutes,
                                remainingSeconds
                        ));

                        nextLogAt += nextLogAtSep;
                    }
                }
            } catch (SQLException ex) {
                throw new RuntimeException(ex);
            }
            LOGGER.info("TripleCount: " + tripleCount);
        });

        LOGGER.info("Edit shares: %d".formatted(editShares.size()));
        datasetGraph.executeWrite(() -> {
            editShares.forEach((userShareUri, resourceUris) -> {
                datasetGraph.shareResources(resourceUris, Set.of(userShareUri), Permission.EDIT, comemImporterCtx);
            });
        });

        LOGGER.info("spl import finished");

        if (PRINT_ERRORS) {
            for (String errorMsg : errorMessages) {
                System.out.println(errorMsg);
            }
        }
    }

    /**
     * Collects share rows from the dump into maps keyed by user or group name, then grants them in
     * one write transaction. user_sharing and group_sharing rows get EDIT, and resource owners get
     * ADMIN. Every URI is first passed through FixUtil.fixURI; rows where that throws are recorded
     * as errors and skipped.
     */
    private void sharing(Connection sqliteConn, SqliteAticDatasetGraph datasetGraph, InvocationContext comemImporterCtx, KGSyncImportOptions options) {
        LOGGER.info("Importing sharing");

        Map<String, Set<String>> userShares = new HashMap<>();
        Map<String, Set<String>> groupShares = new HashMap<>();
        Map<String, Set<String>> ownerShares = new HashMap<>();
        Set<String> everyoneShares = new HashSet<>();

        // The admin user's context is transferred onto the context of a Dataset wrapping the same
        // graph before that dataset is read below. The grants themselves still use
        // comemImporterCtx.
        User adminUser = datasetGraph.calculateRead(() -> datasetGraph.getUser("admin", InvocationContext.EMPTY));
        InvocationContext adminCtx = new InvocationContext.Builder().fromUser(adminUser).build();

        Dataset dataset = DatasetFactory.wrap(datasetGraph);
        adminCtx.transferContext(dataset.getContext());

        List<String> errorMessages = new ArrayList<>();

        // user
        String sqlUser = ""
                + "SELECT r.uri, u.username\n"
                + "FROM user_sharing su\n"
                + "JOIN resources r ON su.res_id = r.res_id\n"
                + "JOIN users u ON su.user_id = u.user_id\n";

        // These are inner JOINs, unlike the LEFT JOINs of the triple phases, so share rows whose
        // resource id or user id has no match are dropped by the query itself.
        try (PreparedStatement ps = sqliteConn.prepareStatement(sqlUser); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {

                String uri = rs.getString("uri");
                try {
                    // All three fixURI calls in this method pass the same arguments. A failure
                    // stores only the exception message, not its toString as the triple phases do.
                    uri = FixUtil.fixURI(uri, -1, null, null);
                } catch (Exception e) {
                    errorMessages.add(e.getMessage());
                    continue;
                }
                String username = rs.getString("username");

                userShares.computeIfAbsent(username, u -> new HashSet<>()).add(uri);
            }
        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        }

        // group
        String sqlGroup = ""
                + "SELECT r.uri, g.group_name\n"
                + "FROM group_sharing sg\n"
                + "JOIN resources r ON sg.res_id = r.res_id\n"
                + "JOIN groups g ON sg.group_id = g.group_id\n";

        try (PreparedStatement ps = sqliteConn.prepareStatement(sqlGroup); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {

                String uri = rs.getString("uri");
                try {
                    uri = FixUtil.fixURI(uri, -1, null, null);
                } catch (Exception e) {
                    errorMessages.add(e.getMessage());
                    continue;
                }
                String groupname = rs.getString("group_name");

                // Group shares are keyed by group name, so rows for the same group merge into one
                // resource set.
                groupShares.computeIfAbsent(groupname, u -> new HashSet<>()).add(uri);
            }
        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        }

        // owner
        dataset.executeRead(() -> {
            Model model = dataset.getNamedModel(options.getMainGraph().getURI());

            String sqlOwner = ""
                    + "SELECT r.uri, u.username\n"
                    + "FROM resources r\n"
                    + "JOIN users u ON u.user_id = r.owner_user_id\n";

            try (PreparedStatement ps = sqliteConn.prepareStatement(sqlOwner); ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {

                    String uri = rs.getString("uri");
                    try {
                        uri = FixUtil.fixURI(uri, -1, null, null);
                    } catch (Exception e) {
                        errorMessages.add(e.getMessage());
                        continue;
                    }
                    String username = rs.getString("username");

                    // Example: an owner row for a URI that occurs only in a sharing table, and in
                    // no spo or spl triple, is dropped here.
                    if (model.containsResource(model.createResource(uri))) {
                        ownerShares.computeIfAbsent(username, u -> new HashSet<>()).add(uri);
                    }
                }
            } catch (SQLException ex) {
                throw new RuntimeException(ex);
            }
        });

        LOGGER.info("%d user shares, %d group shares, %d owner shares, %d everyone shares".formatted(userShares.size(), groupShares.size(), ownerShares.size(), everyoneShares.size()));

        // The everyone group is fetched before the write block, in a separate read.
        Group everyoneGroup = datasetGraph.calculateRead(() -> datasetGraph.getGroup("everyone", InvocationContext.EMPTY));

        datasetGraph.executeWrite(() -> {

            // Each map entry becomes one shareResources call with a single share URI. Only group
            // lookups are wrapped: an IllegalStateException there logs a warning and skips that
            // group's shares, while anything thrown by getUser ends the transaction.
            userShares.forEach((username, resources) -> {
                User user = datasetGraph.getUser(username, InvocationContext.EMPTY);
                datasetGraph.shareResources(resources, Set.of(user.getShareUri()), Permission.EDIT, comemImporterCtx);
            });

            groupShares.forEach((groupname, resources) -> {
                Group group;
                try {
                    group = datasetGraph.getGroup(groupname, InvocationContext.EMPTY);
                } catch (IllegalStateException e) {
                    LOGGER.warning("group not found: " + groupname);
                    return;
                }
                datasetGraph.shareResources(resources, Set.of(group.getShareUri()), Permission.EDIT, comemImporterCtx);
            });

            // Owners receive ADMIN rather than the EDIT used for the user and group share rows
            // above.
            ownerShares.forEach((username, resources) -> {
                User user = datasetGraph.getUser(username, InvocationContext.EMPTY);
                datasetGraph.shareResources(resources, Set.of(user.getShareUri()), Permission.ADMIN, comemImporterCtx);
            });

            datasetGraph.shareResources(everyoneShares, Set.of(everyoneGroup.getShareUri()), Permission.READ, comemImporterCtx);
        });

        LOGGER.info("sharing import finished");

        if (PRINT_ERRORS) {
            for (String errorMsg : errorMessages) {
                System.out.println(errorMsg);
            }
        }
    }

    /**
     * Imports system literal triples into the system graph instead of the main graph. Unlike spl,
     * the predicate is taken as stored in system_spl.p rather than joined to resources. Rows
     * without a matching user are kept, and no shares are granted afterwards.
     */
    private void system(Connection sqliteConn, SqliteAticDatasetGraph datasetGraph, InvocationContext comemImporterCtx, KGSyncImportOptions options) {
        LOGGER.info("Importing system spl");

        long totalTriples;
        try (Statement st = sqliteConn.createStatement(); ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM system_spl")) {
            rs.next();
            totalTriples = rs.getLong(1);
        } catch (SQLException ex) {
            throw new RuntimeException(ex);
        }
        LOGGER.info("Total System SPL triples to import: " + totalTriples);

        SqliteAticGraph.setDefaultBufferAndBatchSize(500000);

        Map<String, User> userCache = new HashMap<>();

        String sql = "" //
                + "SELECT system_spl.s, system_spl.p AS predicate, system_spl.l_lex, system_spl.l_lang, system_spl.l_dt, rs.uri AS subject, system_spl.u, u.username\n" //
                + "FROM system_spl\n" //
                + "LEFT JOIN resources rs ON system_spl.s = rs.res_id\n" //
                + "LEFT JOIN users u ON system_spl.u = u.user_id\n";

        List<String> errorMessages = new ArrayList<>();

        datasetGraph.executeWrite(() -> {

            final long nextLogAtSep = 10_000;
            long startTime = System.currentTimeMillis();
            long nextLogAt = nextLogAtSep;
            int tripleCount = 0;

            try (PreparedStatement ps = sqliteConn.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String subject = rs.getString("subject");
                    String predicate = rs.getString("predicate");
                    String lex = rs.getString("l_lex");
                    String lang = rs.getString("l_lang");
                    String dt = rs.getString("l_dt");
                    String username = rs.getString("username");

                    Triple t;
                    try {
                        // The triple is fixed before the user lookup here, so rows with a bad
                        // subject or predicate are skipped without reading their user.
                        t = Objects.requireNonNull(FixUtil.fixTriple(subject, predicate, "urn:ignore", null), "Resource Error: s=%s p=%s".formatted(subject, predicate));
                    } catch (Exception e) {
                        errorMessages.add(e.toString());
                        continue;
                    }

                    // A null username, whether from a missing user row or a null u column, leaves
                    // user null, and that selects the user-agnostic branch below.
                    User user = null;
                    if (username != null) {
                        if (userCache.containsKey(username)) {
                            user = userCache.get(username);
                        } else {
                            user = datasetGraph.calculateRead(() -> datasetGraph.getUser(username, InvocationContext.EMPTY));
                            userCache.put(username, user);
                        }
                    }

                    Node literalNode = LiteralGuesser.guessLiteral(t.getPredicate(), lex, lang, dt);
                    if (literalNode == null) {
                        errorMessages.add("Literal Error: subject=%s predicate=%s lex=%s lang=%s dt=%s".formatted(subject, predicate, lex, lang, dt));
                        continue;
                    }

                    AticTriple aticTriple = AticTriple.create(t.getSubject(), t.getPredicate(), literalNode);
                    // User-agnostic triples are added under the importer context. User-specific
                    // ones are added under a new context built from the row's user, so each of
                    // those triples is attributed to that user.
                    if (user == null) {
                        aticTriple.setUserAgnostic(true);
                        datasetGraph.getSystemGraph().add(aticTriple, comemImporterCtx);
                    } else {
                        aticTriple.setUserAgnostic(false);
                        datasetGraph.getSystemGraph().add(aticTriple, InvocationContext.builder().fromUser(user).build());
                    }

                    tripleCount++;

                    // Same progress scheme as spo, with a 10,000-row step; the ETA arithmetic is
                    // identical.
                    if (tripleCount >= nextLogAt || tripleCount == totalTriples) {
                        long elapsedMillis = System.currentTimeMillis() - startTime;
                        double percentage = totalTriples == 0 ? 100.0 : (tripleCount * 100.0 / totalTriples);
                        long estimatedTotalMillis = tripleCount == 0 ? 0 : (elapsedMillis * totalTriples / tripleCount);
                        long remainingMillis = Math.max(0, estimatedTotalMillis - elapsedMillis);

                        long elapsedMinutes = elapsedMillis / 60000;
                        long elapsedSeconds = (elapsedMillis % 60000) / 1000;

                        long remainingMinutes = remainingMillis / 60000;
                        long remainingSeconds = (remainingMillis % 60000) / 1000;

                        LOGGER.info(String.format(
                                "System SPL progress: %,d / %,d (%.1f%%) | elapsed %dm %02ds | ETA %dm %02ds",
                                tripleCount,
                                totalTriples,
                                percentage,
                                elapsedMinutes,
                                elapsedSeconds,
                                remainingMinutes,
                                remainingSeconds
                        ));

                        nextLogAt += nextLogAtSep;
                    }
                }
            } catch (SQLException ex) {
                throw new RuntimeException(ex);
            }
            LOGGER.info("TripleCount: " + tripleCount);
        });

        LOGGER.info("system spl import finished");

        if (PRINT_ERRORS) {
            for (String errorMsg : errorMessages) {
                System.out.println(errorMsg);
            }
        }
    }

}
