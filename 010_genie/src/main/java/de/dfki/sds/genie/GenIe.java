/*
 * Runs a genetic hyperparameter search from the command line. Fitness comes from a plugged-in Java
 * FitnessCalculator if one is set, and otherwise from an external executable started once per
 * candidate. That executable gets the candidate either as command-line arguments or as JSON on
 * stdin, and its result JSON is cut out of the tail of its output. After the search, the
 * no-argument optimizeParams override passes the final candidate to an optional cleanup
 * executable. Parameter names and value spaces given through the setters take priority over what
 * the superclass would create.
 */
package de.dfki.sds.genie;

import com.cedarsoftware.util.io.JsonObject;
import com.cedarsoftware.util.io.JsonReader;
import com.cedarsoftware.util.io.JsonWriter;

import de.dfki.inquisitor.collections.CollectionUtilz;
import de.dfki.inquisitor.collections.MultiValueConfiguration;
import de.dfki.inquisitor.streams.StreamUtilz;
import de.dfki.inquisitor.text.StringUtils;
import de.dfki.sds.genie.genetic.CandidateVectorWithMetadata;
import de.dfki.sds.genie.genetic.GeneticParamOptimizer;
import de.dfki.sds.genie.genetic.GeneticRunConfig;

import java.io.OutputStreamWriter;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Data;
import lombok.experimental.Accessors;

import org.slf4j.LoggerFactory;

import picocli.CommandLine;

public class GenIe extends GeneticParamOptimizer
{

    /**
     * A relative default path is resolved against the working directory of the JVM.
     */
    @CommandLine.Option(names = {"-c", "--configFile"}, description = "The file path to the genIe configuration that should be used")
    protected String m_strConfigPath = "geneticOptimization.conf";

    /**
     * Stays null unless set through setIndependentParamNames, in which case
     * getIndependentParamNames falls back to the superclass.
     */
    protected List<String> m_lIndependentParamNames;

    /**
     * When non-null, it replaces the external fitness executable completely.
     */
    protected FitnessCalculator m_fitnessCalculator;

    @CommandLine.Option(names = { "-h", "--help" }, usageHelp = true, description = "display this help message")
    boolean usageHelpRequested;


    /**
     * Stays null unless set through setParamNames2DiscreteValSpaces, which makes
     * createParamNames2DiscreteValSpaces defer to the superclass.
     */
    LinkedHashMap<String, List<String>> m_hsParamNames2DiscreteValSpaces;


    public static void main(String[] args) throws Exception
    {
        GenIe geneticOptimizer = new GenIe();
        new CommandLine(geneticOptimizer)
                .parseArgs(args);

        // The help check comes before the configuration is read, so help still prints when no
        // config file exists.
        if (geneticOptimizer.usageHelpRequested)
        {
            CommandLine.usage(geneticOptimizer, System.out);
            return;
        }

        LoggerFactory.getLogger(GenIe.class.getName()).info("GenIe - genetic hyperparameter optimization");

        MultiValueConfiguration config = new MultiValueConfiguration()
                .fromFile(geneticOptimizer.m_strConfigPath);
        geneticOptimizer.optimizeParams(config);
    }


    @Override
    protected CandidateVectorWithMetadata optimizeParams()
    {
        // The cleanup notification is sent only after the superclass search has returned its final
        // candidate.
        CandidateVectorWithMetadata finalCandidate = super.optimizeParams();
        notifyFinished2FitnessCalcExecCall(finalCandidate);
        return finalCandidate;
    }


