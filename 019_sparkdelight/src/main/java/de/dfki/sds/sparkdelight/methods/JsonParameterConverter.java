/*
 * Converts values between the Java objects a handler method takes or returns and a transport form,
 * which is a string or an InputStream. Primitives, their wrappers and String travel as plain text,
 * and an InputStream stays a stream. Any other type is JSON, handled by json-io when the parameter
 * has a Polymorph annotation and by Gson otherwise. A null value travels as a single NUL character
 * and a void result as the text void; both are read back as null.
 */
package de.dfki.sds.sparkdelight.methods;

import com.cedarsoftware.util.io.JsonReader;
import com.cedarsoftware.util.io.JsonWriter;
import com.google.gson.Gson;

import de.dfki.sds.sparkdelight.annotations.HideValueLogs;
import de.dfki.sds.sparkdelight.annotations.Polymorph;
import de.dfki.sds.sparkdelight.methods.data.MethodSignature;
import de.dfki.sds.sparkdelight.methods.data.ParameterInfo;
import de.dfki.sds.sparkdelight.methods.data.ParameterValue;
import de.dfki.sds.sparkdelight.util.GenericsUtils;
import de.dfki.sds.sparkdelight.util.StreamUtils;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.TreeMap;

public class JsonParameterConverter {

	protected static final Gson GSON = new Gson();
	private static final String NULL_STRING_SPECIAL = String.valueOf('\000');

	/**
	 * First each signature parameter takes the transport value with the same name. Parameters
	 * without such a value are skipped, so the result can be shorter than the signature. Only when
	 * no name matched at all are the values taken by position.
	 */
	public static List<Object> convertMethodParametersToApiRepresentation(MethodSignature methodSignature, List<ParameterValue> parametersInTransportRepresentation) {
		LinkedList<Object> llParamsInApiRep = new LinkedList<>();
		// first try to convert using the names
		for(ParameterInfo signParameterInfos : methodSignature.getParameterInfos()) {
			for(ParameterValue parameterInTransportRep : parametersInTransportRepresentation) {
				if(signParameterInfos.getParameterName().equals(parameterInTransportRep.getParameterName())) {
					Object paramInApiRep = convertToApiRepresentation(signParameterInfos, parameterInTransportRep);
					llParamsInApiRep.add(paramInApiRep);
					break;
				}
			}
		}
		if(llParamsInApiRep.isEmpty()) { // noone found --> try to convert using the order of the names
			// In the positional fallback, each signature parameter takes the next value, so there
			// must be at least as many values as parameters, or next throws
			// NoSuchElementException.
			boolean bAllTransportParamNamesStartWithArg = true;
			for(ParameterValue parameterInTransportRep : parametersInTransportRepresentation) {
				if(!parameterInTransportRep.getParameterName().startsWith("arg")) {
					bAllTransportParamNamesStartWithArg = false;
					break;
				}
			}
			Iterator<ParameterValue> itParamsTransportRep = parametersInTransportRepresentation.iterator();
			if(bAllTransportParamNamesStartWithArg) { // sort the parameters by name before... (shorter names first, so by number: arg2 before arg10)
				// Example: arg0, arg11, arg3, arg1 are sorted as arg0, arg1, arg3, arg11. For a
				// repeated name the map keeps the later value.
				TreeMap<String, ParameterValue> tmParametersInTransportRepresentation = new TreeMap<>(Comparator.comparing(String::length).thenComparing(Comparator.naturalOrder()));
				for(ParameterValue parameterInTransportRep : parametersInTransportRepresentation) {
					tmParametersInTransportRepresentation.put(parameterInTransportRep.getParameterName(), parameterInTransportRep);
				}
				itParamsTransportRep = tmParametersInTransportRepresentation.values().iterator();
			}
			for(ParameterInfo signParameterInfos : methodSignature.getParameterInfos()) {
				ParameterValue parameterInTransportRep = itParamsTransportRep.next();
				Object paramInApiRep = convertToApiRepresentation(signParameterInfos, parameterInTransportRep);
				llParamsInApiRep.add(paramInApiRep);
			}
			return llParamsInApiRep;
		}
		return llParamsInApiRep;
	}

	/**
	 * The n-th argument is paired with the n-th signature parameter. More arguments than
	 * parameters makes next throw.
	 */
	public static List<ParameterValue> convertMethodParametersToTransportRepresentation(MethodSignature methodSignature, List<Object> parametersInApiRepresentation) throws Exception {
		LinkedList<ParameterValue> llParamsInTransportRep = new LinkedList<>();
		Iterator<ParameterInfo> parameterInfos = methodSignature.getParameterInfos().iterator();
		for(Object parameterInApiRep : parametersInApiRepresentation) {
			ParameterInfo paramInfo = parameterInfos.next();
			ParameterValue paramInTransportRep = convertToTransportRepresentation(paramInfo, parameterInApiRep);
			llParamsInTransportRep.add(paramInTransportRep);
		}
		return llParamsInTransportRep;
	}

