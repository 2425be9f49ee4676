/*
 * Collects the classes that a type refers to and turns reflective type names into shorter,
 * source-like text. extractDirectTypes4Type reduces a declared type and its generic form to
 * classes. getAllTypesFromFieldsRecursive applies it to public instance fields and recurses into
 * each class found that is neither primitive nor in a java.* package; it shares a visited set that
 * stops cycles. removePrimitiveAndJavaBase filters such results afterwards, while getTypeString
 * and removePackages work on strings only.
 */
package de.dfki.sds.sparkdelight.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GenericsUtils {
    
    /**
     * Example: a field of type Map<String, List<Foo>> yields Map, String and Foo, but not List,
     * because only class arguments are taken from a nested parameterized argument. Wildcards and
     * type variables add nothing. For arrays only the component type is added and generic
     * information is ignored, so String[][] gives String[].
     */
    public static Set<Class<?>> extractDirectTypes4Type(Class<?> type, Type genericType) {
        Set<Class<?>> sResultTypes=new HashSet<>();
        if (type.isArray()) {
            sResultTypes.add(type.getComponentType());
        }
        else {
            sResultTypes.add(type);
            if (genericType instanceof ParameterizedType collectionType) {
                for (Type actualTypeArgument : collectionType.getActualTypeArguments()) {
                    if (actualTypeArgument instanceof Class<?>) {
                        sResultTypes.add((Class<?>) actualTypeArgument);
                    }
                    else if (actualTypeArgument instanceof ParameterizedType) {
                        for (Type typeArgument : ((ParameterizedType) actualTypeArgument).getActualTypeArguments()) {
                            if (typeArgument instanceof Class<?>) {
                                sResultTypes.add((Class<?>) typeArgument);
                            }
                        }
                    }
                }
            }
        }
        return sResultTypes;
    }
    
    /**
     * Extracting all types of the fields of the provided class:
     * - Primitives
     * - declared class
     * - nested array types / nested collection types (one level)
     * 
     * Arrays should be returned in their component type and not as array aka "Object []" will be returned 
     * as {@link Object}
     * 
     * @param clazz
     * @param sClassesConsideredYet will be filled
     */
    public static Set<Class<?>> getAllTypesFromFieldsRecursive(Class<?> clazz, Set<Class<?>> sClassesConsideredYet) {
        if (sClassesConsideredYet.contains(clazz)) {
            // The raw Collections.EMPTY_SET is immutable; callers only read it through addAll.
            return Collections.EMPTY_SET;
        }
        
        // Primitives and java.* classes are marked as seen but their fields are not walked.
        if (clazz.isPrimitive() || clazz.getPackageName().startsWith("java.")) {
            sClassesConsideredYet.add(clazz);
            return Collections.EMPTY_SET;
        }
        
        Set<Class<?>> sResultTypes = new HashSet<>();
        // marked before its fields are walked, so a field of its own type ends the recursion
        sClassesConsideredYet.add(clazz);
        // getFields returns only public fields, inherited ones included.
        for (Field field : clazz.getFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }

            Class<?> type4field = field.getType();
            Type genericType = field.getGenericType();
            sResultTypes.addAll(extractDirectTypes4Type(type4field, genericType));
            
            // The loop runs over a copy because the addAll inside it grows sResultTypes. It covers
            // every type gathered so far, not just the current field's; types already visited
            // return an empty set at once. Primitive and java.* types stay in the result, and only
            // their walk is skipped.
            for (Class<?> resultType4Current : new HashSet<>(sResultTypes)) {
                if (resultType4Current.isPrimitive() || resultType4Current.getPackageName().startsWith("java.")) {
                    sClassesConsideredYet.add(resultType4Current);
                    continue;
                }
                
                sResultTypes.addAll(getAllTypesFromFieldsRecursive(resultType4Current, sClassesConsideredYet));
                sClassesConsideredYet.add(resultType4Current);
            }
        }
        
        return sResultTypes;
    }
    
    /**
     * see {@link #getAllTypesFromFieldsRecursive(Class, Set)}
     */
    public static Set<Class<?>> getAllTypesFromFieldsRecursive(Class<?> clazz) {
        // Each top-level call starts with its own empty visited set, so results of separate calls
        // do not affect each other.
        return getAllTypesFromFieldsRecursive(clazz, new HashSet());
    }
    
    /**
     * Example: a String[] class prints as "class [Ljava.lang.String;". Removing "[L" and then
     * turning ";" into "[]" gives "java.lang.String[]", and "class [I" becomes "int[]". Nested
     * class names have "$" turned into ".".
     */
    public static String getTypeString(Type type) {
        String strTypeString = type.toString();
        strTypeString = strTypeString.replace(('$'), '.');
        strTypeString = strTypeString.replace("interface ", "");
        strTypeString = strTypeString.replace("class ", "");
        
        //adaptions for (multi-dimensional) arrays
        strTypeString = strTypeString.replace("[L", "");
        strTypeString = strTypeString.replace(";", "[]");
        strTypeString = strTypeString.replace("[B", "byte[]");
        strTypeString = strTypeString.replace("[I", "int[]");
        strTypeString = strTypeString.replace("[J", "long[]");
        strTypeString = strTypeString.replace("[F", "float[]");
        strTypeString = strTypeString.replace("[D", "double[]");
        strTypeString = strTypeString.replace("[Z", "boolean[]");
        strTypeString = strTypeString.replace("[S", "short[]");
        strTypeString = strTypeString.replace("[C", "char[]");
        return strTypeString;
    }
    
    public static String removeNonJavaPackages(String strTypeString) {
        return removePackages(strTypeString, true);
    }
    
    /**
     * Example with true: "java.util.List<com.foo.Bar>" becomes "java.util.List<Bar>", since java.*
     * names are skipped. With false, every matched package is removed. The matcher keeps scanning
     * the original string while replacements go to the working copy; null input gives "".
     */
    public static String removePackages(String strTypeString, boolean bOnlyNonJavaAndLangPackages) {
        if (strTypeString == null) {
            return "";
        }
        Pattern pattern = Pattern.compile("(?<=^|\\W|<|,)([a-zA-Z0-9]+(\\.[a-zA-Z0-9]+)+)(?=\\W|>|,|$)");
        Matcher matcher = pattern.matcher(strTypeString);
        String strExtractedType;
        String strExtractedPackage;
        int iIndexOfLastPoint;
        while (matcher.find()) {
            strExtractedType = matcher.group(1);
            iIndexOfLastPoint = strExtractedType.lastIndexOf('.');
            if (iIndexOfLastPoint == -1 || iIndexOfLastPoint == strTypeString.length() - 1) {
                continue;
            }
            strExtractedPackage = strExtractedType.substring(0, iIndexOfLastPoint + 1);
            if (bOnlyNonJavaAndLangPackages && strExtractedType.startsWith("java.")) {
                continue;
            }
            strTypeString = strTypeString.replaceAll(strExtractedPackage, "");
        }
        // This runs in both modes, so "java.lang." prefixes are removed even when other java.*
        // packages are kept.
        strTypeString = strTypeString.replaceAll("java.lang.", "");//to be on the safe side
        return strTypeString;
    }
    
    /**
     * Filters a copy, so the passed set is left unchanged.
     */
    public static Set<Class<?>> removePrimitiveAndJavaBase(Set<Class<?>> sResultTypes) {
        Set<Class<?>> sResultTypesFiltered = new HashSet<>(sResultTypes);
        for (Class<?> sResultType : sResultTypes) {
            if (sResultType.isPrimitive() || sResultType.getPackageName().startsWith("java.")) {
                sResultTypesFiltered.remove(sResultType);
            }
        }
        return sResultTypesFiltered;
    }
    
}
