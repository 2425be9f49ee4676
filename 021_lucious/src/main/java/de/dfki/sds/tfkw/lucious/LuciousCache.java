package de.dfki.sds.tfkw.lucious;

import com.esotericsoftware.kryo.kryo5.Kryo;
import com.esotericsoftware.kryo.kryo5.io.Input;
import com.esotericsoftware.kryo.kryo5.io.Output;
import com.esotericsoftware.kryo.kryo5.objenesis.strategy.StdInstantiatorStrategy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * --------------------------------
 * |  Current Status and Problems |
 * --------------------------------
 * The cache is partially initialized after construction and initialized fully afterwards.
 * Initializing can be done in two ways:
 * - reading a Kryo Dump from disk
 * - buildFromLucene for the creation of the Cache from the Lucene-index
 * This is dangerous: Maybe the initialization from the disk was faster, but the Lucene-index is up to date,
 * while the dump is old compared to the Lucene-index. We should add a timestamp to the dump and compare it
 * to the last-access-time of the lucene index.
 * Moreover: the cache works on the assumption, that the order of the insertions into Lucene/into the cache
 * is the same - that should be verified if the addValue()-methods are called.
 */
class LuciousCache {

    /**
     * Every log line starts with LOG_ABBRV@indexID, so messages from several caches can be told
     * apart.
     */
    private static Logger logger = LoggerFactory.getLogger(LuciousCache.class);
    private static String LOG_ABBRV = "LucCa";

    /**
     * This one Kryo instance is shared by all caches. ensureKryo creates it on first use.
     */
    private static Kryo kryo; // for reading and writing on the disk

    private int indexID;
    private long lastOpID; // id of the last processed operation
    private boolean initialized = false; // to track wrong positions of initFromFile or buildFromLucene
    private CachedSegment[] segments;
    /**
     * starts[k] holds the global start position of a segment and its index into segments. The
     * entries must stay in ascending start order, because Arrays.binarySearch relies on that
     * order.
     */
    private StartPosition[] starts;

    public LuciousCache(){
        this.initialized = false;
    }
        
    public LuciousCache(int indexID){
            // simple constructor to force the call of one of the initialize-functions, which are not clear enough from a constructor's view
            this.indexID = indexID;
            this.initialized = false;
    }
    
    /**
     * Only lastOpID, segments and starts are taken from the dump. This instance keeps its own
     * indexID. If the file is missing, the exception leaves the cache uninitialized.
     */
    synchronized void initFromFile(File cacheFile) throws FileNotFoundException {
        ensureKryo();
        LuciousCache result = null;
        long time = System.currentTimeMillis();
        try (Input input = new Input(new FileInputStream(cacheFile))) {
            synchronized (LuciousCache.class) {
                result = kryo.readObject(input, LuciousCache.class);
            }
        }
        time = System.currentTimeMillis() - time;

        lastOpID = result.lastOpID;
        segments = result.segments;
        starts = result.starts;

        // This must be set before countTotalElements runs, because that method throws on an
        // uninitialized cache.
        this.initialized = true;

        int elemCnt = countTotalElements();
        logger.info("[{}@{}] initializing cache containing {} elements took {} ms", LOG_ABBRV, indexID, elemCnt, time);
        logger.info("[{}@{}] state: {}", LOG_ABBRV, indexID, result.toString());
    }
        
    /**
     * otherCache must already hold non-null segments and starts, or the clone calls throw
     * NullPointerException.
     */
    synchronized void initFromExistingCache(LuciousCache otherCache) throws FileNotFoundException {        
        lastOpID = otherCache.lastOpID;
        
        // the segments are deep copies, so a delete in one cache leaves the other's untouched
        ensureKryo();
        synchronized (LuciousCache.class) {
            segments = kryo.copy(otherCache.segments);
        }
        starts = otherCache.starts.clone();
        
        this.initialized = true;
    }

