/*
 * Offers the OBIE service only, backed by OBIETexanaImpl; search, context detection and service
 * registration throw UnsupportedOperationException.
 */
package de.dfki.sds.atic.basic;

import de.dfki.sds.atic.api.Atic;
import de.dfki.sds.atic.api.AticService;
import de.dfki.sds.atic.api.AticServices;
import de.dfki.sds.atic.api.OBIE;
import de.dfki.sds.atic.api.Search;

/**
 * Default implementation that only provides the OBIE service.
 *
 */
public class AticServicesImpl implements AticServices {

    private Atic atic;
    private OBIE obie;

    public AticServicesImpl(Atic atic) {
        this.atic = atic;
        this.obie = new OBIETexanaImpl(atic);
        // Reindexing runs during construction, which AticBasicImpl performs before it assigns its
        // note store and chat store, so those accessors still return null at this point.
        this.obie.reindex();
    }

    @Override
    public OBIE obie() {
        return obie;
    }

    public Search search() {
        throw new UnsupportedOperationException("search is not implemented");
    }

    public Object contextDetection() {
        throw new UnsupportedOperationException("contextDetection is not implemented");
    }

    public void registerService(String uri, AticService service) {
        throw new UnsupportedOperationException("registerService is not implemented");
    }

    public AticService getService(String uri) {
        throw new UnsupportedOperationException("getService is not implemented");
    }

    public void unregisterService(String uri) {
        throw new UnsupportedOperationException("unregisterService is not implemented");
    }
}
