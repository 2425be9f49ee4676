package de.dfki.inquisitor.memory;

import org.openjdk.jol.info.GraphLayout;

/**
 * The memory an object takes in the running JVM, with everything it references.
 */
public class ObjectSizeCalculator
{
    /**
     * @return the size in bytes of the object and all objects reachable from it
     */
    public static long getObjectSize(Object object)
    {
        return GraphLayout.parseInstance(object).totalSize();
    }
}