    /**
     * Does nothing when cleanupNotificationExecPath is null or blank. Otherwise it starts that
     * executable with the arguments "finished" and the final candidate's JSON. In stdin mode it
     * also writes the same JSON, prefixed by a "finished" key, to the process input.
     */
    protected void notifyFinished2FitnessCalcExecCall(CandidateVectorWithMetadata finalCandidate)
    {
        try
        {
            String strCommandPath = m_geneticRunConfig.m_geneticConfig.getUniqueAsString("cleanupNotificationExecPath");
            if (StringUtils.nullOrWhitespace(strCommandPath))
                return;
            // Turning the path into an absolute one resolves a relative config value against the
            // working directory.
            strCommandPath = Path.of(strCommandPath)
                                 .toAbsolutePath()
                                 .toString();
            String  strFinalCandidateJson = FitnessFunctionStdInInput.create(finalCandidate).toJson();
            // Merging stderr into stdout makes the captured tail hold both streams.
            ProcessBuilder builder = new ProcessBuilder(Arrays.asList(strCommandPath, "finished", strFinalCandidateJson)).redirectErrorStream(true);

            Process process = builder.start();
            if (m_geneticRunConfig.m_geneticConfig.getUniqueAsBoolean("inputOverStdIn"))
            {
                OutputStreamWriter intoProcessWriter = new OutputStreamWriter(process.getOutputStream());
                intoProcessWriter.write("\"finished\":" + strFinalCandidateJson);
                // Closing the writer gives the child end of input, so it can finish reading stdin.
                intoProcessWriter.close();
            }

            int iTailLength = m_geneticRunConfig.m_geneticConfig.getUniqueAsInteger("consideredTailLength");
            String strOutputTail = StreamUtilz.getProcessStreamTail(process, process.getInputStream(), iTailLength);
            process.getInputStream().close();
            // The return code here is only written to the log and never turns into an error,
            // unlike in calculateFitness.
            int iReturnCode = process.waitFor();
            if (m_geneticRunConfig.m_geneticConfig.getUniqueAsBoolean("logExecOutputTail") && StringUtils.notNullOrWhitespace(strOutputTail))
                LoggerFactory.getLogger(GenIe.class.getName()).info(String.format("Cleanup notification exec output tail (recognized length of %s):\nReturn code: %s\n%s", iTailLength, iReturnCode, strOutputTail));
        }
        catch (Exception e)
        {
            // Checked exceptions are wrapped, so a failed notification aborts the caller with an
            // unchecked exception.
            throw new RuntimeException(e);
        }
    }


