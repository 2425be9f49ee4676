/*
 * Exposes a job manager over HTTP through Javalin, so clients can list the registered services,
 * start jobs, inspect them, cancel them and wait for them. start builds the manager, registers
 * DummyService, lets the constructor add the routes and only then starts listening. Every handler
 * works through the one shared manager field and writes a JSON, plain-text or empty body. Most
 * per-job handlers turn any RuntimeException from the manager into a 404 JSON error naming the id,
 * while postJob reports failures as 400 or 500.
 */
package de.dfki.sds.servicia.javalin;

import de.dfki.sds.servicia.addon.DummyService;
import de.dfki.sds.servicia.addon.LROManager;
import de.dfki.sds.servicia.addon.LongRunningOperation;

import io.javalin.Javalin;
import io.javalin.http.Context;
import io.javalin.http.HttpStatus;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServiciaServer {

    /**
     * Set once in the constructor and read by every route handler.
     */
    private LROManager manager;
    /**
     * Default for the job-list size and for the number of log lines from the log route.
     */
    private static final int LIMIT_DEFAULT = 100;
    /**
     * Default log lines per job in info responses; the state and wait routes always use it.
     */
    private static final int LOG_LIMIT_DEFAULT = 5;
    private static final int PORT_DEFAULT = 7070;

    public ServiciaServer(Javalin app, LROManager manager) {
        // The field is assigned before initRoutes, so the handlers registered there see the
        // manager.
        this.manager = manager;
        initRoutes(app);
    }

    public static void main(String[] args) {
        // A null host listens on all interfaces, on port 7070.
        start(null, PORT_DEFAULT);
    }

    /**
     * Serves the operation classes of the tree; a null host listens on all interfaces.
     */
    static Javalin start(String host, int port) {
        LROManager manager = new LROManager();
        // In start, DummyService is the only class registered, so the registry holds just that
        // service.
        manager.register(DummyService.class);
        Javalin app = Javalin.create();
        new ServiciaServer(app, manager);
        return app.start(host, port);
    }

    private void initRoutes(Javalin app) {
        // Each path maps to one handler method; the {id} segment is read back with pathParam.
        app.get("/registry", this::getRegistry);
        app.post("/job", this::postJob);
        app.get("/job", this::getJobs);
        app.get("/job/{id}", this::getJobInstance);
        app.get("/job/{id}/state", this::getJobInstanceState);
        app.get("/job/{id}/log", this::getJobInstanceLog);
        app.get("/job/{id}/error", this::getJobInstanceError);
        app.get("/job/{id}/result", this::getJobInstanceResult);
        app.post("/job/{id}/cancel", this::postJobCancel);
        app.post("/job/{id}/wait", this::postJobWait);
    }

    private void getRegistry(Context ctx) {
        ctx.contentType("application/json").result(manager.getRegistry().toString(2));
    }

    private void postJob(Context ctx) {
        try {
            JSONObject body = new JSONObject(ctx.body());
            // getString throws a JSONException, a RuntimeException, when "service" is absent, so
            // the request ends as 400.
            String service = body.getString("service");
            // A missing version defaults to "0.1.0".
            String version = body.optString("version", "0.1.0");

            JSONObject bodyHeaders = body.optJSONObject("headers");
            Map<String, Object> headers = bodyHeaders != null ? bodyHeaders.toMap() : new HashMap<>();
            // Request headers whose names start with "servicia-" in any case are merged in. For
            // example, body headers {"Servicia-Trace":"a"} with the HTTP header Servicia-Trace: b
            // end up as "b".
            for (String header : ctx.headerMap().keySet()) {
                if (header.toLowerCase().startsWith("servicia-")) {
                    headers.put(header, ctx.header(header));
                }
            }

            // Headers go to the manager as null only when the body had no headers object and no
            // servicia- header arrived. A body with "headers": {} still passes an empty
            // JSONObject.
            LongRunningOperation op = manager.start(service, version,
                    body.optJSONObject("input"), body.optJSONObject("output"), 
                    body.optJSONObject("config"), bodyHeaders == null && headers.isEmpty() ? null : new JSONObject(headers));

            // The response is 201 with a Location header and a JSON body holding the new id.
            ctx.status(HttpStatus.CREATED);
            ctx.header("Location", "/job/" + op.getId());
            ctx.contentType("application/json").result(new JSONObject().put("id", op.getId()).toString());

        } catch (RuntimeException e) {
            ctx.status(HttpStatus.BAD_REQUEST);
            ctx.contentType("application/json").result(new JSONObject().put("error", "Failed to start job: " + e.getMessage()).toString());
        } catch (Exception e) {
            ctx.status(HttpStatus.INTERNAL_SERVER_ERROR);
            ctx.contentType("application/json").result(new JSONObject().put("error", "Failed to start job: " + e.getMessage()).toString(4));
        }
    }

    private void getJobs(Context ctx) {
        int limit = ctx.queryParam("limit") != null
                ? Integer.parseInt(ctx.queryParam("limit")) : LIMIT_DEFAULT;
        int logLimit = ctx.queryParam("log-limit") != null
                ? Integer.parseInt(ctx.queryParam("log-limit")) : LOG_LIMIT_DEFAULT;

        JSONObject result = new JSONObject();
        // A null id asks the manager for all jobs, up to limit, each with at most logLimit log
        // lines.
        result.put("jobs", manager.getOperationInfo(null, limit, logLimit));
        // The limits actually used are echoed back next to the job list.
        result.put("limit", limit);
        result.put("log_limit", logLimit);
        ctx.contentType("application/json").result(result.toString(4));
    }

    private void getJobInstance(Context ctx) {
        String id = ctx.pathParam("id");
        int logLimit = ctx.queryParam("log-limit") != null
                ? Integer.parseInt(ctx.queryParam("log-limit")) : LOG_LIMIT_DEFAULT;

        try {
            // For a single job the limit argument is null, and only logLimit applies.
            Object obj = manager.getOperationInfo(id, null, logLimit);
            ctx.contentType("application/json").result(obj.toString());
        } catch (RuntimeException e) {
            ctx.status(HttpStatus.NOT_FOUND);
            ctx.contentType("application/json").result(new JSONObject().put("error", "Job " + id + " not found").toString(4));
        }
    }

    private void getJobInstanceState(Context ctx) {
        String id = ctx.pathParam("id");

        try {
            // The cast assumes a single-job lookup returns a JSONObject; only its "state" field is
            // sent back.
            JSONObject full = (JSONObject) manager.getOperationInfo(id, null, LOG_LIMIT_DEFAULT);
            // The state goes out as a bare string, with no content type set here.
            ctx.result(full.getString("state"));
        } catch (RuntimeException e) {
            ctx.status(HttpStatus.NOT_FOUND);
            ctx.contentType("application/json").result(new JSONObject().put("error", "Job " + id + " not found").toString(4));
        }
    }

    private void getJobInstanceLog(Context ctx) {
        String id = ctx.pathParam("id");
        int limit = ctx.queryParam("limit") != null
                ? Integer.parseInt(ctx.queryParam("limit")) : LIMIT_DEFAULT;

        try {
            ctx.contentType("text/plain");
            // Returns up to limit log lines, 100 by default, as plain text.
            ctx.result(manager.getLogs(id, limit));
        } catch (RuntimeException e) {
            ctx.status(HttpStatus.NOT_FOUND);
            ctx.contentType("application/json").result(new JSONObject().put("error", "Job " + id + " not found").toString(4));
        }
    }

    private void getJobInstanceError(Context ctx) {
        String id = ctx.pathParam("id");

        try {
            ctx.contentType("text/plain");
            // A job without error gives an empty body.
            ctx.result(Objects.toString(manager.getError(id), ""));
        } catch (RuntimeException e) {
            ctx.status(HttpStatus.NOT_FOUND);
            ctx.contentType("application/json").result(new JSONObject().put("error", "Job " + id + " not found").toString(4));
        }
    }

    private void getJobInstanceResult(Context ctx) {
        String id = ctx.pathParam("id");

        try {
            ctx.contentType("application/json");
            // The content type is set before the lookup, and the 404 branch sets it again.
            Object result = manager.getResult(id);
            // A null result gives 200 with an empty body. A map, collection or array keeps its
            // content, a string or number becomes a JSON value, and any other object is built
            // from its public getters.
            Object json = JSONObject.wrap(result);
            ctx.result(result == null ? "" : json instanceof JSONObject obj ? obj.toString(4)
                    : json instanceof JSONArray arr ? arr.toString(4) : JSONObject.valueToString(json));
        } catch (RuntimeException e) {
            ctx.status(HttpStatus.NOT_FOUND);
            ctx.contentType("application/json").result(new JSONObject().put("error", "Job " + id + " not found").toString(4));
        }
    }

    private void postJobCancel(Context ctx) {
        String id = ctx.pathParam("id");

        try {
            manager.cancel(id);
            // A successful cancel answers 204 with no body.
            ctx.status(HttpStatus.NO_CONTENT);
        } catch (RuntimeException e) {
            ctx.status(HttpStatus.NOT_FOUND);
            ctx.contentType("application/json").result(new JSONObject().put("error", "Job " + id + " not found").toString(4));
        }
    }

    private void postJobWait(Context ctx) {
        String id = ctx.pathParam("id");

        try {
            // Holds the request until waitFor returns, then reports the job's info with the
            // default log limit.
            manager.waitFor(id, null);

            Object obj = manager.getOperationInfo(id, null, LOG_LIMIT_DEFAULT);
            ctx.contentType("application/json")
                    .result(obj.toString());
        } catch (RuntimeException | InterruptedException e) {
            ctx.status(HttpStatus.NOT_FOUND);
            ctx.contentType("application/json").result(new JSONObject().put("error", "Job " + id + " not found").toString(4));
        }
    }
}
