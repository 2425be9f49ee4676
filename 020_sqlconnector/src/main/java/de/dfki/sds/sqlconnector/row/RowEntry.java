/*
 * Pairs a column with its raw value and converts that value on request. Null stays null, a value
 * already of the target type is returned as is, and otherwise its toString text is parsed as
 * String, Integer, Long, Double or Boolean. setValue builds a new entry only when the value
 * changes.
 */
package de.dfki.sds.sqlconnector.row;

public record RowEntry(Column col, Object value) {

    public String getString() {
        return (String) convertTo(String.class);
    }

    public Integer getInt() {
        return (Integer) convertTo(Integer.class);
    }

    public <T> T getAs(Class<T> cls) {
        return cls.cast(convertTo(cls));
    }

    public Object convertTo(Class<?> targetType) {

        Object val = value();

        if (val == null) {
            return null;
        }

        if (targetType == null) {
            return val;
        }

        if (targetType.isInstance(val)) {
            return val;
        }

        // Example: a Long 42 asked as Integer is not an instance, so it becomes "42" and parses to
        // 42; a Double 3.0 gives "3.0", which parseInt rejects with NumberFormatException.
        String str = val.toString();
        if (String.class == targetType) {
            return str;
        }
        if (Integer.class == targetType) {
            return Integer.parseInt(str);
        }
        if (Long.class == targetType) {
            return Long.parseLong(str);
        }
        if (Double.class == targetType) {
            return Double.parseDouble(str);
        }
        if (Boolean.class == targetType) {
            // "true" (in any case) and 1, as SQLite stores true, become true; any other text false.
            return Boolean.parseBoolean(str) || "1".equals(str);
        }

        throw new IllegalArgumentException("Unsupported conversion to " + targetType);
    }

    public boolean isNull() {
        return value() == null;
    }

    public boolean isNotNull() {
        return !isNull();
    }

    /**
     * A value equal by equals returns this same entry; otherwise the new entry keeps the column.
     */
    public RowEntry setValue(Object newVal) {

        if (value() == null && newVal == null) {
            return this;
        }

        if (value() != null && value().equals(newVal)) {
            return this;
        }

        return new RowEntry(col(), newVal);
    }

}
