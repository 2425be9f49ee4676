/*
 * Keeps handler instances and their invocation statistics in two insertion-ordered maps keyed by
 * the same name. addHandlerByClass fills both maps together. The servlet reads them per request,
 * and close() empties both. Every public method is synchronized on the backend, so servlet threads
 * and shutdown see each map change whole. Handler lifecycle methods are found by annotation
 * through reflection: @PostConstruct runs on creation and @PreDestroy runs on close.
 */
package de.dfki.delight.server;

import de.dfki.delight.DelightConfig;
import de.dfki.delight.DelightException;
import de.dfki.sds.sparkdelight.stats.InvocationStats;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.LoggerFactory;

/**
 * Holds the handlers of a dispatcher servlet by name. Each handler's public methods are served at
 * /&lt;name&gt;/&lt;method&gt;, with one invocation statistics per handler.
 */
public class DelightBackend {
    private final DelightConfig config;
    private final Map<String, Object> handlers = new LinkedHashMap<>();
    private final Map<String, InvocationStats> invocationStats = new LinkedHashMap<>();

    public DelightBackend(DelightConfig config) {
        this.config = config;
    }

    /**
     * Creates the handler with its no-argument constructor and runs its @PostConstruct methods.
     */
    public synchronized void addHandlerByClass(String name, Class<?> handlerClass) throws DelightException {
        Object handler;
        try {
            // Needs a public no-argument constructor. Without one, NoSuchMethodException lands in
            // the second catch below as "cannot be created".
            handler = handlerClass.getConstructor().newInstance();
            invokeAnnotated(handler, PostConstruct.class);
        }
        catch (InvocationTargetException e) {
            // An exception thrown by the constructor or a @PostConstruct method arrives wrapped.
            // Its cause is reported, not the wrapper.
            throw new DelightException("Handler '" + name + "' (" + handlerClass.getName() + ") failed to initialize", e.getCause());
        }
        catch (ReflectiveOperationException e) {
            throw new DelightException("Handler '" + name + "' (" + handlerClass.getName() + ") cannot be created", e);
        }
        // Read again for each handler added. It defaults to 1000 calls between two statistics log
        // entries.
        int logInterval = config.getIntOption("stats.logInterval", 1000);
        // Adding under a name already used replaces the earlier handler and starts new statistics
        // for that name.
        handlers.put(name, handler);
        invocationStats.put(name, new InvocationStats().setLogInterval(logInterval));
    }

    public synchronized Object getHandler(String name) {
        return handlers.get(name);
    }

    public synchronized InvocationStats getInvocationStats(String name) {
        return invocationStats.get(name);
    }

    /**
     * Runs the @PreDestroy methods of all handlers, the last added first, and forgets them.
     */
    public synchronized void close() {
        // The entries are copied so that reversing them leaves the map untouched. Handlers added
        // as A, B, C are destroyed C, B, A.
        List<Map.Entry<String, Object>> entries = new ArrayList<>(handlers.entrySet());
        Collections.reverse(entries);
        for (Map.Entry<String, Object> entry : entries) {
            try {
                invokeAnnotated(entry.getValue(), PreDestroy.class);
            }
            catch (Exception e) {
                // A failing handler is only logged, and the handlers after it still get their
                // @PreDestroy call.
                LoggerFactory.getLogger(DelightBackend.class).error("Error while destroying handler '{}'", entry.getKey(), e);
            }
        }
        // After this, getHandler returns null for every name, so the servlet answers 404.
        handlers.clear();
        invocationStats.clear();
    }

    private static void invokeAnnotated(Object handler, Class<? extends Annotation> annotation) throws ReflectiveOperationException {
        // getMethods() yields only public methods, inherited ones included, in no fixed order.
        // Several annotated methods therefore run in no set sequence, and annotated methods that
        // take parameters are skipped.
        for (Method method : handler.getClass().getMethods()) {
            if (method.isAnnotationPresent(annotation) && method.getParameterCount() == 0) {
                method.invoke(handler);
            }
        }
    }
}
