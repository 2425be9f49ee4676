/*
 * Answers an HTTP call for a named method by invoking a public method of a handler object and
 * returning its converted result. handleMethodInvocation runs the steps in order: it reads the
 * parameter names from the request, picks the one Java method whose name and parameter names fit,
 * analyzes that method's signature, reads the values and converts them with
 * JsonParameterConverter, invokes the method and converts the return value back. Methods are told
 * apart only by parameter names and count, never by types. Any failure is logged and answered with
 * status 500 and a plain-text message.
 */
package de.dfki.sds.sparkdelight.methods;

import de.dfki.sds.sparkdelight.Delight;
import de.dfki.sds.sparkdelight.annotations.AnnotationUtils;
import de.dfki.sds.sparkdelight.annotations.HideValueLogs;
import de.dfki.sds.sparkdelight.annotations.Skip4Service;
import de.dfki.sds.sparkdelight.methods.data.MethodSignature;
import de.dfki.sds.sparkdelight.methods.data.ParameterInfo;
import de.dfki.sds.sparkdelight.methods.data.ParameterValue;
import de.dfki.sds.sparkdelight.util.ExceptionUtils;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.MultipartConfigElement;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;

import org.slf4j.LoggerFactory;

import spark.Request;
import spark.Response;

public class JsonMethodCallRouter {

	/**
	 * Returns the names of all parts for a multipart/form-data body, otherwise the names from
	 * request.queryParams(). Any failure is logged and rethrown as a RuntimeException naming the
	 * method and the handler.
	 */
	protected static List<String> extractParamNamesFromHttpRequest(Request request, Object handler4webservice, String strMethodName) {
		try {
			List<String> lParameterNames = null;
			if(request.contentType() != null && request.contentType().startsWith("multipart/form-data")) {
				// The multipart config, with the JVM temp directory as its location, is set under
				// the attribute name the Jetty container reads, before getParts is called, so the
				// multipart body can be parsed.
				request.attribute("org.eclipse.jetty.multipartConfig", new MultipartConfigElement(System.getProperty("java.io.tmpdir")));
				// Duplicate part names are kept here; findJavaMethodToCall reduces them to a set.
				lParameterNames = request.raw().getParts().stream().map(Part::getName).toList();
			}
			else
				lParameterNames = new ArrayList<>(request.queryParams());
			return lParameterNames;
		}
		catch(Throwable e) {
			String strErrorText = "Error invoking handler method '%s' in handler '%s': Was not able to get parameter names out of the http request."
					.formatted(strMethodName, handler4webservice.getClass().getName());
			LoggerFactory.getLogger(Delight.class.getName()).error(strErrorText);
			throw new RuntimeException(strErrorText, e);
		}
	}

