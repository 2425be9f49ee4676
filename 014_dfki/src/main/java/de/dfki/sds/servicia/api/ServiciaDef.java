/*
 * Describes a service as a name plus a list of versioned functions, each pairing a version string,
 * a ServiceFn and a Manpage. The fromFn factories build that description from a function. They
 * resolve its backing Method, read its OperationInfo, Input, Output and Config annotations, and
 * then apply forced overrides and fallbacks. Definitions made by fromFn always hold exactly one
 * VersionedFn.
 */
package de.dfki.sds.servicia.api;

import de.dfki.commons.array.Easy;
import de.dfki.commons.reflection.LambdaMethodFinder;
import de.dfki.sds.servicia.addon.Config;
import de.dfki.sds.servicia.addon.Input;
import de.dfki.sds.servicia.addon.OperationInfo;
import de.dfki.sds.servicia.addon.Output;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class ServiciaDef {
	
	public static final String NO_VERSION = "none";
	
	@FunctionalInterface
	public interface ServiceFn extends LambdaMethodFinder {
		public DataContainer doWork(JobContext jobCtxt) throws Exception; 
	}
	
	public static record Manpage(String info, Map<String,String> input, Map<String,String> output, Map<String,String> config) {

		/**
		 * Sentinel for no manpage. isMissing compares by reference, so a record with equal content
		 * built elsewhere does not count as missing.
		 */
		public static final Manpage NONE = new Manpage("Description: n/a", Collections.emptyMap(), Collections.emptyMap(), Collections.emptyMap());
		
		public Manpage(String info) {
			this(info, Collections.emptyMap(), Collections.emptyMap(), Collections.emptyMap());
		}
		/**
		 * Converts the annotation arrays into name-to-description maps, and a null array becomes
		 * an empty map.
		 */
		public Manpage(String info, Input[] input, Output[] output, Config[] config) {
			this(info, from(input, Input::name, Input::descr), from(output, Output::name, Output::descr),  from(config, Config::name, Config::descr));
		}
		
		/**
		 * A later entry with a repeated name overwrites the earlier one, so two Input annotations
		 * both named a keep only the second description.
		 */
		private static <T> Map<String, String> from(T[] source,  Function<T, String> name, Function<T, String> descr) {
			Map<String, String> result = new HashMap<>();
			if (source == null) {
				return Collections.emptyMap();
			}
			for (T elt : source) {
				result.put(name.apply(elt), descr.apply(elt));
			}
			return result;
		}
		
		
		public static Manpage makeDefault(String name, String version) {
			// The NO_VERSION check ignores case, so NONE or None also yields the any-version text.
			if (NO_VERSION.equalsIgnoreCase(version)) {
				return new Manpage("Service: "+name+". Any version will match.");
			}
			return new Manpage("Service: "+name+". Version: "+version);
		}
		
		public static boolean isMissing(Manpage d) {
			return d == null || d == NONE;
		}
		
		public DataContainer asContainer() {
			MutableDataContainer dc = DataContainer.create();
			
			dc.put("description", info());
			
			DataContainer input = DataContainer.createFrom(input());
			DataContainer output = DataContainer.createFrom(output());
			DataContainer config = DataContainer.createFrom(config());
			
			dc.put("input", input);
			dc.put("output", output);
			dc.put("config", config);
			
			return dc;
		}
		
	}
	
	public static record VersionedFn(String version, ServiceFn serviceFn, Manpage manpage) {}
	
	//----------------------------------------------------------------------------------------------------------------------
	
	private String name;
	private List<VersionedFn> versionedFunctions;

	public ServiciaDef(String name, List<VersionedFn> versionedFunctions) {
		this.name = name;
		this.versionedFunctions = versionedFunctions;
	}
	
	public ServiciaDef(String name, VersionedFn ... versionedFunctions) {
		this(name, Easy.nullToEmpty(versionedFunctions));
	}
	
	public String getName() {
		return name;
	}
	
	public List<VersionedFn> getVersionedFunctions() {
		return versionedFunctions;
	}
	
	public static Manpage getManpageFromFn(ServiceFn fn) {
		// This works because fromFn builds a definition with a single VersionedFn, so index 0
		// holds that function's manpage.
		return fromFn(fn).getVersionedFunctions().get(0).manpage(); // ok, ja, wird ja nicht als anders erzeugt.
	}

	
	//----------------------------------------------------------------------------------------------------------------------
	
	public static ServiciaDef fromStaticMethod(Method method) {
		// Wraps the reflective call in a serializable ServiceFn and passes the Method along
		// directly, so annotations are read from it rather than through a lambda lookup.
		return fromFn(null, null, (ServiceFn & Serializable) ctxt -> {
			return (DataContainer) method.invoke(method, ctxt);
		}, method);
	}
	
	//----------------------------------------------------------------------------------------------------------------------
	
	public static ServiciaDef fromFn(ServiceFn fn) {
		return fromFn(null, null, fn);
	}
	
	public static ServiciaDef fromFn(String forcedName, String forcedVersion, ServiceFn fn) {
		// The four-argument overload accepts a null method and then falls back to fn.toString() as
		// the name and Manpage.NONE as the manpage.
		LambdaMethodFinder methodAwareFn = fn;
		LambdaMethodFinder.MethodOrException methodOrException = methodAwareFn.method();
		Method method =  methodOrException.getObject();
		return fromFn(forcedName, forcedVersion, fn, method);
	}
	
	// kann null, ist ok.
	protected static ServiciaDef fromFn(String forcedName, String forcedVersion, ServiceFn fn, Method method) {
		String name = null;
		String version = null;
		Manpage manpage = Manpage.NONE;
		String defaultVersion = NO_VERSION;
		
		String defaultName = fn.toString();
		
		if (method != null) {
			defaultName = method.getName();
			OperationInfo opInfo = method.getAnnotation(OperationInfo.class);
			Input[] input = method.getAnnotationsByType(Input.class);
			Output[] output = method.getAnnotationsByType(Output.class);
			Config[] config = method.getAnnotationsByType(Config.class);
			
			boolean makeManpage = false;
			String description = null;
			
			if (opInfo != null) {
				name = opInfo.name();
				version = opInfo.version();
				// An annotated version of exactly 0.1.0 is treated as unset, so it ends up as
				// NO_VERSION unless a forced version is given.
				if ("0.1.0".equals(version)) {
					version = null;
				}
				if (Easy.isNotEmpty(opInfo.description())) {
					description = opInfo.description();
					makeManpage = true;
				}
			}
			if (Easy.isNotEmpty(input) || Easy.isNotEmpty(output) || Easy.isNotEmpty(config)) {
				makeManpage = true;
			}
			// A manpage is built when there is a non-empty description or any Input, Output or
			// Config annotation. With annotations but no description, its info is null.
			if (makeManpage) {
				manpage = new Manpage(description, input, output, config);
			}
		}

		// Precedence runs forced value, then annotation value, then default. The default name is
		// the method name, else fn.toString(), and the default version is NO_VERSION.
		if (forcedName != null) { 
			name = forcedName;
		}
		if (forcedVersion != null) {
			version = forcedVersion;
		}
		
		if (Easy.isEmpty(name)) { // wenn vom annotierter methode leer war
			name = defaultName;
		}
		if (Easy.isEmpty(version)) {
			version = defaultVersion;
		}

		VersionedFn vf = new VersionedFn(version, fn, manpage);
		return new ServiciaDef(name, vf);
	}



	@Override
	public String toString() {
		return String.format("ServiciaDef [name=%s, versionedFunctions=%s]", name, versionedFunctions);
	}
	
}
