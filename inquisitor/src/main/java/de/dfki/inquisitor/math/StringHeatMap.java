package de.dfki.inquisitor.math;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Text heat maps for terminals: numbers are coloured with ANSI escape codes from the first colour of a palette (low)
 * to the last one (high).
 */
public class StringHeatMap
{
    /**
     * ANSI foreground colours from low to high: blue, cyan, green, yellow, red.
     */
    public static final String[] DEFAULT_ANSI_COLORS = {"\u001B[34m", "\u001B[36m", "\u001B[32m", "\u001B[33m", "\u001B[31m"};
    public static final String ANSI_RESET = "\u001B[0m";
    public static final String ANSI_HIGHLIGHT = "\u001B[1;4m";


    protected static String format(Number number, int precision)
    {
        return String.format(Locale.ENGLISH, "%." + precision + "f", number.doubleValue());
    }


    /**
     * @return the palette colour for the value's position in [min, max]; values outside are clamped
     */
    protected static String color4(double value, double min, double max, String[] ansiColors)
    {
        String[] colors = ansiColors != null ? ansiColors : DEFAULT_ANSI_COLORS;
        double dRelative = max > min && !Double.isNaN(value) ? (value - min) / (max - min) : 1;
        dRelative = Math.max(0, Math.min(1, dRelative));
        return colors[(int) Math.round(dRelative * (colors.length - 1))];
    }


    /**
     * @param ansiColors the palette from low to high, null for {@link #DEFAULT_ANSI_COLORS}
     * @return for each value, the value formatted with precision decimals and coloured by its position between the
     *         smallest and the biggest value
     */
    public static HashMap<Number, String> numberColorLabels(List<? extends Number> values, String[] ansiColors, int precision)
    {
        double dMin = values.stream().mapToDouble(Number::doubleValue).filter(d -> !Double.isNaN(d)).min().orElse(0);
        double dMax = values.stream().mapToDouble(Number::doubleValue).filter(d -> !Double.isNaN(d)).max().orElse(0);
        HashMap<Number, String> hsLabels = new HashMap<>();
        for (Number value : values)
            hsLabels.put(value, color4(value.doubleValue(), dMin, dMax, ansiColors) + format(value, precision) + ANSI_RESET);
        return hsLabels;
    }


    /**
     * @return the visible width of the widest 'key:value' cell
     */
    public static int determineColumnWidth(Map<String, ? extends Number> values, int precision)
    {
        return values.entrySet().stream().mapToInt(e -> (e.getKey() + ":" + format(e.getValue(), precision)).length()).max().orElse(0);
    }


    /**
     * @return the width to give String.format for a label with ANSI tags, so that its visible part fills visibleWidth
     */
    public static int fixAnsiPad(String label, int visibleWidth)
    {
        return visibleWidth + label.length() - stripAnsiTags(label).length();
    }


    public static String stripAnsiTags(String text)
    {
        return text.replaceAll("\u001B\\[[0-9;]*m", "");
    }


    /**
     * One line of 'key:value' cells, each padded to columnWidth and coloured by its value in [minValue, maxValue].
     *
     * @param highlightKeys the keys whose cells are shown bold and underlined
     * @param ansiColors    the palette from low to high, null for {@link #DEFAULT_ANSI_COLORS}
     * @param minValue      the value of the lowest colour, null for 0
     * @param valuesOnly    leaves the keys out of the cells
     * @param noColors      leaves the colours out
     */
    public static String heatMap(Map<String, ? extends Number> values, Set<String> highlightKeys, int precision, String[] ansiColors, Double minValue, double maxValue,
            boolean valuesOnly, boolean noColors, int columnWidth)
    {
        double dMin = minValue != null ? minValue : 0;
        StringBuilder strbLine = new StringBuilder();
        for (Map.Entry<String, ? extends Number> entry : values.entrySet())
        {
            String strCell = (valuesOnly ? "" : entry.getKey() + ":") + format(entry.getValue(), precision);
            strCell = String.format("%-" + Math.max(1, columnWidth) + "s", strCell);
            String strTags = (noColors ? "" : color4(entry.getValue().doubleValue(), dMin, maxValue, ansiColors))
                    + (highlightKeys != null && highlightKeys.contains(entry.getKey()) ? ANSI_HIGHLIGHT : "");
            if (strbLine.length() > 0)
                strbLine.append(' ');
            strbLine.append(strTags.isEmpty() ? strCell : strTags + strCell + ANSI_RESET);
        }
        return strbLine.toString();
    }
}
