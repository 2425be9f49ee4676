package de.dfki.inquisitor.ui.color;

import java.awt.Color;
import java.util.HashMap;

/**
 * Gives each key a colour of its own, the same for the same key. The hues of consecutive keys lie
 * far apart (golden ratio steps), so neighbouring results are told apart easily.
 */
public class ColorFactory
{
    protected final HashMap<String, Color> m_hsKey2Color = new HashMap<>();


    public Color getColor4(String key)
    {
        return m_hsKey2Color.computeIfAbsent(key, k -> {
            double dHue = (k.hashCode() & 0x7fffffff) * 0.618033988749895 % 1.0;
            return Color.getHSBColor((float) dHue, 0.85f, 0.85f);
        });
    }
}
