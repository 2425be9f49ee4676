/*
 * Extends Lucene's IndexWriter so that merge activity can be watched from outside. It reads the
 * superclass's private pendingMerges and segmentInfos fields by reflection and remembers the merge
 * about to be handed out. It also keeps a queue of MergeInfo records. LuciousInfoStream appends a
 * record when a merge is considered and attaches the index state to the newest record when the
 * merge thread finishes. Consumers drain the queue with mergeInfoAvailable and popNextMergeInfo.
 * The reflective readers return -1 or null when field access fails.
 */
package de.dfki.sds.tfkw.lucious;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.reflect.FieldUtils;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.MergePolicy;
import org.apache.lucene.index.SegmentInfos;
import org.apache.lucene.store.Directory;

class LuciousIndexWriter extends IndexWriter {

    /**
     * Head of pendingMerges seen by the latest getNextMerge call that found one. It keeps its old
     * value when the list was empty, and is null before any merge.
     */
    private MergePolicy.OneMerge lastMerge;
    /**
     * Created lazily by the first addMergeInfo and used first in, first out. Every access holds
     * this writer's monitor.
     */
    private ArrayList<MergeInfo> mergeInfos;
    
    private boolean mergeDetected;
    private boolean mergeThreadDone;
    
    public LuciousIndexWriter(Directory d, IndexWriterConfig conf) throws IOException {
        super(d, conf);
    }

    @Override
    public synchronized MergePolicy.OneMerge getNextMerge() {
        try {
            // Peeks before super.getNextMerge() runs, because that call takes the head off the
            // list. The writer's monitor is held across both the peek and the call.
            LinkedList<MergePolicy.OneMerge> pendingMerges = (LinkedList<MergePolicy.OneMerge>) FieldUtils.readField(this, "pendingMerges", true);
            if(pendingMerges.size() > 0) {
                lastMerge = pendingMerges.get(0);
            }
        }catch(IllegalAccessException ex) {
            ex.printStackTrace();
        }
        return super.getNextMerge();        
    }
    
    public MergePolicy.OneMerge getLastMerge() {
        return lastMerge;
    }

    int getSegmentCounter() {
        try {
            SegmentInfos segInfos = (SegmentInfos) FieldUtils.readField(this, "segmentInfos", true);
            return segInfos.counter;
        }catch(IllegalAccessException ex) {
            ex.printStackTrace();
            return -1;
        }
    }
    
    
    String getNextSegment() {
        
        try {
            SegmentInfos segInfos = (SegmentInfos) FieldUtils.readField(this, "segmentInfos", true);
            // Base-36 text of the counter, the form Lucene puts after the underscore in segment
            // names. For example, counter 40 gives "14" (1*36+4), which matches SegmentShortInfo
            // ids, since the parser strips the underscore.
            return Integer.toString(segInfos.counter, Character.MAX_RADIX);
        }catch(IllegalAccessException e) {
            return null;
        }
    }

    String getSegmentInfos() {
        try {
            SegmentInfos segInfos = (SegmentInfos) FieldUtils.readField(this, "segmentInfos", true);
            return segInfos.toString();
        }catch(IllegalAccessException e) {
            return null;
        }
    }

    @Override
    public void addDocument(Iterable<? extends IndexableField> doc) throws IOException {
        super.addDocument(doc);
    }

    public boolean isMergeThreadDone() {
        return mergeThreadDone;
    }

    public void setMergeThreadDone(boolean mergeThreadDone) {
        this.mergeThreadDone = mergeThreadDone;
    }

    public boolean isMergeDetected() {
        return mergeDetected;
    }

    public void setMergeDetected(boolean mergeDetected) {
        this.mergeDetected = mergeDetected;
    }

    public synchronized void addMergeInfo(MergeInfo mergeInfo) {
        if(mergeInfos == null) {
            mergeInfos = new ArrayList<>();
        }
        mergeInfos.add(mergeInfo);
    }

    public synchronized boolean mergeInfoAvailable() {
        return mergeInfos != null && !mergeInfos.isEmpty();
    }
    /**
     * Precondition: mergeInfoAvailable() returns true. With no list, or an empty list, this call
     * throws.
     */
    public synchronized MergeInfo popNextMergeInfo() {
        return mergeInfos.remove(0);
    }
    public synchronized void addIndexStateInfoToMergeInfo(List<SegmentShortInfo> indexState) {
        // Attaches to the newest entry, the one created by the latest "consider merge" line. At
        // least one entry must exist.
        MergeInfo mergeInfo = mergeInfos.get(mergeInfos.size()-1);
        mergeInfo.setIndexState(indexState);
    }
    
}
