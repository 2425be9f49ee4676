/*
 * Runs the GenIe genetic optimizer end to end in a JUnit temporary directory, on a space of three
 * parameters whose best vector is [5, b, 0.9] with fitness 5 + 10 + 0.9 = 15.9. Each test either
 * writes an external fitness program or passes a Java FitnessCalculator. It fills CONFIG with the
 * program path, stdin mode, cleanup program, cache directory and monitor flag, then calls
 * GenIe.main or optimizeParams. The scripts append to calls.log and cleanup.log next to
 * themselves, so the line counts of those files show how many evaluations and cleanup
 * notifications took place. targetFitnessBreak is set to that best score.
 */
package de.dfki.sds.genie;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dfki.sds.genie.genetic.CandidateVectorWithMetadata;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs GenIe on x in 1..5, y in a,b,c, z in .1,.5,.9 with the fitness x + (y==b ? 10 : 0) + z, best at [5, b, 0.9].
 */
class GenIeTest
{
    /**
     * Takes the vector from argv or, without arguments, from the JSON on stdin; logs each call to calls.log.
     */
    static final String FITNESS_SCRIPT = """
            #!/usr/bin/env python3
            import json, os, sys
            vector = sys.argv[1:4] if len(sys.argv) > 1 else json.load(sys.stdin)["candidateVector"]
            open(os.path.join(os.path.dirname(__file__), "calls.log"), "a").write(" ".join(vector) + "\\n")
            x, y, z = vector
            print("evaluating", json.dumps({"fitness": 0, "vector": vector}))
            print(json.dumps({"fitness": int(x) + (10 if y == "b" else 0) + float(z), "metadata": {"mode": "argv" if len(sys.argv) > 1 else "stdin"}}))
            """;

    /**
     * Appends its first argument to cleanup.log in its own directory; the tests expect one
     * "finished" line for each GenIe.main run.
     */
    static final String CLEANUP_SCRIPT = """
            #!/bin/sh
            echo "$1" >> "$(dirname "$0")/cleanup.log"
            """;

    /**
     * The five %s slots are, in order: the fitness program, inputOverStdIn, the cleanup program,
     * the cache directory and showMonitorGui; tests that need no cache or cleanup pass an empty
     * string.
     */
    static final String CONFIG = """
            # GenIe test run
            fitnessFunctionExecPath = %s
            inputOverStdIn = %s
            consideredTailLength = 2000
            logExecOutputTail = false
            cleanupNotificationExecPath = %s
            persistentCacheDir = %s
            disableCache = false
            restoreOnly = false
            runtimePerformanceCheck = false
            lowerScoreIsBetter = false
            verbose = false
            interruptIfException = true
            showMonitorGui = %s
            threadCount = 1
            constantRandomSeed = true
            skipGeneticRun = false
            skipParameterValuesLoop = false
            selectionStrategy = SigmaScaling
            mutationProbability = 0.3
            firstPopulationSize = 8
            populationSize = 6
            eliteCount = 1
            islandCount = 1
            epochLength = 2
            migrationCount = 1
            evaluateLastWinnersCount = 5
            maxNumImprovementGenerationsBreak = 3
            maxDurationSecondsBreak = 60
            targetFitnessBreak = 15.9
            hillClimbingMutationBestCandidatesCount = 1
            hillClimbingMaxNeighbourIterations = 2
            hillClimbingOnlyForNumberParams = false
            independentParamNames =
            eliteMetadataCount = 2
            parentMetadataAtts4cacheLookup =
            eliteMetadataAtts4cacheLookup =
            selectedEliteMetadataAtts4cacheLookup =
            firstGenerationParentMetadata {
            }
            paramNames2DiscreteValSpaces {
                x = 1,2,3,4,5
                y = a,b,c
                z = 0.1,0.5,0.9
            }
            """;

    /**
     * A fresh directory for each test, so the logs and the cache start out empty.
     */
    @TempDir
    Path dir;


    Path write(String name, String content) throws Exception
    {
        Path path = Files.writeString(dir.resolve(name), content);
        // The scripts are run straight through their shebang lines, so they must be executable.
        path.toFile().setExecutable(true);
        return path;
    }


