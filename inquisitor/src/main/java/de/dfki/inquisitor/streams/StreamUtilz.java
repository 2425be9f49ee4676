package de.dfki.inquisitor.streams;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.function.BiConsumer;

public class StreamUtilz
{
    /**
     * Reads the output stream of a process up to its end and keeps its last characters.
     *
     * @param process   the process that writes into the stream
     * @param stream    e.g. process.getInputStream()
     * @param tailChars how many characters to keep
     * @return the last tailChars characters (fewer if the stream had fewer)
     */
    public static String getProcessStreamTail(Process process, InputStream stream, int tailChars) throws IOException
    {
        StringBuilder strbTail = new StringBuilder();
        char[] buffer = new char[8192];
        Reader reader = new InputStreamReader(stream, Charset.defaultCharset());
        int iRead;
        while ((iRead = reader.read(buffer)) >= 0)
        {
            strbTail.append(buffer, 0, iRead);
            if (strbTail.length() > 2 * tailChars + buffer.length)
                strbTail.delete(0, strbTail.length() - tailChars);
        }
        if (strbTail.length() > tailChars)
            strbTail.delete(0, strbTail.length() - tailChars);
        return strbTail.toString();
    }


    /**
     * Wraps lambdas that throw checked exceptions into plain functional interfaces; an exception is rethrown unchanged.
     */
    public static class Rethrow
    {
        @FunctionalInterface
        public interface ThrowingBiConsumer<T, U>
        {
            void accept(T t, U u) throws Exception;
        }


        public static <T, U> BiConsumer<T, U> wrapBiConsumer(ThrowingBiConsumer<T, U> consumer)
        {
            return (t, u) -> {
                try
                {
                    consumer.accept(t, u);
                }
                catch (Exception e)
                {
                    throw Rethrow.<RuntimeException>sneakyThrow(e);
                }
            };
        }


        @SuppressWarnings("unchecked")
        protected static <E extends Exception> E sneakyThrow(Exception e) throws E
        {
            throw (E) e;
        }
    }
}
