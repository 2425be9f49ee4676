/*
 * Maps local files to entities and to URIs of the form "<server>/file<absolute path>", and
 * converts those URIs back to files. toObject accepts both that form and plain file: URIs.
 * listChildren returns the non-hidden children, sorted by name, each with the Atic union model
 * attached. The virtual knowledge graph is a LocalFilesystemVirtualGraph. Its UriMapper calls back
 * into this dock's toObject and toURI, so graph URIs and entity URIs are built by the same code.
 */
package de.dfki.sds.atic.basic;

import de.dfki.sds.atic.api.Atic;
import de.dfki.sds.atic.api.FileDock;
import de.dfki.sds.atic.api.FileEntity;
import de.dfki.sds.atic.api.UriMapper;
import de.dfki.sds.atic.jenatic.AticModel;
import de.dfki.sds.atic.jenatic.AticModelWrapper;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.jena.rdf.model.ModelFactory;

public class FileDockImpl implements FileDock {

    private Atic atic;
    private File root;
    private AticModel vkg;

    public FileDockImpl(Atic atic) {
        // Without an explicit root the filesystem root "/" is used.
        this(new File("/"), atic);
    }

    public FileDockImpl(File root, Atic atic) {
        this.atic = atic;
        this.root = root;
        // Inside the anonymous mapper, "this" is the mapper, so the dock is reached through this
        // local.
        FileDockImpl fileDock = this;
        this.vkg = new AticModelWrapper(ModelFactory.createModelForGraph(new LocalFilesystemVirtualGraph(new UriMapper<File>() {
            @Override
            public File toObject(String uri) {
                FileEntity fe = fileDock.toObject(uri);
                if (fe != null) {
                    return fe.asFile();
                }
                return null;
            }

            @Override
            public String toURI(File obj) {
                return fileDock.toURI(new FileEntity().setFile(obj));
            }
        })));
    }

    public FileEntity getRoot() {
        // The root entity keeps the plain file: URI, which toObject also accepts.
        return new FileEntity(root.toURI().toString(), atic.asDataset().getAticUnionModel()).setFile(root);
    }

    @Override
    public FileEntity getFile(String path) {
        File file = new File(path);
        // File.toURI makes the path absolute, so a relative path resolves against the working
        // directory.
        return new FileEntity(toURI(file.toURI()), atic.asDataset().getAticUnionModel()).setFile(file);
    }

    @Override
    public List<FileEntity> listChildren(FileEntity file) {
        File f = file.asFile();
        File[] childArray = f.listFiles();
        // listFiles gives null for a non-directory or an I/O error, which yields an empty
        // fixed-size list.
        if (childArray == null) {
            return Arrays.asList();
        }

        List<File> files = new ArrayList<>(Arrays.asList(childArray));
        List<FileEntity> entityList = new ArrayList<>();

        files.removeIf(fi -> fi.isHidden());

        files.sort((a, b) -> a.getName().compareToIgnoreCase(b.getName()));

        for (File child : files) {
            FileEntity entity = new FileEntity(toURI(child.toURI()), atic.asDataset().getAticUnionModel()).setFile(child);
            entityList.add(entity);
        }

        return entityList;
    }

    @Override
    public FileEntity toObject(String uri) {
        if (uri.startsWith("file:/")) {
            // a file uri is already given

            String fileUri = uri.replace("+", "%2B");

            File f;
            try {
                f = new File(new URI(fileUri));
            } catch (URISyntaxException ex) {
                throw new RuntimeException(ex);
            }

            return new FileEntity(uri, atic.asDataset().getAticUnionModel()).setFile(f);
        }

        String prefix = atic.getSettings().getServerAddress() + "/file";
        if (!uri.startsWith(prefix)) {
            // URIs of any other prefix belong to no file and give null.
            return null;
        }
        String fileUri = uri.substring(prefix.length());
        fileUri = "file:" + fileUri;

        // '+' is read as a space here, so "<server>/file/home/u/a+b.txt" becomes
        // file:/home/u/a%20b.txt, i.e. "/home/u/a b.txt".
        fileUri = fileUri.replace("+", "%20");

        File f;
        try {
            f = new File(new URI(fileUri));
        } catch (URISyntaxException ex) {
            // Malformed URIs are rethrown unchecked instead of returning null.
            throw new RuntimeException(ex);
        }

        return new FileEntity(uri, atic.asDataset().getAticUnionModel()).setFile(f);
    }

    @Override
    public String toURI(FileEntity fileEntity) {
        return toURI(fileEntity.asFile().toURI());
    }

    private String toURI(URI fileURI) {
        StringBuilder uri = new StringBuilder();
        uri.append(atic.getSettings().getServerAddress());
        uri.append("/file");

        // File.toURI gives "file:/home/u/a%20b.txt", and the result is
        // "<server>/file/home/u/a%20b.txt". Existing directories end with '/'. A '+' becomes
        // "%2B", since toObject reads '+' as a space.
        String fileURIStr = fileURI.toString().substring("file:".length()).replace("+", "%2B");
        uri.append(fileURIStr);

        return uri.toString();
    }

    @Override
    public FileEntity getParent(FileEntity file) {
        File parent = file.asFile().getParentFile();
        // Only a filesystem root has no parent; other parents come back in the server URI form
        // through getFile.
        if (parent == null) {
            return null;
        }
        return getFile(parent.getAbsolutePath());
    }

    @Deprecated
    private class FileUriMapper implements UriMapper<File> {

        private FileDockImpl impl;

        public FileUriMapper(FileDockImpl impl) {
            this.impl = impl;
        }

        @Override
        public File toObject(String uri) {
            FileEntity fe = impl.toObject(uri);
            if (fe == null) {
                return null;
            }
            return fe.asFile();
        }

        @Override
        public String toURI(File obj) {
            return impl.toURI(new FileEntity().setFile(obj));
        }
    }

    @Override
    public AticModel asVirtualKnowledgeGraph() {
        return vkg;
    }

}
