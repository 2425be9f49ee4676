/*
 * Writable counterpart of ServiciaOptions: setters return the options for chaining, input(),
 * output() and config() give the sections as mutable containers, and putCustom adds an in-process
 * option.
 */
package de.dfki.sds.servicia.api;

public interface MutableServiciaOptions extends ServiciaOptions {

	MutableServiciaOptions setService(String serviceName);

	MutableServiciaOptions setVersion(String version);

	MutableDataContainer input();

	MutableDataContainer output();

	MutableDataContainer config();

	MutableServiciaOptions setInput(DataContainer c);

	MutableServiciaOptions setOutput(DataContainer c);

	MutableServiciaOptions setConfig(DataContainer c);

	MutableServiciaOptions putCustom(String key, Object value);
}
