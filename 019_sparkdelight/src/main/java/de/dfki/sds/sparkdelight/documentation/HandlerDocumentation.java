/*
 * Builds an HTML documentation page for a handler object served through Spark, listing each
 * callable method as an example URL and as a Java interface with record and enum stubs for its
 * types. createDocumentation first checks an LRU cache keyed by request URL. On a miss it loads a
 * markdown header resource, collects method descriptions and interface source, appends per-method
 * markdown, fills `$KEY` and `${KEY}` placeholders, renders the result with CommonMark and caches
 * it. Both method walks ask JsonMethodCallRouter for the same skip list and both drop methods
 * whose Documentation annotation sets hide, so the URL list and the interface list show the same
 * methods.
 */
package de.dfki.sds.sparkdelight.documentation;

import de.dfki.sds.sparkdelight.annotations.AnnotationUtils;
import de.dfki.delight.annotation.Documentation;
import de.dfki.sds.sparkdelight.annotations.Polymorph;
import de.dfki.sds.sparkdelight.documentation.data.MethodDescription;
import de.dfki.sds.sparkdelight.documentation.data.ParameterDescription;
import de.dfki.sds.sparkdelight.documentation.data.ReturnTypeDescription;
import de.dfki.sds.sparkdelight.methods.JsonMethodCallRouter;
import de.dfki.sds.sparkdelight.methods.NamedParameterMethodAnalyzer;
import de.dfki.sds.sparkdelight.methods.data.MethodSignature;
import de.dfki.sds.sparkdelight.methods.data.ParameterInfo;
import de.dfki.sds.sparkdelight.util.GenericsUtils;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Scanner;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;

import spark.Request;
import spark.Response;

public class HandlerDocumentation {    

    /**
     * Each key serves twice: as a key in the template map and as the placeholder name written as
     * `$KEY` or `${KEY}` in the header resource and in the generated method markdown.
     */
    private static class Constants {
        public final static String ROOT_URL = "ROOT_URL";
        public final static String HOST = "HOST";
        public final static String PORT = "PORT";
        public final static String ROOT_PATH = "ROOT_PATH";
        public final static String HANDLER_NAME = "HANDLER_NAME";
        public final static String METHOD_DESCRIPTIONS = "METHOD_DESCRIPTIONS";
        public final static String HANDLER_INTERFACE = "HANDLER_INTERFACE";
        public final static String INTERFACE_NAME = "INTERFACE_NAME";

    }
    
