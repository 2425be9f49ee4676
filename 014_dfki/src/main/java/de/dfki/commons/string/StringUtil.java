package de.dfki.commons.string;

import de.dfki.commons.error.ErrorUtil;

import java.awt.Point;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.BiFunction;

import org.apache.commons.lang3.function.TriFunction;

/**
 * Static string helpers; the methods that take a String return null for a null String unless
 * noted.
 */
public class StringUtil {
	/** "\!#$&'()*+,/:;=?@[]" */
	public static final String[] URL_ENCODE_KEEP_MAILCHARS = new String[] { ":", "@" };
	/**
	 * Characters that protectedUrlEncode leaves literal when this array is passed as its keep
	 * argument.
	 */
	public static final String[] URL_ENCODE_KEEP_CONTACT_CHARS = new String[] { ":", "+", "(", ")" };
	
	public static String spaces(int n) {
		return chars(' ', n);
	}

	/**
	 * Returns n copies of ch; n of zero or less gives "".
	 */
	public static String chars(char ch, int n) {
		String s = "";
		for (int i = 0; i < n; i++)
			s += ch;
		return s;
	}

	/**
	 * Null text gives null; a null or empty keep just URL-encodes with spaces as %20.
	 */
	public static String protectedUrlEncode(String text, String... keep) {

		if (text == null)
			return null;

		if ((keep == null) || (keep.length == 0))
			keep = new String[0];

		// Each keep string is encoded the same way as the text, so its encoded form can be found
		// and turned back, e.g. ":" becomes "%3A" and back to ":".
		String[] enc_keep = new String[keep.length];
		for (int i = 0; i < keep.length; i++) {
			String enc = URLEncoder.encode(keep[i], StandardCharsets.UTF_8);
			enc_keep[i] = enc;
		}

		// A literal '+' in text is already "%2B" here, so every remaining '+' stands for a space.
		String result = URLEncoder.encode(text, StandardCharsets.UTF_8).replaceAll("\\+", "%20");

		// Runs after the '+' to %20 step, so a kept "+" restored here stays a literal '+'.
		for (int i = 0; i < keep.length; i++)
			result = result.replace(enc_keep[i], keep[i]);

		return result;
	}
	
	public static String toStringOrNull(Object o) {
		if (o==null)
			return null;
		return String.valueOf(o); 
	}

	/**
	 * Tests if second String is an abbreviation of first String (like 'hw' is
	 * an abbreviation for 'HelloWorld' - case will be ignored).
	 * 
	 * @param string
	 *            The String tobe abbreviated.
	 * @param abbrev
	 *            The abbreviation.
	 * @return true, if succeeded; else false.
	 */
	public static boolean isAbbreviation(String string, String abbrev) {
		if ((string == null) || (abbrev == null))
			return false;

		// Abbrev must be strictly shorter, so equal or identical strings return false; an empty
		// abbrev of a non-empty string returns true.
		if (string.length() <= abbrev.length())
			return false;

		string = string.toLowerCase();
		abbrev = abbrev.toLowerCase();
		int pos = 0;
		char[] sc = string.toCharArray();
		char[] abc = abbrev.toCharArray();
		for (int i = 0; i < abc.length; i++) { // iterate over abbrev
			char currentChar = abc[i];
			// Any digit in the abbreviation rejects it.
			if ('0' <= currentChar && currentChar <= '9')
				return false; // abbreviation with digits(?!)
			for (boolean found = false; !found;) {
				if (pos >= sc.length) // reached end of input word
					return false;
				// pos moves past each match, so abbrev chars must occur in order and each string
				// char is used once: "hw" matches "HelloWorld" at 0 and 5, "wh" does not.
				if (sc[pos++] == currentChar)
					found = true;
			}
		}
		return true;
	} // isAbbreviation()

	/**
	 * string must not be null. Strips any trimmable from either end and repeats until a pass
	 * changes nothing, e.g. trim("--ab-", "-") gives "ab".
	 */
	public static String trim(String string, String... trimmable) {
		String temp = string;
		do {
			temp = string;
			for (String t : trimmable) {
				if (string.startsWith(t))
					string = string.substring(t.length());
				if (string.endsWith(t))
					string = string.substring(0, string.length() - t.length());
			}
		} while (!temp.equals(string));
		return string;
	}
	
	public static String trim(String s) {
		if (s == null)
			return null;
		return s.trim();
	}

