/*
 * Describes one parameter or the return value of an analyzed method: the raw class, the generic
 * type, the annotations attached to it and its name. hasAnnotation tests the stored annotations by
 * exact type, and the chaining setters assign references as given. equals and hashCode treat the
 * annotation array by content through Arrays.deepEquals and deepHashCode, so infos built from
 * separate but equal annotation arrays are equal.
 */
package de.dfki.sds.sparkdelight.methods.data;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Arrays;

public class ParameterInfo
{

    /**
     * Raw class with type arguments erased, e.g. List for a List<String> parameter.
     */
    private Class<?> m_apiRepresentationClass;

    /**
     * Generic type of the parameter in the Api (e.g. "<code>List&lt;MyParameter&gt;</code>"), in contrast to the raw
     * class in <code>m_apiRepresentationClass</code>.
     */
    private Type m_apiRepresentationType;

    /**
     * For a return-value info these are the method's annotations; for a parameter, that
     * parameter's own annotations.
     */
    private Annotation[] m_parameterAnnotations;

    /**
     * The analyzer leaves this null for the return-value info.
     */
    private String m_parameterName;

    /**
     * Linear scan with exact type match; throws NullPointerException if no annotation array has
     * been set, as for an info created through ParameterValue.setParameterName.
     */
    public <T extends Annotation> boolean hasAnnotation(Class<T> anno)
    {

        for (Annotation a : getParameterAnnotations())
        {
            if (a.annotationType().equals(anno))
            {
                return true;
            }
        }

        return false;
    }

    public Class<?> getApiRepresentationClass()
    {
        return m_apiRepresentationClass;
    }

    public Type getApiRepresentationType()
    {
        return m_apiRepresentationType;
    }

    public Annotation[] getParameterAnnotations()
    {
        return m_parameterAnnotations;
    }

    public String getParameterName()
    {
        return m_parameterName;
    }

    public ParameterInfo setApiRepresentationClass(final Class<?> m_apiRepresentationClass)
    {
        this.m_apiRepresentationClass = m_apiRepresentationClass;

        return this;
    }

    public ParameterInfo setApiRepresentationType(final Type m_apiRepresentationType)
    {
        this.m_apiRepresentationType = m_apiRepresentationType;

        return this;
    }

    /**
     * Stores the array itself, so later changes the caller makes to it alter this info and its
     * hash code.
     */
    public ParameterInfo setParameterAnnotations(final Annotation[] m_parameterAnnotations)
    {
        this.m_parameterAnnotations = m_parameterAnnotations;
        return this;
    }

    public ParameterInfo setParameterName(final String m_parameterName)
    {
        this.m_parameterName = m_parameterName;
        return this;
    }

    @Override
    public boolean equals(final Object o)
    {
        if (o == this)
        {
            return true;
        }
        if (!(o instanceof ParameterInfo))
        {
            return false;
        }
        final ParameterInfo other = (ParameterInfo) o;
        if (!other.canEqual(this))
        {
            return false;
        }
        final Object this$m_apiRepresentationClass = this.getApiRepresentationClass();
        final Object other$m_apiRepresentationClass = other.getApiRepresentationClass();
        if (this$m_apiRepresentationClass == null ? other$m_apiRepresentationClass != null : !this$m_apiRepresentationClass.equals(other$m_apiRepresentationClass))
        {
            return false;
        }
        final Object this$m_apiRepresentationType = this.getApiRepresentationType();
        final Object other$m_apiRepresentationType = other.getApiRepresentationType();
        if (this$m_apiRepresentationType == null ? other$m_apiRepresentationType != null : !this$m_apiRepresentationType.equals(other$m_apiRepresentationType))
        {
            return false;
        }
        // deepEquals compares elements with Annotation.equals, which compares annotation type and
        // member values rather than identity.
        if (!Arrays.deepEquals(this.getParameterAnnotations(), other.getParameterAnnotations()))
        {
            return false;
        }
        final Object this$m_parameterName = this.getParameterName();
        final Object other$m_parameterName = other.getParameterName();
        if (this$m_parameterName == null ? other$m_parameterName != null : !this$m_parameterName.equals(other$m_parameterName))
        {
            return false;
        }
        return true;
    }

    protected boolean canEqual(final Object other)
    {
        return other instanceof ParameterInfo;
    }

    @Override
    public int hashCode()
    {
        // Same scheme as MethodSignature.hashCode: result*59 plus each field's hash, 43 for a null
        // field; deepHashCode yields 0 for a null array.
        final int PRIME = 59;
        int result = 1;
        final Object $m_apiRepresentationClass = this.getApiRepresentationClass();
        result = result * PRIME + ($m_apiRepresentationClass == null ? 43 : $m_apiRepresentationClass.hashCode());
        final Object $m_apiRepresentationType = this.getApiRepresentationType();
        result = result * PRIME + ($m_apiRepresentationType == null ? 43 : $m_apiRepresentationType.hashCode());
        result = result * PRIME + Arrays.deepHashCode(this.getParameterAnnotations());
        final Object $m_parameterName = this.getParameterName();
        result = result * PRIME + ($m_parameterName == null ? 43 : $m_parameterName.hashCode());
        return result;
    }

    @Override
    public String toString()
    {
        // deepToString prints the annotations themselves rather than the array identity.
        return "ParameterInfo(m_apiRepresentationClass=" + this.getApiRepresentationClass() + ", m_apiRepresentationType=" + this.getApiRepresentationType()
                + ", m_parameterAnnotations=" + Arrays.deepToString(this.getParameterAnnotations()) + ", m_parameterName="
                + this.getParameterName() + ")";
    }

}
