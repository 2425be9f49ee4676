/*
 * Runs Trial.main with System.out swapped for an in-memory UTF-8 stream, restoring it in finally.
 * It then parses the last printed JSON array of operations and checks that the ping completed with
 * result "pong" and two log lines.
 */
package de.dfki.sds.servicia.addon;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class TrialTest {

  @Test
  void trialRunsPingThroughManager() throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream stdout = System.out;
    System.setOut(new PrintStream(out, true, "UTF-8"));
    try {
      Trial.main(new String[0]);
    } finally {
      System.setOut(stdout);
    }
    String printed = out.toString("UTF-8");
    // the last of the five polls
    JSONObject op = new JSONArray(printed.substring(printed.lastIndexOf("[{"))).getJSONObject(0);
    assertEquals("COMPLETED", op.getString("state"));
    assertEquals("pong", op.getString("result"));
    assertEquals(2, op.getJSONArray("log").length());
  }
}
