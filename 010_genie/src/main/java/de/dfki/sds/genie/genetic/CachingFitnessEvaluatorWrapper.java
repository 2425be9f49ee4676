/*
 * Wraps a Watchmaker fitness evaluator so that each candidate's score is looked up under a key
 * built from the candidate and chosen metadata attributes before the wrapped evaluator is asked.
 * Hits come either from JSON files in a result directory or from an in-memory map, which
 * setPersist can preload from that directory. Misses are computed, stored in whichever cache is in
 * use, written as JSON files when a directory is set, and optionally appended as a CSV row. The
 * setters return this and configure fields that getFitness reads on every call.
 */
package de.dfki.sds.genie.genetic;

import com.cedarsoftware.util.io.JsonObject;
import com.cedarsoftware.util.io.JsonReader;
import com.cedarsoftware.util.io.JsonWriter;

import de.dfki.inquisitor.collections.CollectionUtilz;
import de.dfki.inquisitor.collections.TwoValuesBox;
import de.dfki.inquisitor.file.FileUtilz;
import de.dfki.inquisitor.processes.StopWatch;
import de.dfki.inquisitor.text.StringUtils;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Stream;

import lombok.Data;
import lombok.experimental.Accessors;

import org.slf4j.LoggerFactory;
import org.uncommons.watchmaker.framework.FitnessEvaluator;

public class CachingFitnessEvaluatorWrapper implements FitnessEvaluator<CandidateVectorWithMetadata>
{
    /**
     * Lombok generates getters and setters, and chained accessors make each setter return the
     * entry, so an entry can be built in one expression. cacheJsonWrite serializes it with
     * fitness, vector and metadata.
     */
    @Data
    @Accessors(chain = true)
    public static class CacheEntry
    {
        double fitness = Double.MIN_VALUE;
        List<String> vector;
        HashMap<String, String> metadata;
    }
    
    /**
     * SimpleDateFormat is not thread-safe, and this instance is static and shared, so getFitness
     * formats only while holding a lock on it.
     */
    protected static final SimpleDateFormat m_dateFormat = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss.SSS");

    protected boolean m_bInterruptIfException = false;
    /**
     * Only together with a non-blank directory does this switch lookups to reading the candidate's
     * file on each call. The in-memory map is then neither preloaded nor filled.
     */
    protected boolean m_bReadFromPersistedData = false;
    /**
     * Keys are the sanitized lookup keys, which equal the file names written to the result
     * directory, so setPersist can load each file under its own name. A concurrent map lets calls
     * from several threads read and write it.
     */
    protected ConcurrentMap<String, CacheEntry> m_hsStringKeyCache = new ConcurrentHashMap<>();
    protected List<String> m_lCandidateParameterNames4Header = new LinkedList<>();
    protected StopWatch m_stopWatch = new StopWatch(CachingFitnessEvaluatorWrapper.class)
                                .setSliceAverage(true)
                                .setPrevix4report("Fitness calculation - ");

    protected String m_strDirPath2StoreResults = null;
    protected String m_strPath2Csv4Results = null;
    /**
     * These three sets choose which metadata attributes go into the lookup key, so candidates that
     * differ only in other attributes share one cache entry.
     */
    protected Set<String> m_sParentMetadataAtts4cacheLookup = new HashSet<>();
    protected Set<String> m_sEliteMetadataAtts4cacheLookup = new HashSet<>();
    protected Set<String> m_sSelectedEliteMetadataAtts4cacheLookup = new HashSet<>();
    
    protected FitnessEvaluator<CandidateVectorWithMetadata> m_wrappedFitnessEvaluator;

    public CachingFitnessEvaluatorWrapper(FitnessEvaluator<CandidateVectorWithMetadata> fitnessEvaluator2Wrap)
    {
        m_wrappedFitnessEvaluator = fitnessEvaluator2Wrap;
    }
    
    /**
     * Only fitness and metadata are restored and any stored vector is ignored. Fitness is read
     * through its string form, and every metadata value becomes a string via toString. The JSON
     * must hold "metadata" as an object, because forEach is called on it.
     */
    protected TwoValuesBox<Double, HashMap<String, String>> cacheJsonRead(String strJsonFromCacheFile)
    {
        JsonObject result = (JsonObject) JsonReader.jsonToJava(strJsonFromCacheFile);
        Double dFitness = Double.parseDouble(result.get("fitness").toString());
        
        HashMap<String, String> hsMetadata = new HashMap<>(); 
        JsonObject jsMetadata = (JsonObject)result.get("metadata");
        jsMetadata.forEach((key, val) -> hsMetadata.put(key.toString(), val.toString()));
        
        return new TwoValuesBox<>(dFitness, hsMetadata);
    }
    
