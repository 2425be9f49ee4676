/*
 * Short entry points for building records from named arguments and for reading their field values,
 * with main exercising both on a local record.
 */
package de.dfki.commons.record;

import java.util.Arrays;
import java.util.Objects;

public class Records {

	public static <T extends Record> RecordBuilder<T> newFor(Class<T> cls) {
		return new RecordBuilder<T>(cls);
	}

	public static <T extends Record> RecordSerializer<T> from(T record) {
		return RecordSerializer.from(record);
	}
	
	public static void main(String[] args) throws Exception {
		// equals and hashCode are overridden so the array component is compared by content instead
		// of by reference.
		record TestTuple(String eins, int zwei, String[] drei) {
			TestTuple(String alt) {
				this(alt, alt.length(), new String[0]);
			}
			@Override
			public int hashCode() {
				final int prime = 31;
				int result = 1;
				result = prime * result + Arrays.hashCode(drei);
				result = prime * result + Objects.hash(eins, zwei);
				return result;
			}
			@Override
			public boolean equals(Object obj) {
				if (this == obj)
					return true;
				if (obj == null)
					return false;
				if (getClass() != obj.getClass())
					return false;
				TestTuple other = (TestTuple) obj;
				return Arrays.equals(drei, other.drei) && Objects.equals(eins, other.eins) && zwei == other.zwei;
			}
		}
		
		TestTuple t0 = new TestTuple("v1", 6, new String[] {"a"});
		System.out.println(t0);
		// The method reference supplies the name eins. With all three components given, the
		// canonical constructor is the one whose parameters match.
		TestTuple t1 = Records.newFor(TestTuple.class)
				.with(TestTuple::eins, "v2")
				.with("zwei", 999)
				.with("drei", new String[]{"a", "b"})
				.create();
		System.out.println(t1);
		from(t1).fieldValuesTo((fn, val) -> System.out.printf("field: %s, value: %s\n", fn, val));
		
		// Only one argument is supplied, so only a one-parameter constructor can match. That
		// constructor derives zwei as 8, the length of the text, and an empty drei.
		TestTuple t2 = Records.newFor(TestTuple.class).with("alt", "new ctor").create();
		System.out.println(t2);
		from(t2).fieldValuesTo((fn, val) -> System.out.printf("field: %s, value: %s\n", fn, val));
	}
}
