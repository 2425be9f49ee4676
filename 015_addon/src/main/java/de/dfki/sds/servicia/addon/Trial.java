/*
 * Manual run that registers DummyService, starts one ping job and prints the job list as indented
 * JSON five times, one second apart.
 */
package de.dfki.sds.servicia.addon;

import java.lang.reflect.Method;
import java.util.HashMap;

import org.json.JSONArray;

class Trial {

  public static void main(String[] args) throws Exception {
    manager();
  }

  private static void importMethod() throws Exception {
    // Calls the method straight through reflection, without the manager or the helper entries a
    // job would put in the map.
    Method m = LongRunningOperation.importMethod("de.dfki.sds.servicia.addon.DummyService.ping", "1.0.0");
    Object result = m.invoke(null, new HashMap<>());
    System.out.println(result);
  }

  private static void manager() throws Exception {
    LROManager manager = new LROManager();
    manager.register(DummyService.class);
    manager.start("de.dfki.sds.servicia.addon.DummyService.ping", "1.0.0", null, null, null, null);

    for (int i = 0; i < 5; i++) {
      // A null id returns the sorted array of all jobs, each with at most its last 5 log lines.
      Object o = manager.getOperationInfo(null, null, 5);
      JSONArray array = (JSONArray) o;
      System.out.println(array.toString(4));
      Thread.sleep(500 * 2);
    }

  }
}
