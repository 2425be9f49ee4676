/*
 * Walks a class's type hierarchy and looks up, in each supertype, a method with the same name and
 * parameter types as a given method. getOverriddenMethods builds on the set returned by
 * getInterfacesAndSuperClasses.
 */
package de.dfki.sds.sparkdelight.util;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Stack;

public class ReflectionUtils {
    
    /**
     * Depth-first walk with an explicit stack. The result holds the class itself and all
     * superclasses and interfaces, but not Object. An interface reached by two paths is pushed
     * twice, and the set keeps one copy.
     */
    public static Set<Class<?>> getInterfacesAndSuperClasses(Class<?> forThisClass) {
        Set<Class<?>> classes = new HashSet<>();
        
        Stack<Class<?>> classesToCheckStack = new Stack<>();
        classesToCheckStack.add(forThisClass);
        while (!classesToCheckStack.isEmpty()) {
            Class<?> class2Check = classesToCheckStack.pop();
            if (Object.class.equals(class2Check)) {
                continue;
            }
            classes.add(class2Check);
            
            Collections.addAll(classesToCheckStack, class2Check.getInterfaces());
            
            Class<?> superclass = class2Check.getSuperclass();
            if (superclass != null) {
                classesToCheckStack.add(superclass);
            }
        }
        
        return classes;
    }
    
    /**
     * The result includes the given method itself, as its declaring class is in the set, and its
     * order follows HashSet iteration, not the hierarchy. getDeclaredMethod needs exactly equal
     * parameter types and also finds non-public methods.
     */
    public static List<Method> getOverriddenMethods(Method method) {
        List<Method> methods = new LinkedList<>();
        
        for (Class<?> class2Check : getInterfacesAndSuperClasses(method.getDeclaringClass())) {
            try {
                Method overriddenMethod = class2Check.getDeclaredMethod(method.getName(), method.getParameterTypes());
                methods.add(overriddenMethod);
            }
            catch (NoSuchMethodException | SecurityException e) {
                //it's ok, this class does not have that method
            }
        }
        
        return methods;
    }
}
