package de.dfki.sds.lodex.util;

import java.util.LinkedList;
import java.util.List;

/**
 * Lists every contiguous window whose length lies between the minimum and maximum, ordered by
 * start index and then by length. A list shorter than the minimum yields no windows.
 */
public class WindowSlicer {

    public record WindowSlice(
            int startIndex, int endIndexExclusive) {

    }

    public static void main(String[] args) {

        LinkedList<String> lTokens = new LinkedList<>();
        lTokens.add("0");
        lTokens.add("1");
        lTokens.add("2");
        lTokens.add("3");
        lTokens.add("4");
        lTokens.add("5");
        lTokens.add("6");
        lTokens.add("7");
        lTokens.add("8");
        lTokens.add("9");

        List<WindowSlice> windowSliceIndices = createWindowSliceIndices(lTokens.size(), 4, 4);
        System.out.println(windowSliceIndices);

        windowSliceIndices.forEach((slice) -> {
            for (int i = slice.startIndex; i < slice.endIndexExclusive; i++) {
                System.out.print(lTokens.get(i));
            }
            System.out.println();
        });

    }

    /**
     * Calculates the window indices of a list to be sliced by a minimum and
     * maximum window length
     *
     * @param totalListLength the length of the list to be sliced
     * @param windowLengthMin the minimum window length (inclusive)
     * @param windowLengthMax the maximum window length (inclusive)
     * @return the window slices
     */
    public static LinkedList<WindowSlice> createWindowSliceIndices(int totalListLength, int windowLengthMin, int windowLengthMax) {

        LinkedList<WindowSlice> lResult = new LinkedList<>();
        // Holds the last windowLengthMax indices. Its first element is the start of the windows
        // emitted in this step.
        LinkedList<Integer> llLastNMaxWindow = new LinkedList<>();

        int iFirstTermsDone = 0;
        for (int i = 0; i < totalListLength; i++) {

            llLastNMaxWindow.add(i);

            if (llLastNMaxWindow.size() > windowLengthMax) {
                llLastNMaxWindow.removeFirst();
                // The start index has moved, so no lengths have been emitted for it yet, and the
                // loop below emits all of them from min to max.
                iFirstTermsDone = 0;
            }

            // skip window lengths already emitted for the current window start
            for (int iCurrentWindowLength = Math.max(windowLengthMin, iFirstTermsDone + 1); iCurrentWindowLength <= llLastNMaxWindow.size(); iCurrentWindowLength++) {
                lResult.add(new WindowSlice(llLastNMaxWindow.getFirst(), llLastNMaxWindow.get(iCurrentWindowLength - 1) + 1));
            }

            iFirstTermsDone++;
        }

        // Starts that never reached the front of the deque still lack their windows. With length
        // 4, min 2 and max 3, (2,4) is added here. windowLengthMin must be at least 1, or get(-1)
        // or getFirst on an empty deque throws.
        while (!llLastNMaxWindow.isEmpty()) {
            llLastNMaxWindow.removeFirst();
            for (int iCurrentWindowLength = windowLengthMin; iCurrentWindowLength <= llLastNMaxWindow.size(); iCurrentWindowLength++) {
                lResult.add(new WindowSlice(llLastNMaxWindow.getFirst(), llLastNMaxWindow.get(iCurrentWindowLength - 1) + 1));
            }
        }

        return lResult;
    }
}