    /**
     * path/to/executable [candidateVectorParamValue1, candidateVectorParamValue2, dots...]
     */
    @Override
    public double calculateFitness(CandidateVectorWithMetadata candidate, List<? extends CandidateVectorWithMetadata> population)
    {
        // Returns the fitness and also stores it, along with any returned metadata, on the
        // candidate. In argument mode the command is: executable, the vector values, parent, elite
        // and selected-elite metadata JSON, generation, then optionally the former score and
        // former metadata. Example: vector ["0.1","5"] in generation 3 with no score and no
        // metadata gives path, 0.1, 5, three JSON strings, 3. The two optional tail arguments
        // shift position, so with metadata but no score the metadata JSON comes right after the
        // generation.
        try
        {
            // use java implementation if available
            if (m_fitnessCalculator != null)
            {
                double dFitness = m_fitnessCalculator.calculateFitness(candidate, population);
                candidate.setFitnessScore(dFitness);
                return dFitness;
            }

            // otherwise send to executable
            LinkedList<String> lCommand = new LinkedList<>();

            // executable path
            String strCommandPath = m_geneticRunConfig.m_geneticConfig.getUniqueAsString("fitnessFunctionExecPath");
            strCommandPath = Path.of(strCommandPath).toAbsolutePath().toString();
            lCommand.add(strCommandPath);

            if (!m_geneticRunConfig.m_geneticConfig.getUniqueAsBoolean("inputOverStdIn"))
            {
                // candidate params
                lCommand.addAll(candidate.getCandidateVector());

                // parent metadata
                String strJson4ParentMetadata = JsonWriter.objectToJson(candidate.getParentMetadata(), CollectionUtilz.createHashMap("TYPE", false,
                                                                                                                                 "PRETTY_PRINT", true));
                lCommand.add(strJson4ParentMetadata);

                // top N params
                String strJson4TopNMetadata = JsonWriter.objectToJson(candidate.getParentsGenEliteMetadata(), CollectionUtilz.createHashMap("TYPE", false,
                                                                                                                                            "PRETTY_PRINT", true));
                lCommand.add(strJson4TopNMetadata);

                // selected top N params
                String strJson4SelectedTopNMetadata = JsonWriter.objectToJson(candidate.getParentsGenSelectedEliteMetadata(), CollectionUtilz.createHashMap("TYPE", false,
                                                                                                                                                            "PRETTY_PRINT", true));
                lCommand.add(strJson4SelectedTopNMetadata);

                // generation number
                lCommand.add(candidate.getGeneration()
                                      .toString());

                // former fitness score of this param set, if available
                if (!candidate.getFitnessScore()
                              .equals(Double.NaN))
                    lCommand.add(candidate.getFitnessScore()
                                          .toString());

                // json for own former results
                String strJson4FormerMetadata = JsonWriter.objectToJson(candidate.getMetadata(), CollectionUtilz.createHashMap("TYPE", false,
                                                                                                                               "PRETTY_PRINT", true));
                // The metadata JSON is built in every case but only appended when the metadata is
                // non-empty.
                if (candidate.getMetadata() != null && !candidate.getMetadata()
                                                                 .isEmpty())
                    lCommand.add(strJson4FormerMetadata);
            }
            // In stdin mode the command consists of the executable path alone.
            ProcessBuilder builder = new ProcessBuilder(lCommand).redirectErrorStream(true);

            Process process = builder.start();
            if (m_geneticRunConfig.m_geneticConfig.getUniqueAsBoolean("inputOverStdIn"))
            {
                OutputStreamWriter intoProcessWriter = new OutputStreamWriter(process.getOutputStream());
                FitnessFunctionStdInInput stdInInput = FitnessFunctionStdInInput.create(candidate);
                intoProcessWriter.write(stdInInput.toJson());
                intoProcessWriter.close();
            }

            int iTailLength = m_geneticRunConfig.m_geneticConfig.getUniqueAsInteger("consideredTailLength");
            String strOutputTail = StreamUtilz.getProcessStreamTail(process, process.getInputStream(), iTailLength);
            process.getInputStream()
                   .close();
            int returnCode = process.waitFor();
            if (m_geneticRunConfig.m_geneticConfig.getUniqueAsBoolean("logExecOutputTail") && StringUtils.notNullOrWhitespace(strOutputTail))
                LoggerFactory.getLogger(GenIe.class.getName())
                             .info(String.format("Fitness exec call output tail (recognized length of %s):\n%s", iTailLength, strOutputTail));

            // catching command exec errors
            if (returnCode != 0)
                throw new Exception(String.format("Fitness function exec call returned the error code '%s'", returnCode));

            // looking for json at the end: the leading .* skips earlier json-like lines
            Matcher matcher = Pattern.compile("(?s).*(\\{\\s*(\"fitness\"|\"metadata\").*(\\d+\\s*\\}|\\}\\s*\\}))")
                                     .matcher(strOutputTail);
            boolean bFound = matcher.find();
            if (!bFound)
            {
                LoggerFactory.getLogger(GenIe.class.getName())
                             .error("Fitness function exec call didn't print out a correct result json at the stdOut or stdErr end. Expected is a json with a fitness and optionally metadata key");
                LoggerFactory.getLogger(GenIe.class.getName())
                             .error(String.format("Fitness exec call output tail (recognized length of %s):\n%s", iTailLength, strOutputTail));

                // Both the reason and the raw tail are logged before throwing, so the unparsable
                // output can be seen.
                throw new IllegalStateException("Fitness function exec call didn't print out a correct result json at the stdOut or stdErr end. Expected is a json with a fitness and optionally metadata key");
            }
            String strResultJson = matcher.toMatchResult()
                                          .group(1);

            // assumes that returned json is correct by format
            JsonObject result = (JsonObject) JsonReader.jsonToJava(strResultJson);
            // Going through toString lets integer and decimal values both parse: 1 is read as a
            // Long, becomes "1" and then 1.0.
            double dFitness = Double.parseDouble(result.get("fitness")
                                                       .toString());
            // Every metadata value is turned into a string. When the result has no metadata, an
            // empty map replaces the candidate's former metadata.
            HashMap<String, String> hsMetadataNew = new HashMap<>();
            JsonObject jsMetadata = (JsonObject) result.get("metadata");
            // metadata is optional in the result json
            if (jsMetadata != null)
                jsMetadata.forEach((key, val) -> hsMetadataNew.put(key.toString(), val.toString()));
            candidate.setMetadata(hsMetadataNew);
            candidate.setFitnessScore(dFitness);
            return dFitness;
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }


    @Override
    protected LinkedHashMap<String, List<String>> createParamNames2DiscreteValSpaces()
    {
        // A map given through the setter is returned unchanged and used instead of one built from
        // the configuration.
        if (m_hsParamNames2DiscreteValSpaces != null)
            return m_hsParamNames2DiscreteValSpaces;
        return super.createParamNames2DiscreteValSpaces();
    }


    @Override
    protected List<String> getIndependentParamNames()
    {
        if (m_lIndependentParamNames != null)
            return m_lIndependentParamNames;
        return super.getIndependentParamNames();
    }


    public CandidateVectorWithMetadata optimizeParams(String path2configFile)
    {
        // Loads the run configuration from the file and delegates to the configuration-based
        // optimizeParams overload.
        return optimizeParams(GeneticRunConfig.createFromFile(path2configFile));
    }


    /**
     * Setters return this so they can be chained, and they affect calls made after they are set.
     */
    public GenIe setIndependentParamNames(final List<String> m_lIndependentParamNames)
    {
        this.m_lIndependentParamNames = m_lIndependentParamNames;
        return this;
    }


    public GenIe setFitnessCalculator(final FitnessCalculator m_fitnessCalculator)
    {
        this.m_fitnessCalculator = m_fitnessCalculator;
        return this;
    }


    public GenIe setParamNames2DiscreteValSpaces(final LinkedHashMap<String, List<String>> m_hsParamNames2DiscreteValSpaces)
    {
        this.m_hsParamNames2DiscreteValSpaces = m_hsParamNames2DiscreteValSpaces;
        return this;
    }


    @Data
    @Accessors(chain = true)
    public static class FitnessFunctionStdInInput
    {
        int generation = 0;
        /**
         * NaN stays in place when the candidate has not been scored yet, so the receiver can
         * recognise an unscored candidate.
         */
        double candidateFormerScore = Double.NaN;
        /**
         * Defaults to an empty map rather than null, and is replaced only when the candidate has
         * metadata.
         */
        HashMap<String, String> candidateFormerMetadata = new HashMap<>();
        List<String> candidateVectorParamNames;
        List<String> candidateVector;
        List<HashMap<String, String>> parentsMetadata;
        List<HashMap<String, String>> eliteMetadata;
        HashMap<String, String> selectedEliteMetadata;


        /**
         * Copies the candidate's data field by field. The selected-elite metadata is copied into a
         * new HashMap, and null is kept as null.
         */
        public static FitnessFunctionStdInInput create(CandidateVectorWithMetadata candidate)
        {
            FitnessFunctionStdInInput stdInInput = new FitnessFunctionStdInInput().setGeneration(candidate.getGeneration())
                                                                                  .setCandidateVectorParamNames(candidate.getCandidateVectorParamNames())
                                                                                  .setCandidateVector(candidate.getCandidateVector())
                                                                                  .setParentsMetadata(candidate.getParentMetadata())
                                                                                  .setEliteMetadata(candidate.getParentsGenEliteMetadata())
                                                                                  .setSelectedEliteMetadata(candidate.getParentsGenSelectedEliteMetadata() == null ?
                                                                                                            null :
                                                                                                            new HashMap<>(candidate.getParentsGenSelectedEliteMetadata()));
            // The same bitwise NaN test as in calculateFitness, so an unscored candidate keeps the
            // NaN default.
            if (!candidate.getFitnessScore()
                          .equals(Double.NaN))
                stdInInput.setCandidateFormerScore(candidate.getFitnessScore());
            if (candidate.getMetadata() != null && !candidate.getMetadata()
                                                             .isEmpty())
                stdInInput.setCandidateFormerMetadata(candidate.getMetadata());
            return stdInInput;
        }


        public String toJson()
        {
            // TYPE false leaves json-io's class markers out, so the executable receives plain
            // JSON, and PRETTY_PRINT indents it.
            return JsonWriter.objectToJson(this, CollectionUtilz.createHashMap("TYPE", false,
                                                                               "PRETTY_PRINT", true));
        }
    }
}
