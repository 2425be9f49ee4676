package de.dfki.commons.record;

import de.dfki.commons.reflection.Ctor;
import de.dfki.commons.reflection.LambdaMethodFinder;
import de.dfki.commons.reflection.MethodAwareFunction;

import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ClassUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Instantiate a record by collecting named constructor arguments and
 * picking the record constructor whose parameters match them.
 * <br/>
 * Example:
 * {@code SomeRecord rec = RecordBuilder.of(SomeRecord.class).with("field", value).create()}
 */
public class RecordBuilder<REC extends Record> {
	private final static Logger logger = LoggerFactory.getLogger(RecordBuilder.class);

	private Class<REC> recordClass;
	private Map<String, Object> providedCtorArgs;
	private RecordFields<REC> recordFields;

	class InstanceCreator<T extends Record> {
		private Ctor ctor;
		private RecordFields<T> fields;

		private Map<String, Parameter> parameterByName;
		private Map<String, Integer> indexByParamName;

		
		InstanceCreator(Ctor constructor, RecordFields<T> fields) {
			this.ctor = constructor;

			this.parameterByName = new HashMap<>();
			this.indexByParamName = new HashMap<>();
			
			this.fields = fields;
			
			for (Map.Entry<String, Parameter> entry : this.ctor.getParametersByName().entrySet()) {
				String name = entry.getKey();
				Parameter parameter = entry.getValue();
				int idx = this.ctor.getIndexesByParamName().get(name);
				// parameter names unavailable at runtime: use the record field at the same position
				if(name.startsWith("arg")) {
					// Generated names look like arg0, arg1; the index picks the field at that
					// position, so arg1 becomes the second field. This relies on the constructor's
					// parameter order matching the field order.
					name = fields.getIndexByFieldNameMap().getKey(idx);
				}
				// Keys here are the names callers must pass to with().
				this.parameterByName.put(name, parameter);
				this.indexByParamName.put(name, idx);
			}
			
			logger.trace("Contstructr: {}", this.ctor);
			logger.trace("Fetched parameters {}", this.parameterByName);
			logger.trace("Index of parameters {}", this.indexByParamName);
		}
		
		Ctor getCtor() {
			return ctor;
		}
		
		RecordFields<T> getFields() {
			return fields;
		}
		
		/** match a provided set of arguments with this creators parameters */
		boolean matchesArgs(Map<String, Object> argsMap) {

			// size mismatch?
			if (parameterByName.size() != argsMap.size()) {
				return false;
			}

			// get all names from the parameter names (from provided constructor)
			Collection<String> requiredParamNames = parameterByName.keySet();

			// does provided set of arguments contain all constructor parameters?
			if (!argsMap.keySet().containsAll(requiredParamNames)) {
				// Together with the size check, this requires the provided names to equal the
				// parameter names exactly; an extra or missing name rejects the constructor.
				return false;
			}

			// compare (& check for) provided arguments vs. constructor parameters
			for(Map.Entry<String, Parameter> paramEntry : parameterByName.entrySet()) {
				String paramName = paramEntry.getKey();
				Parameter param = paramEntry.getValue();
				Object val = argsMap.get(paramName);

				// A null argument fits any reference parameter.
				if(val == null && !param.getType().isPrimitive()) {
					continue;
				}
				// A null argument cannot fill a primitive parameter.
				if(val == null) {
					return false;
				}

				// The check below allows autoboxing, so an Integer argument fits an int parameter.
				logger.trace("Checking param '{}', param type: {}, arg type: {}", paramName, param.getType(),
						val.getClass());
				// unassignable type?
				if (!ClassUtils.isAssignable(val.getClass(), param.getType(), true)) {
					return false;
				}
			}
			return true;
		}

		/**
		 * Create an array of arguments from the provided argument set. This method will <b>NOT</b>
		 * check for suitability, so, use {@link #matchesArgs(Map)} first.
		 * @param argsMap the provided args
		 * @return ordered array of argument values ready to be passed to the actual record contructor.
		 */
		Object[] makeArgs(Map<String, Object> argsMap) {

			// Length comes from the argument count, which matchesArgs has made equal to the
			// parameter count; each value goes to its parameter's position.
			Object[] args = new Object[argsMap.size()];

			for (Map.Entry<String, Object> argEntry : argsMap.entrySet()) {
				String paramName = argEntry.getKey();
				Object val = argEntry.getValue();
				int indx = indexByParamName.get(paramName);
				args[indx] = val;
			}

			return args;
		}

