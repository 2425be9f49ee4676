/*
 * Pairs a parameter's metadata with its value in two forms, one in transport format and one in API
 * format, leaving any conversion between them to callers. The name accessors delegate to the held
 * ParameterInfo: reading gives null without one, and writing creates one holding only the name
 * when none is set. Setters assign and return this for chaining; equals and hashCode cover both
 * values and the ParameterInfo.
 */
package de.dfki.sds.sparkdelight.methods.data;

public class ParameterValue
{

    private Object m_valueInTransportFormat;

    private ParameterInfo parameterInfo;

    private Object valueInApiFormat;

    /**
     * Null both when no ParameterInfo is set and when the info has no name.
     */
    public String getParameterName()
    {
        ParameterInfo i = getParameterInfo();

        if (i == null)
        {
            return null;
        }

        return i.getParameterName();
    }

    /**
     * An existing ParameterInfo is renamed in place, so if it is shared with a MethodSignature,
     * for example one cached by NamedParameterMethodAnalyzer, that signature sees the new name
     * too.
     */
    public ParameterValue setParameterName(String name)
    {
        ParameterInfo i = getParameterInfo();

        if (i == null)
        {
            // The new ParameterInfo has no class, type or annotations, so its hasAnnotation throws
            // NullPointerException on the null annotation array.
            setParameterInfo(new ParameterInfo().setParameterName(name));
        }
        else
        {
            i.setParameterName(name);
        }

        return this;
    }

    public Object getValueInTransportFormat()
    {
        return m_valueInTransportFormat;
    }

    public ParameterInfo getParameterInfo()
    {
        return parameterInfo;
    }

    public Object getValueInApiFormat()
    {
        return valueInApiFormat;
    }

    public ParameterValue setValueInTransportFormat(final Object m_valueInTransportFormat)
    {
        this.m_valueInTransportFormat = m_valueInTransportFormat;
        return this;
    }

    public ParameterValue setParameterInfo(final ParameterInfo parameterInfo)
    {
        this.parameterInfo = parameterInfo;
        return this;
    }

    public ParameterValue setValueInApiFormat(final Object valueInApiFormat)
    {
        this.valueInApiFormat = valueInApiFormat;
        return this;
    }

    @Override
    public boolean equals(final Object o)
    {
        if (o == this)
        {
            return true;
        }
        if (!(o instanceof ParameterValue))
        {
            return false;
        }
        final ParameterValue other = (ParameterValue) o;
        if (!other.canEqual(this))
        {
            return false;
        }
        final Object this$m_valueInTransportFormat = this.getValueInTransportFormat();
        final Object other$m_valueInTransportFormat = other.getValueInTransportFormat();
        if (this$m_valueInTransportFormat == null ? other$m_valueInTransportFormat != null
                : !this$m_valueInTransportFormat.equals(other$m_valueInTransportFormat))
        {
            return false;
        }
        final Object this$parameterInfo = this.getParameterInfo();
        final Object other$parameterInfo = other.getParameterInfo();
        // Delegates to ParameterInfo.equals, so infos that match field by field count as equal
        // even when they are different instances.
        if (this$parameterInfo == null ? other$parameterInfo != null : !this$parameterInfo.equals(other$parameterInfo))
        {
            return false;
        }
        final Object this$valueInApiFormat = this.getValueInApiFormat();
        final Object other$valueInApiFormat = other.getValueInApiFormat();
        if (this$valueInApiFormat == null ? other$valueInApiFormat != null : !this$valueInApiFormat.equals(other$valueInApiFormat))
        {
            return false;
        }
        return true;
    }

    protected boolean canEqual(final Object other)
    {
        return other instanceof ParameterValue;
    }

    @Override
    public int hashCode()
    {
        // Same 59 and 43 scheme as the other data classes; because the hash includes the
        // ParameterInfo, renaming through setParameterName changes it, which matters while the
        // value sits in a hash-based collection.
        final int PRIME = 59;
        int result = 1;
        final Object $m_valueInTransportFormat = this.getValueInTransportFormat();
        result = result * PRIME + ($m_valueInTransportFormat == null ? 43 : $m_valueInTransportFormat.hashCode());
        final Object $parameterInfo = this.getParameterInfo();
        result = result * PRIME + ($parameterInfo == null ? 43 : $parameterInfo.hashCode());
        final Object $valueInApiFormat = this.getValueInApiFormat();
        result = result * PRIME + ($valueInApiFormat == null ? 43 : $valueInApiFormat.hashCode());
        return result;
    }

    @Override
    public String toString()
    {
        return "ParameterValue(m_valueInTransportFormat=" + this.getValueInTransportFormat() + ", parameterInfo=" + this.getParameterInfo()
                + ", valueInApiFormat=" + this.getValueInApiFormat() + ")";
    }

}
