/*
 * Looks up the classpath folder as a URL and turns it into a Path, opening a zip file system when
 * the folder lies inside a jar. It then walks the folder tree and mirrors each directory and file
 * below the target directory. A jar file system is closed afterwards only if this method opened
 * it.
 */
package de.dfki.inquisitor.resources;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

/**
 * Access to classpath resources, from a folder or from inside a jar.
 */
public class ResourceUtilz
{
    /**
     * Copies everything below the classpath folder (e.g. "/appDirContent") into the target directory, keeping the
     * sub-folder structure. Existing files are only replaced with bOverwrite = true. A missing folder copies nothing.
     */
    public static void copyResources2Disk(String strClasspathDir, String strTargetDir, boolean bOverwrite) throws IOException, URISyntaxException
    {
        // The leading slash makes getResource resolve from the classpath root instead of this
        // class's package; the same absolute string is reused as the path inside a jar file
        // system.
        String strResourceDir = strClasspathDir.startsWith("/") ? strClasspathDir : "/" + strClasspathDir;
        URL url = ResourceUtilz.class.getResource(strResourceDir);
        if (url == null)
            return;

        URI uri = url.toURI();
        FileSystem jarFileSystem = null;
        try
        {
            Path pSource;
            // A jar URI cannot be turned into a Path until a file system for the jar exists.
            if ("jar".equals(uri.getScheme()))
            {
                try
                {
                    jarFileSystem = FileSystems.newFileSystem(uri, Collections.emptyMap());
                }
                catch (FileSystemAlreadyExistsException e)
                {
                    // opened elsewhere, leave it open
                }
                // If the file system was already registered, that one is looked up and used
                // instead.
                pSource = jarFileSystem != null ? jarFileSystem.getPath(strResourceDir) : FileSystems.getFileSystem(uri).getPath(strResourceDir);
            }
            else
                pSource = Paths.get(uri);

            Path pTarget = Paths.get(strTargetDir);
            List<Path> lSourcePaths;
            // The walk's first entry is pSource itself, which relativizes to an empty path and so
            // creates the target directory; the stream is collected and closed before any copying.
            try (Stream<Path> stream = Files.walk(pSource))
            {
                lSourcePaths = stream.toList();
            }
            for (Path pSourceFile : lSourcePaths)
            {
                // Resolving the string rather than the Path avoids mixing jar and default file
                // system providers, e.g. /appDirContent/conf/a.txt becomes conf/a.txt, then
                // strTargetDir/conf/a.txt.
                Path pTargetFile = pTarget.resolve(pSource.relativize(pSourceFile).toString());
                if (Files.isDirectory(pSourceFile))
                    Files.createDirectories(pTargetFile);
                else if (bOverwrite || !Files.exists(pTargetFile))
                {
                    Files.createDirectories(pTargetFile.getParent());
                    try (InputStream in = Files.newInputStream(pSourceFile))
                    {
                        // REPLACE_EXISTING is needed for the overwrite case; reaching this line
                        // without bOverwrite means the target did not exist.
                        Files.copy(in, pTargetFile, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
        finally
        {
            if (jarFileSystem != null)
                jarFileSystem.close();
        }
    }
}