    String config(boolean inputOverStdIn, String cacheDir, String cleanup, boolean monitor) throws Exception
    {
        // fitness.py is written on every call because the config and failsForC.sh both run it from
        // this directory.
        Path script = write("fitness.py", FITNESS_SCRIPT);
        return write("geneticOptimization.conf", CONFIG.formatted(script, inputOverStdIn, cleanup, cacheDir, monitor)).toString();
    }


    long lines(String file) throws Exception
    {
        Path path = dir.resolve(file);
        // A log that was never created counts as zero lines, e.g. when a Java calculator makes
        // every script call unneeded.
        return Files.exists(path) ? Files.readAllLines(path).size() : 0;
    }


    @Test
    void mainFindsTheBestVectorPersistsAndReusesTheCacheAndNotifiesTheCleanup() throws Exception
    {
        Path cleanup = write("cleanup.sh", CLEANUP_SCRIPT);
        String conf = config(false, dir.resolve("cache").toString(), cleanup.toString(), false);

        GenIe.main(new String[]{"-c", conf});

        // The number of external evaluations in the first run.
        long lCalls = lines("calls.log");
        assertTrue(lCalls > 0);
        assertEquals(List.of("finished"), Files.readAllLines(dir.resolve("cleanup.log")));
        List<String> lCsv = Files.readAllLines(dir.resolve("cache/cachedResults.csv"));
        // The header lists the parameter names, then time, calcTime, fitness and metadata.
        assertEquals("x,y,z,time,calcTime,fitness,metadata", lCsv.get(0));
        // One row for each script call, so every evaluation was persisted.
        assertEquals(lCalls, lCsv.size() - 1);
        // Scored 15.9, not the fitness 0 that the script prints first, so the last JSON line is
        // the one read; {mode=argv} shows the vector arrived as arguments because inputOverStdIn
        // is false.
        assertTrue(lCsv.stream().anyMatch(line -> line.startsWith("5,b,0.9,") && line.contains(",15.9,{mode=argv}")));

        // the second run finds every candidate in the cache directory
        GenIe.main(new String[]{"-c", conf});
        // No new script calls: every candidate came from the cache directory, yet the cleanup
        // program was notified a second time.
        assertEquals(lCalls, lines("calls.log"));
        assertEquals(2, lines("cleanup.log"));
    }


    @Test
    void externalProgramReadsTheCandidateFromStdIn() throws Exception
    {
        // Reads the candidate from stdin, with no cache directory and no cleanup program.
        CandidateVectorWithMetadata best = new GenIe().optimizeParams(config(true, "", "", false));

        assertEquals(List.of("5", "b", "0.9"), best.getCandidateVector());
        // The metadata from the script's last JSON line reaches the returned winner.
        assertEquals("stdin", best.getMetadata().get("mode"));
        assertEquals(15.9, best.getFitnessScore(), 1e-9);
    }


