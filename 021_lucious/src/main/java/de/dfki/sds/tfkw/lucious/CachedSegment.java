/*
 * Holds one segment's int values, identified by an int id that is shown in base 36. A segment is
 * filled in stages: an optional prepare, then addValue calls that buffer into a boxed list, then
 * finalize, which turns the list into a plain int array. All reads and writes branch on the
 * finalized flag to use the list or the array. Deleting a value overwrites it with TOMBSTONE_ID in
 * place. All instance methods are synchronized on the segment.
 */
package de.dfki.sds.tfkw.lucious;

import java.util.ArrayList;

/**
 * holds the values of one segment.
 * <p>
 * the id is written in base36 when converted to a string.
 */
class CachedSegment {

    /**
     * Marks a deleted slot; any stored -1, including one passed to addValue, counts as a
     * tombstone.
     */
    public static final int TOMBSTONE_ID = -1;
    
    /**
     * For example, 35 becomes "z" and 36 becomes "10".
     */
    public static String idIntToString(int id) {
        return Integer.toString(id, 36);
    }
    
    /**
     * Throws NumberFormatException when the string holds characters outside base 36.
     */
    public static int idStringToInt(String id) {
        return Integer.parseInt(id, 36);
    }
    
    // ---
    
    private boolean finalized = false;
    private int[] values;
    // used as buffer for writing, only present as long as not finalized
    private transient ArrayList<Integer> valuesList;
    private int id;

    public CachedSegment() {
    }

    public CachedSegment(int id) {
        this.id = id;
    }
    
    // ---
    
    // call prepare ; addValue (several times) ; and finally finalize()
    public synchronized void prepare(int capacity) {
        // The capacity only presizes the list, which starts empty; calling prepare again discards
        // any values already added.
        valuesList = new ArrayList<>(capacity);
    }
    
    @Override
    public synchronized void finalize() {        
        // Unboxes the buffered values into the array and drops the list, so any addValue after
        // this throws.
        this.values = valuesList.stream().mapToInt(Integer::intValue).toArray();
        this.valuesList = null;
        finalized = true;
    }
    
    public synchronized int getValue(int position) {
        // The position must lie within the current capacity; tombstoned slots return -1.
        if(finalized) {
            return values[position];
        } else {
            return valuesList.get(position);
        }
    }
    
    public synchronized void addValue(int value) {
        if(finalized) {
            throw new RuntimeException("Segment already finalized");
        } else {
            // Creating the list here makes prepare optional before the first addValue.
            if(valuesList == null) {
                valuesList = new ArrayList<>();
            }
            valuesList.add(value);
        }
    }
    
    public synchronized void deleteValue(int position) {
        if(finalized) {
            // The slot is kept rather than removed, so the positions of the other values do not
            // shift.
            values[position] = TOMBSTONE_ID;
        } else {
            valuesList.set(position, TOMBSTONE_ID);
        }
    }
    
    public synchronized int getCapacity() {
        // Counts every slot, tombstones included; it is 0 when nothing has been added or set.
        if(finalized) {
            if(values==null) {
                return 0;
            } else {
                return values.length;
            }
        } else {
            if(valuesList==null) {
                return 0;
            } else {
                return valuesList.size();
            }
        }
    }
    
    public synchronized int getTombstoneCount() {
        if(finalized) {
            if(values==null) {
                return 0;
            } else {
                int tsCount = 0;
                for(int i=0; i < values.length; i++) {
                    if(values[i] == TOMBSTONE_ID) {
                        tsCount++;
                    }
                }
                return tsCount;
            }
        } else {
            if(valuesList==null) {
                return 0;
            } else {
                int tsCount = 0;
                for(Integer value : valuesList) {
                    if(value == TOMBSTONE_ID) {
                        tsCount++;
                    }
                }
                return tsCount;
            }
        }
    }
    
    // ---

    @Override
    public synchronized String toString() {
        // For example, id 37 with 10 slots, 2 of them deleted, gives "11@10/2".
        StringBuilder sb = new StringBuilder(32);
        sb.append(CachedSegment.idIntToString(id));
        sb.append("@");
        sb.append(getCapacity());
        int tc = getTombstoneCount();
        if(tc > 0) {
            sb.append("/");
            sb.append(tc);
        }
        return sb.toString();
    }
    
    // ---

    public synchronized boolean isFinalized() {
        return finalized;
    }
    
    /**
     * Only flips the flag; it does not move buffered values into the array.
     */
    public synchronized void setFinalized(boolean finalized) {
        this.finalized = finalized;
    }
    
    /**
     * Returns the array itself, so writes through it change the segment.
     */
    public synchronized int[] getValues() {
        return values;
    }

    public synchronized void setValues(int[] values) {
        this.values = values;
    }

    public synchronized int getId() {
        return id;
    }

    public synchronized void setId(int id) {
        this.id = id;
    }
    
}