	/**
	 * A null value, a value that is exactly the NUL marker, and any void-typed parameter give
	 * null. An InputStream is returned as is for an InputStream parameter. Otherwise the whole
	 * input is read and parsed by type: primitives and wrappers with their parsers, String as is,
	 * anything else as JSON. Failures are rethrown as a RuntimeException.
	 */
	public static Object convertToApiRepresentation(ParameterInfo parameterInfo, ParameterValue valueInTransportRepresentation) {
		String strValueInTransportRep = "";
		try {
			Object oValue = valueInTransportRepresentation.getValueInTransportFormat();
			if(oValue == null) {
				return null;
			}
			else {
				String strFirstChars;
				if(oValue instanceof InputStream) {
					// The preview is taken from a mark-capable stream: a stream without mark
					// support is wrapped in a BufferedInputStream, and that wrapper replaces
					// oValue for all later reads.
					if(!((InputStream)oValue).markSupported()) {
						oValue = new BufferedInputStream((InputStream)oValue);
					}
					byte[] preview = StreamUtils.preview((InputStream)oValue, 2); // determine "null" in the first two bytes
					strFirstChars = new String(preview, StandardCharsets.UTF_8);
				}
				else {
					strFirstChars = (String)oValue;
				}
				// Example: the marker gives null, but the four-letter text null goes on to the
				// parsers, so a String parameter receives it as the word null.
				if(strFirstChars.length() == 1 && strFirstChars.charAt(0) == '\000') {
					return null;
				}
				Class<?> apiRepClass = parameterInfo.getApiRepresentationClass();
				if(apiRepClass.equals(void.class)) { // the "void" a void method sends is no value
					return null;
				}
				Annotation[] annotations = parameterInfo.getParameterAnnotations();
				List<Annotation> lAnnotations = annotations == null ? new LinkedList<>() : Arrays.asList(annotations);

				// With the \A delimiter, the whole remaining input is a single token.
				Scanner scanner = null;
				if(oValue instanceof InputStream) {
					if(apiRepClass.equals(InputStream.class)) {
						valueInTransportRepresentation.setValueInApiFormat(oValue);;
						return oValue;
					}
					else {
						scanner = new Scanner((InputStream)oValue, StandardCharsets.UTF_8).useDelimiter("\\A");
					}
				}
				else {
					scanner = new Scanner((String)oValue).useDelimiter("\\A");
				}
				
				Object apiValue = null;
				// Empty input has no token, so a String parameter gets the empty string, while the
				// number, char, byte and boolean branches throw from next.
				if(apiRepClass.equals(String.class)) {
					if(scanner.hasNext())
						apiValue = scanner.next();
					else
						apiValue = "";
				}
				else if(apiRepClass.equals(short.class) || apiRepClass.equals(Short.class)) {
					apiValue = Short.valueOf(scanner.next());
				}
				else if(apiRepClass.equals(int.class) || apiRepClass.equals(Integer.class)) {
					// The whole text is parsed, so "42" works, but " 42" or "42\n" throws
					// NumberFormatException.
					apiValue = Integer.valueOf(scanner.next());
				}
				else if(apiRepClass.equals(long.class) || apiRepClass.equals(Long.class)) {
					apiValue = Long.valueOf(scanner.next());
				}
				else if(apiRepClass.equals(float.class) || apiRepClass.equals(Float.class)) {
					apiValue = Float.valueOf(scanner.next());
				}
				else if(apiRepClass.equals(double.class) || apiRepClass.equals(Double.class)) {
					apiValue = Double.valueOf(scanner.next());
				}
				else if(apiRepClass.equals(char.class) || apiRepClass.equals(Character.class)) {
					apiValue = scanner.next().charAt(0);
				}
				else if(apiRepClass.equals(byte.class) || apiRepClass.equals(Byte.class)) {
					apiValue = scanner.nextByte();
				}
				else if(apiRepClass.equals(boolean.class) || apiRepClass.equals(Boolean.class)) {
					// Only the text true, in any letter case, gives true; yes or 1 give false, not
					// an error.
					apiValue = Boolean.valueOf(scanner.next());
				}
				else {
					boolean bPolymorph = false;
					for (Annotation annotation : lAnnotations) {
						if(annotation  instanceof Polymorph) {
							bPolymorph = true;
							break;
						}
					}
					if(scanner.hasNext())
						strValueInTransportRep = scanner.next();
					Object javaObject = null;
					if(bPolymorph) {
						// A class named in the JSON is accepted only if it is assignable to one of
						// these types or lies directly in one of the listed JDK packages.
						// Subpackages such as java.util.concurrent are refused.
						Set<Class<?>> sAllowedTypes = GenericsUtils.extractDirectTypes4Type(apiRepClass, parameterInfo.getApiRepresentationType());
						Set<String> sAllowedPackages = Set.of("java.lang", "java.util", "java.time", "java.math");
						javaObject = JsonReader.jsonToJava(strValueInTransportRep, Map.of(JsonReader.USE_MAPS, false, JsonReader.CLASSLOADER, new ClassLoader(JsonReader.class.getClassLoader()) {
							// json-io loads every "@type" through this: only the declared types, their subtypes and JDK value/collection classes
							@Override
							public Class<?> loadClass(String name) {
								try {
									// With initialize set to false, static initializers do not run
									// while the class is checked.
									Class<?> clazz = Class.forName(name, false, getParent());
									if(sAllowedPackages.contains(clazz.getPackageName()) || sAllowedTypes.stream().anyMatch(allowed -> allowed.isAssignableFrom(clazz)))
										return clazz;
								}
								catch(ClassNotFoundException e) { // refused below: on a ClassNotFoundException json-io would retry with the context class loader
								}
								throw new IllegalArgumentException("Type not allowed for parameter " + parameterInfo.getParameterName() + ": " + name);
							}
						}));
					}
					else
						javaObject = GSON.fromJson(strValueInTransportRep, parameterInfo.getApiRepresentationType());
					apiValue = javaObject;
				}
				// The result is also stored on the transport object; the null and void paths above
				// return without storing it.
				valueInTransportRepresentation.setValueInApiFormat(apiValue);				
				return apiValue;
			}
		}
		catch(Throwable e) {
			// The raw text is only ever set in the JSON branch. It goes into the message only when
			// the parameter lacks HideValueLogs and that text is not blank.
			if(!parameterInfo.hasAnnotation(HideValueLogs.class) && strValueInTransportRep != null && !strValueInTransportRep.isBlank()) {
				throw new RuntimeException("Error while converting parameter " + parameterInfo.getParameterName() + " from transport representation to api representation. Value in transport representation: " + strValueInTransportRep, e);
			}
			else {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Returns a ParameterValue carrying the parameter info, the transport value and the original
	 * value. Void is checked before null, so a void method's result becomes the text void, not the
	 * NUL marker. Any exception is wrapped in a RuntimeException.
	 */
	public static ParameterValue convertToTransportRepresentation(ParameterInfo parameterInfo, Object valueInApiRepresentation) {
		try {
			Object oParam4Transport = null;
			Class<?> apiRepClass = parameterInfo.getApiRepresentationClass();
			Annotation[] annotations = parameterInfo.getParameterAnnotations();
			List<Annotation> lAnnotations = annotations == null ? new LinkedList<>() : Arrays.asList(annotations);
			if(apiRepClass.equals(void.class)) {
				oParam4Transport = "void"; // set value to "void" to differentiate between void and null if the Handler method returns something.
			}
			else if(valueInApiRepresentation == null) {
				oParam4Transport = NULL_STRING_SPECIAL; // use a special null string here to later differentiate between an actual null concept and a string which is "null"!
			}
			else if(apiRepClass.equals(String.class)
					|| apiRepClass.equals(short.class) || apiRepClass.equals(Short.class)
					|| apiRepClass.equals(int.class) || apiRepClass.equals(Integer.class)
					|| apiRepClass.equals(long.class) || apiRepClass.equals(Long.class)
					|| apiRepClass.equals(float.class) || apiRepClass.equals(Float.class)
					|| apiRepClass.equals(double.class) || apiRepClass.equals(Double.class)
					|| apiRepClass.equals(char.class) || apiRepClass.equals(Character.class)
					|| apiRepClass.equals(byte.class) || apiRepClass.equals(Byte.class)
					|| apiRepClass.equals(boolean.class) || apiRepClass.equals(Boolean.class)) {
				// Example: Integer 42 becomes "42" and char 'x' becomes "x", which are the forms
				// convertToApiRepresentation parses back.
				oParam4Transport = valueInApiRepresentation.toString();
			}
			else if(apiRepClass.equals(InputStream.class)) {
				oParam4Transport = valueInApiRepresentation;
			}
			else {
				// convert to json
				boolean bPolymorph = false;
				for (Annotation annotation : lAnnotations) {
					if(annotation  instanceof Polymorph) {
						bPolymorph = true;
						break;
					}
				}
				// json-io is used for Polymorph parameters; everything else goes through Gson.
				if(bPolymorph)
					oParam4Transport = JsonWriter.objectToJson(valueInApiRepresentation); // polymorph serialization
				else
					oParam4Transport = GSON.toJson(valueInApiRepresentation);
			}
			return new ParameterValue().setParameterInfo(parameterInfo).setValueInTransportFormat(oParam4Transport).setValueInApiFormat(valueInApiRepresentation);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