    @Test
    void javaFitnessCalculatorNeedsNoExternalProgram() throws Exception
    {
        // The same fitness formula in Java; the "mode" metadata it writes identifies the winner's
        // source.
        FitnessCalculator calculator = (CandidateVectorWithMetadata candidate, List<CandidateVectorWithMetadata> population) -> {
            List<String> v = candidate.getCandidateVector();
            candidate.getMetadata().put("mode", "java");
            return Integer.parseInt(v.get(0)) + ("b".equals(v.get(1)) ? 10 : 0) + Double.parseDouble(v.get(2));
        };
        String conf = config(false, "", "", false);
        CandidateVectorWithMetadata best = new GenIe().setFitnessCalculator(calculator).optimizeParams(conf);

        assertEquals(List.of("5", "b", "0.9"), best.getCandidateVector());
        assertEquals("java", best.getMetadata().get("mode"));
        // No script ran, so calls.log was never created.
        assertEquals(0, lines("calls.log"));

        // without hill climbing the winner is a vector met before: its score comes from the cache
        String noHillClimbing = write("noHillClimbing.conf", Files.readString(Path.of(conf)).replace("hillClimbingMaxNeighbourIterations = 2", "hillClimbingMaxNeighbourIterations = 0")).toString();
        CandidateVectorWithMetadata cached = new GenIe().setFitnessCalculator(calculator).optimizeParams(noHillClimbing);
        // Recomputed on a deep copy so the check leaves cached's metadata untouched; the stored
        // score must equal a fresh evaluation.
        assertEquals(calculator.calculateFitness(cached.cloneDeep(), List.of()), cached.getFitnessScore(), 1e-9);

        // lower is better: hill climbing steps down to the same best vector
        String lower = write("lower.conf", Files.readString(Path.of(conf)).replace("lowerScoreIsBetter = false", "lowerScoreIsBetter = true").replace("targetFitnessBreak = 15.9", "targetFitnessBreak = 4.2")).toString();
        // The cost of the best vector is 20 - 15.9 = 4.1, while the next best, [5, b, 0.5], costs
        // 4.5; a target of 4.2 leaves only the best vector in reach and allows for floating-point
        // rounding.
        FitnessCalculator cost = (CandidateVectorWithMetadata candidate, List<CandidateVectorWithMetadata> population) -> 20 - calculator.calculateFitness(candidate, population);
        assertEquals(List.of("5", "b", "0.9"), new GenIe().setFitnessCalculator(cost).optimizeParams(lower).getCandidateVector());
    }


    @Test
    void aHillClimbedWinnerCarriesTheMetadataOfItsOwnVector() throws Exception
    {
        FitnessCalculator calculator = (CandidateVectorWithMetadata candidate, List<CandidateVectorWithMetadata> population) -> {
            List<String> v = candidate.getCandidateVector();
            // Records the vector that was actually evaluated, so the winner's metadata can be
            // compared with its own vector.
            candidate.getMetadata().put("vector", v.toString());
            return Integer.parseInt(v.get(0)) + ("b".equals(v.get(1)) ? 10 : 0) + Double.parseDouble(v.get(2));
        };
        CandidateVectorWithMetadata best = new GenIe().setFitnessCalculator(calculator).optimizeParams(config(false, "", "", false));

        assertEquals(List.of("5", "b", "0.9"), best.getCandidateVector());
        // The metadata must be that of [5, b, 0.9] itself, not that of a neighbour the climb
        // started from.
        assertEquals("[5, b, 0.9]", best.getMetadata().get("vector"));
    }


    @Test
    void aSecondRunOnTheSameOptimizerStillUsesTheBestIndependentValues() throws Exception
    {
        FitnessCalculator calculator = (CandidateVectorWithMetadata candidate, List<CandidateVectorWithMetadata> population) -> {
            List<String> v = candidate.getCandidateVector();
            return Integer.parseInt(v.get(0)) + ("b".equals(v.get(1)) ? 10 : 0) + Double.parseDouble(v.get(2));
        };
        // y is declared independent.
        String conf = write("independent.conf", Files.readString(Path.of(config(false, "", "", false))).replace("independentParamNames =", "independentParamNames = y")).toString();
        GenIe genie = new GenIe().setFitnessCalculator(calculator);
        genie.optimizeParams(conf);
        // The same instance runs twice, so whatever it kept for independent values must survive a
        // second run.
        genie.optimizeParams(conf);

        List<String> vector = new ArrayList<>(List.of("1", "a", "0.1"));
        // Only the independent y is replaced by its best value, which is b because b adds 10; x
        // and z keep 1 and 0.1.
        genie.replaceIndependentParamValsWithBestOnes(vector);
        assertEquals(List.of("1", "b", "0.1"), vector);
    }


