package de.dfki.inquisitor.comparables;

import java.util.Comparator;

/**
 * Compares two objects as numbers when both are numbers or number strings, else by their natural order when both are
 * Comparable of one class, else by their toString. Numbers come before other values.
 */
public class Number_Comparable_toStringComparator implements Comparator<Object>
{
    protected final boolean m_bAscending;


    public Number_Comparable_toStringComparator()
    {
        this(true);
    }


    public Number_Comparable_toStringComparator(boolean ascending)
    {
        m_bAscending = ascending;
    }


    protected static Double asNumber(Object object)
    {
        if (object instanceof Number number)
            return number.doubleValue();
        if (object == null)
            return null;
        try
        {
            return Double.valueOf(object.toString().trim());
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }


    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public int compare(Object o1, Object o2)
    {
        int iResult;
        Double d1 = asNumber(o1);
        Double d2 = asNumber(o2);
        if (d1 != null && d2 != null)
            iResult = Double.compare(d1, d2);
        else if (d1 != null || d2 != null)
            iResult = d1 != null ? -1 : 1;
        else if (o1 instanceof Comparable && o2 != null && o1.getClass() == o2.getClass())
            iResult = ((Comparable) o1).compareTo(o2);
        else
            iResult = String.valueOf(o1).compareTo(String.valueOf(o2));
        return m_bAscending ? iResult : -iResult;
    }
}
