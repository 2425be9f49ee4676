package de.dfki.sds.aticsqlite;

import de.dfki.sds.atic.jenatic.AticTriple;
import de.dfki.sds.atic.jenatic.InvocationContext;

import org.apache.jena.graph.Node;
import org.apache.jena.sparql.core.GraphView;

/**
 * One named graph of a {@link SqliteAticDatasetGraph}. Reads through it are filtered like those
 * of the dataset graph.
 */
public class SqliteAticGraph extends GraphView {

    private static int defaultBufferAndBatchSize = 10_000;

    private final SqliteAticDatasetGraph dsg;

    protected SqliteAticGraph(SqliteAticDatasetGraph dsg, Node graphName) {
        super(dsg, graphName);
        this.dsg = dsg;
    }

    /**
     * How many added quads a store buffers before it writes them to SQLite in one batch (they are
     * also written at commit and before any read). Taken by stores when they next write.
     */
    public static void setDefaultBufferAndBatchSize(int size) {
        if (size < 1) {
            throw new IllegalArgumentException("buffer size must be positive: " + size);
        }
        defaultBufferAndBatchSize = size;
    }

    static int getDefaultBufferAndBatchSize() {
        return defaultBufferAndBatchSize;
    }

    /**
     * Adds the triple; a user-agnostic triple is seen by all who may see the graph, any other
     * belongs to the context's user and is seen by that user only.
     */
    public void add(AticTriple triple, InvocationContext ctx) {
        dsg.add(getGraphName(), triple, triple.isUserAgnostic(), ctx);
    }
}
