/*
 * Compiles Groovy script text and runs its no-argument `createDefault` method to obtain a
 * `ReaderBuilder`. The script is compiled with automatic imports of the config reader, builder and
 * source packages, plus static imports of the builder helper classes. If the entry method cannot
 * be run or returns the wrong type, a warning is logged, a diagnostic is recorded and null is
 * returned.
 */
package de.dfki.sds.config;

import de.dfki.sds.config.reader.ConfigReader;
import de.dfki.sds.config.reader.builder.ReaderBuilder;
import de.dfki.sds.config.reader.builder.Readers;
import de.dfki.sds.config.source.ConfigSourceStream;
import de.dfki.sds.config.source.Sources;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;
import groovy.lang.Script;

import org.codehaus.groovy.control.CompilerConfiguration;
import org.codehaus.groovy.control.customizers.ImportCustomizer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GroovyExec
{

	public static final Logger LOGGER = LoggerFactory.getLogger(GroovyExec.class);

	public static final String SCRIPT_ENTRY_METHODNAME = "createDefault";

	/**
	 * A new customizer is built per call. The static star imports let scripts call members of
	 * `Readers`, `Sources` and the `ConfigSetup` classes without qualifying them.
	 */
	public static ImportCustomizer importCustomizer()
	{
		ImportCustomizer importCustomizer = new ImportCustomizer();

		importCustomizer.addStarImports(new String[]{
			ConfigReader.class.getPackage().getName(),
			ReaderBuilder.class.getPackage().getName(),
			ConfigSourceStream.class.getPackage().getName()});

		// for 'static' DSL-like builder access
		importCustomizer.addStaticStars(new String[]{
			Readers.class.getName(),
			Sources.class.getName(),
			ConfigSetup.class.getName(),
			ConfigSetup.Settings.class.getName(),
			ConfigSetup.Diagnostics.class.getName()});

		return importCustomizer;
	}

	/**
	 * Use the given string as Groovy script and try to build its DSL.
	 *
	 * @param scriptAsText The script to evaluate.
	 * @return The resulting ReaderBuilder. Null if running the entry method fails.
	 */
	public static ReaderBuilder createReaderBuilderFromGroovy(String scriptAsText)
	{
		Binding binding = new Binding();
		CompilerConfiguration configuration = new CompilerConfiguration();

		configuration.addCompilationCustomizers(importCustomizer());

		// Each call uses its own shell and empty binding, so scripts share no variables between
		// calls.
		GroovyShell groovyShell = new GroovyShell(binding, configuration);

		// parse the script
		Script script = groovyShell.parse(scriptAsText);

		// run the entry method
		ReaderBuilder builder = null;
		// Parsing happens before this block, so a script that fails to compile throws out of the
		// method rather than returning null.
		try
		{
			Object result = script.invokeMethod(SCRIPT_ENTRY_METHODNAME, new Object[0]);
			// A non-null result of another type throws `ClassCastException`, which the catch below
			// handles. A null result is returned as null.
			builder = (ReaderBuilder) result;
		}
		catch (Exception e)
		{
			LOGGER.warn("Failed to run script method {}", SCRIPT_ENTRY_METHODNAME, e);
			ConfigSetup.Diagnostics.setup("Failed to run/find script method {}", SCRIPT_ENTRY_METHODNAME, e);
		}

		return builder;
	}

}
