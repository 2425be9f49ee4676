/*
 * Registers two functions under versions 1.0 and 2.0 on one local service, then starts three jobs
 * in turn, each asking for one version, and prints each job's final info as pretty JSON. Each wait
 * finishes before the next job starts. Both functions ignore their job context and return a single
 * msg entry.
 */
package de.dfki.sds.servicia.examples.simple;

import de.dfki.sds.servicia.api.DataContainer;
import de.dfki.sds.servicia.api.JobContext;
import de.dfki.sds.servicia.api.MutableServiciaOptions;
import de.dfki.sds.servicia.api.ServiciaApi;
import de.dfki.sds.servicia.api.ServiciaDef;
import de.dfki.sds.servicia.api.ServiciaOptions;
import de.dfki.sds.servicia.pub.Pub;
import de.dfki.sds.servicia.waiter.ServiciaJobWaiter;

import java.io.Serializable;

public class MultiVersionServicia {
  public static void main(String[] args) throws Exception {
    // Each function is tagged with a version string, and the options below choose among them by
    // the same strings.
    ServiciaApi service = Pub.localServicia("versions", 
            Pub.versionedFn("1.0", (ServiciaDef.ServiceFn & Serializable) MultiVersionServicia::work_v1),
            Pub.versionedFn("2.0", (ServiciaDef.ServiceFn & Serializable) MultiVersionServicia::work_v2));
    
    MutableServiciaOptions options = ServiciaOptions.create().setVersion("1.0");
    ServiciaJobWaiter job = Pub.kickstart(service, options);
    System.out.println(job.waitForFinalJobInfo().asPrettyJson());
    
    options = ServiciaOptions.create().setVersion("2.0");
    job = Pub.kickstart(service, options);
    System.out.println(job.waitForFinalJobInfo().asPrettyJson());
    
    // No function is tagged 3.0, so this run shows how the service reports a request for an
    // unregistered version.
    options = ServiciaOptions.create().setVersion("3.0");
    job = Pub.kickstart(service, options);
    System.out.println(job.waitForFinalJobInfo().asPrettyJson());
  }
  
  static DataContainer work_v1(JobContext ctxt) throws Exception {
    return DataContainer.withData("msg", "I am version 1.0");
  }

  static DataContainer work_v2(JobContext ctxt) {
    return DataContainer.withData("msg", "I am an advanced prototype");
  }
}
