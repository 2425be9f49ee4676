/*
 * Views an existing dataset's graph as an AticDataset, and wraps its union of named graphs as an
 * AticModel.
 */
package de.dfki.sds.atic.jenatic;

import org.apache.jena.query.Dataset;
import org.apache.jena.sparql.core.DatasetImpl;

public class AticDatasetWrapper extends DatasetImpl implements AticDataset {

    public AticDatasetWrapper(Dataset dataset) {
        // Shares the given dataset's DatasetGraph instead of copying it.
        super(dataset.asDatasetGraph());
    }

    @Override
    public AticModel getAticUnionModel() {
        // Builds a new wrapper on each call.
        return new AticModelWrapper(getUnionModel());
    }
}
