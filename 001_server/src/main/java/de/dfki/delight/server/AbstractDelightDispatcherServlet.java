/*
 * A servlet that builds a DelightBackend once in init() and then answers every request from it.
 * The two transient fields set in init() are read by service(): the backend and the same-origin
 * flag. A request path names a handler and an optional method. A known handler with no method gets
 * its documentation page. A method the router offers is counted in the handler's statistics and
 * invoked through the router, and its result is written back as the response body. Anything else
 * gets a 404. destroy() hands the handlers back to the backend for their cleanup.
 */
package de.dfki.delight.server;

import de.dfki.delight.DelightConfig;
import de.dfki.delight.DelightConfigBuilder;
import de.dfki.delight.DelightConfigFinder;
import de.dfki.delight.DelightException;
import de.dfki.delight.di.Bindings;
import de.dfki.delight.server.util.InitFunction;
import de.dfki.sds.sparkdelight.documentation.HandlerDocumentation;
import de.dfki.sds.sparkdelight.methods.JsonMethodCallRouter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import spark.Request;
import spark.RequestResponseFactory;
import spark.Response;

/**
 * Serves the handlers of a {@link DelightBackend}: /&lt;handler&gt;/&lt;method&gt;?param=value calls a
 * public method of the handler (GET or POST, parameters by name), /&lt;handler&gt; shows its
 * documentation page. Subclasses give the handlers through {@link #getBackendInitializer()}.
 */
public abstract class AbstractDelightDispatcherServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;

    /**
     * Set only by init(), so service() and destroy() must not run before it. Because the field is
     * transient it is not serialized with the servlet.
     */
    private transient DelightBackend backend;
    private transient boolean strictSameOriginPolicy;

    /**
     * The default does nothing. A subclass overrides this to register things on the backend before
     * getBackendInitializer() runs.
     */
    protected Bindings doCustomBindings() {
        return binder -> {};
    }

    protected DelightConfigBuilder getDelightConfigBuilder() throws DelightException {
        return DelightConfigFinder.getDefaultConfigBuilder();
    }

    /**
     * Override this to supply a finished config directly instead of going through the builder.
     */
    protected DelightConfig getDelightConfig() throws DelightException {
        return getDelightConfigBuilder().build();
    }

    public abstract InitFunction<DelightBackend> getBackendInitializer();

    @Override
    public void init() throws ServletException {
        try {
            DelightConfig config = getDelightConfig();
            // An unreadable value throws DelightException unless config problems are ignored.
            // Inside init() that becomes a ServletException, and the backend is never created.
            strictSameOriginPolicy = config.getBooleanOption("STRICT_SAME_ORIGIN_POLICY", true);
            backend = new DelightBackend(config);
            // Bindings run first, so the initializer can already rely on them.
            doCustomBindings().configure(backend);
            InitFunction<DelightBackend> initializer = getBackendInitializer();
            // With a null initializer no handlers are added, and every request is answered with
            // 404.
            if (initializer != null) {
                initializer.init(backend);
            }
        }
        catch (Exception e) {
            throw new ServletException("Initializing the delight backend failed", e);
        }
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        if (!strictSameOriginPolicy) {
            resp.setHeader("Access-Control-Allow-Origin", "*");
        }
        // Slashes are trimmed from both ends. For example, "/search/find/" becomes "search/find",
        // which splits at index 6 into handler "search" and method "find". "/search" leaves the
        // method empty, so the documentation page is shown. For "a/b/c" the method part is "b/c".
        // A Java method name cannot contain '/', so that path always gets 404.
        String path = req.getPathInfo() == null ? "" : req.getPathInfo().replaceAll("^/+|/+$", "");
        int slash = path.indexOf('/');
        String handlerName = slash < 0 ? path : path.substring(0, slash);
        String methodName = slash < 0 ? "" : path.substring(slash + 1);

        Object handler = backend.getHandler(handlerName);
        // only the methods the router offers are served, as in the Spark host
        if (handler == null || (!methodName.isEmpty() && JsonMethodCallRouter.getAvailableMethodsOfHandler(handler)
                .stream().noneMatch(method -> method.getName().equals(methodName)))) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND, "No handler method at " + req.getRequestURI());
            return;
        }

        Request sparkRequest = RequestResponseFactory.create(req);
        Response sparkResponse = RequestResponseFactory.create(resp);
        Object result;
        if (methodName.isEmpty()) {
            result = HandlerDocumentation.createDocumentation(handler, sparkRequest, sparkResponse);
        }
        else {
            // Only method calls are counted, not documentation pages. addHandlerByClass always
            // stores the statistics together with the handler, so they exist for any handler found
            // above.
            backend.getInvocationStats(handlerName).countAndLogRequest(req);
            result = JsonMethodCallRouter.handleMethodInvocation(handler, methodName, sparkRequest, sparkResponse);
        }

        // An InputStream result is copied to the response and then closed. Any other non-null
        // result is sent as the UTF-8 bytes of its toString(). A null result leaves the body
        // empty.
        try (OutputStream out = resp.getOutputStream()) {
            if (result instanceof InputStream in) {
                try (in) {
                    in.transferTo(out);
                }
            }
            else if (result != null) {
                out.write(result.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    /**
     * Runs the @PreDestroy methods of the handlers.
     */
    @Override
    public void destroy() {
        // The backend is null when init() failed before creating it.
        if (backend != null) {
            backend.close();
        }
    }
}