    /**
     * This appends to whatever segments are already held, so it expects a fresh or reset cache.
     * indexState must list the segments in Lucene doc-id order, and every live document needs a
     * numeric idField.
     */
    synchronized void buildFromLucene(List<SegmentShortInfo> indexState, IndexReader idxReader, String idField)
            throws IOException {
        long time = System.currentTimeMillis();
        IndexSearcher searcher = new IndexSearcher(idxReader);
        // All hits score equally, so Lucene orders them by ascending doc id, and the loop below
        // relies on that order.
        TopDocs docs = searcher.search(new MatchAllDocsQuery(), Integer.MAX_VALUE);
        time = System.currentTimeMillis() - time;
        logger.debug("[{}@{}] match all query found {} docs and took {} ms", LOG_ABBRV, indexID, docs.totalHits, time);
        
        int capacityCount = 0;
        int delCount = 0;
        for (SegmentShortInfo seg : indexState) {
            capacityCount += seg.getCapacity();
            delCount += seg.getNumDeleted();
        }
        // Example: capacities 10 and 5 with 3 deleted give 12 expected hits. Any other hit count
        // aborts the rebuild.
        int docCount = capacityCount - delCount;

        logger.debug("[{}@{}] index has {} docs, {} of them marked as deleted ==> remaining docs: {}", 
                LOG_ABBRV, indexID, capacityCount, delCount, docCount);
        
        if (docs.totalHits != docCount) {
            logger.error("[{}@{}] error rebuilding cache: number of documents according to index state and all-match-query do not match",
                    LOG_ABBRV, indexID);
            throw new RuntimeException("error rebuilding cache: number of documents according to index state"
                    + " and all-match-query do not match");
        }
        
        //now we iterate over the segments and all their documents
        int docCnt = 0;
        // nextExpectedId is the global doc id of the current slot. A gap before the next live doc
        // means a deleted slot, which is stored as -1 so that positions keep matching Lucene doc
        // ids.
        int nextExpectedId = 0;
        int currValue = 0;
        time = System.currentTimeMillis();
        for (SegmentShortInfo seg : indexState) {
            // inInitPhase is true because initialized is still false at this point.
            addNewSegment(CachedSegment.idStringToInt(seg.getIdStr()), true);
            
            // the capacity already contains the deleted positions, also runs of them and those at
            // the end of a segment
            for (int i = 0; i < seg.getCapacity(); i++) {
                currValue = docCnt < docs.scoreDocs.length ? docs.scoreDocs[docCnt].doc : -1;
                
                if (currValue != nextExpectedId) {
                    //fill in delete-markers
                    addValue(-1, true);
                    nextExpectedId++;
                    continue;
                }

                Document doc = idxReader.document(docs.scoreDocs[docCnt++].doc);
                // The id value is stored as an int, so idField must be a numeric field on every
                // live document.
                addValue(doc.getField(idField).numericValue().intValue(), true);
                nextExpectedId++;
            }
        }
        // Finalizing the last segment fixes its capacity. Later addValue calls fail until
        // addNewSegment opens another segment.
        closeLastSegment(true);
        time = System.currentTimeMillis() - time;
        logger.info("[{}@{}] rebuilding cache took {} ms", LOG_ABBRV, indexID, time);

        this.initialized = true;
    }

    /**
     * This leaves an initialized but empty cache. countTotalElements returns 0, and the next
     * addNewSegment starts again at position 0.
     */
    synchronized void reset() {
        segments = null;
        starts = null;
        this.initialized = true;
    }
    
    // Methods for an updated cache /////////////////////////////////////////////
    
    synchronized void addValue(int value) {
        // The public entry points refuse work until an init method has run. The private overloads
        // take inInitPhase so that buildFromLucene can get past this check.
        if (!this.initialized) {
            throw new RuntimeException("cache " + indexID + " not initialized yet");
        }
        addValue(value, false);
    }
    
