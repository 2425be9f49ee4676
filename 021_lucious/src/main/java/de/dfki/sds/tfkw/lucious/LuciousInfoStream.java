/*
 * Receives Lucene's diagnostic messages, enables only the "MS" component, and turns its merge
 * lines into records on the attached writer. A "consider merge" line is parsed into a new
 * MergeInfo and raises the detected flag. "no more merges pending" makes the logging thread wait
 * for the last merge's segment info. "merge thread: done" stores the writer's current segment
 * listing in that MergeInfo and sets the done flag. setIdxWriter must be called before any such
 * message arrives.
 */
package de.dfki.sds.tfkw.lucious;

import java.io.IOException;
import java.util.List;

import org.apache.lucene.index.MergePolicy;
import org.apache.lucene.index.SegmentCommitInfo;
import org.apache.lucene.util.InfoStream;

class LuciousInfoStream extends InfoStream {

    private LuciousIndexWriter idxWriter;
    /**
     * Set by "consider merge" and cleared by "merge thread: done". It gates the wait, so a "no
     * more merges pending" line with no merge considered returns at once.
     */
    private boolean mergeInProgress = false;
    
    public LuciousInfoStream() {
    }

    public void setIdxWriter(LuciousIndexWriter idxWriter) {
        this.idxWriter = idxWriter;
    }

    @Override
    public void close() throws IOException {

    }

    @Override
    public void message(String component, String message) {
        if(component != null && component.equals("MS")) {
            if(message == null) {
                return;
            }
            if(message.startsWith("  consider merge")) {
                List<SegmentShortInfo> mergeInfo = SegmentShortInfo.parseIndexInfo(message);
                idxWriter.addMergeInfo(new MergeInfo(mergeInfo));
                idxWriter.setMergeDetected(true);
                idxWriter.setMergeThreadDone(false);
                mergeInProgress = true;
            }else if(message.startsWith("  no more merges pending")) {
                if(mergeInProgress) {
                    // wait until the running merge has produced its segment info
                    MergePolicy.OneMerge merge = idxWriter.getLastMerge();
                    // Blocks the logging thread, polling every 100 ms until the merge has its
                    // SegmentCommitInfo. An interrupt or an aborted merge ends the loop.
                    SegmentCommitInfo sci = merge.getMergeInfo();
                    while(sci == null && !merge.rateLimiter.getAbort()) {
                        try {
                            Thread.sleep(100);
                            sci = merge.getMergeInfo();
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            break;
                        }
                    }
                }
            }else if(message.startsWith("  index:")) {
                // Index listings are matched here so that they end in this branch and record
                // nothing.
                ;
            }else if(message.startsWith("  merge thread: done")) {
                // Parses the writer's own segmentInfos text rather than this message, capturing
                // the segment list as it stands when this line is logged.
                List<SegmentShortInfo> segs = SegmentShortInfo.parseIndexInfo(idxWriter.getSegmentInfos());
                idxWriter.addIndexStateInfoToMergeInfo(segs);
                mergeInProgress = false;
                idxWriter.setMergeThreadDone(true);
            }
        }
    }

    @Override
    public boolean isEnabled(String component) {
        switch (component) {
            case "MS":
                return true;
            default:
                return false;
        }
        
    }
    
}