	/**
	 * Longer strings become maxLength-3 chars plus "...", exactly maxLength long: crop("hello
	 * world", 10) gives "hello w...". maxLength must be at least 3 when cropping happens.
	 */
	public static String crop(String s, int maxLength) {
		if (s == null)
			return null;
		int len = s.length();
		if (len > maxLength)
			s = s.substring(0, maxLength-3) + "...";
		return s;
	}
	
	public static String indent(String indent, String text, boolean alsoIndentFirstLine) {
		// split with limit -1 keeps trailing empty strings; after a final newline the last one is
		// skipped and the newline re-added after the last line.
		boolean endsWithNewline = text.endsWith("\n");
		String lines[] = text.split("\n", -1);
		int count = endsWithNewline ? lines.length - 1 : lines.length;
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < count; i++) {
			String line = lines[i];
			if (alsoIndentFirstLine || i > 0)
				sb.append(indent);
			sb.append(line);
			if (i < count - 1 || endsWithNewline)
				sb.append("\n");
		}
		return sb.toString();
	}

	public static boolean isEmpty(String s) {
		return (s == null) || s.isEmpty();
	}

	public static boolean isNotEmpty(String s) {
		return (s != null) && !s.isEmpty();
	}

	/**
	 * Converts first char of string to uppercase (if it's a letter).
	 * CaTiOn -> CaTiOn
	 */
	public static String firstCharToUpper(String s) {
		if ((s == null) || s.isEmpty())
			return s;
		// Upper-casing may yield more than one char, e.g. 'ß' becomes "SS".
		return ("" + s.charAt(0)).toUpperCase() + s.substring(1);
	}

	/**
	 * Converts first char of string to lowercase (if it's a letter).
	 * CaTiOn -> caTiOn
	 */
	public static String firstCharToLower(String s) {
		if ((s == null) || s.isEmpty())
			return s;
		return ("" + s.charAt(0)).toLowerCase() + s.substring(1);
	}
	
	public static String toBase64(String src) {
		if (src == null)
			return null;
   		// getBytes() and new String(bytes) in fromBase64 use the platform default charset, so
   		// round trips match only under the same default.
   		byte[] bytes = src.getBytes();
		byte[] encoded = Base64.getEncoder().encode(bytes);
		return new String(encoded, StandardCharsets.ISO_8859_1);
	}
	
	public static String fromBase64(String base64) {
		if (base64 == null)
			return null;
		// Base64 text is ASCII, so ISO_8859_1 maps each char to one byte; invalid input makes the
		// decoder throw IllegalArgumentException.
		byte[] bytes = Base64.getDecoder().decode(base64.getBytes(StandardCharsets.ISO_8859_1));
		return new String(bytes);
	}

	/**
	 * The simplest form for simple formating: any "{}" in formatStr is replaced by corresponding argument. <br>
	 * Therefore args can consist of anything, even {@link Throwable}: if the last argument is an instance of {@link Throwable},
	 * a short (but informative) string repesentation is appended to the result.
	 * 
	 * @param formatStr
	 * @param args
	 * @return
	 */
	public static String format(String formatStr, Object... args) {
		// Each "{}" takes the next argument in order; a null argument prints "null", e.g. "Hello
		// {}, count to {}!" with "world", 10 gives "Hello world, count to 10!".
		if (formatStr == null)
			formatStr = "";
		StringBuffer sb = new StringBuffer();
		int len = formatStr.length();
		int from = 0;
		int argIndex = 0;
		for (; from<len;) {
			int pos = formatStr.indexOf("{}", from);
			// A "{}" without an argument left stays as it is.
			if (pos < 0 || argIndex >= args.length)
				break;
			Object arg = args[argIndex++];
			sb.append(formatStr.substring(from, pos));
			String argString = (arg != null) ? arg.toString() : "null";
			sb.append(argString);
			from = pos + 2; // moves beyond "{}"
		}
		if (from < len)
			sb.append(formatStr.substring(from, len));
		// Add Error info, if last argument is Exception:
		if ((argIndex == args.length - 1) && (args[argIndex] instanceof Throwable ex)) {
			// Appended only when exactly one argument is left over and it is a Throwable; a
			// Throwable consumed by a "{}" is printed by toString instead.
			sb.append(ErrorUtil.toStringShortest(ex));
		}
		return sb.toString();
	}


	/** The formato string and object fill "{..}" placeholders.
	 * Like <code>format((task, point) -> switch(task) { ... }, "({x}|{y})", new Point(3,4));</code>
	 * @param <T> type of object to be formatet
	 * @param formatter get task string between braces, and o as context, should return the filling formato string.
	 * @param formatString String containing placeholders.
	 * @param o
	 * @return
	 */
	public static <T> String format(BiFunction<String,T,String> formatter, String formatString, T o) {
		// Every placeholder gets the same o: "({x}|{y})" with Point(3,4) gives "(3|4)".
		return format((task, i, o2) -> formatter.apply(task, o2), formatString, o);
	}

	public static String format(BiFunction<String,Object,String> formatter, String formatString, Object... o) {
		// The n-th placeholder (from 0) gets o[n] whatever its text: "{i}, {f}" with 23, 3.1415
		// passes 23 to {i} and 3.1415 to {f}.
		return format((task, i, o2) -> formatter.apply(task, o2[i]), formatString, o);
	}

	/**
	 * @param <T> type of object to be formatet
	 * @param formatter get task string between braces, and o as context, should return the filling formato string.
	 * @param formatString String containing placeholders.
	 * @param o optional object as context
	 * @return
	 */
	public static <T> String format(TriFunction<String,Integer,T,String> formatter, String formatString, T o) {
		return format((task,argIndex,o2) -> {
			// o2 is always the one-element array built below, so element 0 is o.
			T o1 = (T)o2[0];
			return formatter.apply(task,argIndex,o1);
		}, formatString, new Object[] { o });
	}

	/**
	 * @param o What ever the task string '{..}' tells you, return the filling formato string.
	 */
	public static String format(TriFunction<String,Integer,Object[],String> formatter, String formatString, Object... o) {
		// formatString must not be null. Any "{text}" is a placeholder: text goes to the formatter
		// with a 0-based placeholder count and the whole argument array. "1: {1}, 0: {0}" with 23,
		// 3.1415 can give "1: 3.1415, 0: 23".
		String s = "";
		int i = 0;
		int argIndex = -1;
		for (; i < formatString.length();) {
			int brace = formatString.indexOf('{', i);
			if (brace < 0)
				break;
			if (i < brace)
				s += formatString.substring(i, brace);
			// The first '}' after the '{' closes it, so "{a{b}" yields the task "a{b".
			int brace_end = formatString.indexOf('}', brace + 1);
			if (brace_end < 0)
				throw new RuntimeException("bad formatString: brace '{' misses ending '}': " + formatString);
			String formatPart = formatString.substring(brace + 1, brace_end);
			argIndex++;
			s += formatter.apply(formatPart, argIndex, o); 
			i = brace_end + 1;
		}
		if (i < formatString.length())
			s += formatString.substring(i);
		return s;
	}


  /** returned part has a null part and indices -1, if no part was found. */
	public static record StringPart(String part, int fromIndex, int toIndex) {		}

  /**
   * Earliest match at or after startIndex; on equal positions the part listed first wins. toIndex
   * is exclusive: findPart("a=b;c", 0, ";", "=") gives ("=", 1, 2).
   */
  public static StringPart findPart(String str, int startIndex, String... parts) {
		StringPart found = new StringPart(null, -1, -1);
		for (String p : parts) {
			int pos = str.indexOf(p, startIndex);
			if (pos >= 0) {
    		if ((found.part == null) || (pos < found.fromIndex))
    			found = new StringPart(p, pos, pos + p.length());
			}
		}
		return found;
	}


  /**
   * Latest match starting at or before startIndex; on equal positions the part listed first wins.
   */
  public static StringPart findLastPart(String str, int startIndex, String... parts) {
		StringPart found = new StringPart(null, -1, -1);
		for (String p : parts) {
			int pos = str.lastIndexOf(p, startIndex);
			if (pos >= 0) {
    		if ((found.part == null) || (pos > found.fromIndex))
    			found = new StringPart(p, pos, pos + p.length());
			}
		}
		return found;
	}

  /**
   * 
   * @param str
   * @param index
   * @param extendLeft
   * @param extendRight
   * @return e.g. substring(str, 5, 2, 1) = str.substring(3, 6)
   */
  public static String substringAround(String str, int index, int extendLeft, int extendRight) {
  	if (str == null)
  		return null;
  	// Bounds are clamped to the string, so index may lie outside it: "abc", 5, 2, 1 gives from 3,
  	// to 3 and returns "".
  	int fromIndex = Math.max(0, index - extendLeft);
  	int toIndex = Math.min(str.length(), index + extendRight);
  	if (toIndex <= fromIndex)
  		return "";
  	return str.substring(fromIndex, toIndex);
  }

  /** converts arguments to a string list. Each argument that is an {@link Iterable}
   * is concatennated to the result list.*/
  public static List<String> listOf(Object... srcs) {
  	// Iterables are flattened one level; every element, including null, goes through
  	// String.valueOf.
  	List<String> result = new ArrayList<String>();
  	for (Object src : srcs)
  		if (src instanceof Iterable<?> c)
  			c.forEach(o -> result.add(String.valueOf(o)));
  		else
  			result.add(String.valueOf(src));
  	return result;
  }

  /**
   * Keeps the common prefix once: "A100", "A199" gives "A100..99"; equal strings come back
   * unchanged, different lengths give "from - until".
   */
  public static String compressStringInterval(String from, String until) {
  	if (from.length() != until.length())
  		return from + " - " + until;
  	String result = "";
  	int i = 0;
  	for (; i < from.length(); i++)
  		if (from.charAt(i) == until.charAt(i))
  			result += from.charAt(i);
  		else
  			break;
  	if (i < from.length())
  		result += from.substring(i) + ".." + until.substring(i);
  	return result;
  }

	/**
	 * These four return null when cutHere does not occur; with "eins_zwei_drei" and "_" they give
	 * "eins", "eins_zwei", "zwei_drei", "drei".
	 */
	public static String before(String str, String cutHere) {
		int pos = str.indexOf(cutHere);
		return (pos >= 0) ? str.substring(0, pos) : null;
	}

	public static String beforeLast(String str, String cutHere) {
		int pos = str.lastIndexOf(cutHere);
		return (pos >= 0) ? str.substring(0, pos) : null;
	}

	public static String after(String str, String cutHere) {
		int pos = str.indexOf(cutHere);
		return (pos >= 0) ? str.substring(pos + cutHere.length()) : null;
	}

	public static String afterLast(String str, String cutHere) {
		int pos = str.lastIndexOf(cutHere);
		return (pos >= 0) ? str.substring(pos + cutHere.length()) : null;
	}

	
	//----------------------------------------------------

	public static void main(String[] args) {
		String text =
		    "Hello my darling.\n"
		  + "How are you?\n"
		  + "I'm feeling lonely here\n";
		String indentedText = indent(">  ", "She said:\n" + text, false);
		System.out.println(indentedText); 

		System.out.println(format("Hello {}, count to {}!", "world", 10));
		
		System.out.println(format((task, o) -> { 
			if (task.equals("i"))
				return ((Integer)o).toString();
			if (task.equals("f"))
				return String.format("%.2f", (Double)o);
			return "???";
		}, "int: {i}, float: {f}", 23, 3.1415)); 
		System.out.println(format((BiFunction<String,Object,String>)(task,o) -> { 
			if (task.equals("i"))
				return ((Integer)o).toString();
			if (task.equals("f"))
				return String.format("%.2f", (Double)o);
			return "???";
		}, "int: {i}, float: {f}", 23, 3.1415));

		System.out.println(format((task, num, o1) -> {
  			Integer index = Integer.parseInt(task);
  			Object o2 = o1[index]; 
  			return o2.toString();
		}, "1: {1}, 0: {0}", 23, 3.1415));
		
		System.out.println(format((task, num, s) -> {
			String resultValue = (num + 1) + ":";
			switch(task) {
				case "upper" : resultValue += s.toUpperCase(); break;
				case "lower" : resultValue += s.toLowerCase(); break;
				default      : resultValue += s;
			}
			return resultValue;
		}, "{}  {upper}  {lower}", "Hello"));
		
		System.out.println(format((task, o) -> { 
			String resultValue;
			switch(task) {
				case "x" : resultValue = "" + ((Point)o).x; break;
				case "y" : resultValue = "" + ((Point)o).y; break;
				default      : resultValue = "???";
			}
			return resultValue;
		}, "({x}|{y})", new Point(3,4))); 
		
		System.out.println();
		
		String str = "eins_zwei_drei";
		String cut = "_";
		System.out.println("str: " + str + " | cut: " + cut);
		System.out.println("before    : " + before(str, cut));
		System.out.println("beforeLast: " + beforeLast(str, cut));
		System.out.println("after     : " + after(str, cut));
		System.out.println("afterLast : " + afterLast(str, cut));
		
		System.out.println();
		System.out.println("crop('hello world', 10): " + crop("hello world", 10));
	}

}