    synchronized void addNewSegment(int segmentID) {
        if (!this.initialized) {
            throw new RuntimeException("cache " + indexID + " not initialized yet");
        }
        addNewSegment(segmentID, false);
    }
    
    synchronized void closeLastSegment() {
        if (!this.initialized) {
            throw new RuntimeException("cache " + indexID + " not initialized yet");
        }
        closeLastSegment(false);
    }
    
    synchronized void merge(MergeInfo mergeInfo) {
        if (!this.initialized) {
            throw new RuntimeException("cache " + indexID + " not initialized yet");
        }
        merge(mergeInfo, false); 
    }
    
    synchronized void deleteAtPosition(int position) {
        if (!this.initialized) {
            throw new RuntimeException("cache " + indexID + " not initialized yet");
        }
        deleteAtPosition(position, false);
    }
    
    // Methods for the needs of the LuciousLucene ///////////////////////////////
    
    synchronized int countTotalElements() {
        if (!this.initialized) {
            throw new RuntimeException("cache " + indexID + " not initialized yet");
        }
        return countTotalElements(false);
    }

    synchronized int [] getResourceIDs(ScoreDoc [] hits) {
        if (!this.initialized) {
            throw new RuntimeException("cache " + indexID + " not initialized yet");
        }
        return getResourceIDs(hits, false);
    }

    // Housekeeping /////////////////////////////////////////////////////////////
    
    synchronized void setLastOpID(long lastOpID) {
        this.lastOpID = lastOpID;
    }

    /**
     * The whole object is written, but initFromFile reads back only lastOpID, segments and starts.
     */
    synchronized void dumpToDisk(File dumpFile) throws IOException {
        ensureKryo();
        try (OutputStream outputStream = new FileOutputStream(dumpFile);
                Output output = new Output(outputStream)) {
            synchronized (LuciousCache.class) {
                kryo.writeObject(output, this);
            }
        }
    }

    @Override
    public String toString() {
        if (this.segments == null) {
            return "LuciousCache(empty)";
        } else {
            StringBuilder sb = new StringBuilder(1024);
            sb.append("LuciousCache(");
            for (CachedSegment seg : this.segments) {
                sb.append(seg.toString()).append(", ");
            }
            // This strips the trailing ", " left by the loop.
            sb.delete(sb.length()-2, sb.length());
            sb.append(")");
            return sb.toString();
        }
    }
    
    /**
     * @param inInitPhase relaxes the requirement for the cache to be initialized, 
     *      needed to trigger the addValue-methods from the buildFromLucene-function
     */
    private void addValue(int value, boolean inInitPhase) {
        if ((!this.initialized) && (!inInitPhase)) {
            throw new RuntimeException("cache " + indexID + " not initialized yet");
        }
        // Values only ever go into the last segment. Once it is finalized, addValue throws until a
        // new segment is added.
        if ((segments == null) || segments[segments.length - 1].isFinalized()) {
            throw new RuntimeException("all segments closed");
        }
        segments[segments.length - 1].addValue(value);
    }
    
    private void addNewSegment(int segmentID, boolean inInitPhase) {
        if ((!this.initialized) && (!inInitPhase)) {
            throw new RuntimeException("cache " + indexID + " not initialized yet");
        }
        if (segments == null) {
            segments = new CachedSegment[1];
            segments[0] = new CachedSegment(segmentID);
            
            starts = new StartPosition[1];
            starts[0] = new StartPosition(0, 0);
        } else {
            int numSegs = segments.length;
            // The previous segment is finalized first so that its capacity is final before it is
            // used as an offset.
            if (!segments[numSegs -1].isFinalized()) {
                segments[numSegs -1].finalize();
            }
                           
            int lastCap = segments[numSegs -1].getCapacity();
            int lastStart = starts[numSegs -1].getStartPosition();
            
            segments = Arrays.copyOf(segments, numSegs + 1);
            starts = Arrays.copyOf(starts, numSegs + 1);
            
            segments[numSegs] = new CachedSegment(segmentID);
            // Example: a previous start of 100 with capacity 40 puts the new segment at 140.
            // numSegs equals the new array index.
            starts[numSegs] = new StartPosition(lastStart + lastCap, numSegs);
        }
    }
    
