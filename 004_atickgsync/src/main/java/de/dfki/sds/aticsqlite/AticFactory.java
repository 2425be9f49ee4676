package de.dfki.sds.aticsqlite;

import java.io.File;

import org.apache.jena.query.Dataset;
import org.apache.jena.query.DatasetFactory;

/**
 * Opens access-controlled ATIC stores kept in SQLite.
 */
public class AticFactory {

    /** Name of the SQLite file of a store inside its folder. */
    public static final String DATABASE_FILE = "atic.sqlite";

    /**
     * Opens the store in the folder, creating the folder and an empty store (with user "admin"
     * and group "everyone") when there is none. Its {@code asDatasetGraph()} is a
     * {@link SqliteAticDatasetGraph}.
     */
    public static Dataset connectDataset(File folder) {
        folder.mkdirs();
        return DatasetFactory.wrap(new SqliteAticDatasetGraph(new File(folder, DATABASE_FILE)));
    }
}
