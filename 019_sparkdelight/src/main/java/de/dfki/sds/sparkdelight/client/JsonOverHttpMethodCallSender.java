/*
 * Posts one remote method call over HTTP and turns the reply into a return value or a thrown
 * exception. The URL is the base URL plus the method name. Parameters go out as a UTF-8 form, or
 * as multipart when any value is an InputStream. A 200 reply returns the body stream unread. Any
 * other reply reads the body as text, takes an optional leading "[class name] " to pick the
 * exception type, and throws an instance of it with the text as message.
 */
package de.dfki.sds.sparkdelight.client;

import de.dfki.sds.sparkdelight.methods.data.ParameterValue;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Scanner;

import org.apache.hc.client5.http.entity.mime.HttpMultipartMode;
import org.apache.hc.client5.http.entity.mime.MultipartEntityBuilder;
import org.apache.hc.client5.http.fluent.Form;
import org.apache.hc.client5.http.fluent.Request;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.ContentType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonOverHttpMethodCallSender {
	
	private static final Logger LOG = LoggerFactory.getLogger(JsonOverHttpMethodCallSender.class);
	
	public static ParameterValue sendMethodCall(
			String strBaseUrl
			, String strMethodName
			, List<ParameterValue> parameterValuesInTransportRepresentation
			) throws Throwable {

		if (!strBaseUrl.endsWith("/")) {
			strBaseUrl += "/";
		}
		
		final String strUrlFinal = strBaseUrl + strMethodName;
		
		boolean hasInputStreamParam = false;
		
		// This first pass only logs missing names and detects streams; the request is still sent
		// afterwards.
		for (ParameterValue paramInTransportRep : parameterValuesInTransportRepresentation) {
			String strParameterName = paramInTransportRep.getParameterName();
			if (strParameterName == null) {
				LOG.error("Client: A java parameter name couldn't be determined to create an according http request parameter. Maybe the source was not compiled with debug information - parameter names are not available for automatic lookup. \n\tThe http request without parameter is '" + strUrlFinal + "'\n\tThere are two possible solutions:\n\t1. Compile with debug information\n\t2. If this didn't work or as an alternative, annotate your service Java Interface method parameters with @Named(\"parametername2use4http\")  (package de.dfki.sds.sparkdelight.annotations.Named)");
			}
			if (paramInTransportRep.getValueInTransportFormat() instanceof InputStream) {
				hasInputStreamParam = true;
			}
		}
		
		ClassicHttpResponse httpResponse;
		
		// A single stream argument switches the whole request to multipart; all other values
		// become UTF-8 text parts via String.valueOf.
		if (hasInputStreamParam) {
			
			MultipartEntityBuilder multiPartData = MultipartEntityBuilder.create()
					.setCharset(StandardCharsets.UTF_8)
					.setMode(HttpMultipartMode.EXTENDED);

			
			for (ParameterValue paramInTransportRep : parameterValuesInTransportRepresentation) {
				Object value = paramInTransportRep.getValueInTransportFormat();
				if (value instanceof InputStream) {
					InputStream inputStream = (InputStream) value;
					// The parameter name serves as both part name and file name of the binary
					// part.
					multiPartData.addBinaryBody(paramInTransportRep.getParameterName(), inputStream, ContentType.APPLICATION_OCTET_STREAM, paramInTransportRep.getParameterName());
				} else {
					multiPartData.addTextBody(paramInTransportRep.getParameterName(), String.valueOf(value), ContentType.TEXT_PLAIN.withCharset(StandardCharsets.UTF_8));
				}
			}
			
			httpResponse = (ClassicHttpResponse) Request.post(strUrlFinal).body(multiPartData.build()).execute().returnResponse();
			
		} else {

			// Without streams the values go as an application/x-www-form-urlencoded body.
			Form form = Form.form();
			
			for (ParameterValue paramInTransportRep : parameterValuesInTransportRepresentation) {
				
				form.add(
						paramInTransportRep.getParameterName()
						, String.valueOf(paramInTransportRep.getValueInTransportFormat()) // only transport text, json, xml - no Objects, Binaries, ...
						);
			}
			
			httpResponse = (ClassicHttpResponse) Request.post(strUrlFinal).bodyForm(form.build(), StandardCharsets.UTF_8).execute().returnResponse();
			
		}
		
		// Only status 200 counts as success; any other code, including other 2xx codes, takes the
		// exception path.
		if (httpResponse.getCode() == 200) { // on success
			// The body stream is handed over unread; converting it to the API type is left to the
			// caller.
			return new ParameterValue().setValueInTransportFormat(
					httpResponse.getEntity().getContent()
					);
		} // else on exception: 
		
		// The "\\A" delimiter reads the whole body as one token; an empty body gives the HTTP
		// status as text.
		Scanner bodyScanner = new Scanner(httpResponse.getEntity().getContent(), StandardCharsets.UTF_8).useDelimiter("\\A");
		String stacktrace = bodyScanner.hasNext() ? bodyScanner.next() : "HTTP status " + httpResponse.getCode();
		
		String exceptionClsName = Exception.class.getName();
		
		// Example: body "[java.lang.IllegalStateException] boom" gives closingBrackets 32 and name
		// "java.lang.IllegalStateException", and the message keeps the whole body. The check
		// against 1 rejects an empty name.
		if (stacktrace.startsWith("[")) { // server may send classname in "[]"
			int closingBrackets = stacktrace.indexOf("] ", 1);
			if (closingBrackets > 1) {
				String returnedExceptionClsName = stacktrace.substring(1, closingBrackets);
				if (exceptionClsName.equals(returnedExceptionClsName)) {
					// Only when the name is java.lang.Exception is the prefix removed; adding 2
					// skips the "] " separator.
					stacktrace = stacktrace.substring(closingBrackets +2);
				} else {
					exceptionClsName = returnedExceptionClsName;
				}
			}
		}
		
		// Stays Exception when the name cannot be loaded or is not a Throwable.
		Class<?> execptionCls = Exception.class;
		try {
			// only accept Throwable types named by the server, without initializing them
			Class<?> loadedCls = Class.forName(exceptionClsName, false, JsonOverHttpMethodCallSender.class.getClassLoader());
			if (Throwable.class.isAssignableFrom(loadedCls)) {
				execptionCls = loadedCls;
			}
		} catch (Exception e) {
			// ignore
		}
		
		// The chosen class needs a public String constructor, otherwise Exception is used
		// instead.
		Constructor<?> constructor;
		try {
			constructor = execptionCls.getConstructor(String.class);
		} catch (NoSuchMethodException e) {
			// A Throwable type without a public String constructor falls back to Exception while
			// keeping the same message.
			constructor = Exception.class.getConstructor(String.class);
		}
		// Errors from the constructor itself surface as reflection exceptions rather than as the
		// remote exception.
		throw (Throwable) constructor.newInstance(stacktrace);
	}


}