    private void closeLastSegment(boolean inInitPhase) {
        if ((!this.initialized) && (!inInitPhase)) {
            throw new RuntimeException("cache " + indexID + " not initialized yet");
        }
        if ((segments != null) && !segments[segments.length - 1].isFinalized()) {
            segments[segments.length - 1].finalize();            
        }
    }
    
    /**
     * Mapping the segments from the MergeInfo to the segments in the cache
     * is a bit hard, because they are not in the same order. Even the new
     * segmentID can be found in the MergeInfo (via IndexState) via different
     * positions! The merge-cases: new segmentID inserted before the leftest 
     * deleted one, then the joined deletion of the segments, inserting the new
     * segmentID between two others, ...
     * 
     * The best we can do here is to iterate over all cached segments first and
     * to search the only other segmentID in the MergeInfo.
     */

    private void merge(MergeInfo mergeInfo, boolean inInitPhase) {
        if ((!this.initialized) && (!inInitPhase)) {
            throw new RuntimeException("cache " + indexID + " not initialized yet");
        }

        if (segments == null) {
            throw new RuntimeException("merge triggered with no segments available");
        }
        // The last segment is finalized so that its values and capacity are complete before they
        // are merged or used as offsets.
        if (!segments[segments.length - 1].isFinalized()) {
            segments[segments.length - 1].finalize();            
        }

        HashMap<Integer, CachedSegment> segs = new HashMap<>();
        
        for (CachedSegment seg : segments) {
            segs.put(seg.getId(), seg);
        }
        
        // all currently known IDs are in the map
        // searching for the "new" segmentID (which is actually the only other ID in the MergeInfo...
        
        List<SegmentShortInfo> idxSegs = mergeInfo.getIndexState();
        
        int newSegID = -1;
        int tempID = 0;
        CachedSegment tmpSeg = null;
        for (SegmentShortInfo idxSeg : idxSegs) {
            tempID = CachedSegment.idStringToInt(idxSeg.getIdStr());
            tmpSeg = segs.get(tempID);
            // The new id is one in the index state that the cache does not hold. If several
            // qualify, the last one wins.
            if (tmpSeg == null) {
                newSegID = tempID;
            }
        }
        
        if (newSegID == -1) {
            throw new RuntimeException("new segmentID not found in merge process");
        }
        
        // creating a new segment by collecting all values *without the deleted* from all merged segments

        int resCount = 0;
        int tmpID = 0;
        tmpSeg = null;
        List<CachedSegment> toMerge = new LinkedList<>();
        for (SegmentShortInfo ssi : mergeInfo.getSegmentInfos()) {
            tmpID = CachedSegment.idStringToInt(ssi.getIdStr());
            tmpSeg = segs.get(tmpID); 
            // After this loop the map holds only the surviving segments plus, below, the new one.
            segs.remove(tmpID); // delete the leftovers of the old index
            resCount += tmpSeg.getCapacity();
            // Example: capacities 10 and 6 with 2 and 1 tombstones give resCount 13, the exact
            // number of values added below.
            resCount -= tmpSeg.getTombstoneCount();
            toMerge.add(tmpSeg);
        }

        CachedSegment newSeg = new CachedSegment(newSegID);
        segs.put(newSegID, newSeg);

        newSeg.prepare(resCount);

        for (CachedSegment seg : toMerge) {
            for (int value : seg.getValues()) {
                if (value != -1) { // -1 marks a deleted value
                    newSeg.addValue(value);
                }
            }
        }
        newSeg.finalize();

        // building the new segment array by iterating over the index state now
        
        segments = new CachedSegment[idxSegs.size()];
        int cnt = 0;
        for (SegmentShortInfo ssi : idxSegs) {
            tmpID = CachedSegment.idStringToInt(ssi.getIdStr());
            tmpSeg = segs.get(tmpID); 
            segs.remove(tmpID); // delete the leftovers of the old index
            segments[cnt++] = tmpSeg;
        }
        
        // Offsets must be rebuilt because segments were reordered and the merged sizes changed.
        recalcStarts();
    }

