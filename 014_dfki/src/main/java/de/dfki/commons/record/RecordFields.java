/*
 * Reflects over a record class once. It gives each declared field a position in getDeclaredFields
 * order and resolves the field's public accessor by name. The bidirectional map converts a field
 * name to its index and an index back to its name, as RecordBuilder does when constructor
 * parameter names are unavailable.
 */
package de.dfki.commons.record;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.bidimap.DualHashBidiMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collects all fields from a record type and remembers their respective
 * position in the compiled Class.
 */
public class RecordFields<REC extends Record> {
	private final static Logger logger = LoggerFactory.getLogger(RecordFields.class);

	private Class<REC> recordClass;
	private BidiMap<String, Integer> indexByFieldNameMap;
	private Map<String, Method> getterMethodByFieldNameMap;

	public RecordFields(Class<REC> recordClass) {
		
		this.recordClass = recordClass;
		
		this.indexByFieldNameMap = new DualHashBidiMap<>();
		this.getterMethodByFieldNameMap = new HashMap<>();

		for(int i=0; i<recordClass.getDeclaredFields().length; ++i) {
			String name = recordClass.getDeclaredFields()[i].getName();
			indexByFieldNameMap.put(name, i);
			
			// A field without a matching public no-argument method is still indexed but gets no
			// getter, so getFieldNames can hold fewer names than the index map.
			try {
				Method method = recordClass.getMethod(name);
				method.setAccessible(true);
				getterMethodByFieldNameMap.put(name, method);
			} catch (NoSuchMethodException | SecurityException e) {
				logger.warn("Could not get getter method for field '{}'", name, e);
			}
		}
		
		logger.trace("Extracted record fields: {}", indexByFieldNameMap);
	}

	public Class<REC> getRecordClass() {
		return recordClass;
	}
	
	public BidiMap<String, Integer> getIndexByFieldNameMap() {
		return indexByFieldNameMap;
	}
	
	public Map<String, Method> getGetterMethodByFieldNameMap() {
		return getterMethodByFieldNameMap;
	}
	
	public Collection<String> getFieldNames() {
		return getterMethodByFieldNameMap.keySet();
	}

	/**
	 * Unboxing throws NullPointerException for a name that is not an indexed field.
	 */
	public int getIndexOfField(String fieldname) {
		return getIndexByFieldNameMap().get(fieldname);
	}

	/**
	 * Gives null when no field has that index.
	 */
	public String getFieldNameAt(int idx) {
		return getIndexByFieldNameMap().getKey(idx);
	}
	
	
}