		/**
		 * Create an instance of the Record class, using the actual record's contructor. 
		 * @param argsMap Mapping of parameter name to actual argument value.
		 * @return record instance
		 * @throws Exception Arguments mismatch constructor parameters.
		 */
		T createRecordFromArgs(Map<String, Object> argsMap) throws Exception {
			Object[] args = makeArgs(argsMap);
			// Unchecked cast: the Ctor was taken from the record class itself.
			return (T) getCtor().createClassInstance(args);
		}
	}

	public RecordBuilder(Class<REC> recordClass) {
		this.recordClass = recordClass;

		providedCtorArgs = new HashMap<>();
	
		this.recordFields = new RecordFields<>(recordClass);
		
	}

	private Map<String, Object> getProvidedCtorArgs() {
		return providedCtorArgs;
	}
	
	/**
	 * Provided arguments in record field order, used for messages. Keys that are not field names
	 * come last.
	 */
	public List<Map.Entry<String, Object>> getCtorArgs() {
		List<Map.Entry<String, Object>> orderedArgs = new ArrayList<>(providedCtorArgs.entrySet());
		
		Collections.sort(orderedArgs, (e1, e2) -> 
				Integer.compare(
						fieldIndexOrLast(e1.getKey()), 
						fieldIndexOrLast(e2.getKey())
				)
		);
		
		return orderedArgs;
	}

	private int fieldIndexOrLast(String name) {
		if (!getRecordFields().getIndexByFieldNameMap().containsKey(name)) {
			return Integer.MAX_VALUE;
		}
		return getRecordFields().getIndexOfField(name);
	}
	
	public Class<REC> getRecordClass() {
		return recordClass;
	}

	public RecordFields<REC> getRecordFields() {
		return recordFields;
	}
	
	public static <T extends Record> RecordBuilder<T> of(Class<T> cls) {
		return new RecordBuilder<>(cls);
	}
	
	/**
	 * Constructors are tried in list order and the first match wins; null when none fits.
	 */
	protected RecordBuilder<REC>.InstanceCreator<REC> findMatchingCreator(List<Ctor> constructors) {
		for (Ctor ctor : constructors) {
			
			RecordBuilder<REC>.InstanceCreator<REC> c = new InstanceCreator<>(ctor, getRecordFields());
			if (c.matchesArgs(getProvidedCtorArgs())) {
				return c;
			}
			
		}
		return null;
	}
	
	/**
	 * Repeating a name replaces the earlier value.
	 */
	public RecordBuilder<REC> with(String name, Object value) {
		getProvidedCtorArgs().put(name, value);
		return this;
	}

	public RecordBuilder<REC> with(MethodAwareFunction<REC, Object> fieldGetter, Object value) throws LambdaMethodFinder.UnableToGuessMethodException {
		// The accessor's method name equals the record component name.
		String name = fieldGetter.method().get().getName();
		getProvidedCtorArgs().put(name, value);
		return this;
	}


	/**
	 * Creates the record from all provided arguments
	 */
	public REC create() throws Exception {
		// Each call re-reads the constructors and builds new creators; provided arguments are
		// kept, so the builder can be reused.
		List<Ctor> constructors = Ctor.allFrom(getRecordClass());
		if (constructors == null || constructors.isEmpty()) {
			throw new Exception("Cannot access contructors of " + getRecordClass());
		}

		RecordBuilder<REC>.InstanceCreator<REC> recordCreator = findMatchingCreator(constructors);
		if (recordCreator == null) {
			List<Map.Entry<String, Object>> ctorArgs = getCtorArgs();
			String msg = String.format("No matching constructor found for arguments %s. Constructors where %s",
					ctorArgs, constructors);
			throw new Exception(msg);
		}
		
		return recordCreator.createRecordFromArgs(getProvidedCtorArgs());
	}
	
}
