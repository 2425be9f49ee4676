/*
 * Exercises the job server's HTTP routes end to end. Each test starts a server on a port the
 * system picks and records it through serve, then drives it with one shared HttpClient. startJob
 * posts a service and version, checks the 201 reply and its Location header, and returns the new
 * job id. The later wait, state, result, log, error and cancel calls all use that id. The app and
 * base fields are set by serve, so serve must run before any request helper, and stop shuts the
 * app down after every test.
 */
package de.dfki.sds.servicia.javalin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dfki.sds.servicia.addon.LROManager;

import io.javalin.Javalin;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ServiciaServerTest {

  /**
   * Fully qualified operation name of the default server's operation; the registry test expects it
   * as the only service, at version 1.0.0.
   */
  private static final String PING = "de.dfki.sds.servicia.addon.DummyService.ping";

  private final HttpClient http = HttpClient.newHttpClient();
  private Javalin app;
  private String base;

  private void serve(Javalin started) {
    app = started;
    // app.port() gives the port actually bound, so a start on port 0 still yields a usable base
    // URL.
    base = "http://127.0.0.1:" + app.port();
  }

  @AfterEach
  void stop() {
    // Runs after every test and relies on serve having set app.
    app.stop();
  }

  private HttpResponse<String> get(String path) throws Exception {
    // Sends a GET and reads the whole body as text; error statuses such as 404 come back as
    // ordinary responses, not exceptions.
    return http.send(HttpRequest.newBuilder(URI.create(base + path)).build(), HttpResponse.BodyHandlers.ofString());
  }

  private HttpResponse<String> post(String path, String body) throws Exception {
    return http.send(HttpRequest.newBuilder(URI.create(base + path)).POST(HttpRequest.BodyPublishers.ofString(body)).build(),
            HttpResponse.BodyHandlers.ofString());
  }

  private String startJob(String service, String version) throws Exception {
    HttpResponse<String> created = post("/job", new JSONObject().put("service", service).put("version", version).toString());
    assertEquals(201, created.statusCode());
    String id = new JSONObject(created.body()).getString("id");
    // The Location header must point at /job/ plus the id from the body; for example id abc gives
    // /job/abc.
    assertEquals("/job/" + id, created.headers().firstValue("Location").orElseThrow());
    return id;
  }

  @Test
  void registryListsPing() throws Exception {
    // Port 0 lets the system pick a free port.
    serve(ServiciaServer.start("127.0.0.1", 0));
    JSONObject registry = new JSONObject(get("/registry").body());
    assertEquals(1, registry.getInt("count"));
    assertEquals(PING, registry.getJSONArray("services").getJSONObject(0).getString("service"));
    assertEquals("1.0.0", registry.getJSONArray("services").getJSONObject(0).getString("version"));
  }

  @Test
  void pingJobRunsThroughAllRoutes() throws Exception {
    serve(ServiciaServer.start("127.0.0.1", 0));
    String id = startJob(PING, "1.0.0");
    // An unknown service name is refused with 400 instead of creating a job.
    assertEquals(400, post("/job", "{\"service\": \"no.such.Service.op\"}").statusCode());

    // Waiting first means the state, result and log reads below see a finished job.
    JSONObject waited = new JSONObject(post("/job/" + id + "/wait", "").body());
    assertEquals("COMPLETED", waited.getString("state"));
    assertEquals("COMPLETED", get("/job/" + id + "/state").body());
    assertEquals("pong", new JSONObject(get("/job/" + id).body()).getString("result"));
    // The result route answers with JSON, so a string result comes back quoted, while the job
    // object carries it as a plain field.
    assertEquals("\"pong\"", get("/job/" + id + "/result").body());
    // Log lines are joined by CRLF; the ping operation writes two INFO entries, and limit=1 below
    // keeps only the last one, test 2.
    String[] log = get("/job/" + id + "/log?limit=5").body().split("\r\n");
    assertEquals(2, log.length);
    assertTrue(log[0].endsWith("| INFO | test 1") && log[1].endsWith("| INFO | test 2"));
    assertTrue(get("/job/" + id + "/log?limit=1").body().endsWith("test 2"));
    HttpResponse<String> error = get("/job/" + id + "/error");
    assertEquals(200, error.statusCode());
    // A job without an error answers 200 with an empty body, not 404.
    assertEquals("", error.body());
    JSONArray jobs = new JSONObject(get("/job").body()).getJSONArray("jobs");
    assertEquals(id, jobs.getJSONObject(0).getString("id"));

    // Cancelling a job that has already completed still answers 204 and appends a cancellation
    // line to its log.
    assertEquals(204, post("/job/" + id + "/cancel", "").statusCode());
    assertTrue(get("/job/" + id + "/log").body().endsWith("Cancellation requested."));
    // An unknown job id gives 404.
    assertEquals(404, get("/job/unknown/state").statusCode());
  }

  @Test
  void mapResultAndFailedJob() throws Exception {
    // Builds the server by hand around its own manager so that TestOperations can be registered
    // before the start.
    LROManager manager = new LROManager();
    manager.register(TestOperations.class);
    Javalin javalin = Javalin.create();
    new ServiciaServer(javalin, manager);
    serve(javalin.start("127.0.0.1", 0));
    String ops = TestOperations.class.getName();

    // The service name is the class name plus the operation name without its version suffix; map
    // is registered at 0.1.0.
    String mapJob = startJob(ops + ".map", "0.1.0");
    post("/job/" + mapJob + "/wait", "");
    assertEquals(42, new JSONObject(get("/job/" + mapJob + "/result").body()).getInt("answer"));

    // servicia- request headers reach the operation beside the body's headers
    HttpResponse<String> created = http.send(HttpRequest.newBuilder(URI.create(base + "/job")).header("Servicia-User", "ann")
            .POST(HttpRequest.BodyPublishers.ofString("{\"service\": \"" + ops + ".headers\", \"headers\": {\"lang\": \"de\"}}")).build(),
            HttpResponse.BodyHandlers.ofString());
    String headersJob = new JSONObject(created.body()).getString("id");
    post("/job/" + headersJob + "/wait", "");
    JSONObject headers = new JSONObject(get("/job/" + headersJob + "/result").body());
    assertEquals("de", headers.getString("lang"));
    // Servicia-User comes from the HTTP request header and lang from the body's headers object;
    // the operation sees both in one map.
    assertEquals("ann", headers.getString("Servicia-User"));

    String failJob = startJob(ops + ".fail", "0.1.0");
    post("/job/" + failJob + "/wait", "");
    assertEquals("FAILED", get("/job/" + failJob + "/state").body());
    // The error route carries the message of the exception the operation threw.
    assertTrue(get("/job/" + failJob + "/error").body().contains("broken on purpose"));
  }
}
