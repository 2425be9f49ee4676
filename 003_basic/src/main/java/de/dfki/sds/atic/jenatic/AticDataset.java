package de.dfki.sds.atic.jenatic;

import org.apache.jena.query.Dataset;

/**
 * A dataset of ATIC with a view on the union of its named graphs.
 */
public interface AticDataset extends Dataset {

    AticModel getAticUnionModel();
}
