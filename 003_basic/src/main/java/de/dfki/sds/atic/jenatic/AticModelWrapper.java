package de.dfki.sds.atic.jenatic;

import java.util.function.Supplier;

import org.apache.jena.graph.TransactionHandler;
import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.impl.ModelCom;

/**
 * Wraps a model and shares its graph. Work runs in the graph's transaction when the graph
 * supports transactions (e.g. TDB2); a call made inside a running transaction joins it.
 */
public class AticModelWrapper extends ModelCom implements AticModel {

    public AticModelWrapper(Model model) {
        super(model.getGraph());
    }

    @Override
    public void executeInTxn(Runnable action) {
        calculateInTxn(() -> {
            action.run();
            return null;
        });
    }

    @Override
    public <T> T calculateInTxn(Supplier<T> action) {
        TransactionHandler th = getGraph().getTransactionHandler();
        if (th.transactionsSupported()) {
            return th.calculate(action);
        }
        return action.get();
    }

    @Override
    public Fragment createFragment(String uri) {
        return new Fragment(uri, this);
    }
}
