/*
 * Wraps one reflective constructor so callers can look up its parameters by name or position and
 * invoke it. readParameters builds the two lookup maps together on first use, and later calls
 * reuse them; allFrom wraps every declared constructor of a class, including non-public ones.
 */
package de.dfki.commons.reflection;

import java.lang.reflect.Constructor;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Ctor {

	private Constructor<?> ctor;
	private Map<String, Parameter> parameterByName;
	private Map<String, Integer> indexByParamName;

	public static String toString(Constructor<?> ctor) {
		return new Ctor(ctor).toString();
	}

	public static Ctor from(Constructor<?> ctor) {
		return new Ctor(ctor);
	}

	public static List<Ctor> allFrom(Class<?> cls) {
		List<Ctor> result = new ArrayList<Ctor>();
		for (Constructor<?> m : cls.getDeclaredConstructors()) {
			result.add(Ctor.from(m));
		}
		return result;
	}

	public Ctor(Constructor<?> ctor) {
		this.ctor = ctor;
	}

	protected Constructor<?> getCtor() {
		return ctor;
	}

	/**
	 * Both maps are filled in one pass, so each name maps to its Parameter and its zero-based
	 * position; once both maps exist, later calls return at once.
	 */
	protected void readParameters() {
		if (parameterByName != null && indexByParamName != null)
			return;
		parameterByName = new HashMap<>();
		indexByParamName = new HashMap<>();
		Parameter[] parameters = ctor.getParameters();
		for (int i = 0; i < parameters.length; ++i) {
			Parameter parameter = parameters[i];
			String name = parameter.getName();
			parameterByName.put(name, parameter);
			indexByParamName.put(name, i);
		}
	}

	public Map<String, Parameter> getParametersByName() {
		readParameters();
		return parameterByName;
	}

	public Map<String, Integer> getIndexesByParamName() {
		readParameters();
		return indexByParamName;
	}

	@SuppressWarnings("unchecked")
	public <T> T createClassInstance(Object[] args) throws Exception {
		// allFrom also lists non-public constructors (e.g. a local record's), so open them up
		getCtor().setAccessible(true);
		// args must match the constructor's parameters in count and type; an exception thrown by
		// the constructor itself arrives wrapped in InvocationTargetException.
		return (T) getCtor().newInstance(args);
	}

	@Override
	public String toString() {
		return ctor.toGenericString();
	}

}