    protected String cacheJsonWrite(CandidateVectorWithMetadata candidate, double fitness)
    {
        CacheEntry cacheEntry = new CacheEntry().setFitness(fitness)
                                                .setVector(candidate.getCandidateVector())
                                                .setMetadata(candidate.getMetadata());
        
        // TYPE false writes no type markers, so reading yields plain JsonObject maps rather than a
        // CacheEntry, which is why cacheJsonRead picks fields out by name.
        return JsonWriter.objectToJson(cacheEntry, CollectionUtilz.createHashMap("TYPE", false, "PRETTY_PRINT", true));
    }

    /**
     * In restore-only mode, which is the default, cached results are used only until the first
     * miss. After that, getFitness does no lookups and recomputes every candidate.
     */
    protected boolean m_bRestoreOnlyMode = true;
    protected boolean m_bFirstNonCacheLookupDone = false;
    
    @Override
    public double getFitness(CandidateVectorWithMetadata candidate, List<? extends CandidateVectorWithMetadata> population)
    {
        // Called once per evaluation, so the stopwatch's event count matches the estimate passed
        // to setPermutationCount.
        m_stopWatch.notifyEvent();
        
        try
        {
            Double dFitness = null;
            String strCacheLookupKey = candidate.generateCacheLookupKey(m_sParentMetadataAtts4cacheLookup, m_sEliteMetadataAtts4cacheLookup, m_sSelectedEliteMetadataAtts4cacheLookup);
            // Characters other than letters, digits, dot and hyphen become underscores, so "a b/c"
            // is stored as "a_b_c". Files and the in-memory map both use this name.
            String strCacheFileName = strCacheLookupKey.replaceAll("[^a-zA-Z0-9.-]", "_");
            
            // With candidates A cached, B uncached and C cached in restore-only mode, A returns
            // its cached score, B misses and sets the flag, and C skips this block and is
            // recomputed.
            if (!m_bRestoreOnlyMode || !m_bFirstNonCacheLookupDone)
            {
                // The file branch needs both the read flag and a directory. Otherwise the
                // in-memory map is consulted, which is also the map the store below fills under
                // the mirrored condition.
                if (m_bReadFromPersistedData  
                        && StringUtils.notNullOrWhitespace(m_strDirPath2StoreResults))
                {
                    Path pCacheFile4Candidate = Paths.get(m_strDirPath2StoreResults, strCacheFileName);
                    if (Files.exists(pCacheFile4Candidate))
                    {
                        TwoValuesBox<Double, HashMap<String, String>> fitness2Metadata = cacheJsonRead(new String(Files.readAllBytes(pCacheFile4Candidate)));
                        dFitness = fitness2Metadata.getFirst();
                        candidate.setMetadata(fitness2Metadata.getSecond());
                    }
                }
                else
                {
                    CacheEntry cacheEntry = m_hsStringKeyCache.get(strCacheFileName);
                    if (cacheEntry != null)
                    {
                        dFitness = cacheEntry.getFitness();
                        candidate.setMetadata(cacheEntry.getMetadata());
                    }
                }
            }

            if (dFitness != null)
            {
                // A hit also copies the cached metadata onto the candidate above, so callers see
                // the same metadata as when it was first computed.
                candidate.setFitnessScore(dFitness);
                if (!m_bRestoreOnlyMode)
                    return dFitness;
                if (m_bRestoreOnlyMode && !m_bFirstNonCacheLookupDone)
                    return dFitness;
            }
            else
            {
                // The flag is never cleared, so once any lookup misses it stays set for the
                // lifetime of this wrapper.
                m_bFirstNonCacheLookupDone = true;
            }

            long lStartTime = System.currentTimeMillis();
            dFitness = m_wrappedFitnessEvaluator.getFitness(candidate, population);
            long lCalcTime = System.currentTimeMillis() - lStartTime;

            // The put condition is the exact negation of the file-lookup condition, so results go
            // into the cache that the lookup will consult.
            if (!m_bReadFromPersistedData 
                    || StringUtils.nullOrWhitespace(m_strDirPath2StoreResults)) 
            {
                m_hsStringKeyCache.put(strCacheFileName, new CacheEntry().setFitness(dFitness).setMetadata(candidate.getMetadata()));
            }

            // create cache directory and persist the result
            if (StringUtils.notNullOrWhitespace(m_strDirPath2StoreResults))
            {
                Path cacheDir = Paths.get(m_strDirPath2StoreResults);
                // Files.createDirectory makes only the last path element, so the parent of the
                // result directory must already exist.
                if (!Files.exists(cacheDir))
                {
                    try
                    {
                        Files.createDirectory(cacheDir);
                    }
                    catch (FileAlreadyExistsException e)
                    {
                        // another evaluation created it in the meantime
                    }
                }
                
                Path pCacheFile4Candidate = Paths.get(m_strDirPath2StoreResults, strCacheFileName);
                // The file is named after the sanitized key and overwrites any earlier file for
                // the same key.
                Files.write(pCacheFile4Candidate, cacheJsonWrite(candidate, dFitness).getBytes());
            }

            if (StringUtils.notNullOrWhitespace(m_strPath2Csv4Results))
            {
                StringBuilder strbCsvLine = new StringBuilder();
                // Commas inside vector entries are escaped as "\," so they are not read as column
                // separators. For a vector of "1" and "a,b", with calcTime 42 and fitness 0.5, the
                // row is 1,a\,b,<time>,42,0.5,{metadata}.
                for (Object strVectorEntry : candidate.getCandidateVector())
                    strbCsvLine.append(strVectorEntry.toString().replace(",", "\\,")).append(",");
                
                synchronized (m_dateFormat)
                {
                    strbCsvLine.append(m_dateFormat.format(new Timestamp(System.currentTimeMillis()))).append(",");
                }
                strbCsvLine.append(lCalcTime).append(",");
                strbCsvLine.append(dFitness).append(",");
                // Newlines in the metadata become spaces so that each evaluation stays on one CSV
                // line.
                strbCsvLine.append(candidate.getMetadata().toString().replace('\n', ' ').replace(",", "\\,"));
                strbCsvLine.append("\n");
                FileUtilz.append2File(strbCsvLine.toString(), m_strPath2Csv4Results, "UTF-8");
            }
            
            return dFitness;
        }
        catch (Exception e)
        {
            // Rethrowing aborts the run. The other branch hands back the score the wrapped
            // evaluator's orientation treats as worst, and skips the caching and writing steps.
            if (m_bInterruptIfException)
            {
                LoggerFactory.getLogger(CachingFitnessEvaluatorWrapper.class).error("Error during fitness calculation", e);
                throw new RuntimeException(e);
            }
            else
            {
                // For a natural evaluator, where higher fitness is better, Double.MIN_VALUE is
                // returned; otherwise Double.MAX_VALUE.
                String strWorstScore = isNatural() ? "Double.MIN_VALUE" : "Double.MAX_VALUE";
                LoggerFactory.getLogger(CachingFitnessEvaluatorWrapper.class).error("Error during fitness calculation. Will return worst fitness score" +
                                                    " (" + strWorstScore + ") to ignore candidate vector for now, but did not persist", e);
                return isNatural() ? Double.MIN_VALUE : Double.MAX_VALUE;
            }
        }
    }


