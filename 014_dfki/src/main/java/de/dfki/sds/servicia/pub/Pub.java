/*
 * Static entry points that build services, registries and pipelines, and start and await jobs on
 * them. Local services wrap a function in a ServiciaApi, while remote ones are REST handles
 * addressed by an endpoint URL and, optionally, a service name. Every kickstart variant starts the
 * job at once through startNewJob and wraps it in a ServiciaDefaultWaiter. runJob and getJobResult
 * build on kickstart and then ask the waiter for the final job info. Only getJobResult turns a
 * failed state into an exception.
 */
package de.dfki.sds.servicia.pub;

import de.dfki.commons.array.Easy;
import de.dfki.commons.throwing.ThrowingFunction;
import de.dfki.sds.servicia.api.DataContainer;
import de.dfki.sds.servicia.api.JobState;
import de.dfki.sds.servicia.api.ServiciaApi;
import de.dfki.sds.servicia.api.ServiciaContainer;
import de.dfki.sds.servicia.api.ServiciaDef;
import de.dfki.sds.servicia.api.ServiciaJobApi;
import de.dfki.sds.servicia.api.ServiciaJobInfo;
import de.dfki.sds.servicia.api.ServiciaOptions;
import de.dfki.sds.servicia.api.ServiciaRegistry;
import de.dfki.sds.servicia.impl.FunctionServicia;
import de.dfki.sds.servicia.impl.PlainFunctionServicia;
import de.dfki.sds.servicia.impl.Servicia;
import de.dfki.sds.servicia.rest.RestServiciaRegistry;
import de.dfki.sds.servicia.rest.ServiciaRestHandle;
import de.dfki.sds.servicia.waiter.ServiciaDefaultWaiter;
import de.dfki.sds.servicia.waiter.ServiciaJobWaiter;
import de.dfki.sds.servicia.waiter.ServiciaPipelineWaiter;

import java.io.Serializable;

public class Pub{

    public static ServiciaRegistry registry(String registryEndpoint){
	return new RestServiciaRegistry(registryEndpoint);
    }

    /**
     * An empty pipeline; add its steps with addService, then kickstart it.
     */
    public static ServiciaPipelineWaiter pipeline(){
	return new ServiciaPipelineWaiter();
    }

    public static ServiciaApi localPlainServicia(String name, ThrowingFunction<ServiciaOptions, DataContainer> workFunction){
	return new PlainFunctionServicia(name, workFunction);
    }

    public static ServiciaApi localPlainServicia(String name, String version, ThrowingFunction<ServiciaOptions, DataContainer> workFunction){
	return new PlainFunctionServicia(name, version, workFunction);
    }

    public static ServiciaApi localServicia(String name, ServiciaDef.ServiceFn workFunction){
	return new FunctionServicia(name, workFunction);
    }

    public static ServiciaApi localServicia(String name, String version, ServiciaDef.ServiceFn workFunction){
	return new FunctionServicia(name, version, workFunction);
    }

    public static ServiciaApi localServicia(String name, String version, ServiciaDef.ServiceFn workFunction, ServiciaDef.Manpage manpage){
	return new FunctionServicia(name, version, workFunction, manpage);
    }

    /**
     * Each VersionedFn pairs a version string with its function and manpage, so one service name
     * can offer several versions. The array goes through Easy.nullToEmpty before it reaches
     * Servicia.
     */
    public static ServiciaApi localServicia(String name, ServiciaDef.VersionedFn... vfns){
	return new Servicia(name,
		Easy.nullToEmpty(vfns));
    }

    /**
     * Adapts a function that takes only options into a ServiceFn by passing it ctxt.getOptions().
     * The intersection cast makes the lambda Serializable, and no manpage is attached.
     */
    public static ServiciaDef.VersionedFn versionedPlainFn(String version, ThrowingFunction<ServiciaOptions, DataContainer> workFunction){
	return new ServiciaDef.VersionedFn(version,
		(ServiciaDef.ServiceFn & Serializable) ctxt -> workFunction.apply(ctxt.getOptions()),
		ServiciaDef.Manpage.NONE);
    }

    public static ServiciaDef.VersionedFn versionedFn(String version, ServiciaDef.ServiceFn serviceFn, ServiciaDef.Manpage manpage){
	return new ServiciaDef.VersionedFn(version, serviceFn, manpage);
    }

    public static ServiciaDef.VersionedFn versionedFn(String version, ServiciaDef.ServiceFn serviceFn){
	return new ServiciaDef.VersionedFn(version, serviceFn, ServiciaDef.Manpage.NONE);
    }

    /**
     * Builds the same unversioned PlainFunctionServicia as localPlainServicia and registers it
     * with the given container.
     */
    public static void addToContainer(ServiciaContainer serviceContainer, String name, ThrowingFunction<ServiciaOptions, DataContainer> workFunction){
	ServiciaApi servicia = new PlainFunctionServicia(name, workFunction);
	serviceContainer.addService(servicia);
    }

    public static ServiciaApi remoteRestServicia(String name, String endpointBaseUrl){
	return  new ServiciaRestHandle(name, endpointBaseUrl);
    }

    public static ServiciaApi remoteRestServicia(String endpointBaseUrl){
	// The handle is created with a null name, so only the endpoint URL identifies the remote
	// service.
	return  new ServiciaRestHandle(null, endpointBaseUrl);
    }

    /**
     * Exceptions from startNewJob propagate, and no waiter is created in that case.
     */
    public static ServiciaJobWaiter kickstart(ServiciaApi servicia, ServiciaOptions options) throws Exception{
	ServiciaJobApi job = servicia.startNewJob(options);
	return new ServiciaDefaultWaiter(job);
    }

    public static ServiciaJobWaiter kickstart(String endpointUrl, ServiciaOptions options) throws Exception{
	ServiciaApi servicia = remoteRestServicia(endpointUrl);
	ServiciaJobApi job = servicia.startNewJob(options);
	return new ServiciaDefaultWaiter(job);
    }

    /**
     * The parameter order here is endpoint then name, while remoteRestServicia takes name then
     * endpoint, so the two are swapped on purpose.
     */
    public static ServiciaJobWaiter kickstart(String endpointUrl, String serviceName, ServiciaOptions options) throws Exception{
	ServiciaApi servicia = remoteRestServicia(serviceName, endpointUrl);
	ServiciaJobApi job = servicia.startNewJob(options);
	return new ServiciaDefaultWaiter(job);
    }

    /**
     * Returns the final info whatever the state, so a failed job comes back as a normal return
     * value and the caller must check getState.
     */
    public static ServiciaJobInfo runJob(ServiciaApi servicia, ServiciaOptions options) throws Exception{
	ServiciaJobWaiter job = kickstart(servicia, options);

	return job.waitForFinalJobInfo();
    }

    /**
     * Same start-and-wait path as runJob, but it hands back only the result container.
     */
    public static DataContainer getJobResult(ServiciaApi servicia, ServiciaOptions options) throws Exception{
	ServiciaJobWaiter job = kickstart(servicia, options);

	ServiciaJobInfo jobInfo = job.waitForFinalJobInfo();
	JobState jobState = jobInfo.getState();
	// A failed state becomes an exception whose message carries the service name and the job's
	// error message. For example, service "ocr" with error "timeout" gives "Servicia service 'ocr'
	// failed with: timeout".
	if(jobState.isFailed()){
	    throw new Exception("Servicia service '"+servicia.getName()+"' failed with: "+jobInfo.getErrorMsg());
	}

	return jobInfo.getResult();
    }
}
