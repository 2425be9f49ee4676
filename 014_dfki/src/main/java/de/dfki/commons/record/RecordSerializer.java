/*
 * Reads each field of a record through the accessors that RecordFields resolved, and hands each
 * name and value to a callback.
 */
package de.dfki.commons.record;

import de.dfki.commons.throwing.ThrowingBiConsumer;

import java.lang.reflect.Method;
import java.util.Map;

public class RecordSerializer<REC extends Record> {

	private REC record;
	private RecordFields<REC> fields;

	public RecordSerializer(REC record) {
		this.record = record;
		// getClass yields a wildcard class type, so this cast is unchecked.
		Class<REC> cls = (Class<REC>) record.getClass();
		this.fields = new RecordFields<>(cls);
	}
	
	public REC getRecord() {
		return record;
	}

	public RecordFields<REC> getFields() {
		return fields;
	}
	
	/**
	 * Fields are visited in HashMap order, not declaration order. An exception from a getter or
	 * from the collector ends the loop.
	 */
	public void fieldValuesTo(ThrowingBiConsumer<String, Object> collector) throws Exception {
		for (Map.Entry<String, Method> methodEntry : getFields().getGetterMethodByFieldNameMap().entrySet()) {
			String fieldName = methodEntry.getKey();
			Method getter = methodEntry.getValue();

			Object value = getter.invoke(record);

			collector.apply(fieldName, value);
		}
	}

	
	public static <T extends Record> RecordSerializer<T> from(T record) {
		return new RecordSerializer<>(record);
	}
	
	
}
