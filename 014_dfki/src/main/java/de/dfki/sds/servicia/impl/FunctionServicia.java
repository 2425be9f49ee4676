package de.dfki.sds.servicia.impl;

import de.dfki.sds.servicia.api.ServiciaDef;

/**
 * Ein Service der auf Basis einer (HighLevel) Functional Operation Anfrage bearbeitet. Anstelle weiterer Infos als den eigentlichen Funktionsparameter.
 */
public class FunctionServicia extends Servicia {
	

	/**
	 * Name, version and manpage are read from the lambda's method annotations.
	 */
	public FunctionServicia(ServiciaDef.ServiceFn serviceFn) {
		super(ServiciaDef.fromFn(serviceFn));
	}

	public FunctionServicia(String name, ServiciaDef.ServiceFn fn) {
		super(ServiciaDef.fromFn(name, null, fn));
	}
	public FunctionServicia(String name, String version, ServiciaDef.ServiceFn fn) {
		super(ServiciaDef.fromFn(name, version, fn));
	}
	
	/**
	 * Skips annotation lookup. The version and manpage are used exactly as given, with no
	 * defaults.
	 */
	public FunctionServicia(String name, String version, ServiciaDef.ServiceFn fn, ServiciaDef.Manpage manpage) {
		super(name, new ServiciaDef.VersionedFn(version, fn, manpage));
	}
	
}