    /**
     * Deleting a value at a given position means:
     * - we have to find the correct segment using binary search in the starts
     * - we delete the value in that segment, if the segment is empty afterwards: remove it and recalculate the starts
     * - if that was the only segment, the cache falls back to the empty state of a new index
     *
     */
    private void deleteAtPosition(int position, boolean inInitPhase) {
        if ((!this.initialized) && (!inInitPhase)) {
            throw new RuntimeException("cache " + indexID + " not initialized yet");
        }

        //first: find the segment the value is in...
        int pos = Arrays.binarySearch(this.starts, new StartPosition(position, -1));
        if (pos < 0) {
            pos = -pos - 1; // inserting point, but not exact match if negative
        }
    	// exact match: we get the position among the segments directly now if positive
    	// inexact match: we get the "inserting point position"
        if ((pos >= this.starts.length) || (position != this.starts[pos].getStartPosition())) {
            pos--; // inexact match -> should be moved to the 'lower' position -> smaller int
        }
        // last exact match: position directly in (pos)
	
        // pos is now the position for the segment where we want to delete the value
        
        int segNum = this.starts[pos].getIndexNumber();
        // Deleting leaves a tombstone instead of shifting values, so later positions keep their
        // doc ids.
        this.segments[segNum].deleteValue(position - this.starts[pos].getStartPosition());
        // A segment whose slots are all tombstones is dropped. recalcStarts then shifts every
        // later segment down by its capacity.
        if (this.segments[segNum].getTombstoneCount() == this.segments[segNum].getCapacity()) {
            removeSegment(segNum);
            recalcStarts();
        }
    }
    
    /**
     * This counts positions including tombstones, not live values.
     */
    private int countTotalElements(boolean inInitPhase) {
        if ((!this.initialized) && (!inInitPhase)) {
            throw new RuntimeException("cache " + indexID + " not initialized yet");
        }
        
        if (this.segments == null) {
            return 0;
        } else {
            int result = 0;
            for (CachedSegment seg : this.segments) {
                result += seg.getCapacity();
            }
            return result;
        }
    }
    
    /**
     * Each hit's doc id is treated as a global position and looked up the same way as in
     * deleteAtPosition. The results keep the order of hits, and null hits give an empty array.
     */
    private int [] getResourceIDs(ScoreDoc [] hits, boolean inInitPhase) {
        if ((!this.initialized) && (!inInitPhase)) {
            throw new RuntimeException("cache " + indexID + " not initialized yet");
        }
        
        // first we spread the indexes over all segments, then we should care about the order...
        // think about: is our segments-array sorted from the low-indexes to the highest ones?
        // TODO: check both assumptions!
        // the scoreDocs come highest score first -> lowest index first?
        
        if (hits == null) {
            return new int[0];
        } else {
            int [] results = new int[hits.length];
            int pos = -1;
            
            for (int i = 0; i < hits.length; i++) {
                pos = Arrays.binarySearch(this.starts, new StartPosition(hits[i].doc, -1));
                if (pos < 0) {
                    pos = -pos - 1; // inserting point, but not exact match
                }
                if ((pos >= this.starts.length) || (hits[i].doc != this.starts[pos].getStartPosition())) {
                    pos--; // inexact match -> should be moved to the 'lower' position
                }
                // the index of the document (hits[i].doc) is found in segment (pos) in the n-th place
                results[i] = this.segments[this.starts[pos].getIndexNumber()].getValue(hits[i].doc - this.starts[pos].getStartPosition());
            }
            return results;
        }
    }
    
