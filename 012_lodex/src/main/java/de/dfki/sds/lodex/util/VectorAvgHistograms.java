/*
 * Draws, for each entity label, a box-and-whisker chart of the cosines between each of that
 * label's vectors and one or more reference vectors, and tiles the charts into one PNG grid.
 * createHistograms walks the labels in sorted order and builds the reference vectors. By default
 * these are the label's avg and median vectors from MathUtilz; otherwise they are the caller's
 * named vectors, and those of a different length are skipped. Each chart is rendered at a fixed
 * cell size and drawn row by row into a shared image. main builds sample data, shows a demo chart
 * window and writes a grid, while saveAsImage saves a frame to a PNG the user picks.
 */
package de.dfki.sds.lodex.util;

import de.dfki.inquisitor.math.MathUtilz;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JFrame;

import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.RealVector;
import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.data.statistics.DefaultBoxAndWhiskerCategoryDataset;

public class VectorAvgHistograms {

    record AggregationName2Vector(String name, List<Double> vector) {
    }

    /**
     * Passing null makes each label use its own avg and median vectors as references.
     */
    public static void createHistograms(String strTargetFileName, int iColumns, HashMap<String, List<List<Double>>> hsEntityLabel2Vectors) {
        createHistograms(strTargetFileName, iColumns, hsEntityLabel2Vectors, null);
    }