    @Test
    void aNumberParameterWithAWordValueStillGivesTheWinnersReport() throws Exception
    {
        FitnessCalculator calculator = (CandidateVectorWithMetadata candidate, List<CandidateVectorWithMetadata> population) -> {
            List<String> v = candidate.getCandidateVector();
            // "auto" scores 0 for x, so the winner still has x = 5.
            return ("auto".equals(v.get(0)) ? 0 : Integer.parseInt(v.get(0))) + ("b".equals(v.get(1)) ? 10 : 0) + Double.parseDouble(v.get(2));
        };
        // x now has a first value that is not a number, while its other values are.
        String conf = write("auto.conf", Files.readString(Path.of(config(false, "", "", false))).replace("x = 1,2,3,4,5", "x = auto,1,2,3,4,5")).toString();

        assertEquals(List.of("5", "b", "0.9"), new GenIe().setFitnessCalculator(calculator).optimizeParams(conf).getCandidateVector());
    }


    @Test
    void aFailingFitnessProgramOrAnEmptyValueListEndsTheRun() throws Exception
    {
        // interruptIfException = true with the in-memory cache on
        Path failing = write("fail.sh", "#!/bin/sh\nexit 3\n");
        String conf = write("failing.conf", CONFIG.formatted(failing, false, "", "", false)).toString();
        // With interruptIfException true, the failing evaluation surfaces as a RuntimeException
        // from main.
        assertThrows(RuntimeException.class, () -> GenIe.main(new String[]{"-c", conf}));

        String emptyValues = write("empty.conf", CONFIG.formatted(failing, false, "", "", false).replace("y = a,b,c", "y =")).toString();
        Exception e = assertThrows(RuntimeException.class, () -> new GenIe().optimizeParams(emptyValues));
        // The configuration error is the cause of the RuntimeException.
        assertEquals("y has no associated values configured.", e.getCause().getMessage());

        // interruptIfException = false: the run goes on, and a failing candidate is neither cached nor in the CSV
        Path failsForC = write("failsForC.sh", "#!/bin/sh\n[ \"$2\" = c ] && exit 3\nexec \"$(dirname \"$0\")/fitness.py\" \"$@\"\n");
        // Called only to write fitness.py, which failsForC.sh runs; the returned path goes unused.
        config(false, "", "", false);
        String goesOn = write("goesOn.conf", CONFIG.formatted(failsForC, false, "", dir.resolve("cache"), false).replace("interruptIfException = true", "interruptIfException = false")).toString();
        assertEquals(List.of("5", "b", "0.9"), new GenIe().optimizeParams(goesOn).getCandidateVector());
        // ",c," matches c only in the middle column, y.
        assertTrue(Files.readAllLines(dir.resolve("cache/cachedResults.csv")).stream().noneMatch(line -> line.contains(",c,")));
    }


    @Test
    void monitorWindowShowsTheRun() throws Exception
    {
        // Skipped when there is no display.
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
        new GenIe().setFitnessCalculator((CandidateVectorWithMetadata candidate, List<CandidateVectorWithMetadata> population) -> Double.parseDouble(candidate.getCandidateVector().get(0)))
                   .optimizeParams(config(false, "", "", true));

        // Waits until the event dispatch thread has processed what was queued before it, so the
        // monitor's frame exists.
        SwingUtilities.invokeAndWait(() -> {}); // the monitor opens its frame on the event dispatch thread
        List<Frame> lFrames = Arrays.stream(Frame.getFrames()).filter(f -> "Genetic optimization".equals(f.getTitle())).toList();
        assertTrue(lFrames.stream().anyMatch(Frame::isVisible));
        // Disposed so the frames do not outlive the test.
        lFrames.forEach(Frame::dispose);
    }


    @Test
    void helpPrintsTheUsageAndAMissingConfigFails() throws Exception
    {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Captures the usage text; the finally block restores stdout even if main throws.
        System.setOut(new PrintStream(buffer, true));
        try
        {
            GenIe.main(new String[]{"-h"});
        }
        finally
        {
            System.setOut(out);
        }
        assertTrue(buffer.toString().contains("--configFile"));

        // A missing config file fails with NoSuchFileException, and its message names the file.
        Exception e = assertThrows(NoSuchFileException.class, () -> GenIe.main(new String[]{"-c", dir.resolve("missing.conf").toString()}));
        assertTrue(e.getMessage().contains("missing.conf"));
    }
}
