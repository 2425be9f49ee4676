package de.dfki.inquisitor.collections;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Static helpers to create, query and convert collections.
 */
public class CollectionUtilz
{
    /**
     * @param keysAndValues key1, value1, key2, value2, ...
     */
    @SuppressWarnings("unchecked")
    public static <K, V> HashMap<K, V> createHashMap(Object... keysAndValues)
    {
        if (keysAndValues.length % 2 != 0)
            throw new IllegalArgumentException("Keys and values must come in pairs, got " + keysAndValues.length + " objects");
        HashMap<K, V> hsResult = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2)
            hsResult.put((K) keysAndValues[i], (V) keysAndValues[i + 1]);
        return hsResult;
    }


    @SafeVarargs
    public static <T> HashSet<T> createHashSet(T... values)
    {
        return new HashSet<>(Arrays.asList(values));
    }


    @SafeVarargs
    public static <T> ArrayList<T> createArrayList(T... values)
    {
        return new ArrayList<>(Arrays.asList(values));
    }


    /**
     * @return the entry with the biggest value (the first one of equal values), null for an empty map
     */
    public static <K, V extends Comparable<? super V>> Map.Entry<K, V> getMaxValueEntry(Map<K, V> map)
    {
        Map.Entry<K, V> maxEntry = null;
        for (Map.Entry<K, V> entry : map.entrySet())
            if (maxEntry == null || entry.getValue().compareTo(maxEntry.getValue()) > 0)
                maxEntry = entry;
        return maxEntry;
    }


    /**
     * @return the smallest of the number strings
     */
    public static double getMinNumberEntry(Collection<String> numberStrings)
    {
        return valuesToDouble(numberStrings).stream().mapToDouble(Double::doubleValue).min().orElseThrow();
    }


    /**
     * @return the biggest of the number strings
     */
    public static double getMaxNumberEntry(Collection<String> numberStrings)
    {
        return valuesToDouble(numberStrings).stream().mapToDouble(Double::doubleValue).max().orElseThrow();
    }


    /**
     * Counts the key one up in the histogram.
     */
    public static <T> void addKey2Histogram(T key, Map<T, Integer> histogram)
    {
        histogram.merge(key, 1, Integer::sum);
    }


    public static double[] toSimpleDouble(Collection<? extends Number> numbers)
    {
        return numbers.stream().mapToDouble(Number::doubleValue).toArray();
    }


    /**
     * @throws NumberFormatException if a value is no number
     */
    public static List<Double> valuesToDouble(Collection<String> values)
    {
        List<Double> lResult = new ArrayList<>(values.size());
        for (String strValue : values)
            lResult.add(Double.valueOf(strValue.trim()));
        return lResult;
    }


    public static boolean notNullOrEmpty(Collection<?> collection)
    {
        return collection != null && !collection.isEmpty();
    }


    public static boolean nullOrEmpty(Collection<?> collection)
    {
        return collection == null || collection.isEmpty();
    }


    public static float[] toSimpleFloat(Collection<? extends Number> numbers)
    {
        float[] aResult = new float[numbers.size()];
        int i = 0;
        for (Number number : numbers)
            aResult[i++] = number.floatValue();
        return aResult;
    }


    @SafeVarargs
    public static <T> T[] createArray(T... values)
    {
        return values;
    }


    /**
     * A list of the given size, filled with nulls, so that set(i, ..) works right away.
     */
    public static <T> ArrayList<T> createSizedArrayList(int size)
    {
        return new ArrayList<>(java.util.Collections.nCopies(size, (T) null));
    }


    /**
     * @return the value of the key; a missing key is first put with valueIfAbsent
     */
    public static <K, V> V getOrInsert(K key, Map<K, V> map, V valueIfAbsent)
    {
        return map.computeIfAbsent(key, k -> valueIfAbsent);
    }


    /**
     * One line per key: indent, key, " = ", the values. A null map gives "".
     */
    public static String toStringMultiLine(MultiValueHashMap<?, ?> map, String indent)
    {
        if (map == null)
            return "";
        StringBuilder strb = new StringBuilder();
        map.internalHashMap().forEach((key, values) -> strb.append(indent).append(key).append(" = ").append(values).append('\n'));
        return strb.toString();
    }
}
