/*
 * Runs an embedded Jetty server that hosts one dispatcher servlet built from a DelightConfig. The
 * fluent setters only record settings in fields, and start() reads all of them at once to build
 * the thread pool, connector, web context, servlet and filter, so configure before calling
 * start(). The nested servlet passes the recorded config, bindings and init function on to the
 * abstract dispatcher base. waitForShutdown() and stop() work on the server created in start(), so
 * they need start() to have run first.
 */
package de.dfki.delight.server;

import de.dfki.delight.DelightConfig;
import de.dfki.delight.DelightException;
import de.dfki.delight.di.Bindings;
import de.dfki.delight.server.util.InitFunction;

import java.io.IOException;
import java.util.EnumSet;
import java.util.Objects;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.MultipartConfigElement;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.thread.ExecutorThreadPool;
import org.eclipse.jetty.util.thread.ThreadPool;
import org.eclipse.jetty.webapp.WebAppContext;

public class DelightServer {
    /**
     * Sixty seconds in milliseconds, the default for both the async request timeout and the idle
     * time of worker threads.
     */
    private static final int DEFAULT_ASYNC_TIMEOUT = 60 * 1000;

    private DelightConfig delightConfig;
    private String contextPath;
    private String servletPath;
    private int port;
    private Bindings customBindings;
    private InitFunction<DelightBackend> initFn;
    private int fileSizeThreshold;
    private long asyncTimeout;

    private Server server;

    /**
     * Keeps the values it is constructed with and returns them through the base class's hook
     * methods.
     */
    public static final class EmeddedDispatcherServlet extends AbstractDelightDispatcherServlet {
        private static final long serialVersionUID = -2546572848049762020L;

        private final DelightConfig delightConfig;
        private final InitFunction<DelightBackend> backendConfFn;
        private final Bindings customBindings;

        public EmeddedDispatcherServlet(DelightConfig cfg, Bindings customBindings, InitFunction<DelightBackend> backendConfFn) {
            this.delightConfig = cfg;
            this.backendConfFn = backendConfFn;
            this.customBindings = customBindings;
        }

        @Override
        protected Bindings doCustomBindings() {
            // A missing bindings value becomes a lambda that binds nothing, so the base class
            // never receives null.
            if (customBindings == null) {
                return binder -> {};
            }
            return customBindings;
        }

        @Override
        protected DelightConfig getDelightConfig() throws DelightException {
            return delightConfig;
        }

        @Override
        public InitFunction<DelightBackend> getBackendInitializer() {
            return backendConfFn;
        }
    };

    public DelightServer(DelightConfig cfg) {
        Objects.requireNonNull(cfg, "Delight config must not be null");
        this.delightConfig = cfg;
        this.contextPath = "/";
        this.servletPath = "";
        this.port = 8080;
        // 10 MiB (10,485,760 bytes), the default size above which multipart parts are buffered to
        // disk.
        this.fileSizeThreshold = 1024 * 1024 * 10;
        this.asyncTimeout = DEFAULT_ASYNC_TIMEOUT;
    }

    public DelightServer contextPath(String webContextPath) {
        this.contextPath = webContextPath;
        return this;
    }

    public DelightServer dispatcherServletPath(String servletPath) {
        if (servletPath != null && servletPath.endsWith("/")) {
            servletPath = servletPath.substring(0, servletPath.length()-1);
        }
        this.servletPath = servletPath;
        return this;
    }

    public DelightServer port(int serverPort) {
        this.port = serverPort;
        return this;
    }

    public int getPort() {
        return this.port;
    }

    public DelightServer multiPartFileSizeThreshold(int max) {
        this.fileSizeThreshold = max;
        return this;
    }

    public DelightServer customBindings(Bindings customBindings) {
        this.customBindings = customBindings;
        return this;
    }

    public DelightServer init(InitFunction<DelightBackend> initFn) {
        this.initFn = initFn;
        return this;
    }

    public DelightServer asyncTimeout(long timeout, TimeUnit unit) {
        // The timeout is stored in milliseconds, so asyncTimeout(2, TimeUnit.MINUTES) stores
        // 120000.
        this.asyncTimeout = unit.toMillis(timeout);
        return this;
    }

    public <T> DelightServer option(String key, T value) {
        // options are accepted but currently ignored
        return this;
    }

    public void start() throws Exception {
        // Core and maximum sizes are both 256 and the queue is unbounded, so the pool stays at 256
        // threads and queues further tasks instead of growing.
        ThreadPool pool = new ExecutorThreadPool(new ThreadPoolExecutor(256, 256, asyncTimeout, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>()));
        server = new Server(pool);
        ServerConnector connector = new ServerConnector(server);
        connector.setPort(port);
        server.setConnectors(new Connector[] { connector });

        WebAppContext context = new WebAppContext();
        context.setContextPath(contextPath);
        context.setResourceBase(".");
        context.setLogUrlOnStart(true);

        Servlet servlet = new EmeddedDispatcherServlet(this.delightConfig, this.customBindings, this.initFn);
        ServletHolder h = new ServletHolder(servlet);
        h.setAsyncSupported(true);
        // A location of "" and limits of -1 leave file and request size unbounded, and parts
        // larger than fileSizeThreshold go to temporary storage.
        h.getRegistration().setMultipartConfig(new MultipartConfigElement("", -1, -1, fileSizeThreshold));
        // Load-on-startup makes the servlet initialize while the server starts, not on its first
        // request.
        h.getRegistration().setLoadOnStartup(1);
        context.getServletHandler().addServletWithMapping(h, servletPath + "/*");
        // Requests left in async mode by the servlet get the configured async timeout.
        context.addFilter(new FilterHolder(new Filter() {
            @Override
            public void init(FilterConfig filterConfig) {
            }

            @Override
            public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
                // The timeout is set after the chain returns, and only when the servlet left the
                // request in async mode.
                chain.doFilter(request, response);
                if (request.isAsyncStarted()) {
                    request.getAsyncContext().setTimeout(asyncTimeout);
                }
            }

            @Override
            public void destroy() {
            }
        }), servletPath + "/*", EnumSet.of(DispatcherType.REQUEST));

        server.setHandler(context);
        server.start();

        // port 0 lets the OS pick a free port; remember the one actually bound
        if (port == 0) {
            port = server.getURI().getPort();
        }
    }

    public void waitForShutdown() throws InterruptedException {
         // Blocks the calling thread until the server stops, for example after stop() is called
         // from another thread.
         server.join();
    }

    public void stop() throws Exception {
        server.stop();
    }
}
