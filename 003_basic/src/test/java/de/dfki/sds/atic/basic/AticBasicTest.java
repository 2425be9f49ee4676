/*
 * Runs the basic ATIC store end to end: the cspace tree and the copying of contained files, the
 * file, website and music docks, entity recognition with longest-match voting, notes, chats and
 * the event stream. Each test builds its own store on a fresh storage folder in setup and closes
 * it afterwards, so no state passes between tests. The assertions check the returned objects and
 * also the files written under the storage folder.
 */
package de.dfki.sds.atic.basic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dfki.sds.atic.api.Atic;
import de.dfki.sds.atic.api.AticSettings;
import de.dfki.sds.atic.api.CSpace;
import de.dfki.sds.atic.api.CSpaceStore;
import de.dfki.sds.atic.api.FileEntity;
import de.dfki.sds.atic.api.WebsiteEntity;
import de.dfki.sds.atic.jenatic.AticEntity;
import de.dfki.sds.atic.jenatic.AticModel;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.io.StringWriter;
import java.time.LocalDateTime;
import java.time.ZoneId;

import de.dfki.sds.atic.api.ChatStore;
import de.dfki.sds.atic.api.ConversationEntity;
import de.dfki.sds.atic.api.FileDock;
import de.dfki.sds.atic.api.MessageEntity;
import de.dfki.sds.atic.api.MusicEntity;
import de.dfki.sds.atic.api.RawEvent;
import de.dfki.sds.texana.api.ner.FoundResource;
import de.dfki.sds.texana.impl.ner.Voter;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.jena.rdf.model.Model;
import org.apache.jena.vocabulary.DCTerms;
import org.apache.jena.vocabulary.RDFS;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AticBasicTest {

    /**
     * Base of every URI the store mints; for example, the root cspace is this base plus
     * /context/root.
     */
    static final String SERVER = "http://localhost:8074";

    /**
     * JUnit gives each test a new empty directory and deletes it afterwards.
     */
    @TempDir
    Path tmp;

    Atic atic;

    @BeforeEach
    void create() {
        // Storage goes into a subfolder, which leaves the temp directory itself free for the input
        // files the tests create.
        atic = AticBasicFactory.create(new AticSettings(tmp.resolve("storage").toFile(), SERVER));
    }

    /**
     * Closing goes through the implementation class and releases the store before JUnit deletes
     * the directory.
     */
    @AfterEach
    void close() {
        ((AticBasicImpl) atic).close();
    }

    @Test
    void cspaceTree() throws Exception {
        CSpaceStore store = atic.cspaceStore();
        CSpace root = store.getRoot(null);
        assertEquals(SERVER + "/context/root", root.getURI());
        // The root's path is /, and a child's path is / followed by its label, as the later
        // assertion on the child shows.
        assertEquals("/", root.getPath());

        CSpace alpha = new CSpace("Project Alpha");
        store.addChild(root, alpha);
        // The new cspace must be the root's only child.
        assertEquals(List.of(alpha.getURI()), store.getRoot(null).getChildren().stream().map(CSpace::getURI).toList());
        // A lower-case fragment of the label is expected to find the cspace.
        assertEquals(1, store.lookup("alpha", null).size());

        // Re-read from the store to check the saved path and the children.
        alpha = store.browse(alpha.getURI(), null);
        assertEquals("/Project Alpha", alpha.getPath());
        assertEquals(root.getURI(), alpha.getChildren().get(0).getURI(), "the parent is listed as ..");

        // rename, setFlavor and select each return the store, so they chain, and all three act on
        // the same URI.
        store.rename(alpha, "Project Beta").setFlavor(alpha, CSpace.Flavor.Task).select(alpha);
        CSpace beta = store.browse(alpha.getURI(), null);
        assertEquals("Project Beta", beta.getLabel());
        assertEquals(CSpace.Flavor.Task, beta.getFlavor());
        // select is expected to stamp a last-selected time.
        assertTrue(beta.getLastSelected() != null);

        // the root cannot be renamed
        store.rename(root, "x");
        // The root's label stays the empty string.
        assertEquals("", store.getRoot(null).getLabel());

        // a contained file is copied under cspaces/<path>, a website becomes a .url shortcut
        File doc = tmp.resolve("notes.txt").toFile();
        Files.writeString(doc.toPath(), "hello");
        // Gives a file entity for the path, whose URI is derived from the absolute path.
        FileEntity fe = atic.nativeMetadataStore().files().getFile(doc.getAbsolutePath());
        store.addContains(beta, fe);
        WebsiteEntity site = new WebsiteEntity("https://example.org/jaguar", "Jaguar/Puma");
        atic.nativeMetadataStore().websites().registerWebsite(site);
        store.addContains(beta, site);
        // The copy location mirrors the cspace path below cspaces in the storage folder.
        File dir = new File(atic.getSettings().getStorageFolder(), "cspaces/Project Beta");
        assertEquals("hello", Files.readString(new File(dir, "notes.txt").toPath()));
        // A slash cannot appear in a file name, so the expected shortcut name has it replaced by
        // an underscore, and the shortcut's text carries a URL= line.
        assertTrue(Files.readString(new File(dir, "Jaguar_Puma.url").toPath()).contains("URL=https://example.org/jaguar"));
        beta = store.browse(beta.getURI(), null);
        // Contents are compared as a set of URIs because their order is not pinned down.
        assertEquals(Set.of(fe.getURI(), site.getURI()), beta.getContains().stream().map(AticEntity::getURI).collect(Collectors.toSet()));
        // Reading back yields a typed WebsiteEntity that keeps the original title, slash included.
        assertTrue(beta.getContains().stream().anyMatch(e -> e instanceof WebsiteEntity w && w.getTitle().equals("Jaguar/Puma")));

        // merged with a folder: its subfolders become children, its files contents
        File folder = tmp.resolve("folder").toFile();
        // One subfolder and one file, so the merge has exactly one child and one content to add.
        assertTrue(new File(folder, "sub").mkdirs());
        Files.writeString(new File(folder, "a.txt").toPath(), "a");
        store.merge(beta, atic.nativeMetadataStore().files().getFile(folder.getAbsolutePath()));
        beta = store.browse(beta.getURI(), null);
        // The merged folder is recorded once.
        assertEquals(1, beta.getMergedWith().size());
        // hasNativeEntity marks a child that is backed by a real folder.
        assertTrue(beta.getChildren().stream().anyMatch(c -> c.getLabel().equals("sub") && c.hasNativeEntity()));
        assertTrue(beta.getContains().stream().anyMatch(c -> c.getURI().endsWith("/folder/a.txt")));

        // A topic given only by its URI, with no label.
        AticEntity topic = new AticEntity(SERVER + "/resource/jaguar", null);
        store.addIsAbout(beta, topic);
        assertEquals(List.of(topic.getURI()), store.browse(beta.getURI(), null).getIsAbout().stream().map(AticEntity::getURI).toList());

        store.remove(beta);
        // After removal the cspace is no longer found by lookup and is gone from the root's
        // children.
        assertEquals(0, store.lookup("beta", null).size());
        assertTrue(store.getRoot(null).getChildren().isEmpty());

        // every change of the core graph was logged
        assertTrue(new File(atic.getSettings().getStorageFolder(), "history.csv.gz").length() > 0);
    }

    @Test
    void fileIntoNewChildCSpace() throws Exception {
        // Two levels below the root, so the copy path has two folder names.
        CSpaceStore store = atic.cspaceStore();
        CSpace project = new CSpace("Jaguar Research");
        store.addChild(store.getRoot(null), project);
        CSpace notes = new CSpace("Notes");
        store.addChild(project, notes);
        File doc = tmp.resolve("jaguar.txt").toFile();
        Files.writeString(doc.toPath(), "cat");
        store.addContains(notes, atic.nativeMetadataStore().files().getFile(doc.getAbsolutePath()));
        // Expected copy location: the cspaces folder, then each label along the path from the
        // root, then the file name.
        assertEquals("cat", Files.readString(tmp.resolve("storage/cspaces/Jaguar Research/Notes/jaguar.txt")));
    }

    @Test
    void folderIntoCSpace() throws Exception {
        CSpaceStore store = atic.cspaceStore();
        CSpace project = new CSpace("Project");
        store.addChild(store.getRoot(null), project);
        File folder = tmp.resolve("papers").toFile();
        assertTrue(folder.mkdirs());
        FileEntity fe = atic.nativeMetadataStore().files().getFile(folder.getAbsolutePath());
        store.addContains(project, fe); // a folder is not copied, as a missing file is not
        // The folder still shows up as content by URI, although nothing was copied.
        assertEquals(List.of(fe.getURI()), store.browse(project.getURI(), null).getContains().stream().map(AticEntity::getURI).toList());
    }

    @Test
    void fileAndWebsiteDocks() throws Exception {
        // A subfolder whose name has a plus and a space, a plain file, and a dot file.
        File folder = tmp.resolve("docs").toFile();
        assertTrue(new File(folder, "B+ dir").mkdirs());
        Files.writeString(new File(folder, "a.txt").toPath(), "a");
        Files.writeString(new File(folder, ".hidden").toPath(), "h");

        FileDock files = atic.nativeMetadataStore().files();
        FileEntity dir = files.getFile(folder.getAbsolutePath());
        // The file URI is the server base, then /file, then the folder's raw, percent-encoded URI
        // path.
        assertEquals(SERVER + "/file" + folder.toURI().getRawPath(), dir.getURI());
        // a.txt is expected before B+ dir, which plain code-point order would reverse because B
        // sorts before a; the dot file is left out.
        assertEquals(List.of("a.txt", "B+ dir"), files.listChildren(dir).stream().map(FileEntity::getName).toList());
        FileEntity sub = files.listChildren(dir).get(1);
        // Mapping the URI back must give the same File, so both the encoded space and the plus
        // survive the round trip.
        assertEquals(new File(folder, "B+ dir"), files.toObject(sub.getURI()).asFile());
        assertEquals(dir.getURI(), files.getParent(sub).getURI());
        // the virtual file graph describes files it is asked about
        Model fileGraph = atic.asDataset().getNamedModel(SERVER + "/file");
        // getRequiredProperty throws when there is no label, so this also checks that the graph
        // answers for a URI it was asked about.
        assertEquals("B+ dir", fileGraph.getRequiredProperty(fileGraph.createResource(sub.getURI()), RDFS.label).getString());

        // The blank title exercises the fallback to the URL.
        WebsiteEntity site = new WebsiteEntity("https://example.org/a?b=c", "");
        site.setContent("<p>Jaguars</p>");
        site.setAccessDate(LocalDateTime.of(2024, 5, 1, 10, 0));
        // registerWebsites takes a list, unlike registerWebsite in the first test.
        atic.nativeMetadataStore().websites().registerWebsites(List.of(site));
        WebsiteEntity read = (WebsiteEntity) atic.nativeMetadataStore().toObject(site.getURI());
        assertEquals("https://example.org/a?b=c", read.getTitle(), "a blank title falls back to the URL");
        assertEquals("<p>Jaguars</p>", read.getContent());
        // The access time comes back unchanged.
        assertEquals(site.getAccessDate(), read.getAccessDate());
        AticModel web = atic.nativeMetadataStore().websites().asVirtualKnowledgeGraph();
        // Reads inside a transaction of the virtual graph, takes the first date literal and checks
        // its lexical form against its datatype.
        assertTrue(web.calculateInTxn(() -> web.listObjectsOfProperty(DCTerms.date).next().asNode().getLiteral().isWellFormed()),
                "a whole-minute access date is a valid xsd:dateTime, so SPARQL date ranges find it");
        // An unknown website URI yields null rather than an exception.
        assertNull(atic.nativeMetadataStore().toObject(SERVER + "/website/unknown"));

        // Music is registered through the media dock of the implementation classes, which is why
        // the casts are needed.
        MusicEntity song = new MusicEntity();
        song.setFile(new File(folder, "song.mp3"));
        song.setTitle("Song");
        song.setAlbum("Album");
        song.setArtist("Artist");
        ((MediaDockImpl) ((NativeMetadataStoreImpl) atic.nativeMetadataStore()).media()).registerMusic(song);
        // The generic toObject also finds music by its URI.
        assertEquals("Artist", ((MusicEntity) atic.nativeMetadataStore().toObject(song.getURI())).getArtist());
    }

    @Test
    void fileUriWithPlusAndReregisteredMusic() throws Exception {
        // The file does not exist; only the URI mapping is checked, and the plus must not be read
        // as a space.
        File plus = tmp.resolve("C++ notes.txt").toFile();
        assertEquals(plus, atic.nativeMetadataStore().files().toObject(plus.toURI().toString()).asFile());

        MusicEntity song = new MusicEntity();
        song.setFile(plus);
        song.setTitle("Old");
        song.setAlbum("Album");
        song.setArtist("Artist");
        MediaDockImpl media = (MediaDockImpl) ((NativeMetadataStoreImpl) atic.nativeMetadataStore()).media();
        media.registerMusic(song);
        song.setTitle("New");
        song.setArtist("Other");
        // Registering the same file a second time is expected to replace title and artist, not add
        // a second set of values.
        media.registerMusic(song);
        MusicEntity read = (MusicEntity) media.toObject(song.getURI());
        assertEquals(List.of("New", "Other"), List.of(read.getTitle(), read.getArtist()));
    }

    @Test
    void notesAndObie() throws Exception {
        CSpaceStore store = atic.cspaceStore();
        CSpace jaguar = new CSpace("Jaguar Research");
        store.addChild(store.getRoot(null), jaguar);
        CSpace cat = new CSpace("Jaguar");
        store.addChild(store.getRoot(null), cat);

        // Recognition uses the labels indexed by reindex, so it must run after the cspaces are
        // added.
        atic.services().obie().reindex();
        List<FoundResource> found = atic.services().obie().findEntities("Notes on jaguar research, not jaguars.");
        // In "Notes on jaguar research, not jaguars." the span "jaguar research" is [9,24) and
        // "jaguar" is [9,15). Voter keeps the 15-character match and drops the overlapping
        // 6-character one. The assertion also expects no match inside "jaguars".
        Voter.onlyKeepLongestMatch(found);
        assertEquals(List.of(jaguar.getURI()), found.stream().map(FoundResource::getUri).toList());

        NoteStoreImpl notes = (NoteStoreImpl) atic.noteStore();
        // The note is set on the cspace as seen within itself.
        notes.setNote(jaguar, jaguar, "Read the WWF page.", "text/plain");
        assertTrue(notes.hasNote(jaguar, jaguar));
        assertEquals("Read the WWF page.", store.browse(jaguar.getURI(), null).getNote());
        assertEquals("", atic.noteStore().getNote(jaguar, null), "a note belongs to an entity within a cspace");
        // A blank note counts as no note.
        notes.setNote(jaguar, jaguar, " ", "text/plain");
        assertFalse(notes.hasNote(jaguar, jaguar));

        // after a rename and reindex, the old label is no longer found
        store.rename(jaguar, "Puma Study");
        // Without this reindex the old label would still be indexed.
        atic.services().obie().reindex();
        found = atic.services().obie().findEntities("jaguar research, puma study");
        // No voting here: "jaguar" at [0,6) finds the cspace labelled Jaguar, and "puma study" at
        // [17,27) finds the renamed one, in text order. The old label "jaguar research" no longer
        // matches.
        assertEquals(List.of(cat.getURI(), jaguar.getURI()), found.stream().map(FoundResource::getUri).toList());
    }

    @Test
    void chats() {
        // Chats are reached through the implementation class.
        ChatStore chats = ((AticBasicImpl) atic).chatStore();
        ConversationEntity conv = chats.createConversation("c1");
        chats.addMessage(new MessageEntity(MessageEntity.Agent.USER, "Hi", LocalDateTime.of(2024, 1, 1, 10, 0, 1)), conv);
        chats.addMessage(new MessageEntity(MessageEntity.Agent.ASSISTANT, "Hello", LocalDateTime.of(2024, 1, 1, 10, 0, 2)), conv);
        chats.renameConversation(conv, "Greeting");

        // The entity passed in carries only the id, so the title and the messages must come from
        // storage.
        ConversationEntity loaded = chats.loadConversation(new ConversationEntity("c1"));
        assertEquals("Greeting", loaded.getTitle());
        // Messages keep the order in which they were added.
        assertEquals(List.of("Hi", "Hello"), loaded.getMessages().stream().map(MessageEntity::getContent).toList());
        assertEquals(MessageEntity.Agent.ASSISTANT, loaded.getMessages().get(1).getAgent());
        assertEquals(List.of("c1"), chats.listConversations().stream().map(ConversationEntity::getConversationId).toList());

        // An id that steps out of its folder is rejected before anything is created.
        assertThrows(IllegalArgumentException.class, () -> chats.createConversation("../escape"));
        chats.deleteConversation(conv);
        assertTrue(chats.listConversations().isEmpty());
        // Loading a deleted conversation throws.
        assertThrows(RuntimeException.class, () -> chats.loadConversation(conv));
    }

    @Test
    void eventStream() throws Exception {
        EventStreamStoreBasicImpl events = (EventStreamStoreBasicImpl) ((AticBasicImpl) atic).eventStreamStore();
        CSpace root = atic.cspaceStore().getRoot(null);
        // The receive time in epoch milliseconds, fixed to one zone so that the day folder checked
        // below is stable.
        long received = LocalDateTime.of(2024, 3, 5, 12, 0).atZone(ZoneId.of("Europe/Berlin")).toInstant().toEpochMilli();
        // A browser event whose JSON carries a title, a URL and HTML content.
        events.add(new RawEvent("browser-1", "urn:event:1", root.getURI(), received,
                "{\"browser\":\"firefox\",\"title\":\"Jaguar\",\"url\":\"https://example.org/j\",\"content\":\"<b>big</b> cat\"}"));
        events.add(new RawEvent("os", "urn:event:2", root.getURI(), received, "{\"cause\":\"startup\"}"));
        // Exactly one day later (86,400,000 ms), so it falls outside the exported range.
        events.add(new RawEvent("os", "urn:event:3", root.getURI(), received + 86_400_000L, "{\"cause\":\"WindowEvent\",\"title\":\"Next day\"}"));
        // Events are kept in one compressed JSON-lines file per day.
        assertTrue(new File(atic.getSettings().getStorageFolder(), "daily/2024-03-05/events.jsonl.gz").exists());

        StringWriter csv = new StringWriter();
        try (CSVPrinter printer = CSVFormat.DEFAULT.print(csv)) {
            // The range covers only the first day.
            events.exportEventTexts(LocalDateTime.of(2024, 3, 5, 0, 0), LocalDateTime.of(2024, 3, 5, 23, 59), printer);
        }
        List<String> lines = csv.toString().lines().toList();
        assertEquals(2, lines.size(), csv.toString());
        // Expected row: receive millis, cspace URI, an empty column, the kind website, the URL,
        // the title, and the content with its tags removed, so <b>big</b> cat becomes big cat.
        assertEquals(received + "," + root.getURI() + ",,website,https://example.org/j,Jaguar,big cat", lines.get(1));

        FileDock files = atic.nativeMetadataStore().files();
        // These paths need not exist to yield entities.
        FileEntity a = files.getFile("/a.txt");
        FileEntity b = files.getFile("/b.txt");
        LocalDateTime t = LocalDateTime.of(2024, 3, 5, 12, 0);
        events.add(t, root, a);
        events.add(t.plusMinutes(1), root, b);
        events.add(t.plusMinutes(2), root, a);
        // Events a, b, a at minutes 0, 1 and 2 give the distinct entities b then a, because a's
        // last use, at minute 2, is the most recent. With k = 1 only a remains.
        assertEquals(List.of(b, a), events.getEntitiesTopK(root, 5), "distinct entities, the most recent last");
        assertEquals(List.of(a), events.getEntitiesTopK(root, 1));
    }
}
