/*
 * Adds job info access to a waiter: the latest polled snapshot, or the final one.
 */
package de.dfki.sds.servicia.waiter;

import de.dfki.sds.servicia.api.ServiciaJobInfo;

public interface ServiciaJobWaiter extends ServiciaWaiter {
	
	ServiciaJobInfo getFinalJobInfo();
	ServiciaJobInfo getCurrentJobInfo();
	
	ServiciaJobInfo waitForFinalJobInfo();
}
