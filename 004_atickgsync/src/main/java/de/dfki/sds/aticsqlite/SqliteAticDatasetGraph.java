/*
 * Keeps RDF quads, users, groups, memberships, shares and known graph names in SQLite tables, with
 * every node stored as its N-Triples text so that equal nodes compare as equal strings in SQL.
 * Every add goes into one reused batched insert; reads, deletes, commit and close execute that
 * batch first, so buffered quads are neither missed nor brought back after a delete. A read turns
 * the pattern and the context's user into one SQL query whose WHERE clause applies the visibility
 * rules. The fields txnType and txnMode carry the transaction state from begin through promote,
 * commit, abort and end.
 */
package de.dfki.sds.aticsqlite;

import de.dfki.sds.atic.ac.Group;
import de.dfki.sds.atic.ac.Permission;
import de.dfki.sds.atic.ac.User;
import de.dfki.sds.atic.jenatic.InvocationContext;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.jena.graph.Graph;
import org.apache.jena.graph.Node;
import org.apache.jena.graph.NodeFactory;
import org.apache.jena.graph.Triple;
import org.apache.jena.query.ReadWrite;
import org.apache.jena.query.TxnType;
import org.apache.jena.riot.out.NodeFmtLib;
import org.apache.jena.riot.system.PrefixMap;
import org.apache.jena.riot.system.PrefixMapFactory;
import org.apache.jena.sparql.JenaTransactionException;
import org.apache.jena.sparql.core.DatasetGraphQuads;
import org.apache.jena.sparql.core.Quad;
import org.apache.jena.sparql.util.NodeFactoryExtra;

/**
 * A Jena dataset graph kept in one SQLite file, with users, groups, memberships and shares.
 * <p>
 * Reads run as the user that an {@link InvocationContext} put into this dataset's context
 * ({@link InvocationContext#transferContext}). A quad is seen
 * <ul>
 * <li>by user "admin": always;</li>
 * <li>in the system graph ({@link #getSystemGraph()}): by every user if it is user-agnostic,
 * else by its user only;</li>
 * <li>in any other graph: by a user that may READ both the graph and the quad's subject, and,
 * unless the quad is user-agnostic, is its user.</li>
 * </ul>
 * A user may read what is shared (at any permission) with the user, with a group the user is a
 * member of, or with group "everyone", which every user belongs to. Without a user nothing is seen.
 * Writes are not filtered.
 * <p>
 * Transactions are SQLite transactions of one connection, for one thread at a time; a read
 * transaction that may promote becomes a write transaction on its first write. Added quads are
 * buffered and written in batches (see {@link SqliteAticGraph#setDefaultBufferAndBatchSize}).
 */
public class SqliteAticDatasetGraph extends DatasetGraphQuads {

    /**
     * The read filter compares usernames to this one to skip every access check; the constructor
     * makes sure this user exists.
     */
    public static final String ADMIN = "admin";
    /**
     * This group's share URI is always among a reader's principals, so a share to it reaches every
     * user.
     */
    public static final String EVERYONE = "everyone";
    /**
     * Quads in this graph need no graph or resource share, only the owner check on column u.
     */
    public static final Node SYSTEM_GRAPH = NodeFactory.createURI("urn:atic:graph:system");

    /**
     * Stored g value of the default graph; encGraph maps null and every default-graph node to it,
     * and named-graph and union queries exclude it.
     */
    private static final String DEFAULT_GRAPH = enc(Quad.defaultGraphIRI);
    /** Owner id of a user-agnostic quad. */
    private static final long NO_USER = 0;

    /**
     * The one connection behind all tables; its auto-commit flag is also the SQLite transaction
     * switch.
     */
    private final Connection conn;
    /**
     * Prefixes live only in this object and are never written to the database.
     */
    private final PrefixMap prefixes = PrefixMapFactory.create();
    /**
     * Created on the first add and then reused, so JDBC batching collects rows across add calls;
     * null until that first add.
     */
    private PreparedStatement insert;
    /**
     * Rows in insert's batch that have not been executed yet; flush and rollback reset it.
     */
    private int pending;

    /**
     * The type given to begin, or null outside a transaction; only end clears it, so a transaction
     * still counts as open after commit until end is called.
     */
    private TxnType txnType;
    /**
     * READ or WRITE while the transaction is live; promote turns READ into WRITE, and commit and
     * rollback set it to null, which tells end there is nothing left to roll back.
     */
    private ReadWrite txnMode;

