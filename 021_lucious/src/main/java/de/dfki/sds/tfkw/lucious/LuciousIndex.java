/*
 * Keeps one Lucene index directory together with a LuciousCache that maps Lucene document
 * positions to resource IDs. All writes go through a single LuciousIndexWriter, created lazily by
 * ensureWriter in one of two modes. The default mode attaches a LuciousInfoStream, so the segment
 * switches and merges seen in addDoc and commit are replayed into the cache. Direct mode writes
 * without touching the cache, which rebuildCacheFromLucene can later restore. Queries open a fresh
 * DirectoryReader on each call and translate hits through the cache, so they see only committed
 * data. Every method that touches the writer, directory or cache is synchronized or is called only
 * from synchronized ones.
 */
package de.dfki.sds.tfkw.lucious;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.BitSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.NumericRangeQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class LuciousIndex {

    private static Logger logger = LoggerFactory.getLogger(LuciousIndex.class);
    private static String LOG_ABBRV = "LucIdx";

    /**
     * Name of the subdirectory under indexPathAsString that holds the Lucene files; init treats
     * its absence as no index.
     */
    static String DIR_LUCENE = "lucene";
    /**
     * Cache snapshot files are named prefix + op ID + suffix, e.g. cache_42.ser for lastOpID 42,
     * and tidyUpCacheFiles parses that op ID back out.
     */
    static String FILE_CACHE_PREFIX = "cache_";
    static String FILE_CACHE_SUFFIX = ".ser";
    /**
     * Stored field read per document when the cache is rebuilt or verified; it has the same name
     * as the subject field written by LuciousIndexUpdateOperation.
     */
    private static String CACHED_ID_FIELD = "subjectid";

    // index data and meta info
    private LuciousManager manager;
    private int indexID;
    private String indexPathAsString;
    /**
     * Only stored and returned here; nothing in this class branches on it.
     */
    private int indexMode;
    /**
     * Zero in init means no operation has been applied yet, so a missing cache file is expected;
     * the value also names the file written by dumpCacheToDisk.
     */
    private long lastOpID;
    /**
     * Chooses whether delDoc throws or only logs when no document matches the ID.
     */
    private boolean exceptionOnMissInDocumentDeletion;

    // lucene stuff
    private Analyzer analyzer;
    /**
     * Opened in init only when the lucene subdirectory exists, and reopened by reset.
     */
    private Directory idxDir;
    private LuciousCache cache;
    /**
     * Created once and reused for every default-mode writer; setIdxWriter rebinds it to each new
     * writer so merge info reaches the current one.
     */
    private LuciousInfoStream infoStream;
    /**
     * Shared by both modes; ensureWriter closes an open writer before it opens one with a
     * different configuration.
     */
    private LuciousIndexWriter idxWriter;

    // diagnosis
    private int indexHealth;

    // file stuff
    private FileFilter cacheFileFilter = null;

    // writer
    private boolean directMode = false;

    /**
     * Only stores the arguments; idxDir and cache stay null until init or reset runs, so queries
     * and writes need one of them first.
     */
    LuciousIndex(LuciousManager manager, int indexID, String indexPathAsString, Analyzer analyzer, int indexMode, long lastOpID, boolean exceptionOnMissInDocumentDeletion) throws IOException {
        this.manager = manager;
        this.indexID = indexID;
        this.indexPathAsString = indexPathAsString;
        this.analyzer = analyzer;
        this.indexMode = indexMode;
        this.lastOpID = lastOpID;
        this.exceptionOnMissInDocumentDeletion = exceptionOnMissInDocumentDeletion;
    }

    /**
     * Opens the lucene subdirectory and loads the named cache file from the index path. When the
     * subdirectory is missing, neither idxDir nor cache is set. A missing cache file gives an
     * empty cache only when lastOpID is 0; for any other lastOpID the cache stays unset.
     */
    synchronized void init(String cacheFileName) {

        boolean luceneFound = false, cacheFound = false, cacheCorrupt = false;

        // init lucene directory
        try {
            Path indexPath = Path.of(indexPathAsString);
            File idxDirPath = indexPath.resolve(LuciousIndex.DIR_LUCENE).toFile();
            if (!idxDirPath.exists()) {
                luceneFound = false;
            } else {
                idxDir = FSDirectory.open(FileSystems.getDefault().getPath(idxDirPath.getAbsolutePath()));
                luceneFound = true;

                // init cache
                File cacheFile = indexPath.resolve(cacheFileName).toFile();
                if (!cacheFile.exists()) {
                    cacheFound = false;
                    if (lastOpID == 0) { // no operation applied yet: the empty cache of a new index
                        cache = new LuciousCache(indexID);
                        cache.reset();
                    }
                } else {
                    // The cache object is assigned before loading, so after a load failure the
                    // field still refers to it while health is not raised.
                    cache = new LuciousCache(indexID);
                    try {
                        cache.initFromFile(cacheFile);
                        cacheFound = true;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        logger.warn(LuciousIndex.LOG_ABBRV + " initializing cache from file failed ==> assuming corrupted cache: {}", ex.getMessage());
                        cacheCorrupt = true;
                    }
                }
            }

            // check everything
            if (luceneFound && cacheFound && !cacheCorrupt) {
                // Health becomes 1 only on this path; a missing directory, missing file or failed
                // load leaves the previous value, which starts at 0.
                indexHealth = 1;
            }
        } catch (IOException ioEx) {
            logger.error(LuciousIndex.LOG_ABBRV + " index initialization failed: {}", ioEx.getMessage());
            indexHealth = 0;
        }
    }

    // ================================================================================
    // high level operations
    // ================================================================================
    synchronized void reset() throws IOException {

        // Closes an open writer, wipes the lucene directory and recreates it with an empty commit,
        // so it can be queried at once, then starts an empty cache.
        if (idxWriter != null) {
            idxWriter.close();
        }
        Path idxDirPath = Path.of(indexPathAsString, LuciousIndex.DIR_LUCENE);

        // kill old lucene dir
        File idxDirFile = idxDirPath.toFile();
        // Wiping and recreating the directory gives FSDirectory an empty folder, so the empty
        // commit below starts a fresh index.
        FileUtils.deleteDirectory(idxDirFile);
        idxDirFile.mkdirs();

        // create new lucene dir
        if (idxDir != null) {
            // Releases the handle on the old directory before a new one is opened on the same
            // path.
            idxDir.close();
        }
        idxDir = FSDirectory.open(idxDirPath);
        // Without this empty commit, DirectoryReader.open in queryResourceIDs would find no index
        // to read.
        new IndexWriter(idxDir, new IndexWriterConfig(analyzer)).close();

        // create new cache
        cache = new LuciousCache(indexID);
        cache.reset();
    }

    // ================================================================================
    // querying
    // ================================================================================
    synchronized QueryResults queryResourceIDs(Query query, QueryOptions options) throws IOException {

        boolean resultsAsArray = options.isResultsAsArray(), resultsAsVector = options.isResultsAsVector(), resultsWithScoreAsList = options.isResultsWithScoreAsList();
        int limit = options.getLimit();
        // A limit of 0 means unlimited, e.g. options limit 0 becomes Integer.MAX_VALUE for the
        // search.
        if (limit == 0) {
            limit = Integer.MAX_VALUE;
        }

        // prepare results
        QueryResults results = new QueryResults();
        results.setAppliedLimit(limit);

        // open index reader
        try (IndexReader idxReader = DirectoryReader.open(idxDir)) {

            // execute query
            long time = System.currentTimeMillis();
            // Returns at most limit hits in score order; totalHits can be larger than
            // scoreDocs.length.
            TopDocs docs = new IndexSearcher(idxReader).search(query, limit);
            time = System.currentTimeMillis() - time;
            logger.info(LOG_ABBRV + " inner lucene query took {} ms and found {} docs", time, docs.totalHits);

            // convert doc IDs to resource IDs
            time = System.currentTimeMillis();
            // The loops below read ids[i] next to scoreDocs[i], so the cache must return one
            // resource ID per hit in the same order.
            int[] ids = cache.getResourceIDs(docs.scoreDocs);
            time = System.currentTimeMillis() - time;
            logger.info(LOG_ABBRV +  " cache look-up took {} ms and found {} resource IDs", time, ids.length);
            // Counts the returned hits, not totalHits: with limit 10 and 50 matches this is 10.
            results.setNumberOfResults(ids.length);

            // add results
            if (resultsAsVector) {
                if (resultsWithScoreAsList) {
                    List<ScoredResourceID> foundRes = new LinkedList<>();
                    // The bitset is indexed by resource ID, so repeated IDs collapse to one bit
                    // while the scored list keeps every hit.
                    BitSet resultBS = new BitSet(ids.length);
                    for (int i = 0; i < docs.scoreDocs.length; i++) {
                        foundRes.add(new ScoredResourceID(ids[i], docs.scoreDocs[i].score));
                        resultBS.set(ids[i]);
                    }
                    results.setResultIDsWithScoreAsList(foundRes);
                    results.setResultIDsAsVector(resultBS);
                } else {
                    BitSet resultBS = new BitSet(ids.length);
                    for (int i = 0; i < docs.scoreDocs.length; i++) {
                        resultBS.set(ids[i]);
                    }
                    results.setResultIDsAsVector(resultBS);
                }
            } else {
                if (resultsWithScoreAsList) {
                    List<ScoredResourceID> foundRes = new LinkedList<>();
                    for (int i = 0; i < docs.scoreDocs.length; i++) {
                        foundRes.add(new ScoredResourceID(ids[i], docs.scoreDocs[i].score));
                    }
                    results.setResultIDsWithScoreAsList(foundRes);
                }
            }
            if (resultsAsArray) {
                // Hands out the cache's ID array in score order.
                results.setResultIDsAsArray(ids);
            }
        }

        return results;
    }

    // ================================================================================
    // indexing
    // ================================================================================
    synchronized void addDoc(Document doc, int id) throws IOException {
        // Uses the default-mode writer; a preceding direct-mode writer is closed and replaced.
        ensureWriter(false);

        // before
        int counterBefore = idxWriter.getSegmentCounter();

        // write
        idxWriter.addDocument(doc);

        // after
        int counterAfter = idxWriter.getSegmentCounter();

        // An unchanged segment counter means the document joined the segment the cache is already
        // filling.
        if (counterBefore == counterAfter) { // stayed the same, same last segment added to
            cache.addValue(id);
        } else { // switched, either in new segment or merge triggered
            logger.debug("[{}@{}] segment counter switched from {} to {}", LOG_ABBRV, indexID, counterBefore, counterAfter);
            // The info stream flags a merge when the writer reports one, and the cache must then
            // follow the merged layout.
            if (idxWriter.isMergeDetected()) {

                // add last (yet unknown) segment
                cache.addValue(id);

                // wait for merge thread to finish
                logger.debug("[{}@{}] writing triggered a merge", LOG_ABBRV, indexID);
                // Polls once per second until the merge thread finishes; an interrupt is only
                // logged and polling goes on.
                boolean mergeThreadDone = idxWriter.isMergeThreadDone();
                int waitCount = 0;
                while (!mergeThreadDone) {
                    try {
                        waitCount++;
                        logger.debug("[{}@{}] still waiting for merge thread to complete... pausing for 1 sec... (pause for {} secs in total)", LOG_ABBRV, indexID, waitCount);
                        java.lang.Thread.sleep(1000);
                        mergeThreadDone = idxWriter.isMergeThreadDone();
                    } catch (InterruptedException ex) {
                        logger.warn("[{}@{}] waiting for merge thread to complete has been interrupted", LOG_ABBRV, indexID);
                    }
                }

                // execute merging in cache
                idxWriter.setMergeDetected(false);
                // Replays every queued merge in order, so the cache positions match the merged
                // segments before the next write.
                while (idxWriter.mergeInfoAvailable()) {
                    cache.merge(idxWriter.popNextMergeInfo());
                }

                // verify
                logger.debug("[{}@{}] index state (IW): {}", LOG_ABBRV, indexID, SegmentShortInfo.parseIndexInfo(idxWriter.getSegmentInfos()));
                logger.debug("[{}@{}] cache state: {}", LOG_ABBRV, indexID, cache);
            } else { // new last segment was added to index
                logger.debug("[{}@{}] writing in new segment", LOG_ABBRV, indexID);
                // Passes the counter from before the switch to the cache, then records the ID in
                // the new last segment.
                cache.addNewSegment(counterBefore);
                cache.addValue(id);
            }
        }
    }

    /**
     * The lookup uses a fresh reader on the directory, so it only sees committed documents. The
     * delete query hits uncommitted ones too, so open changes are committed first and the cache
     * drops every hit. A miss either throws or is ignored, depending on
     * exceptionOnMissInDocumentDeletion.
     */
    synchronized void delDoc(String idField, long id) throws IOException, ParseException {
        // Default mode is needed because the cache is updated below.
        ensureWriter(false);
        if (idxWriter.hasUncommittedChanges()) {
            commit();
        }

        // create delete query
        Query delQuery = NumericRangeQuery.newLongRange(idField, id, id, true, true);

        // search for doc; should be none or just one!
        TopDocs docs = null;
        // A fresh reader sees the commit made just above, so hit positions match the cache layout.
        try (IndexReader idxReader = DirectoryReader.open(idxDir)) {
            docs = new IndexSearcher(idxReader).search(delQuery, Integer.MAX_VALUE);
        }

        // check position
        if (docs.totalHits == 0) {
            // A miss changes neither the index nor the cache, whichever branch runs.
            if (exceptionOnMissInDocumentDeletion) {
                logger.error("[{}@{}] no doc found in delete query: ID={}", LOG_ABBRV, indexID, id);
                throw new IOException("no doc found in delete query: ID=" + id);
            } else {
                logger.info("[{}@{}] no doc found in delete query: ID={} ==> assuming doc already deleted and ignoring", LOG_ABBRV, indexID, id);
            }
        } else { // delete
            // write
            idxWriter.deleteDocuments(delQuery);

            // delete in cache, from the last position down, so a dropped segment shifts no later hit
            Arrays.sort(docs.scoreDocs, (a, b) -> b.doc - a.doc);
            // Example: with hits at 7 and 3, position 7 is removed first, so position 3 still
            // means the same document.
            for (ScoreDoc hit : docs.scoreDocs) {
                cache.deleteAtPosition(hit.doc);
            }
        }
    }

    /**
     * Commits the writer. If a merge was reported, it waits for the merge thread, replays the
     * merges into the cache and commits again; otherwise it closes the cache's last segment. An
     * IOException follows when no writer is open, e.g. before any addDoc or delDoc, or after
     * shutdown.
     */
    synchronized void commit() throws IOException {
        if (idxWriter != null && idxWriter.isOpen()) {

            // commit data in writer
            logger.debug("[{}@{}] committing writer", LOG_ABBRV, indexID);
            idxWriter.commit();

            if (idxWriter.isMergeDetected()) {

                // wait for merge thread to finish
                logger.debug("[{}@{}] committing triggered a merge", LOG_ABBRV, indexID);
                boolean mergeThreadDone = idxWriter.isMergeThreadDone();
                int waitCount = 0;
                while (!mergeThreadDone) {
                    try {
                        waitCount++;
                        logger.debug("[{}@{}] still waiting for merge thread to complete... pausing for 1 sec... (pause for {} secs in total)", LOG_ABBRV, indexID, waitCount);
                        java.lang.Thread.sleep(1000);
                        mergeThreadDone = idxWriter.isMergeThreadDone();
                    } catch (InterruptedException ex) {
                        logger.warn("[{}@{}] waiting for merge thread to complete has been interrupted", LOG_ABBRV, indexID);
                    }
                }

                // execute merging in cache
                idxWriter.setMergeDetected(false);
                while (idxWriter.mergeInfoAvailable()) {
                    cache.merge(idxWriter.popNextMergeInfo());
                }
                // commit the merged layout too, so readers of the last commit see what the cache holds
                idxWriter.commit();

                // verify
                logger.debug("[{}@{}] index state (IW): {}", LOG_ABBRV, indexID, SegmentShortInfo.parseIndexInfo(idxWriter.getSegmentInfos()));
                logger.debug("[{}@{}] cache state: {}", LOG_ABBRV, indexID, cache);
            } else {
                // A commit flushes buffered documents into a finished segment, so later adds start
                // a new one; the cache closes its last segment to match.
                cache.closeLastSegment();
            }

        } else {
            throw new IOException("index writer is null or already closed");
        }
    }

    /**
     * Writes the cache as cache_<lastOpID>.ser into the index path, e.g. lastOpID 42 gives
     * cache_42.ser, and stamps the same op ID into the cache so name and content agree.
     */
    synchronized void dumpCacheToDisk() throws IOException {
        StringBuilder sb = new StringBuilder(64);
        sb.append(LuciousIndex.FILE_CACHE_PREFIX).append(lastOpID).append(LuciousIndex.FILE_CACHE_SUFFIX);
        String cacheFile = sb.toString();
        cache.setLastOpID(lastOpID);
        cache.dumpToDisk(Path.of(indexPathAsString, cacheFile).toFile());
    }

    /**
     * Deletes every cache snapshot whose op ID is not in keepIDs.
     */
    synchronized void tidyUpCacheFiles(Set<Long> keepIDs) {
        if (cacheFileFilter == null) {
            cacheFileFilter = new WildcardFileFilter(LuciousIndex.FILE_CACHE_PREFIX + "*" + LuciousIndex.FILE_CACHE_SUFFIX);
        }
        File indexPath = Path.of(indexPathAsString).toFile();
        File[] cacheFiles = indexPath.listFiles(cacheFileFilter);
        // listFiles returns null when the path is not a readable directory; nothing is deleted
        // then.
        if (cacheFiles == null) {
            return;
        }
        String strOpID = null;
        long opID = 0;
        for (File cacheFile : cacheFiles) {
            strOpID = cacheFile.getName();
            // Takes the text between the prefix and the first dot, e.g. cache_42.ser gives 42.
            strOpID = strOpID.substring(strOpID.indexOf(LuciousIndex.FILE_CACHE_PREFIX) + LuciousIndex.FILE_CACHE_PREFIX.length(), strOpID.indexOf("."));
            try {
                opID = Long.parseLong(strOpID);
                if (!keepIDs.contains(opID)) {
                    // Deletion failures are ignored.
                    FileUtils.deleteQuietly(cacheFile);
                }
            } catch (NumberFormatException nfe) {
                logger.warn("[{}@{}] the name of a cache file could not be parsed ==> please check and possibly delete it manually: {}", LOG_ABBRV, indexID, cacheFile.getName());
            }
        }

    }

    /**
     * A direct-mode writer is opened only to read the segment layout, and it is always closed
     * afterwards. An error while building is thrown on as an IOException, so no empty or partial
     * cache is dumped. directMode stays true, so the next ensureWriter call reopens a writer.
     */
    synchronized void rebuildCacheFromLucene() throws IOException {
        try {
            cache = new LuciousCache(indexID);

            // close any existing writer and open a direct-mode one
            if (idxWriter != null) {
                idxWriter.close();
            }
            // The direct-mode writer has no info stream, so opening it records no merge info.
            ensureWriter(true);

            // parse segments
            List<SegmentShortInfo> indexState = SegmentShortInfo.parseIndexInfo(idxWriter.getSegmentInfos());

            // build cache from segments
            try (IndexReader idxReader = DirectoryReader.open(idxDir)) {
                // Fills the cache segment by segment from the parsed layout, reading
                // CACHED_ID_FIELD from each document.
                cache.buildFromLucene(indexState, idxReader, LuciousIndex.CACHED_ID_FIELD);
            } catch (Exception ex) {
                throw new IOException("error rebuilding cache from the index", ex);
            }
        } finally {
            if (idxWriter != null) {
                idxWriter.close();
            }
        }
    }

    /**
     * Replaces the cache with a new one initialized from otherCache; the index itself is not read.
     */
    synchronized void rebuildCacheFromOtherCache(LuciousCache otherCache) throws IOException {
        cache = new LuciousCache(indexID);
        cache.initFromExistingCache(otherCache);
    }

    /**
     * True when at least one cache_*.ser file exists in the index path; an unlistable path gives
     * false.
     */
    synchronized boolean doCacheFilesExist() {
        if (cacheFileFilter == null) {
            cacheFileFilter = new WildcardFileFilter(LuciousIndex.FILE_CACHE_PREFIX + "*" + LuciousIndex.FILE_CACHE_SUFFIX);
        }
        File indexPath = Path.of(indexPathAsString).toFile();
        File[] cacheFiles = indexPath.listFiles(cacheFileFilter);
        if (cacheFiles == null || cacheFiles.length == 0) {
            return false;
        }
        return true;
    }

    // ================================================================================
    // shutdown
    // ================================================================================
    synchronized void shutdown() throws IOException {
        // Closes the writer before the directory it writes to.
        if (idxWriter != null) {
            idxWriter.close();
        }
        if (idxDir != null) {
            idxDir.close();
        }
    }

    // ================================================================================
    // utility methods
    // ================================================================================
    // ----------------------------------------
    // direct mode - no synch
    // ----------------------------------------
    synchronized void addDocDirectly(Document doc) throws IOException {
        // Cache positions stop following the index after direct writes until the cache is rebuilt,
        // e.g. by rebuildCacheFromLucene.
        ensureWriter(true);

        // write
        idxWriter.addDocument(doc);

        // NO cache operations in direct mode!
    }

    /**
     * Deletes every document whose long idField equals id exactly; no lookup is made first, so a
     * miss is silent.
     */
    synchronized void delDocDirectly(String idField, long id) throws IOException, ParseException {
        ensureWriter(true);

        // create delete query
        Query delQuery = NumericRangeQuery.newLongRange(idField, id, id, true, true);

        // write
        idxWriter.deleteDocuments(delQuery);

        // NO cache operations in direct mode!
    }

    /**
     * Allowed only while directMode is set; otherwise it throws a RuntimeException, and with no
     * open writer an IOException.
     */
    synchronized void commitDirectly() throws IOException {
        if (directMode) {
            if (idxWriter != null && idxWriter.isOpen()) {

                // commit data in writer
                idxWriter.commit();

                // NO cache operations in direct mode!
            } else {
                logger.error("[{}@{}] index writer is null or already closed", LOG_ABBRV, indexID);
                throw new IOException("index writer is null or already closed");
            }
        } else {
            logger.error("[{}@{}] direct commit triggered without being in direct mode", LOG_ABBRV, indexID);
            throw new RuntimeException("direct commit triggered without being in direct mode");
        }
    }

    // ----------------------------------------
    // synchronized stuff
    // ----------------------------------------
    synchronized LuciousCache getCache() {
        return cache;
    }

    // ----------------------------------------
    // simple getters and setters
    // ----------------------------------------
    int getIndexID() {
        return indexID;
    }

    /**
     * 1 after a fully successful init, otherwise 0.
     */
    int getIndexHealth() {
        return indexHealth;
    }

    int getIndexMode() {
        return indexMode;
    }

    String getIndexPathAsString() {
        return indexPathAsString;
    }

    void setIndexMode(int indexMode) {
        this.indexMode = indexMode;
    }

    long getLastOpID() {
        return lastOpID;
    }

    /**
     * Names the next cache file written by dumpCacheToDisk.
     */
    void setLastOp(long lastOpID) {
        this.lastOpID = lastOpID;
    }

    // ================================================================================
    // private helpers
    // ================================================================================
    private void ensureWriter(boolean useDirectMode) throws IOException {
        // Four cases: stay direct, enter direct, leave direct, or stay in default mode, reusing an
        // open writer where the mode is unchanged.
        if (useDirectMode) {
            // Already in direct mode: an open writer is kept, and a closed one is replaced by a
            // plain writer.
            if (directMode) {
                if (idxWriter == null || !idxWriter.isOpen()) { // create writer - must be available!
                    IndexWriterConfig config = new IndexWriterConfig(analyzer);
                    idxWriter = new LuciousIndexWriter(idxDir, config);
                }
            } else { // create custom writer for this job
                // Entering direct mode always replaces the writer with one that has no info
                // stream, so merges are not tracked.
                if (idxWriter != null && idxWriter.isOpen()) {
                    idxWriter.close();
                }
                IndexWriterConfig config = new IndexWriterConfig(analyzer);
                idxWriter = new LuciousIndexWriter(idxDir, config);
                directMode = true;
            }
        } else {
            // Leaving direct mode always opens a fresh writer with the info stream, because the
            // direct writer has none.
            if (directMode) { // switch back from direct mode to the default writer
                if (idxWriter != null && idxWriter.isOpen()) {
                    idxWriter.close();
                }
                if (infoStream == null) {
                    infoStream = new LuciousInfoStream();
                }
                IndexWriterConfig config = new IndexWriterConfig(analyzer);
                config.setInfoStream(infoStream);
                idxWriter = new LuciousIndexWriter(idxDir, config);
                // Bound after creation so the stream reports merges of this writer.
                infoStream.setIdxWriter(idxWriter);
                directMode = false;
            } else { // create writer - must be available!
                // Reopens only when there is no open writer, e.g. after ensureDebugWriter or
                // rebuildCacheFromLucene closed it.
                if (idxWriter == null || !idxWriter.isOpen()) { // writer creation is expensive ==> keep it alive
                    if (infoStream == null) {
                        infoStream = new LuciousInfoStream();
                    }
                    IndexWriterConfig config = new IndexWriterConfig(analyzer);
                    config.setInfoStream(infoStream);
                    idxWriter = new LuciousIndexWriter(idxDir, config);
                    infoStream.setIdxWriter(idxWriter);
                }
            }
        }
    }

    /**
     * Replaces the current writer with a plain one without changing directMode; because the caller
     * closes it afterwards, the next ensureWriter call sees a closed writer and reopens one for
     * the current mode.
     */
    private void ensureDebugWriter() throws IOException {
        if (idxWriter != null && idxWriter.isOpen()) {
            idxWriter.close();
        }
        IndexWriterConfig config = new IndexWriterConfig(analyzer);
        idxWriter = new LuciousIndexWriter(idxDir, config);
    }

    /**
     * Compares the cache with a fresh reader on committed data; any exception is returned as a
     * message string instead of being thrown.
     */
    synchronized String verifyCache() throws IOException {
        try {
            // verify cache against index data
            try (IndexReader idxReader = DirectoryReader.open(idxDir)) {
                return cache.verifyCache(idxReader, LuciousIndex.CACHED_ID_FIELD);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            StringBuilder sb = new StringBuilder(128);
            sb.append("exception in cache verification: ").append(ex.getMessage());
            return sb.toString();
        }
    }

    /**
     * Closes the working writer and reads the segment layout through a temporary one, which is
     * closed again in all cases.
     */
    synchronized String getIndexSegmentsInfo() throws IOException {
        try {
            // initialize a temporary index writer
            ensureDebugWriter();

            // parse segments
            List<SegmentShortInfo> indexState = SegmentShortInfo.parseIndexInfo(idxWriter.getSegmentInfos());

            StringBuilder sb = new StringBuilder(256);
            sb.append("current index state: ").append(indexState.toString());

            return sb.toString();
        } finally {
            if (idxWriter != null) {
                idxWriter.close();
            }
        }
    }

}
