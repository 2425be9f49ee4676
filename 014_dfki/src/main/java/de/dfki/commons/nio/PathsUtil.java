/*
 * Writes text to files in a chosen charset, defaulting to UTF-8, and walks a path's ancestors up
 * to its root. create and append both go through createBufferedWriter and differ only in their
 * open options. The three walkers share one loop that visits the path and its parents, then visit
 * the root separately.
 */
package de.dfki.commons.nio;

import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.function.Consumer;
import java.util.function.Function;

public class PathsUtil {

	public static void create(Path path, String text) throws Exception {
		create(path, text, Charset.forName("UTF-8"));
	}
	
	public static void create(Path path, String text, Charset encoding) throws Exception {
		// CREATE plus TRUNCATE_EXISTING replaces any previous content, and try-with-resources
		// flushes and closes the writer.
		try (BufferedWriter writer = createBufferedWriter(path, encoding, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)) {
			writer.write(text);
		}
	}
	
	public static void append(Path path, String text) throws Exception {
		append(path, text, Charset.forName("UTF-8"));
	}
	
	public static void append(Path path, String text, Charset encoding) throws Exception {
		// APPEND keeps the existing content, and CREATE makes the file if it is absent.
		try (BufferedWriter writer = createBufferedWriter(path, encoding, StandardOpenOption.CREATE, StandardOpenOption.APPEND)) {
			writer.write(text);
		}
	}
	
	
	public static BufferedWriter createBufferedWriter(Path path, String encoding, OpenOption... options) throws Exception {
		return createBufferedWriter(path, Charset.forName(encoding), options);
	}
	
	/**
	 * The caller owns the returned writer and must close it so that buffered text reaches the
	 * file.
	 */
	public static BufferedWriter createBufferedWriter(Path path, Charset encoding, OpenOption... options) throws Exception {
		return new BufferedWriter(new OutputStreamWriter(
				Files.newOutputStream(path, options),
			    encoding
			));
	}
	
	
	public static void forEachParent(Path path, Consumer<Path> consumer) {
		Path currentPath = path;
		// The loop stops before a parent equal to its root, which the final call then visits once.
		// For /a/b/c the order is /a/b/c, /a/b, /a, /.
		do {
			consumer.accept(currentPath);
		} while((currentPath = currentPath.getParent()) != null && !currentPath.getRoot().equals(currentPath));
		consumer.accept(path.getRoot());
	}
	
	
	public static boolean eachParent(Path path, Function<Path,Boolean> consumer) {
		Path currentPath = path;
		do {
			// Short-circuits on the first false, so the root is checked only if every earlier path
			// passed.
			if(!consumer.apply(currentPath))
				return false;
		} while((currentPath = currentPath.getParent()) != null && !currentPath.getRoot().equals(currentPath));
		return consumer.apply(path.getRoot());
	}
	
	
	public static boolean anyParent(Path path, Function<Path,Boolean> consumer) {
		Path currentPath = path;
		do {
			// Returns on the first true, so the root is checked only when no earlier path matched.
			if(consumer.apply(currentPath))
				return true;
		} while((currentPath = currentPath.getParent()) != null && !currentPath.getRoot().equals(currentPath));
		return consumer.apply(path.getRoot());
	}
	
}
