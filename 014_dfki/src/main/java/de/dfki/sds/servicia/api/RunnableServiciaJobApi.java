package de.dfki.sds.servicia.api;

import java.util.concurrent.Callable;

/**
 * A job that an executor can run.
 */
public interface RunnableServiciaJobApi extends ServiciaJobApi, Callable<DataContainer> {

}