    @Override
    public boolean isNatural()
    {
        return m_wrappedFitnessEvaluator.isNatural();
    }

    public CachingFitnessEvaluatorWrapper resetStopwatch()
    {
        m_stopWatch.reset();
        return this;
    }
    
    /**
     * Call this before evaluation starts, since getFitness appends to the path stored here. An
     * existing file is kept as it is, so later rows are appended below its old header.
     */
    public CachingFitnessEvaluatorWrapper setCreateCsv4Results(String path2csv, List<String> candidateParameterNames4Header)
    {
        try
        {
            m_strPath2Csv4Results = path2csv;
            m_lCandidateParameterNames4Header = candidateParameterNames4Header;
            if (StringUtils.nullOrWhitespace(m_strPath2Csv4Results)) return this;
            
            Path pPath2csv = Paths.get(path2csv);
            if (Files.exists(pPath2csv)) return this;
            Path pParentDir = pPath2csv.getParent();
            // Only one missing directory level is created here, as with the result directory.
            if (pParentDir != null && !Files.exists(pParentDir))
                Files.createDirectory(pParentDir);
            
            StringBuilder strbHeader = new StringBuilder();
            
            // Each parameter name is followed by a comma, so for the names x and y the header is
            // "x,y,time,calcTime,fitness,metadata". A null list gives a single "candidate" column
            // instead.
            if (candidateParameterNames4Header != null)
                for (String strParamName : candidateParameterNames4Header)
                    strbHeader.append(strParamName).append(",");
            else
                strbHeader.append("candidate,");
            strbHeader.append("time,calcTime,fitness,metadata\n");
            
            FileUtilz.string2File(strbHeader.toString(), path2csv);
            return this;
        }
        catch (Exception e)
        {
            // Any failure while creating the directory or header is rethrown unchecked, so a bad
            // CSV path stops configuration immediately.
            throw new RuntimeException(e);
        }
    }

