/*
 * Serves every request path through the inherited dispatcher, registering MultiNamedEntityLinker
 * as the handler named "ner" and adjusting the configuration built by the superclass.
 */
package de.dfki.sds.lodex.service;

import de.dfki.delight.DelightConfigBuilder;
import de.dfki.delight.DelightException;
import de.dfki.delight.server.AbstractDelightDispatcherServlet;
import de.dfki.delight.server.DelightBackend;
import de.dfki.delight.server.util.InitFunction;
import de.dfki.sds.lodex.MultiNamedEntityLinker;

import javax.servlet.annotation.MultipartConfig;
import javax.servlet.annotation.WebServlet;

@WebServlet(urlPatterns = {"/*", ""}, loadOnStartup = 1, asyncSupported = true)
@MultipartConfig(fileSizeThreshold = 1024 * 1024 * 10)
public class LodexServlet extends AbstractDelightDispatcherServlet {
    private static final long serialVersionUID = 5382926745647735832L;

    public InitFunction<DelightBackend> getBackendInitializer() {
        return backend -> {
            backend.addHandlerByClass("ner", MultiNamedEntityLinker.class);
        };
    }

    @Override
    protected DelightConfigBuilder getDelightConfigBuilder() throws DelightException {
        // Starts from the superclass builder, so its settings stay unless overridden here.
        return super.getDelightConfigBuilder().setOption("STRICT_SAME_ORIGIN_POLICY", false).setOption("stats.logInterval", 500).ignoreConfigProblems(true).usePresentFeatures(true);
    }

}
