/*
 * Holds the analyzed shape of one method: its name, its annotations, a ParameterInfo for the
 * return type and an ordered list of ParameterInfo for the parameters. Lookup helpers search the
 * annotation list by exact annotation type and the parameter list by position or by name. Setters
 * assign the given references without copying and return this for chaining, and equals and
 * hashCode cover all four fields.
 */
package de.dfki.sds.sparkdelight.methods.data;

import java.lang.annotation.Annotation;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

public class MethodSignature
{

    private List<Annotation> m_lAnnotations;

    private List<ParameterInfo> m_lParameterInfos;

    private ParameterInfo m_returnParameterInfo;

    private String m_strMethodName;

    /**
     * Returns the first annotation whose annotationType equals the given class, cast to that
     * class, or null when none matches.
     */
    public <T extends Annotation> T getAnnotation(Class<T> annotationClass)
    {
        Optional<Annotation> first = getAnnotations().stream().filter(a -> a.annotationType().equals(annotationClass)).findFirst();

        return first.isPresent() ? annotationClass.cast(first.get()) : null;
    }

    /**
     * Positional lookup on a LinkedList walks from one end, and a pos outside 0 to size-1 throws
     * IndexOutOfBoundsException.
     */
    public ParameterInfo getParameterInfoAt(int pos)
    {
        return getParameterInfos().get(pos);
    }

    /**
     * Returns the first ParameterInfo with an equal name, or null; a null parameterName throws
     * NullPointerException because equals is called on it.
     */
    public ParameterInfo getParameterInfoByName(String parameterName)
    {
        return getParameterInfos().stream().filter(info -> parameterName.equals(info.getParameterName())).findFirst().orElse(null);
    }

    public <T extends Annotation> boolean hasAnnotation(Class<T> annotationClass)
    {
        return getAnnotation(annotationClass) != null;
    }

    /**
     * True for a method without parameters, since the loop then finds nothing to reject.
     */
    public boolean hasNamesForAllParameters()
    {
        for (ParameterInfo pi : getParameterInfos())
        {
            if (pi.getParameterName() == null)
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Starts with empty mutable lists so the analyzer can add parameter infos directly through
     * getParameterInfos().
     */
    public MethodSignature(String methodName)
    {
        this.m_strMethodName = methodName;
        this.m_lParameterInfos = new LinkedList<>();
        this.m_lAnnotations = new LinkedList<>();
    }

    public List<Annotation> getAnnotations()
    {
        return m_lAnnotations;
    }

    public List<ParameterInfo> getParameterInfos()
    {
        return m_lParameterInfos;
    }

    public ParameterInfo getReturnParameterInfo()
    {
        return m_returnParameterInfo;
    }

    public String getMethodName()
    {
        return m_strMethodName;
    }

    /**
     * Replaces the list reference, so the caller's list becomes this signature's list and later
     * changes to it show here.
     */
    public MethodSignature setAnnotations(final List<Annotation> m_lAnnotations)
    {
        this.m_lAnnotations = m_lAnnotations;
        return this;
    }

    public MethodSignature setParameterInfos(final List<ParameterInfo> m_lParameterInfos)
    {
        this.m_lParameterInfos = m_lParameterInfos;
        return this;
    }

    public MethodSignature setReturnParameterInfo(final ParameterInfo m_returnParameterInfo)
    {
        this.m_returnParameterInfo = m_returnParameterInfo;
        return this;
    }

    public MethodSignature setMethodName(final String m_strMethodName)
    {
        this.m_strMethodName = m_strMethodName;
        return this;
    }

    @Override
    public boolean equals(final Object o)
    {
        if (o == this)
        {
            return true;
        }
        if (!(o instanceof MethodSignature))
        {
            return false;
        }
        final MethodSignature other = (MethodSignature) o;
        // The canEqual check keeps equality symmetric when a subclass overrides canEqual: both
        // sides must accept each other.
        if (!other.canEqual(this))
        {
            return false;
        }
        final Object this$m_lAnnotations = this.getAnnotations();
        final Object other$m_lAnnotations = other.getAnnotations();
        // Lists compare element by element in order, so two signatures with the same parameters in
        // a different order are unequal.
        if (this$m_lAnnotations == null ? other$m_lAnnotations != null : !this$m_lAnnotations.equals(other$m_lAnnotations))
        {
            return false;
        }
        final Object this$m_lParameterInfos = this.getParameterInfos();
        final Object other$m_lParameterInfos = other.getParameterInfos();
        if (this$m_lParameterInfos == null ? other$m_lParameterInfos != null : !this$m_lParameterInfos.equals(other$m_lParameterInfos))
        {
            return false;
        }
        final Object this$m_returnParameterInfo = this.getReturnParameterInfo();
        final Object other$m_returnParameterInfo = other.getReturnParameterInfo();
        if (this$m_returnParameterInfo == null ? other$m_returnParameterInfo != null : !this$m_returnParameterInfo.equals(other$m_returnParameterInfo))
        {
            return false;
        }
        final Object this$m_strMethodName = this.getMethodName();
        final Object other$m_strMethodName = other.getMethodName();
        if (this$m_strMethodName == null ? other$m_strMethodName != null : !this$m_strMethodName.equals(other$m_strMethodName))
        {
            return false;
        }
        return true;
    }

    protected boolean canEqual(final Object other)
    {
        return other instanceof MethodSignature;
    }

    @Override
    public int hashCode()
    {
        // Each field folds in as result*59 plus its hash, with 43 used for a null field; with all
        // four fields null the steps give 102, 6061, 357642 and 21100921. Because the lists are
        // mutable, the hash changes when they change.
        final int PRIME = 59;
        int result = 1;
        final Object $m_lAnnotations = this.getAnnotations();
        result = result * PRIME + ($m_lAnnotations == null ? 43 : $m_lAnnotations.hashCode());
        final Object $m_lParameterInfos = this.getParameterInfos();
        result = result * PRIME + ($m_lParameterInfos == null ? 43 : $m_lParameterInfos.hashCode());
        final Object $m_returnParameterInfo = this.getReturnParameterInfo();
        result = result * PRIME + ($m_returnParameterInfo == null ? 43 : $m_returnParameterInfo.hashCode());
        final Object $m_strMethodName = this.getMethodName();
        result = result * PRIME + ($m_strMethodName == null ? 43 : $m_strMethodName.hashCode());
        return result;
    }

    @Override
    public String toString()
    {
        return "MethodSignature(m_lAnnotations=" + this.getAnnotations() + ", m_lParameterInfos=" + this.getParameterInfos() + ", m_returnParameterInfo="
                + this.getReturnParameterInfo() + ", m_strMethodName=" + this.getMethodName() + ")";
    }

}
