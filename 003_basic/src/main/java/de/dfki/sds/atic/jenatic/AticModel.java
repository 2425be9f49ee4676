package de.dfki.sds.atic.jenatic;

import java.util.function.Supplier;

import org.apache.jena.rdf.model.Model;

/**
 * A Jena model of ATIC that runs work inside the transaction of its graph, if the graph has one.
 */
public interface AticModel extends Model {

    void executeInTxn(Runnable action);

    <T> T calculateInTxn(Supplier<T> action);

    Fragment createFragment(String uri);
}