    /**
     * Cache of rendered pages by request URL; beyond 100 URLs the least recently used page is removed.
     */
    static Map<String, String> m_hsReqestPath2Documentation = Collections.synchronizedMap(new LinkedHashMap<>(16, 0.75f, true) {
        // LinkedHashMap calls this after every put. Access order is on, so reads also count as
        // use, and returning true past 100 entries drops the least recently read or written page.
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
            return size() > 100;
        }
    });
    
    /**
     * Built once and reused for every page that is rendered.
     */
    private static Parser markdownParser = Parser.builder().build();
    private static HtmlRenderer markdown2HtmlRenderer = HtmlRenderer.builder().build();

	/**
	 * Results for a URL are cached before return, so any later change to the handler's methods is
	 * not reflected for a URL that is already cached.
	 */
	public static String createDocumentation(Object handler4webservice, Request sparkRequest, Response sparkResponse, final String... methodNames2Skip) {

        final HttpServletRequest request = sparkRequest.raw();
        final HttpServletResponse response = sparkResponse.raw();        
        response.setContentType("text/html; charset=UTF8");

        // The cache key is the request URL (host, port and path), so later calls for the same URL get
        // the first result even with a different skip list. Parallel first calls may each build
        // the page; the last put wins.
        String strDocumentation = m_hsReqestPath2Documentation.get(request.getRequestURL().toString());

        if (strDocumentation != null) {
            return strDocumentation;
        }

        // Removes the first slash, which is the leading one of the path info, then all trailing
        // slashes; "/api/users//" becomes "api/users".
        String strRequestPath = request.getPathInfo().replaceFirst("/", "");
        strRequestPath = strRequestPath.replaceAll("/+$", "");
        strRequestPath = escapeMarkdownText(strRequestPath);

		String strHandlerDocuHeaderMarkdown;
		// The resource is resolved relative to this class's package; requireNonNull turns a
		// missing file into an immediate NullPointerException.
		try (Scanner scanner = new Scanner(Objects.requireNonNull(HandlerDocumentation.class.getResourceAsStream("handlerDocuHeader.md")), StandardCharsets.UTF_8)) {
			// The `\A` delimiter matches only at the start of input, so next() returns the whole
			// file in one token; an empty file makes next() throw NoSuchElementException.
			strHandlerDocuHeaderMarkdown = scanner.useDelimiter("\\A").next();
		}

        List<MethodDescription> methodDescriptions = getHandlerMethodDescriptions(strRequestPath, handler4webservice, methodNames2Skip);

        // Example: "api/users" has its last slash at index 3, giving "users", which becomes
        // "UsersInterface"; a path with no slash is used whole.
        int iLastSlash = strRequestPath.lastIndexOf('/');
        String strInterfaceName = (iLastSlash != -1) ? strRequestPath.substring(iLastSlash + 1) : strRequestPath;
        strInterfaceName = strInterfaceName.substring(0, 1).toUpperCase() + strInterfaceName.substring(1) + "Interface";
        
        String strInterfaceSources = createInterfaceSources(strInterfaceName, handler4webservice, methodNames2Skip);

        String strDocumentationMarkdown = strHandlerDocuHeaderMarkdown + "\n\n";

        // Map.of rejects null keys and values, so every value here must be non-null.
        // Request-derived text is escaped; METHOD_DESCRIPTIONS is substituted through
        // String.valueOf of the list.
        Map<String, Object> hsMetadata4template = Map.of(
                    Constants.ROOT_URL, escapeMarkdownText(getRootURL(request)),
                    Constants.ROOT_PATH, escapeMarkdownText(request.getPathInfo()),
                    Constants.HOST, escapeMarkdownText(request.getServerName()),
                    Constants.PORT, String.valueOf(request.getServerPort()),
                    Constants.HANDLER_NAME, strRequestPath,
                    Constants.METHOD_DESCRIPTIONS, methodDescriptions,
                    Constants.INTERFACE_NAME, strInterfaceName,
                    Constants.HANDLER_INTERFACE, strInterfaceSources
            );

        // The method markdown is appended before substitution because it contains its own
        // `$ROOT_URL` and `$HANDLER_NAME` placeholders, which are filled in the same pass.
        strDocumentationMarkdown += "\n" + createMethodsMarkdown(methodDescriptions);

        strDocumentationMarkdown = replaceTemplateVariables(strDocumentationMarkdown, hsMetadata4template);

		String strDocumentationHtml = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\" ?>\n";

        strDocumentationHtml += "<html><body>\n";

        strDocumentationHtml += markdown2HtmlRenderer.render(markdownParser.parse(strDocumentationMarkdown));

        strDocumentationHtml += "</body></html>";        

        m_hsReqestPath2Documentation.put(request.getRequestURL().toString(), strDocumentationHtml);

		return strDocumentationHtml;
	}
    
    /**
     * Produces the text of a Java interface whose nested records and enums cover every non-base
     * type reachable from method signatures, followed by one abstract method per visible handler
     * method. Both sections are sorted by name, so the output does not depend on reflection order.
     */
    private static String createInterfaceSources(String strInterfaceName, Object handler4webservice, String... methodNames2Skip) {

        final Set<Class<?>> sComplexTypes4RecordGen = new HashSet<>();
        // One visited set is passed to every recursive field walk, so all walks in this call share
        // it.
        final Set<Class<?>> sTypesRecursiveConsidered = new HashSet<>();
        
        StringBuilder strbHeader = new StringBuilder()
                .append("public interface ")
                .append(strInterfaceName)
                .append(" {\n");
        
        // Pairs each method line with its name so the lines can be sorted by name after the loop.
        record MethodName2Desc(String strMethodName, StringBuilder strbMethodDesc) {};

        LinkedList<MethodName2Desc> lMethodNames2Desc = new LinkedList<>();
        
        for (Method method : JsonMethodCallRouter.getAvailableMethodsOfHandler(handler4webservice, methodNames2Skip)) {
            
            StringBuilder strbMethodDesc = new StringBuilder();

            Documentation docuAnnotation = AnnotationUtils.getAnnotationRecursive(method, Documentation.class);
            if (docuAnnotation != null && docuAnnotation.hide()) {
                continue;
            }

            final MethodSignature methodSignature = NamedParameterMethodAnalyzer.analyzeMethod(method);

            String strMethodName = method.getName();
            
            Type genericType4Return = methodSignature.getReturnParameterInfo().getApiRepresentationType();
            
            Set<Class<?>> sDirectTypes4Return = GenericsUtils.extractDirectTypes4Type(method.getReturnType(), genericType4Return);
            sComplexTypes4RecordGen.addAll(sDirectTypes4Return);
            sDirectTypes4Return.forEach(sDirectType -> sComplexTypes4RecordGen.addAll(GenericsUtils.getAllTypesFromFieldsRecursive(sDirectType, sTypesRecursiveConsidered)));
                        
            String strTypeString = GenericsUtils.getTypeString(genericType4Return);
            strTypeString = GenericsUtils.removeNonJavaPackages(strTypeString);
            strbMethodDesc
                    .append("    ")
                    .append(strTypeString)
                    .append(" ")
                    .append(strMethodName)
                    .append("(");
            
            Parameter[] parameters = method.getParameters();
            
            // Separators go between parameters only; for (String a, int b) the text is "String a,
            // int b".
            for (int i = 0; i < parameters.length; i++) {
                
                Parameter parameter = parameters[i];

                // By position: the analyzer names a parameter by its @Named value where one is given.
                Type genericType4Param = methodSignature.getParameterInfos().get(i).getApiRepresentationType();
    
                Set<Class<?>> sDirectTypes4Param = GenericsUtils.extractDirectTypes4Type(parameter.getType(), genericType4Param);
                sComplexTypes4RecordGen.addAll(sDirectTypes4Param);
                sDirectTypes4Param.forEach(sDirectType -> sComplexTypes4RecordGen.addAll(GenericsUtils.getAllTypesFromFieldsRecursive(sDirectType, sTypesRecursiveConsidered)));
                
                strTypeString = GenericsUtils.getTypeString(genericType4Param);
                strTypeString = GenericsUtils.removeNonJavaPackages(strTypeString);
                strbMethodDesc.append(strTypeString).append(" ").append(methodSignature.getParameterInfos().get(i).getParameterName());
                
                if (i < parameters.length - 1) {
                    strbMethodDesc.append(", ");
                }
            }
            
            strbMethodDesc.append(");");

            lMethodNames2Desc.add(new MethodName2Desc(strMethodName, strbMethodDesc));
        }
        
        StringBuilder strbInterfaceCode = new StringBuilder();
        
        // Layout: a tab before the header, two tabs before each type stub and each method line.
        // Each method line is preceded by a newline, and the closing brace follows the last one.
        strbInterfaceCode.append("\t").append(strbHeader);

        // Only types left after GenericsUtils filters primitives and Java base types become stubs.
        Set<Class<?>> sComplexTypes4RecordGenCleaned = GenericsUtils.removePrimitiveAndJavaBase(sComplexTypes4RecordGen);

        List<Class<?>> lComplexTypes4RecordGenSorted = sComplexTypes4RecordGenCleaned.stream().sorted(Comparator.comparing(Class::getSimpleName)).toList();

        for (Class<?> complexType : lComplexTypes4RecordGenSorted) {
            strbInterfaceCode.append("\t\t").append(createRecordOrEnumSourceFromPojo(complexType));
        }

        lMethodNames2Desc.stream().sorted(Comparator.comparing(MethodName2Desc::strMethodName)).forEach(methodName2Desc -> strbInterfaceCode.append('\n').append("\t\t").append(methodName2Desc.strbMethodDesc));
        
        strbInterfaceCode.append("\t").append("}");
        
        return strbInterfaceCode.toString();
    }
    
    /**
     * For each method, renders a horizontal rule, the trimmed description, and an example URL
     * whose method name is bold and whose parameters form a query string. The line ends with an
     * arrow and the return type.
     */
    private static String createMethodsMarkdown(List<MethodDescription> lMethodDescriptions) {

        StringBuilder strMarkdown4Methods = new StringBuilder("## __'$HANDLER_NAME'__ Handler Methods:\n\n");
 
        for (MethodDescription methodDescription : lMethodDescriptions) {

            StringBuilder strbParams = new StringBuilder();
            int i = 0;
            // The first parameter opens the query with "?", later ones use "&". Example: a:int and
            // polymorph b:String give "?a=int&b=String(polymorph)".
            for (ParameterDescription paramDesc : methodDescription.getParameters()) {

                if (i == 0) {
                    strbParams.append("?");
                }
                else {
                    strbParams.append("&");
                }

                strbParams.append(String.format("%s=%s%s", paramDesc.getName(), escapeMarkdownText(paramDesc.getType()), paramDesc.isPolymorph() ? "(polymorph)" : ""));

                i++;
            }

            // Types are escaped because generic forms such as List<String> would otherwise reach
            // the renderer as raw HTML tags. The description text and parameter names are inserted
            // unescaped.
            String strMethodDesc = "---\n%s\n\n$ROOT_URL/$HANDLER_NAME/__%s__%s \u21d2 %s\n\n".formatted(
                    methodDescription.getDescriptionText().trim(), methodDescription.getMethodName(), strbParams.toString(), escapeMarkdownText(methodDescription.getReturnType().getType()));
            
            strMarkdown4Methods.append(strMethodDesc);
        }

        return strMarkdown4Methods.toString();
    }
    
    /**
     * Enums become "enum Name { A, B }" using each constant's toString. Any other class becomes
     * "record Name(...) {}" built from its non-static fields, each followed by a newline.
     */
    private static String createRecordOrEnumSourceFromPojo(Class<?> pojoClazz) {
        
        if (pojoClazz.isEnum()) {
            StringBuilder strbEnumCodeCurrent = new StringBuilder();
            strbEnumCodeCurrent.append("    enum ").append(pojoClazz.getSimpleName()).append(" {");
            
            Object[] enumConstants = pojoClazz.getEnumConstants();
            boolean bFirstField = true;
            for (Object enumConstant : enumConstants) {
                if (bFirstField) bFirstField=false;
                else {
                    strbEnumCodeCurrent.append(", ");
                }
                
                strbEnumCodeCurrent.append(enumConstant.toString());
            }
            strbEnumCodeCurrent.append(" }\n");
            return strbEnumCodeCurrent.toString();
        }
        
        StringBuilder strbRecordCodeCurrent = new StringBuilder();
        strbRecordCodeCurrent
                .append("    record ")
                .append(pojoClazz.getSimpleName())
                .append("(");

        // getFields returns only public fields, including inherited ones. A plain class with only
        // private fields therefore yields "record Name() {}".
        List<Field> lFields = new LinkedList<>(Arrays.asList(pojoClazz.getFields()));

        // Record components are private, so records also contribute their declared fields. Public
        // static fields that getFields may return are dropped by the static check below.
        if (pojoClazz.isRecord()) {
            lFields.addAll(Arrays.asList(pojoClazz.getDeclaredFields()));
        }
        
        boolean bFirstField = true;

        for (Field field : lFields) {

            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }

            if (bFirstField) bFirstField=false;
            else {
                strbRecordCodeCurrent.append(", ");
            }

            String strTypeString = GenericsUtils.getTypeString(field.getGenericType());
            strTypeString = GenericsUtils.removeNonJavaPackages(strTypeString);
            strbRecordCodeCurrent.append(strTypeString).append(" ").append(field.getName());
        }

        strbRecordCodeCurrent.append(") {}\n");
        
        return strbRecordCodeCurrent.toString();        
    }
    
    /**
     * Builds one MethodDescription per visible handler method, with simple type names, a polymorph
     * flag per parameter and for the return, and the Documentation text or "" when absent. The
     * result is sorted by method name.
     */
    private static List<MethodDescription> getHandlerMethodDescriptions(String path, Object handler4webservice, String... methodNames2Skip) {
        
        List<MethodDescription> methodDescriptions = new LinkedList<>();
        
        for (final Method handlerMethod : JsonMethodCallRouter.getAvailableMethodsOfHandler(handler4webservice, methodNames2Skip)) {

            Documentation docuAnnotation = AnnotationUtils.getAnnotationRecursive(handlerMethod, Documentation.class);

            if (docuAnnotation != null && docuAnnotation.hide()) {
                continue;
            }

            MethodSignature analyzedMethod = NamedParameterMethodAnalyzer.analyzeMethod(handlerMethod);

            String strDocu = "";
            if (docuAnnotation != null) {
                strDocu = docuAnnotation.value();
            }

            String strMethodName = analyzedMethod.getMethodName();

            List<ParameterDescription> parameterDescriptions = new LinkedList<>();

            for (ParameterInfo parameterInfo : analyzedMethod.getParameterInfos()) {

                String strParameterName = parameterInfo.getParameterName();
                Type apiRepresentationType = parameterInfo.getApiRepresentationType();

                String strParameterTypeSimple = GenericsUtils.getTypeString(apiRepresentationType);
                strParameterTypeSimple = GenericsUtils.removePackages(strParameterTypeSimple, false);

                boolean isPolymorph = false;
                // A parameter counts as polymorph only if a Polymorph annotation sits directly in
                // its analyzed annotations. The return flag instead uses the recursive lookup on
                // the method.
                for (Annotation annotation : parameterInfo.getParameterAnnotations()) {
                	if (annotation instanceof Polymorph) {
                		isPolymorph = true;
                		break;
                	}
                }

                ParameterDescription d = new ParameterDescription(strParameterName, strParameterTypeSimple, isPolymorph);
                parameterDescriptions.add(d);
            }

            Type apiRepresentationType = analyzedMethod.getReturnParameterInfo().getApiRepresentationType();                

            String strReturnType = GenericsUtils.getTypeString(apiRepresentationType);
            strReturnType = GenericsUtils.removePackages(strReturnType, false);
            boolean isReturnTypePolymorph = AnnotationUtils.getAnnotationRecursive(handlerMethod, Polymorph.class) != null;
            ReturnTypeDescription returnTypeDescription = new ReturnTypeDescription(strReturnType, isReturnTypePolymorph);

            final MethodDescription md = new MethodDescription(path, strMethodName, parameterDescriptions, returnTypeDescription, strDocu);

            methodDescriptions.add(md);
        }

        methodDescriptions.sort(Comparator.comparing(MethodDescription::getMethodName));

        return methodDescriptions;
    }

    private static String getRootURL(final HttpServletRequest req) {

        String strRootURL = req.getRequestURL().toString();

        // A trailing slash is added first so that a path info ending in "/" still matches a URL
        // that lacked one.
        if (!strRootURL.endsWith("/")) {
            strRootURL += "/";
        }

        String strPathInfo = req.getPathInfo();

        int iLastIndexOfHandlerName = -1;

        // With no path info, the whole URL is kept and only its trailing slashes are removed.
        if (strPathInfo != null) {
            iLastIndexOfHandlerName = strRootURL.lastIndexOf(strPathInfo);
        }

        if (iLastIndexOfHandlerName != -1) {
            strRootURL = strRootURL.substring(0, iLastIndexOfHandlerName);
        }

        while (strRootURL.endsWith("/")) {
            strRootURL = strRootURL.substring(0, strRootURL.length() -1);
        }

        return strRootURL;
    }

    /**
     * Replaces HTML and markdown-significant characters with numeric or named entities so the text
     * renders literally; "List<String>" becomes "List&lt;String&gt;". `$` and `\` are also
     * replaced, so an escaped value cannot act as a placeholder or as a group reference in
     * replaceAll.
     */
    private static String escapeMarkdownText(String strText) {
        StringBuilder strbEscaped = new StringBuilder(strText.length());
        for (char c : strText.toCharArray()) {
            switch (c) {
                case '&' -> strbEscaped.append("&amp;");
                case '<' -> strbEscaped.append("&lt;");
                case '>' -> strbEscaped.append("&gt;");
                case '"' -> strbEscaped.append("&quot;");
                case '\'' -> strbEscaped.append("&#39;");
                case '[' -> strbEscaped.append("&#91;");
                case ']' -> strbEscaped.append("&#93;");
                case '`' -> strbEscaped.append("&#96;");
                case '\\' -> strbEscaped.append("&#92;");
                case '$' -> strbEscaped.append("&#36;");
                default -> strbEscaped.append(c);
            }
        }
        return strbEscaped.toString();
    }

    /**
     * Each key is substituted both as `${KEY}` and as a bare `$KEY`. Keys are processed longest
     * first, so a shorter key that is a prefix of a longer one cannot consume the longer
     * placeholder.
     */
    private static String replaceTemplateVariables(final String strTemplate, Map<String, Object> hsMetadata4template) {
        String strTemplateProcessed = strTemplate;
        
        final List<String> lKeysSorted = hsMetadata4template.keySet().stream().sorted((strKey1, strKey2) -> -Integer.compare(strKey1.length(), strKey2.length())).toList();

        for (String strKey : lKeysSorted) {

            String strValue = String.valueOf(hsMetadata4template.get(strKey));
            
            // The value is used as a regex replacement string, so any `$` or `\` it contains is
            // read as a group reference or escape; escaped values contain neither.
            strTemplateProcessed = strTemplateProcessed.replaceAll("\\$\\{" + strKey + "\\}", strValue);
            strTemplateProcessed = strTemplateProcessed.replaceAll("\\$" + strKey, strValue);
        }
        
        return strTemplateProcessed;
    }	
}