    /**
     * Runs in auto-commit mode. CREATE ... IF NOT EXISTS and INSERT OR IGNORE are no-ops the
     * second time, so opening an existing file changes nothing.
     */
    public SqliteAticDatasetGraph(File databaseFile) {
        try {
            conn = DriverManager.getConnection("jdbc:sqlite:" + databaseFile.getAbsolutePath());
            try (Statement st = conn.createStatement()) {
                st.executeUpdate("CREATE TABLE IF NOT EXISTS users(id INTEGER PRIMARY KEY, username TEXT NOT NULL UNIQUE,"
                        + " first_name TEXT, last_name TEXT, email TEXT)");
                st.executeUpdate("CREATE TABLE IF NOT EXISTS groups(id INTEGER PRIMARY KEY, name TEXT NOT NULL UNIQUE)");
                st.executeUpdate("CREATE TABLE IF NOT EXISTS group_members(user_id INTEGER NOT NULL, group_id INTEGER NOT NULL,"
                        + " PRIMARY KEY(user_id, group_id))");
                st.executeUpdate("CREATE TABLE IF NOT EXISTS graphs(g TEXT PRIMARY KEY)");
                // u is part of the key, so one triple can be stored once as user-agnostic (u = 0)
                // and once for each owning user. INSERT OR IGNORE drops exact repeats, and reads
                // use SELECT DISTINCT to merge the copies. author records who added the row and
                // may be NULL.
                st.executeUpdate("CREATE TABLE IF NOT EXISTS quads(g TEXT NOT NULL, s TEXT NOT NULL, p TEXT NOT NULL, o TEXT NOT NULL,"
                        + " u INTEGER NOT NULL, author INTEGER, PRIMARY KEY(g, s, p, o, u))");
                // Subject and object get their own indexes; graph lookups use the primary key,
                // whose first column is g.
                st.executeUpdate("CREATE INDEX IF NOT EXISTS quads_s ON quads(s)");
                st.executeUpdate("CREATE INDEX IF NOT EXISTS quads_o ON quads(o)");
                // kind is 'G' for a graph share and 'R' for a resource share; target is the
                // encoded URI and share_uri the receiving user or group.
                st.executeUpdate("CREATE TABLE IF NOT EXISTS shares(kind TEXT NOT NULL, target TEXT NOT NULL, share_uri TEXT NOT NULL,"
                        + " permission INTEGER NOT NULL, PRIMARY KEY(kind, target, share_uri))");
            }
            update("INSERT OR IGNORE INTO users(username, first_name, last_name, email) VALUES(?, ?, ?, ?)", ADMIN, "Admin", "", "");
            update("INSERT OR IGNORE INTO groups(name) VALUES(?)", EVERYONE);
        } catch (SQLException ex) {
            throw new IllegalStateException("cannot open " + databaseFile, ex);
        }
    }

    private static String enc(Node node) {
        return NodeFmtLib.strNT(node);
    }

    private static Node dec(String s) {
        // A blank node's label was encoded by strNT; decoding it keeps the node the same when read back.
        if (s.startsWith("_:")) {
            return NodeFactory.createBlankNode(NodeFmtLib.decodeBNodeLabel(s.substring(2)));
        }
        // IRIs and literals are parsed back by Jena's node parser, the inverse of enc.
        return NodeFactoryExtra.parseNode(s);
    }

    /**
     * A null graph and each of Jena's default-graph names map to one stored value, so
     * default-graph quads are found however they were added.
     */
    private static String encGraph(Node g) {
        return g == null || Quad.isDefaultGraph(g) ? DEFAULT_GRAPH : enc(g);
    }

    /**
     * Without a user the result is 0, the same id as a user-agnostic quad.
     */
    private static long userId(InvocationContext ctx) {
        return ctx.getUser() == null ? NO_USER : ctx.getUser().getId();
    }

    // ---- users, groups, shares

    public void addUser(String firstName, String lastName, String email, String username, InvocationContext ctx) {
        // An existing username keeps its id and takes the new names and email, so adding the user
        // again updates instead of failing; nulls are stored as NULL.
        checkWrite();
        update("INSERT INTO users(username, first_name, last_name, email) VALUES(?, ?, ?, ?) ON CONFLICT(username) DO UPDATE"
                + " SET first_name = excluded.first_name, last_name = excluded.last_name, email = excluded.email",
                username, firstName, lastName, email);
    }

