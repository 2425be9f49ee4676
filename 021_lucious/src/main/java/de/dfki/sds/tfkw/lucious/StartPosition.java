/*
 * Pairs a start position with an index number, and orders instances by start position alone. Two
 * entries with equal starts but different index numbers therefore compare as 0. toString prints
 * the index first: index 2 at position 150 gives "2:150".
 */
package de.dfki.sds.tfkw.lucious;

class StartPosition implements Comparable<StartPosition> {

    private int startPosition;
    private int indexNumber;

    public StartPosition() {
    }

    public StartPosition(int startPosition, int indexNumber) {
        this.startPosition = startPosition;
        this.indexNumber = indexNumber;
    }

    public int getStartPosition() {
        return startPosition;
    }

    public void setStartPosition(int startPosition) {
        this.startPosition = startPosition;
    }

    public void setIndexNumber(int indexNumber) {
        this.indexNumber = indexNumber;
    }

    public int getIndexNumber() {
        return indexNumber;
    }
    
    @Override
    public int compareTo(StartPosition o) {
        // Integer.compare avoids the overflow that subtracting large values of opposite sign could
        // cause.
        return Integer.compare(this.startPosition, o.startPosition);
    }

    @Override
    public String toString() {
        return new StringBuilder(64).append(indexNumber).append(":").append(startPosition).toString();
    }                        
    
}