    /**
     * iColums must be positive and the map non-empty; otherwise the image size is zero, or the
     * division in the placement step fails.
     */
    public static void createHistograms(String strTargetFileName, int iColums, HashMap<String, List<List<Double>>> hsEntityLabel2Vectors, List<AggregationName2Vector> lAggregationName2Vector) {

        int iChartWidth = 400;
        // Each reference adds a legend line, so the cell grows with their count: 440 px for the
        // default pair, 460 px for three supplied vectors.
        int iChartHeight = iChartWidth + (lAggregationName2Vector == null ? 40 : lAggregationName2Vector.size() * 20);

        int iWidthOverall = iColums * iChartWidth;
        // For example, 14 labels in 4 columns give ceil(3.5) = 4 rows, so the image is 1600 by
        // 1760 px with the default height.
        int iHeightOverall = (int) Math.ceil(hsEntityLabel2Vectors.size() / (double) iColums) * iChartHeight;

        BufferedImage imageOverall = new BufferedImage(iWidthOverall, iHeightOverall, BufferedImage.TYPE_INT_ARGB);

        // Copying into a TreeMap fixes the tiling order to ascending label order.
        TreeMap<String, List<List<Double>>> tmEntityLabel2VectorsSorted = new TreeMap<>(hsEntityLabel2Vectors);

        // The lambda cannot reassign a local int, so the cell counter lives in an AtomicInteger.
        AtomicInteger iChartIndex = new AtomicInteger();
        tmEntityLabel2VectorsSorted.forEach((strEntityLabel, lVectors) -> {

            record MeanLabel(String entityLabel, double mean,
                    double stdDev) {
            }

            // This is a one-slot array so the lambda can replace it. It starts at mean 0 with an
            // empty name, so if no reference has a positive mean, the title shows 0.00 and an
            // empty name.
            MeanLabel[] maxMeanLabel = new MeanLabel[]{new MeanLabel("", 0.0, 0)};

            List<Double> avgVector = MathUtilz.averageVector(lVectors);
            List<Double> medianVector = MathUtilz.medianVector(lVectors);

            List<AggregationName2Vector> lAggregationName2VectorFinal = new LinkedList<>();
            if (lAggregationName2Vector != null) {
                // Supplied references are sorted by name so every chart shows its boxes in the
                // same order.
                lAggregationName2VectorFinal.addAll(lAggregationName2Vector.stream().sorted(Comparator.comparing(AggregationName2Vector::name)).toList());
            } else {
                lAggregationName2VectorFinal.add(new AggregationName2Vector("avg", avgVector));
                lAggregationName2VectorFinal.add(new AggregationName2Vector("median", medianVector));
            }

            // create a dataset
            final DefaultBoxAndWhiskerCategoryDataset dataset = new DefaultBoxAndWhiskerCategoryDataset();

            // If every reference has a different length from the label's vectors, the dataset
            // stays empty and the chart has no boxes.
            for (AggregationName2Vector aggregationName2Vector : lAggregationName2VectorFinal) {

                // an aggregation of another embedding field with another dimension has no cosine to these vectors
                if (aggregationName2Vector.vector.size() != avgVector.size())
                    continue;

                // aggregated vector of, say, avg or median
                RealVector refRealVector = new ArrayRealVector(aggregationName2Vector.vector.stream().mapToDouble(Double::doubleValue).toArray());

                // in original vectors
                double[] daCosineAngles = lVectors.stream().mapToDouble(daVector -> {
                                            RealVector realVector = new ArrayRealVector(daVector.stream().mapToDouble(Double::doubleValue).toArray());
                                            return refRealVector.cosine(realVector);
                                        }
                ).toArray();

                // The three statistics all describe the same cosine array; percentile 50 is its
                // median.
                double dDeviation = new DescriptiveStatistics(daCosineAngles).getStandardDeviation();
                double dMedian = new DescriptiveStatistics(daCosineAngles).getPercentile(50);
                double dMean = new DescriptiveStatistics(daCosineAngles).getMean();

                // Strict comparison keeps the earlier reference on a tie.
                if (maxMeanLabel[0].mean < dMean) {
                    maxMeanLabel[0] = new MeanLabel(aggregationName2Vector.name, dMean, dDeviation);
                }

                // The row key carries the mean, standard deviation and count, so the legend
                // reports them, and the column key is the plain reference name.
                dataset.add(Arrays.stream(daCosineAngles).boxed().toList(), String.format("%s (avg %.2f,stdDev %.02f,n%s)", aggregationName2Vector.name, dMean, dDeviation, daCosineAngles.length), aggregationName2Vector.name);
            }

            String strTitle = String.format("%s (maxCosAvg %.2f => %s)", strEntityLabel, maxMeanLabel[0].mean, maxMeanLabel[0].entityLabel);
            JFreeChart chart = ChartFactory.createBoxAndWhiskerChart(strTitle, "ref vector", "n cosines to ref vector", dataset, true);

            // Rendering at exactly the cell size lets the chart fill its grid slot without
            // scaling.
            BufferedImage chartImage = chart.createBufferedImage(iChartWidth, iChartHeight);
            // The cell is placed row by row: index 5 with 4 columns lands at x = 400, y = 440 for
            // 440 px cells.
            imageOverall.getGraphics().drawImage(chartImage, (iChartIndex.get() % iColums) * iChartWidth, (iChartIndex.get() / iColums) * iChartHeight, null);
            iChartIndex.getAndIncrement();
        });

        try {
            // Any write failure is rethrown unchecked, so the caller sees an exception rather than
            // a missing file.
            ImageIO.write(imageOverall, "png", new File(strTargetFileName));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        System.out.println("done");

    }

    /**
     * Builds 14 labels of 10 vectors with 512 values each and shows a fixed demo chart in a
     * window. It then writes the grid with 4 columns.
     */
    public static void main(String[] args) {

        //create dummy data with at least 9 lists of value, like vector#0, vector#1 etc.
        HashMap<String, List<List<Double>>> hsEntityLabel2Vectors = new HashMap<>();

        int numLists = 10;
        int numValues = 512;

        for (int i = 0; i < 13; i++) {
            List<List<Double>> lRandomVecs = new ArrayList<>();
            for (int j = 0; j < numLists; j++) {
                // The values are uniform in [0, 1), so within one label all cosines fall between 0
                // and 1.
                List<Double> lRandomVec = new Random().doubles(numValues, 0, 1).boxed().toList();
                lRandomVecs.add(lRandomVec);
            }
            hsEntityLabel2Vectors.put("entityLabel" + i, lRandomVecs);
        }


        // same nonrandom vectors for comparison
        List<List<Double>> lRandomVecs = new ArrayList<>();
        // Identical constant vectors give one label whose cosine spread can be compared with the
        // random ones.
        for (int j = 0; j < numLists; j++) {
            List<Double> lVec = new LinkedList<>();
            for (int i = 0; i < numValues; i++) {
                lVec.add(0.3);
            }
            lRandomVecs.add(lVec);
        }
        hsEntityLabel2Vectors.put("entityLabel" + 13, lRandomVecs);


        JFrame f = new JFrame("Test");
        f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        // create a dataset
        final DefaultBoxAndWhiskerCategoryDataset boxData = new DefaultBoxAndWhiskerCategoryDataset();
        boxData.add(Arrays.asList(30, 36, 46, 55, 65, 76, 81, 80, 71, 59, 44, 34), "Planet1", "Endor");
        boxData.add(Arrays.asList(22, 25, 34, 44, 54, 63, 69, 67, 59, 48, 38, 28), "Planet", "Hoth");

        JFreeChart chart
                = ChartFactory.createBoxAndWhiskerChart("bla", "cosine to ref vector",
                        "n vectors in cos bin",
                        boxData, true);

        // The overridden preferred size is what pack() uses to size the window.
        f.add(new ChartPanel(chart) {
            @Override
            public Dimension getPreferredSize() {
                return new Dimension(320, 480);
            }
        });
        f.pack();
        f.setLocationRelativeTo(null);
        f.setVisible(true);

        createHistograms("/home/jdoe/downloads/check.png", 4, hsEntityLabel2Vectors);
    }

    /**
     * The frame is painted into an RGB image of its own bounds. It is written only if the user
     * approves the save dialog, and a write failure becomes an unchecked exception.
     */
    private static void saveAsImage(JFrame frame) {
        // Capture the frame as an image
        Rectangle frameRect = frame.getBounds();
        BufferedImage image = new BufferedImage(frameRect.width, frameRect.height, BufferedImage.TYPE_INT_RGB);
        frame.paint(image.getGraphics());

        // Open a file chooser dialog and save the image
        JFileChooser fileChooser = new JFileChooser();
        fileChooser.setDialogTitle("Save as PNG");
        int userSelection = fileChooser.showSaveDialog(frame);

        if (userSelection == JFileChooser.APPROVE_OPTION) {
            File fileToSave = fileChooser.getSelectedFile();
            try {
                ImageIO.write(image, "png", fileToSave);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