    public CachingFitnessEvaluatorWrapper setInterruptIfException(boolean interruptIfException)
    {
        m_bInterruptIfException = interruptIfException;
        return this;
    }

    public CachingFitnessEvaluatorWrapper setLogMessageString(String string4log)
    {
        // For the argument "run1" the report prefix becomes "Fitness calculation run1- ".
        m_stopWatch.setPrevix4report("Fitness calculation " + string4log + "- ");
        return this;
    }

    /**
     * Determines what metadata is taken into consideration for cache lookup.
     * 
     * @param parentMetadataAtts
     *          parent metadata attributes used for the cache lookup key
     * @param eliteMetadataAtts
     *          elite metadata attributes used for the cache lookup key
     * @param selectedEliteMetadataAtts4cacheLookup 
     *          selected elite metadata attributes used for the cache lookup key
     * @return self-reference
     */
    public CachingFitnessEvaluatorWrapper setMetadataAtts4cacheLookup(Collection<String> parentMetadataAtts, Collection<String> eliteMetadataAtts,
                                                              Collection<String> selectedEliteMetadataAtts4cacheLookup)
    {
        // Each set is cleared before filling, so a call replaces earlier attributes rather than
        // adding to them. addAll fails on a null collection, so pass empty collections to use no
        // attributes.
        m_sParentMetadataAtts4cacheLookup.clear();
        m_sParentMetadataAtts4cacheLookup.addAll(parentMetadataAtts);
        m_sEliteMetadataAtts4cacheLookup.clear();
        m_sEliteMetadataAtts4cacheLookup.addAll(eliteMetadataAtts);
        m_sSelectedEliteMetadataAtts4cacheLookup.clear();
        m_sSelectedEliteMetadataAtts4cacheLookup.addAll(selectedEliteMetadataAtts4cacheLookup);
        return this;
    }
    
    public CachingFitnessEvaluatorWrapper setPermutationCount(long lPermutationCount)
    {
        // Forwarded to the stopwatch as the expected number of evaluations, since getFitness
        // notifies it once per candidate.
        m_stopWatch.setEstimatedEventCount(lPermutationCount);
        return this;
    }

    public CachingFitnessEvaluatorWrapper setPersist(String directoryPath2StoreResults, boolean bReadFromPersistedData, boolean bRestoreOnlyMode)
    {
        m_strDirPath2StoreResults = directoryPath2StoreResults;
        m_bReadFromPersistedData = bReadFromPersistedData;
        m_bRestoreOnlyMode = bRestoreOnlyMode;
        
        // With no directory nothing is persisted or preloaded, and only the in-memory map is used.
        if (StringUtils.nullOrWhitespace(directoryPath2StoreResults)) return this;
        // In read-from-files mode getFitness reads each candidate's file on demand, so preloading
        // the map would go unused.
        if (bReadFromPersistedData) return this;
        
        try
        {
            Path pCacheDir = Paths.get(directoryPath2StoreResults);
    
            // cache content
            try (Stream<Path> sCacheFiles = Files.list(pCacheDir)) {
            // Subdirectories are skipped. Every regular file is taken as a cache entry keyed by
            // its file name, matching the sanitized keys getFitness builds.
            sCacheFiles.filter(file -> Files.isRegularFile(file)).forEach(pCacheFile -> {

                try
                {
                    String strKey = pCacheFile.getFileName().toString();
                    TwoValuesBox<Double, HashMap<String, String>> fitness2Metadata = cacheJsonRead(new String(Files.readAllBytes(pCacheFile)));
                    m_hsStringKeyCache.put(strKey, new CacheEntry().setFitness(fitness2Metadata.getFirst())
                                                                   .setMetadata(fitness2Metadata.getSecond()));
                }
                catch (IOException e)
                {
                    // A file that cannot be read is logged and skipped, so the rest of the
                    // directory still loads.
                    LoggerFactory.getLogger(CachingFitnessEvaluatorWrapper.class).error("Error", e);
                }
            });  
            }
        }
        catch (IOException e)
        {
            // This includes a missing directory, since Files.list throws for it. The map then
            // stays as it was and evaluation proceeds without preloaded results.
            LoggerFactory.getLogger(CachingFitnessEvaluatorWrapper.class).error("Error", e);
        }
        
        return this;
    }
}
