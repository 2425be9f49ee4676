package de.dfki.sds.sparkdelight.annotations;

import de.dfki.sds.sparkdelight.util.ReflectionUtils;

import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Helpers that look up annotations on a method or type and on same-signature methods of its
 * interfaces and superclasses.
 */
public class AnnotationUtils
{
	/**
	 * Look for all instances of a specific annotation class in the passed annotations. Since annotations cannot be
	 * extended from each other, they are always different.
	 * 
	 * @param <T>
	 * @param annos
	 * @param annoClass
	 * @return
	 */
	static public <T extends Annotation> List<T> filterAnnotationsOfClass(Annotation[] annos, Class<T> annoClass)
	{
		// Null entries are skipped and only exact annotation types match. Returns an empty list,
		// never null, when nothing matches.
		List<T> foundAnnos = new LinkedList<>();
		for (Annotation anno : annos)
			if (anno != null && annoClass.equals(anno.annotationType()))
				foundAnnos.add(annoClass.cast(anno));
		return foundAnnos;
	}
	
	static public <T extends Annotation> T getAnnotationRecursive(Class<?> forThisClass, Class<T> annotationClass)
	{
		// Every interface and superclass is checked, not only the first hit.
		Set<Class<?>> superClasses = ReflectionUtils.getInterfacesAndSuperClasses(forThisClass);
		
		T foundAnno = null;
		
		for(Class<?> cls: superClasses)
		{
			T anno = cls.getAnnotation(annotationClass);
			if(anno != null )
			{
				// Annotation equals compares member values. The same annotation repeated in the
				// hierarchy is accepted, but differing values throw.
				if(foundAnno != null && !foundAnno.equals(anno))
					throw new RuntimeException("Multiple annotations of "+ annotationClass+" found in type hierarchy of "+ forThisClass);
				foundAnno = anno;
			}
		}
		return foundAnno;
	}

	/**
	 * Searches the first annotation with the passed class in the given method, it's interfaces and finally it's
	 * super-class and returns it. If no anno is found null is returned.
	 *
	 * @param <T>
	 * @param annotatedMethod
	 * @param annotationClass
	 * @return
	 */
	static public <T extends Annotation> T getAnnotationRecursive(Method annotatedMethod, Class<T> annotationClass)
	{
		if (annotatedMethod == null)
		{
			return null;
		}
		// A direct annotation wins. Interfaces and superclasses are searched only when the method
		// itself lacks it.
		T annotation = annotatedMethod.getAnnotation(annotationClass);
		if (annotation == null)
		{
			Class<?> class2Check = annotatedMethod.getDeclaringClass();

			// Only the directly implemented interfaces are listed here. Deeper ones are reached
			// through the recursive call. Interfaces are searched before the superclass, so an
			// interface annotation takes precedence.
			for (Class<?> interfaceClass : class2Check.getInterfaces())
			{

				try
				{
					// getDeclaredMethod needs the exact parameter types. A type without that
					// signature throws NoSuchMethodException and is skipped.
					Method superMethod = interfaceClass.getDeclaredMethod(annotatedMethod.getName(),
							annotatedMethod.getParameterTypes());
					if (superMethod == null)
					{
						continue;
					}
					T superAnnotation = getAnnotationRecursive(superMethod, annotationClass);
					if (superAnnotation == null)
					{
						continue;
					}
					return superAnnotation;
				}
				catch (NoSuchMethodException e)
				{
				}
				catch (SecurityException e)
				{
				}
			}
			Class<?> superclass = class2Check.getSuperclass();
			if (superclass == null)
			{
				// annotation is null at this point, so null is returned when no superclass exists.
				return annotation;
			}
			else
			{
				try
				{
					Method superMethod = superclass.getDeclaredMethod(annotatedMethod.getName(),
							annotatedMethod.getParameterTypes());
					if (superclass == null)
					{
						return annotation;
					}
					T superAnnotation = getAnnotationRecursive(superMethod, annotationClass);
					if (superAnnotation == null)
					{
						return annotation;
					}
					return superAnnotation;
				}
				catch (NoSuchMethodException e)
				{
					return annotation;
				}
				catch (SecurityException e)
				{
					return annotation;
				}
			}
		}
		return annotation;
	}

	static public Annotation[] getAnnotationsRecursive(Method annotatedMethod)
	{
		LinkedList<Annotation> llAnnotations = new LinkedList<>();

		Annotation[] annotations = annotatedMethod.getAnnotations();
		if (annotations != null)
		{
			llAnnotations.addAll(Arrays.asList(annotations));
		}

		// Order of the result: the method's own annotations, then those of interface methods, then
		// those of superclass methods. Duplicates are kept.
		Class<?> class2Check = annotatedMethod.getDeclaringClass();

		for (Class<?> interfaceClass : class2Check.getInterfaces())
		{

			try
			{
				Method superMethod = interfaceClass.getDeclaredMethod(annotatedMethod.getName(),
						annotatedMethod.getParameterTypes());
				if (superMethod == null)
				{
					continue;
				}
				Annotation[] superAnnotations = getAnnotationsRecursive(superMethod);
				if (annotations != null)
				{
					llAnnotations.addAll(Arrays.asList(superAnnotations));
				}
			}
			catch (NoSuchMethodException e)
			{
			}
			catch (SecurityException e)
			{
			}
		}
		Class<?> superclass = class2Check.getSuperclass();
		if (superclass != null)
		{
			try
			{
				Method superMethod = superclass.getDeclaredMethod(annotatedMethod.getName(),
						annotatedMethod.getParameterTypes());
				if (superclass != null)
				{
					Annotation[] superAnnotations = getAnnotationsRecursive(superMethod);
					if (annotations != null)
					{
						llAnnotations.addAll(Arrays.asList(superAnnotations));
					}
				}
			}
			catch (NoSuchMethodException e)
			{
			}
			catch (SecurityException e)
			{
			}
		}
		return llAnnotations.toArray(new Annotation[0]);
	}

