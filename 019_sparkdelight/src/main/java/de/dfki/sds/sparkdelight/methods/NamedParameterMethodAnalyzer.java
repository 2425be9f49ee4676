/*
 * Builds a MethodSignature for a reflected Method and memoizes it in a static concurrent map keyed
 * by Method. analyzeMethod returns a cached result or calls doAnalyzeMethod, which records the
 * return type, the method annotations and one ParameterInfo per parameter, naming each through
 * extractParameterNames. Cached signatures are handed out as the same instances, so mutating one
 * changes what later lookups return.
 */
package de.dfki.sds.sparkdelight.methods;

import de.dfki.sds.sparkdelight.annotations.AnnotationUtils;
import de.dfki.sds.sparkdelight.annotations.Named;
import de.dfki.sds.sparkdelight.methods.data.MethodSignature;
import de.dfki.sds.sparkdelight.methods.data.ParameterInfo;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NamedParameterMethodAnalyzer
{

    private static final Map<Method, MethodSignature> cache = new ConcurrentHashMap<>();

    public static MethodSignature analyzeMethod(Method method)
    {

        // A miss is checked and filled in two separate steps, so concurrent first calls for one
        // Method may each run the analysis, and the later put replaces the earlier entry.
        MethodSignature cachedResult = cache.get(method);
        if (cachedResult != null)
        {
            return cachedResult;
        }

        MethodSignature result = doAnalyzeMethod(method);
        cache.put(method, result);

        return result;

    }

    protected static ParameterInfo createParameterInfoFromType(Class<?> cls)
    {
        ParameterInfo pi = new ParameterInfo();

        pi.setApiRepresentationClass(cls);

        return pi;
    }

    protected static MethodSignature doAnalyzeMethod(Method method)
    {
        MethodSignature methodSignature = new MethodSignature(method.getName());

        // return type
        Class<?> returnType = method.getReturnType();
        ParameterInfo paramInfo4ReturnType = createParameterInfoFromType(returnType);
        paramInfo4ReturnType.setApiRepresentationType(method.getGenericReturnType());

        Annotation[] aMethodAnnotations = AnnotationUtils.getAnnotationsRecursive(method);
        // Arrays.asList below wraps this same array in a fixed-size list, so adding to or removing
        // from this signature's getAnnotations() throws UnsupportedOperationException.
        paramInfo4ReturnType.setParameterAnnotations(aMethodAnnotations);

        methodSignature.setReturnParameterInfo(paramInfo4ReturnType);

        // annotations
        methodSignature.setAnnotations(Arrays.asList(aMethodAnnotations));

        // parameter
        Annotation[][] parameterAnnotations = AnnotationUtils.getParameterAnnotationsRecursive(method);
        Type[] genericParameterTypes = method.getGenericParameterTypes();

        String[] parameterNames = extractParameterNames(method);

        int cnt = 0;

        // cnt indexes the parallel arrays by declaration position; for foo(String a, List<Integer>
        // b), entry 1 gets class List, type List<Integer> and the name b or its @Named value.
        for (Class<?> paramCls : method.getParameterTypes())
        {
            Annotation[] aParamAnnotations = parameterAnnotations[cnt];

            ParameterInfo pi = createParameterInfoFromType(paramCls);

            pi.setParameterName(parameterNames[cnt]);

            pi.setApiRepresentationType(genericParameterTypes[cnt]);

            pi.setParameterAnnotations(aParamAnnotations);

            methodSignature.getParameterInfos().add(pi);

            cnt++;

        }

        return methodSignature;

    }

    protected static String[] extractParameterNames(Method method)
    {

        Parameter[] parameters = method.getParameters();
        String[] paramNames = new String[parameters.length];

        // a @Named annotation takes precedence over the reflected parameter name
        Named[] namedAnnotations = AnnotationUtils.getParameterAnnotationsRecursiveOfClass(method, Named.class);

        for (int p = 0; p < parameters.length; p++)
        {
            String name = null;

            // Example: @Named("id") int x gives "id"; without the annotation the reflected name is
            // used, which is x only when the class file keeps parameter names and otherwise a
            // synthesized arg0, arg1 and so on.
            if (namedAnnotations[p] != null)
            {
                name = namedAnnotations[p].value();
            }
            else
            {
                name = parameters[p].getName();
            }

            paramNames[p] = name;
        }

        return paramNames;

    }

}
