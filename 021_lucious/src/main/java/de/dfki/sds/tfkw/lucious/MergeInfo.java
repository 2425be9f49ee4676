/*
 * Pairs the segments named in a "consider merge" message with the segment list captured when that
 * merge thread finished. LuciousInfoStream sets the first on creation and the second later through
 * LuciousIndexWriter.addIndexStateInfoToMergeInfo, so indexState is null until then.
 */
package de.dfki.sds.tfkw.lucious;

import java.util.List;

class MergeInfo {

    private List<SegmentShortInfo> segmentInfos;
    private List<SegmentShortInfo> indexState;

    public MergeInfo() {
    }

    public MergeInfo(List<SegmentShortInfo> segmentInfos) {
        this.segmentInfos = segmentInfos;
    }

    public List<SegmentShortInfo> getSegmentInfos() {
        return segmentInfos;
    }

    public void setSegmentInfos(List<SegmentShortInfo> segmentInfos) {
        this.segmentInfos = segmentInfos;
    }

    public List<SegmentShortInfo> getIndexState() {
        return indexState;
    }

    public void setIndexState(List<SegmentShortInfo> indexState) {
        this.indexState = indexState;
    }
    
}
