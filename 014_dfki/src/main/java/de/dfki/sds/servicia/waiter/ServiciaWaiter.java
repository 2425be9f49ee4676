/*
 * Shared by job and pipeline waiters: result access, stopping, and a finished check.
 */
package de.dfki.sds.servicia.waiter;

import de.dfki.sds.servicia.api.DataContainer;

public interface ServiciaWaiter {
	
	WaiterOptions getWaiterOptions();
	
	DataContainer getFinalResult();
	DataContainer waitForFinalResult();
	void requestStop();
	boolean isFinished();
}
