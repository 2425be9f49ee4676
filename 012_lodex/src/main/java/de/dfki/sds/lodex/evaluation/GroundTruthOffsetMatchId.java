package de.dfki.sds.lodex.evaluation;

record GroundTruthOffsetMatchId(int iStartOffset,
                                         int iEndOffset,
                                         String strTextTrigger,
                                         String strEntityLabel) {

      /**
       * for ID calculation
       * we count as 'equals' if the start or the end of either falls within the range of the other
       */
      @Override
      public boolean equals(Object other) {
        GroundTruthOffsetMatchId otherCasted = (GroundTruthOffsetMatchId) other;

        if ((this.iStartOffset >= otherCasted.iStartOffset && this.iStartOffset < otherCasted.iEndOffset)) {
          return true;
        } else if (this.iEndOffset <= otherCasted.iEndOffset && this.iEndOffset > otherCasted.iStartOffset) {
          return true;
        } else if ((otherCasted.iStartOffset >= this.iStartOffset && otherCasted.iStartOffset < this.iEndOffset)
            || (otherCasted.iEndOffset <= this.iEndOffset && otherCasted.iEndOffset > this.iStartOffset)) {
          return true;
        } else {
          return false;
        }
      }

      /**
       * overlapping spans count as equal, so every id has to share the same hash
       */
      @Override
      public int hashCode() {
        return 0;
      }
    }
