/*
 * Compact record of one index segment: its name without the leading underscore, a capacity and a
 * deleted count, parsed from Lucene's segment listing text. parseIndexInfo reads both "consider
 * merge" messages and the writer's segmentInfos string. toString renders a record back in short
 * form.
 */
package de.dfki.sds.tfkw.lucious;

import java.util.ArrayList;
import java.util.List;

class SegmentShortInfo {

    private String idStr;
    private int capacity;
    private int numDeleted;

    public SegmentShortInfo(String idStr, int capacity, int numDeleted) {
        this.idStr = idStr;
        this.capacity = capacity;
        this.numDeleted = numDeleted;
    }        

    @Override
    public String toString() {
        // Renders "0@10" for id "0" with capacity 10 and no deletions, and "1@5/2" when 2 are
        // deleted.
        StringBuilder sb = new StringBuilder(16)
                .append(idStr)
                .append("@").append(capacity);
        if(numDeleted > 0) {
            sb.append("/").append(numDeleted);
        }
        return sb.toString();
    }
    
    public String getIdStr() {
        return idStr;
    }

    public void setIdStr(String idStr) {
        this.idStr = idStr;
    }

    public int getCapacity() {
        return capacity;
    }

    public void setCapacity(int capacity) {
        this.capacity = capacity;
    }

    public int getNumDeleted() {
        return numDeleted;
    }

    public void setNumDeleted(int numDeleted) {
        this.numDeleted = numDeleted;
    }
    
    public static List<SegmentShortInfo> parseIndexInfo(String message) {
        List<SegmentShortInfo> results = new ArrayList<>();
        String idStr = null, capacityStr = null, numDeletedStr = null;

        // Every segment entry starts at " _". If none occurs, the loop is skipped and an empty
        // list is returned.
        int posUnderscore = message.indexOf(" _");
        int posBracket = message.indexOf("(", posUnderscore);
        int posColon1 = 0, posColon2 = 0, posSlash = 0;
        boolean success = false;

        try {
            while(posUnderscore > -1) {
                success = false;
                posBracket = message.indexOf("(", posUnderscore);
                if(posBracket > -1) {
                    // Skips the space and the underscore: for " _0(9.0):c10", idStr is "0".
                    idStr = message.substring(posUnderscore + 2, posBracket);
                }
                posColon1 = message.indexOf(":", posBracket);
                if(posColon1 > -1) {
                    posColon2 = message.indexOf(" ", posColon1 + 1);
                    if(posColon2 > -1) {
                        // posColon1 + 2 skips the colon and the one character after it, so ":c10 "
                        // gives "10". The last entry, with no space after it, runs to the end of
                        // the message.
                        capacityStr = message.substring(posColon1 + 2, posColon2);
                        success = true;
                    }else {
                        capacityStr = message.substring(posColon1 + 2, message.length());
                        success = true;
                    }
                }
                // Example: ":c5/2:delGen=1" yields capacityStr "5/2:delGen=1", which splits into 2
                // deleted and capacity 5. If no colon follows the slash, substring throws.
                posSlash = capacityStr.indexOf("/");
                if(posSlash > -1) {
                    posColon1 = capacityStr.indexOf(":", posSlash);
                    numDeletedStr = capacityStr.substring(posSlash + 1, posColon1);
                    capacityStr = capacityStr.substring(0, posSlash);
                }else {
                    numDeletedStr = "0";
                }
                if(success) {
                    results.add(new SegmentShortInfo(idStr, Integer.parseInt(capacityStr), Integer.parseInt(numDeletedStr)));
                }
                // Searches from just past this entry's marker, so the next " _" is found rather
                // than the same one.
                posUnderscore = message.indexOf(" _", posUnderscore + 2);
            }
        }catch(Exception ex) {
            ex.printStackTrace();
        }
        return results;
    }        
        
}
