package de.dfki.inquisitor.text;

import de.dfki.inquisitor.collections.ValueBox;
import java.util.regex.Pattern;
import java.util.regex.Matcher;
import java.text.NumberFormat;
import java.util.Locale;

public class StringUtils
{
    /**
     * Formats a number with grouped thousands, e.g. 1234567 as "1,234,567".
     */
    public static String beautifyNumber(Number number)
    {
        return NumberFormat.getIntegerInstance(Locale.ENGLISH).format(number);
    }


    public static boolean nullOrWhitespace(String text)
    {
        return text == null || text.isBlank();
    }


    public static boolean notNullOrWhitespace(String text)
    {
        return !nullOrWhitespace(text);
    }


    /**
     * @return the text, shortened to at most maxLength characters
     */
    public static String cut(String text, int maxLength)
    {
        return text.length() <= maxLength ? text : text.substring(0, maxLength);
    }


    /**
     * @return the first match of the regular expression in the text, null if there is none
     */
    public static String findFirst(String regex, String text)
    {
        Matcher matcher = Pattern.compile(regex).matcher(text);
        return matcher.find() ? matcher.group() : null;
    }


    /**
     * @return the group of the first match of the regular expression in the text, null if there is no match
     */
    public static String findGroup(String regex, String text, int group)
    {
        Matcher matcher = Pattern.compile(regex).matcher(text);
        return matcher.find() ? matcher.group(group) : null;
    }


    public static boolean isFloat(String text)
    {
        try
        {
            Float.parseFloat(text.strip());
            return true;
        }
        catch (NumberFormatException | NullPointerException e)
        {
            return false;
        }
    }


    /**
     * @param parsedOut gets the parsed value if the text is an integer
     */
    public static boolean isInteger(String text, ValueBox<Integer> parsedOut)
    {
        try
        {
            parsedOut.setValue(Integer.valueOf(text.strip()));
            return true;
        }
        catch (NumberFormatException | NullPointerException e)
        {
            return false;
        }
    }
}
