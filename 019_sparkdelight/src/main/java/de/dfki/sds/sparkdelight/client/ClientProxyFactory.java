/*
 * Creates client-side objects for an API type whose method calls are executed remotely over HTTP.
 * Interfaces get a JDK dynamic proxy and classes get a ClassProxy subclass, and both use
 * HttpCallInvocationHandler. Per call, the handler analyzes the method, converts the arguments to
 * transport form, posts them through JsonOverHttpMethodCallSender to the base URL plus the method
 * name, and converts the reply back to the return type.
 */
package de.dfki.sds.sparkdelight.client;

import de.dfki.sds.sparkdelight.methods.JsonParameterConverter;
import de.dfki.sds.sparkdelight.methods.NamedParameterMethodAnalyzer;
import de.dfki.sds.sparkdelight.methods.data.MethodSignature;
import de.dfki.sds.sparkdelight.methods.data.ParameterValue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;

public class ClientProxyFactory {
	
	/**
	 * Holds only the base URL and no per-call state, so one instance serves every call on its
	 * proxy.
	 */
	static class HttpCallInvocationHandler implements InvocationHandler {
		private final String m_strBaseUrl;
		
		public HttpCallInvocationHandler(String baseUrl) {
			m_strBaseUrl = baseUrl;
		}
		
		@Override
		public Object invoke(Object proxy, Method method, Object[] paramsInApiFormat) throws Throwable {
			// toString, equals and hashCode run locally, as for a class proxy
			if (method.getDeclaringClass().equals(Object.class)) {
				return method.invoke(this, paramsInApiFormat);
			}
			// The signature is analyzed again on every call; nothing is cached.
			MethodSignature methodSignature = NamedParameterMethodAnalyzer.analyzeMethod(method);
			// a JDK proxy hands in null for a method without parameters
			List<Object> lParamsInApiFormat = paramsInApiFormat == null ? List.of() : Arrays.asList(paramsInApiFormat);
			List<ParameterValue> lParamsInTransportFormat = JsonParameterConverter.convertMethodParametersToTransportRepresentation(methodSignature, lParamsInApiFormat);
			// The Java method name becomes the last URL path segment, so overloads with the same
			// name share one endpoint.
			ParameterValue responseInTransportFormat = JsonOverHttpMethodCallSender.sendMethodCall(m_strBaseUrl, method.getName(), lParamsInTransportFormat);
			return JsonParameterConverter.convertToApiRepresentation(methodSignature.getReturnParameterInfo(), responseInTransportFormat);
		}
	}
	
	@SuppressWarnings("unchecked")
	public static <API> API createClientProxy(String baseUrl, Class<API> apiClass) {
		try {
			ClassLoader classLoader = getContextClassLoader();
			InvocationHandler invocationHandler = new HttpCallInvocationHandler(baseUrl);
			Object remoteClient;
			// The JDK Proxy accepts interfaces only; concrete classes need the subclassing route.
			if (apiClass.isInterface()) {
				remoteClient = Proxy.newProxyInstance(classLoader, new Class[]{ apiClass }, invocationHandler);
			} else {
				remoteClient = ClassProxy.createProxy(apiClass, invocationHandler);
			}
			return apiClass.cast(remoteClient);
		} catch(Exception e) {
			// Checked reflection errors from either route are wrapped, so callers see only an
			// unchecked exception.
			throw new RuntimeException("Error creating remote client: ", e);
		}
	}

	/**
	 * Falls back to this class's own loader when the current thread has no context loader set.
	 */
	protected static ClassLoader getContextClassLoader() {
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		if (classLoader == null) {
		    classLoader = ClientProxyFactory.class.getClassLoader();
		}
		return classLoader;
	}

}
