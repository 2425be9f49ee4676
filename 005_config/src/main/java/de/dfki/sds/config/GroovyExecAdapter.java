/*
 * Calls static methods of a GroovyExec class, given at construction, through reflection, so this
 * module compiles without Groovy. Files and streams are read as UTF-8 text and passed to
 * createReaderBuilderFromGroovy. Failures from a missing file, an I/O error or a reflective call
 * are logged as setup diagnostics and returned as null, so callers must check the result.
 */
package de.dfki.sds.config;

import de.dfki.sds.config.reader.builder.ReaderBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

public class GroovyExecAdapter
{
    private final Class<?> groovyExecClass;

    public GroovyExecAdapter(Class<?> groovyExecClass)
    {
        this.groovyExecClass = groovyExecClass;
    }

    protected Class<?> getGroovyExecClass()
    {
        return groovyExecClass;
    }

    // Note: these methods below are poor-man's reflection on the groovy class ...

    protected Object invokeMethod(String methodName, Object arg)
    {
        // The method is looked up by the argument's runtime class, so its parameter type must
        // match exactly; a null arg throws NullPointerException here, outside the try.
        return invokeMethod(methodName, arg.getClass(), arg);
    }

    protected Object invokeMethod(String methodName, Class<?> argType, Object arg)
    {
        try
        {
            Class<?>[] types = { argType };
            Method method = getGroovyExecClass().getMethod(methodName, types);
            // The null receiver requires a static method; exceptions thrown by the invoked method
            // are caught too and give null.
            return method.invoke(null, arg);
        }
        catch (Exception e)
        {
            ConfigSetup.Diagnostics.setup("Could not invoke method {} with arg '{}' on GroovyExec class", methodName, arg, e);
            return null;
        }
    }

    public ReaderBuilder createReaderBuilderFromFile(File f)
    {
        if (!f.exists())
        {
            ConfigSetup.Diagnostics.setup("Could not load file '{}'. File does not exist.", f);
            return null;
        }

        // The file stream is closed once the script text has been read from it.
        try (InputStream is = new FileInputStream(f))
        {
            return createReaderBuilderFromStream(is);
        }
        catch (IOException e)
        {
            ConfigSetup.Diagnostics.setup("Could not load file '{}':", f, e);
            return null;
        }
    }

    public ReaderBuilder createReaderBuilderFromStream(InputStream is)
    {
        if (is == null)
        {
            ConfigSetup.Diagnostics.setup("Could not load resource stream. Stream was null.");
            return null;
        }

        try
        {
            // The whole stream is read into memory as UTF-8 before the script is handed over.
            String script = IOUtils.toString(is, StandardCharsets.UTF_8);
            return createReaderBuilderFromGroovy(script);
        }
        catch (IOException e)
        {
            ConfigSetup.Diagnostics.setup("Could not load resource stream: ", e);
            return null;
        }
    }

    public ReaderBuilder createReaderBuilderFromGroovy(String scriptAsText)
    {
        return (ReaderBuilder) invokeMethod("createReaderBuilderFromGroovy", scriptAsText);
    }

}