    /** @throws IllegalStateException when there is no such user */
    public User getUser(String username, InvocationContext ctx) {
        // No checkWrite and no access filter, so this works in any transaction mode and with no
        // user in the context.
        try (PreparedStatement ps = conn.prepareStatement("SELECT id, username, first_name, last_name, email FROM users WHERE username = ?")) {
            ps.setString(1, username);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    throw new IllegalStateException("no user " + username);
                }
                return new User(rs.getLong(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5));
            }
        } catch (SQLException ex) {
            throw new IllegalStateException(ex);
        }
    }

    public void addGroup(String name, InvocationContext ctx) {
        checkWrite();
        // A repeated name is ignored, so the group keeps its id.
        update("INSERT OR IGNORE INTO groups(name) VALUES(?)", name);
    }

    /** @throws IllegalStateException when there is no such group */
    public Group getGroup(String name, InvocationContext ctx) {
        try (PreparedStatement ps = conn.prepareStatement("SELECT id, name FROM groups WHERE name = ?")) {
            ps.setString(1, name);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    throw new IllegalStateException("no group " + name);
                }
                return new Group(rs.getLong(1), rs.getString(2));
            }
        } catch (SQLException ex) {
            throw new IllegalStateException(ex);
        }
    }

    public void assignUserToGroup(String username, String groupName, InvocationContext ctx) {
        checkWrite();
        // Both lookups throw IllegalStateException before anything is inserted; a repeated
        // membership is ignored.
        User user = getUser(username, ctx);
        Group group = getGroup(groupName, ctx);
        update("INSERT OR IGNORE INTO group_members(user_id, group_id) VALUES(?, ?)", user.getId(), group.getId());
    }

    /** The names of the groups the user is a member of; "everyone" is not listed. */
    private List<String> getGroupsOfUser(String username) {
        // Sorted by name so the order of the principals, and so of the query parameters, stays the
        // same from call to call.
        List<String> names = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement("SELECT g.name FROM groups g JOIN group_members m ON m.group_id = g.id"
                + " JOIN users u ON u.id = m.user_id WHERE u.username = ? ORDER BY g.name")) {
            ps.setString(1, username);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    names.add(rs.getString(1));
                }
            }
        } catch (SQLException ex) {
            throw new IllegalStateException(ex);
        }
        return names;
    }

    /** Makes the graph known (also when empty) and adds the triples of the given graph to it. */
    public void addGraph(Node graphName, Graph graph, InvocationContext ctx) {
        checkWrite();
        // The graphs row lets an empty graph show up in listGraphNodes. The triples are added as
        // user-agnostic, with ctx's user as author.
        update("INSERT OR IGNORE INTO graphs(g) VALUES(?)", encGraph(graphName));
        graph.find().forEachRemaining(t -> add(graphName, t, true, ctx));
    }

    public void shareGraphs(Set<String> graphUris, Set<String> shareUris, Permission permission, InvocationContext ctx) {
        // G shares are matched against a quad's graph column in the read filter.
        share("G", graphUris, shareUris, permission);
    }

    public void shareResources(Set<String> resourceUris, Set<String> shareUris, Permission permission, InvocationContext ctx) {
        // R shares are matched against a quad's subject column in the read filter.
        share("R", resourceUris, shareUris, permission);
    }

    /** A share never lowers a permission that was given before. */
    private void share(String kind, Set<String> uris, Set<String> shareUris, Permission permission) {
        // Each target is paired with each receiver, so 2 URIs and 3 share URIs give 6 rows. The
        // permission is stored as its enum ordinal, and a conflict keeps the larger one: 1 then 2
        // leaves 2, and 2 then 1 also leaves 2. The read filter checks only that a row exists, not
        // its level.
        checkWrite();
        for (String uri : uris) {
            for (String shareUri : shareUris) {
                update("INSERT INTO shares(kind, target, share_uri, permission) VALUES(?, ?, ?, ?) ON CONFLICT(kind, target, share_uri)"
                        + " DO UPDATE SET permission = max(permission, excluded.permission)",
                        kind, enc(NodeFactory.createURI(uri)), shareUri, permission.ordinal());
            }
        }
    }

    public SqliteAticGraph getSystemGraph() {
        // A new view over SYSTEM_GRAPH on each call; the quads stay in this dataset graph.
        return new SqliteAticGraph(this, SYSTEM_GRAPH);
    }

    // ---- quads

    /** Adds a user-agnostic quad on behalf of the context's user. */
    public void add(Node g, Node s, Node p, Node o, InvocationContext ctx) {
        // The author is ctx's user if there is one, while the owner column stays 0, so every
        // reader who passes the graph and subject checks sees the quad.
        add(g, Triple.create(s, p, o), true, ctx);
    }

    /**
     * Common path of every add. userAgnostic sets the owner column: 0 for user-agnostic quads,
     * otherwise the id of ctx's user.
     */
    void add(Node g, Triple t, boolean userAgnostic, InvocationContext ctx) {
        // Only a user-owned quad needs a user, because its owner id comes from ctx.
        if (!userAgnostic && ctx.getUser() == null) {
            throw new IllegalArgumentException("a triple that is not user-agnostic needs a user");
        }
        // Runs before anything is batched, so a write refused in a read transaction leaves the
        // batch untouched.
        checkWrite();
        try {
            if (insert == null) {
                insert = conn.prepareStatement("INSERT OR IGNORE INTO quads(g, s, p, o, u, author) VALUES(?, ?, ?, ?, ?, ?)");
            }
            insert.setString(1, encGraph(g));
            insert.setString(2, enc(t.getSubject()));
            insert.setString(3, enc(t.getPredicate()));
            insert.setString(4, enc(t.getObject()));
            insert.setLong(5, userAgnostic ? NO_USER : userId(ctx));
            if (ctx.getUser() == null) {
                insert.setNull(6, java.sql.Types.INTEGER);
            } else {
                insert.setLong(6, ctx.getUser().getId());
            }
            insert.addBatch();
            pending++;
            // Outside a transaction each row executes at once and auto-commit saves it. Inside
            // one, rows wait until the batch size is reached or a read, delete, commit or close
            // flushes them. For example, with a batch size of 3 in a write transaction, the third
            // add executes all three rows.
            if (pending >= SqliteAticGraph.getDefaultBufferAndBatchSize() || !isInTransaction()) {
                flush();
            }
        } catch (SQLException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private void flush() {
        // Nothing to execute; this also keeps a still-null insert from being touched.
        if (pending == 0) {
            return;
        }
        try {
            // Runs in the connection's current transaction, so a later rollback still undoes these
            // rows.
            insert.executeBatch();
            pending = 0;
        } catch (SQLException ex) {
            throw new IllegalStateException(ex);
        }
    }

    @Override
    public void add(Quad quad) {
        // Jena's own add path has no context, so such quads are user-agnostic with a NULL author.
        add(quad.getGraph(), quad.asTriple(), true, InvocationContext.EMPTY);
    }

    @Override
    public void delete(Quad quad) {
        checkWrite();
        // Executes the batch first, so a buffered copy of the quad is deleted now instead of being
        // inserted by a later flush. The delete ignores u and the reader, so it removes the
        // user-agnostic copy and every user's copy.
        flush();
        update("DELETE FROM quads WHERE g = ? AND s = ? AND p = ? AND o = ?",
                encGraph(quad.getGraph()), enc(quad.getSubject()), enc(quad.getPredicate()), enc(quad.getObject()));
    }

    @Override
    public Iterator<Quad> find(Node g, Node s, Node p, Node o) {
        // With a wildcard graph this includes the default graph.
        return query(g, s, p, o, false);
    }

    @Override
    public Iterator<Quad> findNG(Node g, Node s, Node p, Node o) {
        // With a wildcard graph this leaves out the default graph.
        return query(g, s, p, o, true);
    }

    private Iterator<Quad> query(Node g, Node s, Node p, Node o, boolean namedOnly) {
        // Buffered adds are executed first so this read sees them.
        flush();
        // The reader is taken from the dataset context set by InvocationContext.transferContext;
        // the ctx arguments of other methods play no part here.
        User user = getContext().get(InvocationContext.USER);
        List<Quad> quads = new ArrayList<>();
        // No user: the result is empty and the database is not touched.
        if (user == null) {
            return quads.iterator();
        }
        // 1 = 1 lets every optional condition be appended with AND, whatever came before.
        StringBuilder sql = new StringBuilder("SELECT DISTINCT g, s, p, o FROM quads q WHERE 1 = 1");
        List<Object> params = new ArrayList<>();
        // A concrete graph other than the union graph restricts to that graph. A wildcard on
        // findNG, or the union graph, selects every graph but the default one. A wildcard on find
        // selects all graphs.
        if (isConcrete(g) && !Quad.isUnionGraph(g)) {
            sql.append(" AND g = ?");
            params.add(encGraph(g));
        } else if (namedOnly || (g != null && Quad.isUnionGraph(g))) {
            sql.append(" AND g <> ?");
            params.add(DEFAULT_GRAPH);
        }
        String[] cols = {"s", "p", "o"};
        Node[] nodes = {s, p, o};
        // Wildcards add no condition; each concrete position adds one placeholder in s, p, o
        // order, which matches the order of params.
        for (int i = 0; i < 3; i++) {
            if (isConcrete(nodes[i])) {
                sql.append(" AND ").append(cols[i]).append(" = ?");
                params.add(enc(nodes[i]));
            }
        }
        // Admin runs the query as built; every other user gets the owner and share conditions.
        if (!ADMIN.equals(user.getUsername())) {
            Set<String> principals = principals(user);
            String in = marks(principals.size());
            // Owner check: the row is user-agnostic or belongs to the reader.
            sql.append(" AND (u = ").append(NO_USER).append(" OR u = ?)");
            params.add(user.getId());
            // Share check: the system graph passes as it is. Any other graph needs a G share of
            // q.g and an R share of q.s, each to one of the principals. For a user in one group
            // named team there are three principals, so in is "?, ?, ?" and appears twice.
            sql.append(" AND (g = ? OR (EXISTS (SELECT 1 FROM shares sg WHERE sg.kind = 'G' AND sg.target = q.g AND sg.share_uri IN (")
                    .append(in).append("))")
                    .append(" AND EXISTS (SELECT 1 FROM shares sr WHERE sr.kind = 'R' AND sr.target = q.s AND sr.share_uri IN (")
                    .append(in).append("))))");
            // Parameters follow the placeholder order: the system graph, then the principals for
            // the graph share, then the principals again for the resource share, in the same set
            // order both times.
            params.add(enc(SYSTEM_GRAPH));
            params.addAll(principals);
            params.addAll(principals);
        }
        // Every row is copied into the list before returning, so the statement is closed and the
        // iterator does not depend on the connection.
        try (PreparedStatement ps = prepare(sql.toString(), params); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                quads.add(Quad.create(dec(rs.getString(1)), dec(rs.getString(2)), dec(rs.getString(3)), dec(rs.getString(4))));
            }
        } catch (SQLException ex) {
            throw new IllegalStateException(ex);
        }
        return quads.iterator();
    }

    /** The share URIs through which the user may read: the user's, its groups' and everyone's. */
    private Set<String> principals(User user) {
        // A set, so a group that is already a principal adds no second placeholder.
        Set<String> principals = new LinkedHashSet<>();
        principals.add(user.getShareUri());
        principals.add(Group.toShareUri(EVERYONE));
        getGroupsOfUser(user.getUsername()).forEach(name -> principals.add(Group.toShareUri(name)));
        return principals;
    }

    /**
     * Variables and Node.ANY are not concrete and so count as wildcards, like null.
     */
    private static boolean isConcrete(Node n) {
        return n != null && n.isConcrete();
    }

    /**
     * n question marks joined by commas; for example, 3 gives "?, ?, ?".
     */
    private static String marks(int n) {
        return String.join(", ", java.util.Collections.nCopies(n, "?"));
    }

    @Override
    public Iterator<Node> listGraphNodes() {
        flush();
        List<Node> graphs = new ArrayList<>();
        // Graphs registered by addGraph plus graphs that hold quads, without the default graph;
        // UNION removes duplicates, and no access filter applies.
        try (PreparedStatement ps = prepare("SELECT g FROM graphs WHERE g <> ? UNION SELECT DISTINCT g FROM quads WHERE g <> ?",
                List.of(DEFAULT_GRAPH, DEFAULT_GRAPH)); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                graphs.add(dec(rs.getString(1)));
            }
        } catch (SQLException ex) {
            throw new IllegalStateException(ex);
        }
        return graphs.iterator();
    }

    @Override
    public Graph getDefaultGraph() {
        // A fresh view on each call; the quads stay in this dataset graph.
        return new SqliteAticGraph(this, Quad.defaultGraphIRI);
    }

    @Override
    public Graph getGraph(Node graphNode) {
        return new SqliteAticGraph(this, graphNode);
    }

    @Override
    public PrefixMap prefixes() {
        return prefixes;
    }

    private PreparedStatement prepare(String sql, List<?> params) throws SQLException {
        // Parameters are bound by position through setObject, so strings and longs keep their SQL
        // types.
        PreparedStatement ps = conn.prepareStatement(sql);
        for (int i = 0; i < params.size(); i++) {
            ps.setObject(i + 1, params.get(i));
        }
        return ps;
    }

    /**
     * For single statements that return nothing; a SQLException becomes an IllegalStateException.
     */
    private void update(String sql, Object... params) {
        try (PreparedStatement ps = prepare(sql, java.util.Arrays.asList(params))) {
            ps.executeUpdate();
        } catch (SQLException ex) {
            throw new IllegalStateException(ex);
        }
    }

    // ---- transactions

    /** Writing outside a transaction is allowed (each write commits); in a read transaction it promotes or fails. */
    private void checkWrite() {
        // txnMode is null outside a transaction and after commit or abort, so a write then runs in
        // auto-commit.
        if (txnMode == ReadWrite.READ && !promote(Promote.ISOLATED)) {
            throw new JenaTransactionException("write in a read transaction");
        }
    }

    @Override
    public boolean supportsTransactions() {
        return true;
    }

    @Override
    public boolean supportsTransactionAbort() {
        return true;
    }

    @Override
    public void begin(TxnType type) {
        // No nesting: a second begin before end fails, also after commit, because only end clears
        // txnType.
        if (txnType != null) {
            throw new JenaTransactionException("already in a transaction");
        }
        try {
            // Turning auto-commit off opens the SQLite transaction that commit or rollback closes
            // later.
            conn.setAutoCommit(false);
        } catch (SQLException ex) {
            throw new JenaTransactionException(ex);
        }
        txnType = type;
        // The type's starting mode, for example READ for a promotable read.
        txnMode = TxnType.initial(type);
    }

    @Override
    public void begin(ReadWrite readWrite) {
        begin(TxnType.convert(readWrite));
    }

    @Override
    public boolean promote(Promote mode) {
        // The mode argument is not consulted; already writing means success.
        if (txnMode == ReadWrite.WRITE) {
            return true;
        }
        // Only a promotable type switches to WRITE; a plain READ stays as it is and the caller
        // gets false.
        if (txnType == TxnType.READ_PROMOTE || txnType == TxnType.READ_COMMITTED_PROMOTE) {
            txnMode = ReadWrite.WRITE;
            return true;
        }
        return false;
    }

    @Override
    public void commit() {
        if (txnType == null) {
            throw new JenaTransactionException("not in a transaction");
        }
        try {
            // Buffered rows must execute before the commit, or they would fall outside it.
            flush();
            conn.commit();
        } catch (SQLException ex) {
            throw new JenaTransactionException(ex);
        }
        // txnType stays set, so end sees a finished transaction and only restores auto-commit.
        txnMode = null;
    }

    @Override
    public void abort() {
        if (txnType == null) {
            throw new JenaTransactionException("not in a transaction");
        }
        // The same rollback that end uses; txnType stays set until end.
        rollback();
    }

    @Override
    public void end() {
        if (txnType == null) {
            return;
        }
        // A transaction that was neither committed nor aborted is rolled back here, so a missing
        // commit discards its writes.
        if (txnMode != null) {
            rollback();
        }
        try {
            // Back to auto-commit, so writes after end are saved one by one again.
            conn.setAutoCommit(true);
        } catch (SQLException ex) {
            throw new JenaTransactionException(ex);
        }
        txnType = null;
    }

    private void rollback() {
        try {
            // Clearing the batch drops quads that were added but never executed; conn.rollback
            // undoes those that were executed.
            if (insert != null) {
                insert.clearBatch();
            }
            pending = 0;
            conn.rollback();
        } catch (SQLException ex) {
            throw new JenaTransactionException(ex);
        }
        txnMode = null;
    }

    @Override
    public boolean isInTransaction() {
        return txnType != null;
    }

    @Override
    public ReadWrite transactionMode() {
        return txnMode;
    }

    @Override
    public TxnType transactionType() {
        return txnType;
    }

    @Override
    public void close() {
        try {
            // Executes any buffered rows before the connection closes.
            flush();
            conn.close();
        } catch (SQLException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