    /**
     * Kryo gives classes ids in registration order. Dumps can only be read back while this list
     * and its order stay the same.
     */
    private void ensureKryo() {
      synchronized (LuciousCache.class) {
        if (LuciousCache.kryo == null) {
            LuciousCache.kryo = new Kryo();
            // This strategy lets Kryo build the LuciousCache and its parts without calling a
            // constructor, when reading a dump and when copying another cache's segments.
            LuciousCache.kryo.setInstantiatorStrategy(new StdInstantiatorStrategy());

            LuciousCache.kryo.register(int[].class);
            LuciousCache.kryo.register(CachedSegment.class);
            LuciousCache.kryo.register(CachedSegment[].class);
            LuciousCache.kryo.register(StartPosition.class);
            LuciousCache.kryo.register(StartPosition[].class);
            LuciousCache.kryo.register(LuciousCache.class);
        }
      }
    }

    /**
     * Example: capacities 100 and 40 give starts (0,0) and (100,1). Index numbers always equal
     * array positions here.
     */
    private void recalcStarts() {
        if (segments == null) {
            starts = null;
        } else {
            List<StartPosition> startPos = new LinkedList<>();
            int idx = 0;
            for (int i = 0; i < segments.length; i++) {
                startPos.add(new StartPosition(idx, i));
                idx += segments[i].getCapacity();
            }
            starts = startPos.toArray(new StartPosition[startPos.size()]);
        }
    }

    /**
     * Cases for removals: - removal of a middle element -> new (smaller) array
     * for segments - removal of the last element -> fallback to the empty cache
     * of a new index (no segments), as Lucene drops its fully deleted segment
     */
    private void removeSegment(int segmentNumber) {
        this.segments[segmentNumber] = null;
        int oldNum = this.segments.length;
        if (oldNum == 1) {
            // fallback to the empty state of a new cache (see reset); recalcStarts then drops starts
            segments = null;
        } else {
            CachedSegment[] newSegs = new CachedSegment[oldNum - 1];
            int cnt = 0;
            for (int i = 0; i < oldNum; i++) {
                if (segments[i] != null) {
                    newSegs[cnt++] = segments[i];
                }
            }
            segments = newSegs;
        }
    }

    /**
     * This returns the live array, not a copy, so changes to it affect the cache.
     */
    synchronized CachedSegment [] getSegments() {
        return this.segments;
    }

    /**
     * starts is not updated here and must be kept consistent with the new array by the caller.
     */
    synchronized void setSegments(CachedSegment [] segments){
        this.segments = segments;
    }

    /**
     * For every live document, the id stored in the index is compared with the cache lookup for
     * its doc id. Mismatches are only counted and reported, never thrown.
     */
    synchronized String verifyCache(IndexReader idxReader, String idField) throws IOException {
        //TODO: here we can only query numeric entries with the all-match-query...

        IndexSearcher searcher = new IndexSearcher(idxReader);
        TopDocs docs = searcher.search(new MatchAllDocsQuery(), Integer.MAX_VALUE);
        
        Document doc = null;
        
        int [] fromIndex = new int[docs.totalHits];
        int cnt = 0;
        for (ScoreDoc sDoc : docs.scoreDocs) {
            doc = idxReader.document(sDoc.doc);
            fromIndex[cnt++] = doc.getField(idField).numericValue().intValue();
        }
        
        int [] fromCache = getResourceIDs(docs.scoreDocs);
        
        int errors = 0;
        for (int i = 0; i < fromIndex.length; i++) {
            if (fromIndex[i] != fromCache[i]) {
                errors++;
            }
        }
        
        return new StringBuilder(256).append(errors).append(" cache errors detected").toString();
    }
}
