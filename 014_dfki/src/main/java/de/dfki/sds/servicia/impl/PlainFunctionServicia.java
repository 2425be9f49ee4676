package de.dfki.sds.servicia.impl;

import de.dfki.commons.throwing.ThrowingFunction;
import de.dfki.sds.servicia.api.DataContainer;
import de.dfki.sds.servicia.api.ServiciaDef;
import de.dfki.sds.servicia.api.ServiciaOptions;

import java.io.Serializable;

/**
 * Ein Service, der auf Basis einer eine Funktion arbeitet, die nur die Config entgegennimmt und sonst nichtsw.
 */
@SuppressWarnings("serial")
public class PlainFunctionServicia extends Servicia {


	public PlainFunctionServicia(String name, ThrowingFunction<ServiciaOptions, DataContainer> workFunction) {
		// With no version given, the service matches any version.
		this(name, ServiciaDef.NO_VERSION, workFunction);
	}
	public PlainFunctionServicia(String name, String version, ThrowingFunction<ServiciaOptions, DataContainer> workFunction) {
		// The work function sees only ctxt.getOptions(). The cast makes the lambda Serializable,
		// and Manpage.NONE means no annotations are read.
		super(name, version, (ServiciaDef.ServiceFn & Serializable)ctxt -> workFunction.apply(ctxt.getOptions()), ServiciaDef.Manpage.NONE);
	}

}
