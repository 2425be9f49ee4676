package de.dfki.inquisitor.file;

import java.util.UUID;
import java.io.IOException;
import java.io.File;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import com.google.gson.Gson;

/**
 * Static helpers to read and write files.
 */
public class FileUtilz
{
    /**
     * Writes the content as UTF-8, replacing the file.
     */
    public static void string2File(String content, String path) throws IOException
    {
        Files.writeString(Path.of(path), content, StandardCharsets.UTF_8);
    }


    /**
     * Appends the content to the file, creating it if it is missing.
     */
    public static void append2File(String content, String path, String encoding) throws IOException
    {
        Files.writeString(Path.of(path), content, Charset.forName(encoding), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }


    protected static String s_strBaseDirectory = null;


    /**
     * The directory that {@link #addBaseDir(String)} resolves relative paths against; null means the working directory.
     */
    public static void setBaseDirectory(String strBaseDirectory)
    {
        s_strBaseDirectory = strBaseDirectory;
    }


    public static String getUserHomeDirectory()
    {
        return System.getProperty("user.home");
    }


    /**
     * An absolute path stays as it is; a relative one is resolved against the base directory. The result is normalized
     * and has no trailing '/', e.g. "." gives the base directory itself.
     */
    public static String addBaseDir(String strPath)
    {
        if (Path.of(strPath).isAbsolute() || s_strBaseDirectory == null)
            return Path.of(strPath).toAbsolutePath().normalize().toString();
        return Path.of(s_strBaseDirectory, strPath).toAbsolutePath().normalize().toString();
    }


    /**
     * Reads the whole file as UTF-8; a file that cannot be read gives an {@link UncheckedIOException}.
     */
    public static String file2String(String path)
    {
        try
        {
            return Files.readString(Path.of(path), StandardCharsets.UTF_8);
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }


    /**
     * All files and directories below the given directory, recursively (the directory itself not included). A missing
     * directory gives an empty list.
     */
    public static ArrayList<File> getAllDirsAndFiles(File dir)
    {
        ArrayList<File> lResult = new ArrayList<>();
        File[] aChildren = dir.listFiles();
        if (aChildren == null)
            return lResult;
        for (File child : aChildren)
        {
            lResult.add(child);
            if (child.isDirectory())
                lResult.addAll(getAllDirsAndFiles(child));
        }
        return lResult;
    }


    public static <T> T file2ObjectGSon(String path, Class<T> objectClass)
    {
        return new Gson().fromJson(file2String(path), objectClass);
    }


    public static void object2FileGSon(Object object, String path) throws IOException
    {
        string2File(new Gson().toJson(object), path);
    }


    /**
     * The directory the application runs in (the working directory).
     */
    public static String getAppDirectory()
    {
        return Path.of(System.getProperty("user.dir")).toAbsolutePath().toString();
    }


    public static String getRandomUniqueFilename()
    {
        return UUID.randomUUID().toString();
    }
}