	/**
	 * Reads the values for the same two request kinds. Parts with an application/octet-stream
	 * content type stay open InputStreams and are not read here; other parts are decoded as UTF-8
	 * text.
	 */
	protected static List<ParameterValue> extractParamValuesFromHttpRequest(Request request) throws IOException, ServletException {
		List<ParameterValue> lParamsInTransportRepresentation = new LinkedList<>();
		HttpServletRequest servletRequest = request.raw();
		String contentType = servletRequest.getHeader("Content-Type");
		if(contentType != null && contentType.startsWith("multipart/form-data")) {
			Collection<Part> parts = servletRequest.getParts();
			for(Part part : parts) {
				String strPartParamName = part.getName();
				if(part.getContentType() != null && part.getContentType().startsWith("application/octet-stream")) {
					lParamsInTransportRepresentation.add(new ParameterValue().setParameterName(strPartParamName).setValueInTransportFormat(part.getInputStream()));
				}
				else {
					String strPartAsString = new String(part.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
					lParamsInTransportRepresentation.add(new ParameterValue().setParameterName(strPartParamName).setValueInTransportFormat(strPartAsString));
				}
			}
		}
		else {
			for(Map.Entry<String, String[]> paramName2Value : servletRequest.getParameterMap().entrySet()) {
				String strName = paramName2Value.getKey();
				String[] straValue = paramName2Value.getValue();
				String strValue = null;
				// Only the first value of a repeated parameter is used: ?x=1&x=2 gives x = 1. An
				// empty value array gives null.
				if(straValue.length > 0)
					strValue = straValue[0];
				lParamsInTransportRepresentation.add(new ParameterValue().setParameterName(strName).setValueInTransportFormat(strValue));
			}
		}
		return lParamsInTransportRepresentation;
	}

	/**
	 * Picks the single public method, inherited ones included, named strMethodName whose parameter
	 * names equal the request names compared as sets, so order and duplicates in the request do
	 * not matter. If none or several match, a RuntimeException lists the request names.
	 */
	protected static Method findJavaMethodToCall(String strMethodName, List<String> lRequestParamNames, Object handler) {
		HashSet<String> sParamNamesFromTransport = new HashSet<>(lRequestParamNames);
		LinkedList<String> llParameterNames4Exception = new LinkedList<>(sParamNamesFromTransport); // as List for ordering
		LinkedList<Method> llMatchingMethods = new LinkedList<>();
		Method[] methods = handler.getClass().getMethods();
		for(Method method : methods) {
			// test all "methods" of the class! DON'T use getDeclaredMethods() because here we get only the ones of the class and NOT the inherited ones!
			if(method.getName().equals(strMethodName)) {
				MethodSignature methodSignature = NamedParameterMethodAnalyzer.analyzeMethod(method);
				List<String> lParamNamesFromSig = new LinkedList<>();
				for(int i=0; i<methodSignature.getParameterInfos().size(); i++) {
					String sigParamName = methodSignature.getParameterInfos().get(i).getParameterName();
					lParamNamesFromSig.add(sigParamName);
				}
				// When the request has no parameters this stays true, so an empty request matches
				// a method with no parameters through the count check below.
				boolean bAllTransportParamsStartWithArg = true;
				for(String strParamNameFromTransport : sParamNamesFromTransport) {
					if(!strParamNameFromTransport.startsWith("arg")) {
						bAllTransportParamsStartWithArg = false;
						break;
					}
				}
				// Example: request names {arg0, arg1} match any method of this name with two
				// parameters, whatever its own names are, while {a, b} must equal the method's
				// names as a set.
				if(sParamNamesFromTransport.size() == lParamNamesFromSig.size() && bAllTransportParamsStartWithArg) {
					// special case if no parameter names where found, in this case given the correct amount of parameters in the transport, we take this method and just assume that it works
					llMatchingMethods.add(method);
				}
				else {
					Set<String> hsParamNamesFromMethod = new HashSet<>(lParamNamesFromSig);
					if(sParamNamesFromTransport.equals(hsParamNamesFromMethod)) {
						llMatchingMethods.add(method);
						// sort the set in the order of the parameters for exception
						for(String strParamFromMethod : lParamNamesFromSig) {
							for(int z=0; z<llParameterNames4Exception.size(); z++) {
								String strParamFromTransport = llParameterNames4Exception.get(z);
								if(strParamFromMethod.equals(strParamFromTransport)) {
									llParameterNames4Exception.remove(z);
									llParameterNames4Exception.add(strParamFromTransport);
									break;
								}
							}
						}
					}
				}
			}
		}
		if(llMatchingMethods.size() == 1)
			return llMatchingMethods.getFirst();
		else if(llMatchingMethods.isEmpty()) {
			throw new RuntimeException(String.format("No method found with name '%s' and parameters %s in handler class '%s'.\n"
					+ "Did you specify all (or too many) parameters in your service request?",
					strMethodName, llParameterNames4Exception, handler.getClass().getName()));
		}
		else {
			throw new RuntimeException(String.format(llMatchingMethods.size() + " Methods with name '%s' and parameters %s found in handler class '%s'.\n"
					+ "Exactly one is supported, whereby method names may be the same, but at least one parameter name must be different.\n"
					+ "This is because distinguishing the right method can not be done on parameter types, but only on parameter names and count.",
					strMethodName, llParameterNames4Exception, handler.getClass().getName()));
		}
	}

	/**
	 * Lists the methods a handler exposes, inherited ones included. Methods declared by Object,
	 * methods annotated Skip4Service, methods named main and methods named in methodNames2Skip are
	 * left out. Each overload is kept as its own entry.
	 */
	public static List<Method> getAvailableMethodsOfHandler(Object handler, String... methodNames2Skip) {
		HashSet<String> sMethodNames2Skip = new HashSet<>(Arrays.asList(methodNames2Skip));
		return Arrays.stream(handler.getClass().getMethods())
				.filter(handlerMethod -> Modifier.isPublic(handlerMethod.getModifiers())
						&& !handlerMethod.getDeclaringClass().equals(Object.class)
						&& !AnnotationUtils.hasAnnotation(handlerMethod, Skip4Service.class)
						&& !handlerMethod.getName().equals("main")
						&& !sMethodNames2Skip.contains(handlerMethod.getName())
						)
				.collect(Collectors.toList());
	}

	/**
	 * Builds, logs and returns the error text as name = value pairs followed by the stack trace.
	 * Values without a name are skipped. A value is shown only when the signature is known and its
	 * parameter lacks HideValueLogs; with a null methodSignature every value is hidden.
	 */
	protected static String handleInvocationException(Throwable exception, String strMethodName, Object handler4webservice, MethodSignature methodSignature, List<ParameterValue> lParameterValuesInTransportRepresentation) {
		List<String> lParameterDescs = new LinkedList<>();
		for(ParameterValue paramValue : lParameterValuesInTransportRepresentation) {
			if(paramValue.getParameterName() == null)
				continue;
			boolean isHidden = true;
			if(methodSignature != null) {
				ParameterInfo parameterInfo = methodSignature.getParameterInfoByName(paramValue.getParameterName());
				isHidden = parameterInfo.hasAnnotation(HideValueLogs.class);
			}
			String strParameterValue = isHidden ? "<parameterValueIsHidden>" : String.valueOf(paramValue.getValueInTransportFormat());
			lParameterDescs.add(paramValue.getParameterName() + " = " + strParameterValue);
		}
		String strErrorText = "Error invoking handler method '%s' in handler '%s'. Specified parameters: %s. Exception:\n%s"
				.formatted(strMethodName, handler4webservice.getClass().getName(), String.join(", ", lParameterDescs), ExceptionUtils.createStackTraceString(exception));
		LoggerFactory.getLogger(Delight.class.getName()).error(strErrorText);
		return strErrorText;
	}

	/**
	 * The values can only be converted after the target method, and with it the signature, is
	 * known, so the steps must run in this order. On success the response type is JSON. On any
	 * Throwable the status is 500 and the body is the exception class in brackets followed by the
	 * logged text.
	 */
	public static Object handleMethodInvocation(Object handler4webservice, String strMethodName, Request request, Response response) {
		List<ParameterValue> lParamsInTransportRepresentation = null;
		MethodSignature methodSignature = null;
		try {
			List<String> lParameterNames = extractParamNamesFromHttpRequest(request, handler4webservice, strMethodName);
			Method javaMethodToCall = findJavaMethodToCall(strMethodName, lParameterNames, handler4webservice);
			methodSignature = NamedParameterMethodAnalyzer.analyzeMethod(javaMethodToCall);
			lParamsInTransportRepresentation = extractParamValuesFromHttpRequest(request);
			List<Object> lParameterValuesInApiRepresentation = JsonParameterConverter.convertMethodParametersToApiRepresentation(methodSignature, lParamsInTransportRepresentation);
			// An exception thrown by the handler method itself arrives wrapped in an
			// InvocationTargetException, which the catch below unwraps for the reply prefix.
			Object returnValue = javaMethodToCall.invoke(handler4webservice, lParameterValuesInApiRepresentation.toArray());
			// since GSON.toJson(null) would return "null" we have to handle it here!
			Object value2return = JsonParameterConverter.convertToTransportRepresentation(methodSignature.getReturnParameterInfo(), returnValue).getValueInTransportFormat();
			response.type("application/json");
			return value2return;
		}
		catch (Throwable e) {
			// If the failure happened before the values were read, they are rebuilt from the query
			// parameters, with one value each, so the log can still show them.
			if(lParamsInTransportRepresentation == null) {
				lParamsInTransportRepresentation = request.queryParams().stream()
						.map(strParamName -> new ParameterValue().setParameterName(strParamName).setValueInTransportFormat(request.queryParams(strParamName))).toList();
			}
			String strErrorMessage = handleInvocationException(e, strMethodName, handler4webservice, methodSignature, lParamsInTransportRepresentation);
			// status and "[class] " prefix let the client raise the handler's exception
			Throwable cause = e instanceof InvocationTargetException && e.getCause() != null ? e.getCause() : e;
			response.status(500);
			response.type("text/plain; charset=utf-8");
			// Example: a handler throwing IllegalStateException gives a body starting with
			// [java.lang.IllegalStateException].
			return "[" + cause.getClass().getName() + "] " + strErrorMessage;
		}
	}
}