	/**
	 * Looks for an annotation of the passed class. If several match, the first one is returned.
	 *
	 * @param <T>
	 * @param annos
	 * @param annoClass
	 * @return
	 */
	static public <T extends Annotation> T getFirstAnnotation(Annotation[] annos, Class<T> annoClass)
	{
		Annotation foundAnno = null;
		// Only the first match is kept, so the match nearest the start of the array is
		// returned. Returns null when nothing matches, since casting null yields null.
		for (int i = 0; i < annos.length; i++)
		{
			Annotation anno = annos[i];
			if (anno == null)
			{
				continue;
			}
			if (foundAnno == null && annoClass.equals(anno.annotationType()))
			{
				foundAnno = anno;
			}
		}
		return annoClass.cast(foundAnno);
	}

	static public Annotation[][] getParameterAnnotationsRecursive(Method annotatedMethod)
	{
		LinkedList<LinkedList<Annotation>> llAnnotations = new LinkedList<>();

		Annotation[][] annotations = annotatedMethod.getParameterAnnotations();
		// llAnnotations starts empty, so this creates one list per parameter.
		for (int i = llAnnotations.size(); i < annotations.length; i++)
		{
			llAnnotations.add(new LinkedList<>());
		}
		int i = -1;
		for (Annotation[] annos4parameter : annotations)
		{
			++i;
			llAnnotations.get(i).addAll(Arrays.asList(annos4parameter));
		}

		Class<?> class2Check = annotatedMethod.getDeclaringClass();

		for (Class<?> interfaceClass : class2Check.getInterfaces())
		{

			try
			{
				Method superMethod = interfaceClass.getDeclaredMethod(annotatedMethod.getName(),
						annotatedMethod.getParameterTypes());
				if (superMethod == null)
				{
					continue;
				}
				Annotation[][] superAnnotations = getParameterAnnotationsRecursive(superMethod);

				// Grows the per-parameter lists if the super method reports more entries. With
				// identical parameter types the counts match.
				for (int z = llAnnotations.size(); z < superAnnotations.length; z++)
				{
					llAnnotations.add(new LinkedList<>());
				}

				// z is the parameter position, so annotations of parameter z from the super method
				// are merged into list z.
				int z = -1;
				for (Annotation[] annos4parameter : superAnnotations)
				{
					++z;
					llAnnotations.get(z).addAll(Arrays.asList(annos4parameter));
				}
			}
			catch (NoSuchMethodException e)
			{
			}
			catch (SecurityException e)
			{
			}
		}
		Class<?> superclass = class2Check.getSuperclass();
		if (superclass != null)
		{
			try
			{
				Method superMethod = superclass.getDeclaredMethod(annotatedMethod.getName(),
						annotatedMethod.getParameterTypes());
				if (superclass != null)
				{
					Annotation[][] superAnnotations = getParameterAnnotationsRecursive(superMethod);

					for (int z = llAnnotations.size(); z < superAnnotations.length; z++)
					{
						llAnnotations.add(new LinkedList<>());
					}

					int z = -1;
					for (Annotation[] annos4parameter : superAnnotations)
					{
						++z;
						llAnnotations.get(z).addAll(Arrays.asList(annos4parameter));
					}
				}
			}
			catch (NoSuchMethodException e)
			{
			}
			catch (SecurityException e)
			{
			}
		}
		Annotation[][] finalAnnos = new Annotation[llAnnotations.size()][];

		for (int y = 0; y < llAnnotations.size(); y++)
		{
			finalAnnos[y] = llAnnotations.get(y).toArray(new Annotation[]
			{
			});
		}
		return finalAnnos;
	}

	/**
	 * For each parameter there will be a returned annotation of the demanded annotation class. This annotation will be
	 * null if none is found. For only one parameter a single element array will be returned.
	 *
	 * Such behavior has been chosen so that it can be easily assigned to user callback parameters by an array index.
	 *
	 * @param <T> - the target annotation type
	 * @param method - the method which has annotations
	 * @param annotationClass - the class of the annotations to search for
	 * @return an array which is never null. The length is the same as the number of parameters of the method. Each
	 * array element has the annotation that has been looked for and might be null.
	 */
	static public <T extends Annotation> T[] getParameterAnnotationsRecursiveOfClass(Method method, Class<T> annotationClass)
	{
		Annotation[][] parameterAnnotations = getParameterAnnotationsRecursive(method);
		@SuppressWarnings("unchecked") // only the same classes are inserted
		T[] annoPerParam = (T[]) Array.newInstance(annotationClass, parameterAnnotations.length);
		for (int p = 0; p < parameterAnnotations.length; p++)
		{
			Annotation[] paramAnnos = parameterAnnotations[p];
			annoPerParam[p] = getFirstAnnotation(paramAnnos, annotationClass);
		}
		return annoPerParam;
	}

	static public <T extends Annotation> boolean hasAnnotation(Method annotatedMethod, Class<T> annotationClass)
	{
		// Uses the same search order as getAnnotationRecursive for methods.
		return getAnnotationRecursive(annotatedMethod, annotationClass) != null;
	}

}
