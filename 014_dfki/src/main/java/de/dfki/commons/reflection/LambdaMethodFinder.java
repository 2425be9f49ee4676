/*
 * Lets a serializable lambda or method reference report the Method it was compiled from. method()
 * calls the lambda class's generated writeReplace to get its SerializedLambda. It then loads the
 * implementation class through the lambda's own class loader without initialising it. It matches a
 * declared method by name and by a JVM descriptor that descriptor() rebuilds. A hit or a failure
 * comes back wrapped in MethodOrException rather than thrown.
 */
package de.dfki.commons.reflection;

import java.io.Serializable;
import java.lang.invoke.SerializedLambda;
import java.lang.reflect.Method;
import java.util.Optional;

import de.dfki.commons.throwing.GenericObjectOrThrowable;

/**
 * Implemented by a functional interface whose (serializable) lambdas or method references can tell
 * which method they stand for. The lambda's {@code writeReplace} gives its {@link SerializedLambda},
 * which names the implementing class and method.
 */
public interface LambdaMethodFinder extends Serializable {

	default MethodOrException method() {
		try {
			// A plain class implementing this interface has no writeReplace, so getDeclaredMethod
			// throws and the catch below reports it.
			Method writeReplace = this.getClass().getDeclaredMethod("writeReplace");
			writeReplace.setAccessible(true);
			SerializedLambda lambda = (SerializedLambda) writeReplace.invoke(this);
			// getImplClass gives a slash-separated internal name, so for example java/lang/String
			// must become java.lang.String before Class.forName.
			String className = lambda.getImplClass().replace('/', '.');
			Class<?> implClass = Class.forName(className, false, this.getClass().getClassLoader());
			for (Method m : implClass.getDeclaredMethods()) {
				if (m.getName().equals(lambda.getImplMethodName())
						&& descriptor(m).equals(lambda.getImplMethodSignature())) {
					return new MethodOrException(m);
				}
			}
			return new MethodOrException(new UnableToGuessMethodException(
					"no method " + lambda.getImplMethodName() + lambda.getImplMethodSignature() + " in " + className));
		} catch (Exception e) {
			UnableToGuessMethodException ex = new UnableToGuessMethodException("cannot find the method of " + this);
			ex.initCause(e);
			return new MethodOrException(ex);
		}
	}

	/**
	 * Builds the JVM method descriptor: parameter descriptors in parentheses, then the return
	 * descriptor, so a void method without parameters gives ()V.
	 */
	private static String descriptor(Method m) {
		StringBuilder sb = new StringBuilder("(");
		for (Class<?> p : m.getParameterTypes()) {
			sb.append(p.descriptorString());
		}
		return sb.append(")").append(m.getReturnType().descriptorString()).toString();
	}

	class MethodOrException extends GenericObjectOrThrowable<Method, UnableToGuessMethodException> {

		public MethodOrException(Method method) {
			super(Optional.of(method), (UnableToGuessMethodException) null);
		}

		public MethodOrException(UnableToGuessMethodException ex) {
			super(ex);
		}
	}

	class UnableToGuessMethodException extends Exception {

		private static final long serialVersionUID = 1L;

		public UnableToGuessMethodException(String msg) {
			super(msg);
		}
	}
}
