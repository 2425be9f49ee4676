/*
 * Maps sentences to embedding vectors, one vector per configured target index attribute, using
 * three kinds of backend: TensorFlow models loaded through DJL from a URL, remote HTTP embedding
 * services, and word2vec models read from disk or trained from a text corpus. A static initializer
 * loads the native TensorFlow libraries once per class load, and the constructor builds all
 * backends from the configuration sections. The createEmbeddings methods check an LRU cache keyed
 * by sentence, ask every backend for the sentences that are not cached, and cache the merged
 * per-sentence maps. DJL predictors are shared across instances through static maps keyed by model
 * URL, and close() closes this instance's predictors and removes them from that shared map.
 */
package de.dfki.sds.lodex.embeddings;

import ai.djl.Application;
import ai.djl.engine.Engine;
import ai.djl.inference.Predictor;
import ai.djl.ndarray.NDArray;
import ai.djl.ndarray.NDArrays;
import ai.djl.ndarray.NDList;
import ai.djl.ndarray.NDManager;
import ai.djl.repository.zoo.Criteria;
import ai.djl.repository.zoo.ZooModel;
import ai.djl.training.util.ProgressBar;
import ai.djl.translate.NoBatchifyTranslator;
import ai.djl.translate.TranslatorContext;
import ai.djl.util.Utils;

import com.cedarsoftware.util.io.JsonWriter;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.primitives.Floats;
import com.igormaznitsa.jbbp.JBBPParser;
import com.igormaznitsa.jbbp.model.JBBPFieldArrayFloat;
import com.igormaznitsa.jbbp.model.JBBPFieldStruct;
import com.medallia.word2vec.Searcher;
import com.medallia.word2vec.Word2VecModel;
import com.medallia.word2vec.Word2VecTrainerBuilder;
import com.medallia.word2vec.neuralnetwork.NeuralNetworkType;
import com.medallia.word2vec.thrift.Word2VecModelThrift;
import com.medallia.word2vec.util.Format;

import de.dfki.inquisitor.cache.LRUCache;
import de.dfki.inquisitor.collections.CollectionUtilz;
import de.dfki.inquisitor.collections.MultiValueConfiguration;
import de.dfki.inquisitor.file.FileUtilz;
import de.dfki.inquisitor.processes.StopWatch;
import de.dfki.inquisitor.streams.StreamUtilz;
import de.dfki.inquisitor.text.Stopwords;
import de.dfki.inquisitor.text.StringUtils;
import de.dfki.sds.lodex.GlobalConstants;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.hc.client5.http.fluent.Request;
import org.apache.hc.core5.http.message.BasicNameValuePair;
import org.apache.http.client.utils.URIBuilder;
import org.slf4j.LoggerFactory;
import org.tensorflow.TensorFlow;

/**
 * Provides the possibility to use Djl models which were integrated as tensorflow modules (embedding in djl terminology)
 * either as http services or directly through tensorflow-java.
 */
public class Embeddings implements AutoCloseable
{

   /**
    * Runs once when the class is loaded. It initializes the globals, forces DJL to load its
    * TensorFlow engine, and then loads extra native libraries from the "tensorflowLibs" directory.
    * Any exception only logs a warning, so the HTTP and word2vec backends still work when
    * TensorFlow cannot load.
    */
   static
   {
      GlobalConstants.globalInit();
      try
      {
         //make sure the inbuilt tf lib can load itself into memory
         Engine.getEngine("TensorFlow");
         String strTfVersion = TensorFlow.version();
         LoggerFactory.getLogger(Embeddings.class.getName()).info(String.format("Tensorflow version used by DJL: %s", strTfVersion));
         LoggerFactory.getLogger(Embeddings.class.getName()).info("Specify an own Tensorflow installation by setting TENSORFLOW_LIBRARY_PATH as environment variable or system property, " +
               "which should point to the right '" +
               "libjnitensorflow.so" +
               "'. Current value: %s.".formatted(Utils.getEnvOrSystemProperty("TENSORFLOW_LIBRARY_PATH")));

         // The directory is resolved relative to the base directory by FileUtilz.addBaseDir, so
         // the working setup decides where libraries are searched.
         String strTEnsorflowLibsDir = FileUtilz.addBaseDir("tensorflowLibs");
         LoggerFactory.getLogger(Embeddings.class.getName()).info(String.format("Will load additional Tensorflow libraries under '%s'", strTEnsorflowLibsDir));
         // Collects every file below the directory recursively. It skips text files and any path
         // containing "/ignore_", so a library can be disabled by renaming it or its folder.
         List<String> lLibFiles = FileUtilz.getAllDirsAndFiles(new File(strTEnsorflowLibsDir)).stream()
               .filter(File::isFile)
               .filter(file -> !file.getName().endsWith(".txt"))
               .map(File::getAbsolutePath)
               .filter(strPath -> !strPath.contains("/ignore_")) //mechanism to provide not needed libs without removing them from folder
               .toList();
         // Versioned libraries sit in a directory named after the exact running TensorFlow version
         // followed by an underscore, such as ".../V_gpu/lib.so" when the version string is V.
         List<String> lLibFiles4TFVersion = lLibFiles.stream()
               .filter(strPath -> strPath.contains("/" + strTfVersion + "_"))
               .toList();
         // Unversioned libraries are paths with no directory segment made of digits and dots
         // followed by an underscore. This regex also rejects libraries built for other TensorFlow
         // versions, so those end up in neither list.
         List<String> lLibFilesNoVersion = lLibFiles.stream()
               .filter(strPath -> !strPath.matches(".+/[\\d\\.]+_.+/.+"))
               .toList();
         List<String> lLibFilesCleaned = lLibFilesNoVersion.stream()
               .filter(strPath -> {
                  // Strips the version prefix from each versioned path and keeps its directory.
                  // For example, ".../libs/V_cpu/a.so" becomes the prefix ".../libs/cpu/", so any
                  // unversioned library under ".../libs/cpu/" is dropped in favour of the
                  // versioned one.
                  for (String strVersionFile : lLibFiles4TFVersion)
                  {
                     //skip unversioned libs whose directory has a counterpart for the current Tensorflow version
                     String strPrefix = strVersionFile.replaceAll("/" + Pattern.quote(strTfVersion) + "_", "/");
                     strPrefix = strPrefix.substring(0, strPrefix.lastIndexOf('/') + 1);
                     if (strPath.startsWith(strPrefix))
                     {
                        return false;
                     }
                  }
                  return true;
               })
               .toList();
         //merge
         List<String> lAllLibs = Stream.concat(lLibFiles4TFVersion.stream(), lLibFilesCleaned.stream()).toList();

         int i = 0;
         for (String strLib : lAllLibs)
         {
            LoggerFactory.getLogger(Embeddings.class.getName()).info(String.format("Will load '%s'", strLib));
            TensorFlow.loadLibrary(strLib);
            i++;
         }
         LoggerFactory.getLogger(Embeddings.class.getName()).info("..loaded %s libraries".formatted(i));
      } catch (Exception e)
      {
         //not a big problem
         LoggerFactory.getLogger(Embeddings.class.getName()).warn("Couldn't load Djl Tensorflow libraries. This is only relevant if you use them.", e);
      }

   }


   /**
    * Benchmark entry point: args[0] is the loop count and args[1] is the path to the embeddings
    * configuration. It prints one embedding, times iCount single calls, and then times one batch
    * call.
    */
   public static void main(String[] args) throws Exception
   {
      if (args.length != 2)
      {
         throw new IllegalStateException("Specify the number of loops and the path to the embeddings.conf file as app arguments.");
      }
      String strSentence = "Das ist das Haus vom Nikolaus. Lügen haben kurze Beine aber lange Nasen.";
      LoggerFactory.getLogger(Embeddings.class.getName())
            .info("Will test single vrs batch embedding with count '%s' and embeddings.conf '%s'".formatted(args[0], args[1]));
      int iCount = Integer.parseInt(args[0]);
      try (Embeddings embeddings = new Embeddings(new MultiValueConfiguration().fromFile(args[1])))
      {
         HashMap<String, List<Float>> embedding = embeddings.createEmbeddings(strSentence);
         System.out.println(embedding);

         StopWatch stopWatch = new StopWatch().setEstimatedEventCount(iCount)
               .setPrevix4report("Loop with %s single createEmbeddings invocations: ".formatted(iCount));
         // Each sentence gets the loop index appended, so every call misses the cache and really
         // runs the backends.
         for (int i = 0; i < iCount; i++)
         {
            embeddings.createEmbeddings(strSentence + i);
            stopWatch.notifyEvent();
         }
         stopWatch.logReport();

         LinkedHashSet<String> lhsSentences = new LinkedHashSet<>();
         for (int i = 0; i < iCount; i++)
         {
            // The "_noCache" suffix keeps these sentences distinct from those the single-call loop
            // already cached, so the batch path computes all of them.
            lhsSentences.add(strSentence + i+"_noCache");
         }

         stopWatch = new StopWatch().setEstimatedEventCount(iCount)
               .setPrevix4report("Batch processing with batch size %s: ".formatted(iCount));
         embeddings.createEmbeddings(lhsSentences);
         stopWatch.logReport();
      }
   }

   /**
    * Returns null if models already exists and overwrite = false
    */
   public static Searcher trainWord2VecModel(boolean overwrite, MultiValueConfiguration config) throws Exception
   {
      // Each training parameter falls back to a default when it is missing from the section. Only
      // modelFilePath and textFilesCorpusPath are required, because both are read with
      // getUniqueAsString.
      int iMinVocabFrequency = config.getFirstAsInteger("minVocabFrequency", 5);
      int iWindowSize = config.getFirstAsInteger("windowSize", 7);
      String strNeuralNetworkType = config.getFirstAsString("neuralNetworkType", "SKIP_GRAM");
      int iLayerSize = config.getFirstAsInteger("layerSize", 200);
      int iNegativeSamples = config.getFirstAsInteger("negativeSamples", 0);
      float fDownSamplingRate = config.getFirstAsFloat("downSamplingRate", 1e-3f);
      int iNumIterations = config.getFirstAsInteger("numIterations", 5);
      boolean bHierarchicalSoftmax = config.getFirstAsBoolean("hierarchicalSoftmax", true);
      String strPath4Model = config.getUniqueAsString("modelFilePath");
      Path pPath4Model = Path.of(strPath4Model);

      // Without overwrite, an existing model file stops training and the method returns null.
      // Callers must handle that null, or check that the file does not exist first, as init does.
      if (!overwrite && Files.exists(pPath4Model))
      {
         LoggerFactory.getLogger(MedalliaWord2Vec.class.getName())
               .info("Model '{}' already trained. Use overwrite=true in order to train again with these parameters", strPath4Model);
         return null;
      }

      LoggerFactory.getLogger(MedalliaWord2Vec.class.getName())
            .info("Train model '{}'", strPath4Model);

      //result would be a list of hits, which themselves are represented by list of sentences, which are represented as list of tokens
      ArrayList<File> lAllDirsAndFiles = FileUtilz.getAllDirsAndFiles(new File(config.getUniqueAsString("textFilesCorpusPath")));
      // The trainer iterates the sentences more than once, so every iterator() call streams the
      // files anew.
      Iterable<List<String>> itSentences = () -> lAllDirsAndFiles.stream()
            .filter(File::isFile)
            .map(file -> {
               // Each file is split into sentences at every '.', '!' or '?', so abbreviations and
               // decimal points also end a sentence.
               String strFileContent = FileUtilz.file2String(file.getAbsolutePath());
               return new LinkedList<>(Arrays.asList(strFileContent.split("[.!?]")));
            })
            .flatMap(Collection::stream)
            .map(Embeddings::tokenizeAndNormalizeText)
            .filter(lSentenceTokenized -> lSentenceTokenized.size() != 0)
            .iterator();

      StopWatch stopWatch = new StopWatch(Embeddings.class)
            .setEstimatedEventCount(100)
            .setPrevix4report("Trained model '" + strPath4Model + "': ");
      // The type name is trimmed and upper-cased, so "skip_gram" works as well. An unknown name
      // makes valueOf throw an IllegalArgumentException before training starts.
      NeuralNetworkType neuralNetworkType = NeuralNetworkType.valueOf(strNeuralNetworkType.trim().toUpperCase());
      // Training uses half of the available processors, but never fewer than one thread.
      Word2VecTrainerBuilder modelBuilder = Word2VecModel.trainer()
            .setMinVocabFrequency(iMinVocabFrequency)
            .useNumThreads(Math.max(1, Runtime.getRuntime().availableProcessors() / 2))
            .setWindowSize(iWindowSize)
            .type(neuralNetworkType)
            .setLayerSize(iLayerSize)
            .useNegativeSamples(iNegativeSamples)
            .setDownSamplingRate(fDownSamplingRate)
            .setNumIterations(iNumIterations)
            .setListener(new Word2VecTrainerBuilder.TrainingProgressListener()
            {

               // Remembers the last percentage logged, across all stages, so that repeated
               // callbacks with the same rounded value log only once.
               long m_lastShown = 0;

               @Override
               public void update(final Stage stage, final double progress)
               {
                  // Progress from 0 to 1 becomes a percentage plus one, and only multiples of 5
                  // are logged. For example, 0.24 rounds to 25 and is logged, while a following
                  // 0.241 also rounds to 25 and is skipped.
                  long lRounded = Math.round((progress * 100) + 1);
                  if (lRounded % 5 != 0)
                  {
                     return;
                  }
                  if (m_lastShown == lRounded)
                  {
                     return;
                  }
                  m_lastShown = lRounded;

                  LoggerFactory.getLogger(MedalliaWord2Vec.class.getName())
                        .info(String.format("%s is %.0f%% complete", Format.formatEnum(stage), (float) lRounded));
               }
            });
      // Hierarchical softmax is switched on only when the flag is true, which is the default.
      if (bHierarchicalSoftmax)
      {
         modelBuilder.useHierarchicalSoftmax();
      }
      Word2VecModel model = modelBuilder.train(itSentences);

      stopWatch.logReport();

      // The old file is deleted before the model is written as JSON through Gson in its thrift
      // form. init reads this format back with file2ObjectGSon.
      Files.deleteIfExists(pPath4Model);
      FileUtilz.object2FileGSon(model.toThrift(), strPath4Model);

      return model.forSearch();
   }

   //splits into lower-cased tokens, dropping pure numbers, mixed digit/letter terms and stopwords
   protected static List<String> tokenizeAndNormalizeText(String rawText)
   {
      // Removes HTML non-breaking-space entities before splitting.
      rawText = rawText.replaceAll("&nbsp;", "");
      //make compound terms one-word
      rawText = rawText.replaceAll("\\s*-\\s*", "-");

      // Splits on every character other than ASCII letters, digits, underscore, hyphen, German
      // umlauts and ß. For example, "Lügen - haben 3D" first becomes "Lügen-haben 3D" and then
      // splits into "Lügen-haben" and "3D".
      List<String> lTokenized = Arrays.asList(rawText.split("[^a-zA-Z_0-9äöüÄÖÜß-]+"));
      // After lower-casing, this drops pure numbers and tokens with digits only at one end, such
      // as "3d" or "abc12". It also drops tokens that begin or end with a run of hyphens, leading
      // empty strings from split, and German or English stopwords. The result is a mutable list.
      lTokenized = lTokenized.stream()
            .map(String::toLowerCase)
            .filter(term -> !term.matches("\\d+"))
            .filter(term -> !term.matches("\\d+\\D+"))
            .filter(term -> !term.matches("\\D+\\d+"))
            .filter(term -> !term.matches("(?U)\\w+\\W+"))
            .filter(term -> !term.matches("(?U)\\W+\\w+"))
            .filter(term -> !StringUtils.nullOrWhitespace(term))
            .filter(term -> !Stopwords.de_huge.contains(term))
            .filter(term -> !Stopwords.en_big.contains(term))
            .collect(Collectors.toList());
      return lTokenized;
   }

   /**
    * Static, so every instance that configures the same model URL reuses one loaded predictor
    * instead of loading the model again.
    */
   private static HashMap<String, Predictor<String[], float[][]>> hsTfModelUrl2Predictor = new HashMap<>();
   /**
    * Model URL to the local model path, used only for logging.
    */
   private static HashMap<String, String> hsTfModelUrl2HdPath = new HashMap<>();

   protected MultiValueConfiguration m_embeddingsConfig;

   /**
    * Target index attribute to TensorFlow predictor. The predictor may be the same object held by
    * other instances through the static map.
    */
   protected HashMap<String, Predictor<String[], float[][]>> m_hsIndexAttName2TfModel = new HashMap<>();

   protected HashMap<String, EmbeddingService> m_hsIndexAttName2EmbeddingService = new HashMap<>();

   protected HashMap<String, MedalliaWord2Vec> m_hsIndexAttName2MedalliaWord2vec = new HashMap<>();

   /**
    * Caches up to 10000 sentences. The key is the exact sentence string, and the value maps each
    * attribute to its vector from every backend.
    */
   private LRUCache<String, HashMap<String, List<Float>>> m_cache = new LRUCache<>(10000);

   /**
    * Loads every configured backend eagerly, which may download TensorFlow models or train
    * word2vec models before the constructor returns.
    */
   public Embeddings(MultiValueConfiguration embeddingsConfig)
   {
      m_embeddingsConfig = embeddingsConfig;
      init();
   }

   @Override
   public void close() throws Exception
   {
      // Closes this instance's predictors and then removes them from the static map, so a later
      // instance with the same URL loads the model again instead of getting a closed predictor.
      m_hsIndexAttName2TfModel.values().forEach(Predictor::close);
      hsTfModelUrl2Predictor.values().removeAll(m_hsIndexAttName2TfModel.values());
   }

   /**
    * Returns attribute to vector for one sentence. On a cache hit no backend is called.
    */
   public HashMap<String, List<Float>> createEmbeddings(String sentence)
   {
      HashMap<String, List<Float>> hsCachedResults = m_cache.get(sentence);
      if (hsCachedResults != null)
      {
         return hsCachedResults;
      }

      HashMap<String, List<Float>> hsResults = new HashMap<>();
      // The predictor takes a batch array, so the sentence is wrapped as a batch of one and row 0
      // of the result is its vector.
      String[] straSentences = {sentence};
      m_hsIndexAttName2TfModel
            .forEach(StreamUtilz.Rethrow.wrapBiConsumer((attName, predictor) -> {
               hsResults.put(attName, Floats.asList(predictor.predict(straSentences)[0]));
            }));
      // All backends write into the same map in the order TensorFlow, word2vec, HTTP. If two
      // backends use the same attribute name, the later one wins here.
      m_hsIndexAttName2MedalliaWord2vec.forEach((attName, word2vec) -> {
         hsResults.put(attName, word2vec.createEmbeddings(sentence));
      });
      m_hsIndexAttName2EmbeddingService.forEach((attName, service) -> {
         // The HTTP service is called with a one-element list, and its first vector is the result.
         hsResults.put(attName, service.createEmbeddings(List.of(sentence)).get(0));
      });
      m_cache.put(sentence, hsResults);
      return hsResults;
   }

   /**
    * The set removes duplicate sentences and keeps their order. The list result is matched back to
    * sentences by index, so the returned map iterates in input order.
    */
   public LinkedHashMap<String, HashMap<String, List<Float>>> createEmbeddings(LinkedHashSet<String> sentences)
   {
      ArrayList<String> lSentences = new ArrayList<>(sentences);
      List<HashMap<String, List<Float>>> embeddings = createEmbeddings(lSentences);
      LinkedHashMap<String, HashMap<String, List<Float>>> hsSentence2Embedding = new LinkedHashMap<>(sentences.size());
      for (int i = 0; i < lSentences.size(); i++)
      {
         hsSentence2Embedding.put(lSentences.get(i), embeddings.get(i));
      }
      return hsSentence2Embedding;
   }

   public List<HashMap<String, List<Float>>> createEmbeddings(List<String> sentences)
   {
      // The code relies on every slot starting as null, because a null slot is what marks a
      // sentence that was not cached.
      List<HashMap<String, List<Float>>> lResults = CollectionUtilz.createSizedArrayList(sentences.size());
      // A copy from which cached sentences are removed. What remains are the uncached sentences in
      // their original order, and that order is the batch order sent to the backends.
      LinkedList<String> lSentencesNotCached = new LinkedList<>(sentences);
      Iterator<String> itSentences = lSentencesNotCached.iterator();
      // Tracks the position in the original list, which advances for every sentence, cached or
      // not.
      int i = 0;
      while (itSentences.hasNext())
      {
         String strSentence = itSentences.next();
         HashMap<String, List<Float>> hsCachedResults = m_cache.get(strSentence);
         if (hsCachedResults != null)
         {
            lResults.set(i, hsCachedResults);
            itSentences.remove();
         }
         i++;
      }
      // Also covers an empty input, which returns an empty list without calling any backend.
      if (lSentencesNotCached.size() == 0)
      {
         return lResults;
      }

      String[] straSentencesNotCached = lSentencesNotCached.toArray(new String[0]);
      HashMap<String, HashMap<String, List<Float>>> hsNewResults = new HashMap<>();
      m_hsIndexAttName2TfModel
            .forEach(StreamUtilz.Rethrow.wrapBiConsumer((attName, predictor) -> {
               // One predict call for all uncached sentences. Row k belongs to the k-th uncached
               // sentence.
               float[][] faVectors = predictor.predict(straSentencesNotCached);
               int iVectorsIndex = 0;
               // Walks the final slots in order and gives the next vector to each slot that lacks
               // this attribute. For [A, B, C] with B cached, the uncached batch is [A, C], so
               // slots 0 and 2 get rows 0 and 1 and cached slot 1 is skipped.
               for (int iFinalResultsIndex = 0; iFinalResultsIndex < lResults.size(); iFinalResultsIndex++)
               {
                  // The first backend to reach an empty slot creates its map. Later backends find
                  // the map already there and only add their own attribute.
                  if (lResults.get(iFinalResultsIndex) == null)
                  {
                     HashMap<String, List<Float>> hsEmbeddings = new HashMap<>();
                     lResults.set(iFinalResultsIndex, hsEmbeddings);
                     // The map is collected here and cached only after all backends have filled
                     // the same map object in this call.
                     hsNewResults.put(lSentencesNotCached.get(iVectorsIndex), hsEmbeddings);
                  }
                  if (lResults.get(iFinalResultsIndex).get(attName) == null)
                  {
                     lResults.get(iFinalResultsIndex).put(attName, Floats.asList(faVectors[iVectorsIndex++]));
                  }
               }
            }));
      // Word2vec has no batch call, so each uncached sentence is embedded on its own, using the
      // same slot walk as above.
      m_hsIndexAttName2MedalliaWord2vec.forEach((attName, word2vec) -> {
         int iVectorsIndex = 0;
         for (int iFinalResultsIndex = 0; iFinalResultsIndex < lResults.size(); iFinalResultsIndex++)
         {
            if (lResults.get(iFinalResultsIndex) == null)
            {
               HashMap<String, List<Float>> hsEmbeddings = new HashMap<>();
               lResults.set(iFinalResultsIndex, hsEmbeddings);
               hsNewResults.put(lSentencesNotCached.get(iVectorsIndex), hsEmbeddings);
            }
            if (lResults.get(iFinalResultsIndex).get(attName) == null)
            {
               lResults.get(iFinalResultsIndex).put(attName, word2vec.createEmbeddings(straSentencesNotCached[iVectorsIndex++]));
            }
         }
      });
      m_hsIndexAttName2EmbeddingService.forEach((attName, service) -> {
         // One HTTP request for all uncached sentences. The returned list must be in the same
         // order as the batch.
         List<List<Float>> lEmbeddings = service.createEmbeddings(lSentencesNotCached);
         int iVectorsIndex = 0;
         for (int iFinalResultsIndex = 0; iFinalResultsIndex < lResults.size(); iFinalResultsIndex++)
         {
            if (lResults.get(iFinalResultsIndex) == null)
            {
               HashMap<String, List<Float>> hsEmbeddings = new HashMap<>();
               lResults.set(iFinalResultsIndex, hsEmbeddings);
               hsNewResults.put(lSentencesNotCached.get(iVectorsIndex), hsEmbeddings);
            }
            if (lResults.get(iFinalResultsIndex).get(attName) == null)
            {
               lResults.get(iFinalResultsIndex).put(attName, lEmbeddings.get(iVectorsIndex++));
            }
         }
      });
      // Caching happens only after every backend has filled the maps, so the cache never holds a
      // map with attributes missing.
      hsNewResults.forEach(m_cache::put);
      return lResults;
   }

   public MultiValueConfiguration getConfig()
   {
      return m_embeddingsConfig;
   }

   /**
    * Reads three repeatable configuration sections: "tensorflowHubModel", "embeddingHttpService"
    * and "word2vecMedallia". Each section names the targetIndexAttribute that its vectors are
    * stored under.
    */
   protected void init()
   {
      StopWatch stopWatch = new StopWatch(getClass())
            .setPrevix4report("..finished loading text embedding models.");
      Collection<MultiValueConfiguration> cHubModelConfigs = m_embeddingsConfig.getAllAsConfiguration("tensorflowHubModel");
      for (MultiValueConfiguration hubModelConfig : cHubModelConfigs)
      {
         try
         {
            String strTargetIndexAttribute = hubModelConfig.getUniqueAsString("targetIndexAttribute");
            String strModelUrl = hubModelConfig.getUniqueAsString("url");

            // Reuses a predictor that any instance has already loaded for this URL.
            Predictor<String[], float[][]> predictor = hsTfModelUrl2Predictor.get(strModelUrl);
            if (predictor == null)
            {
               // Requests a text-embedding model on the TensorFlow engine. The
               // String2EmbeddingsTranslator below turns a sentence array into a float matrix.
               Criteria<String[], float[][]> criteria =
                     Criteria.builder()
                           .optApplication(Application.NLP.TEXT_EMBEDDING)
                           .setTypes(String[].class, float[][].class)
                           .optModelUrls(strModelUrl)
                           .optTranslator(new String2EmbeddingsTranslator())
                           .optEngine("TensorFlow")
                           .optProgress(new ProgressBar())
                           .build();

               ZooModel<String[], float[][]> model = null;
               LoggerFactory.getLogger(Embeddings.class.getName()).info(String.format("Load model for '%s' embeddings under %s", strTargetIndexAttribute, strModelUrl));
               // loadModel may download the model, and the progress bar reports that download.
               model = criteria.loadModel();
               //note, predictor is not thread-safe, so use it carfully in multithreading scenario!!
               predictor = model.newPredictor();

               hsTfModelUrl2Predictor.put(strModelUrl, predictor);
               hsTfModelUrl2HdPath.put(strModelUrl, model.getModelPath().toAbsolutePath().toString());
            }
            m_hsIndexAttName2TfModel.put(strTargetIndexAttribute, predictor);
            LoggerFactory.getLogger(Embeddings.class.getName()).info(String.format("..finished loading model for '%s', stored under '%s'", strTargetIndexAttribute, hsTfModelUrl2HdPath.get(strModelUrl)));
         } catch (Exception e)
         {
            // A TensorFlow model that fails to load aborts construction, whereas word2vec failures
            // below are only logged.
            throw new RuntimeException(e);
         }
      }

      Collection<MultiValueConfiguration> cHttpServiceConfigs = m_embeddingsConfig.getAllAsConfiguration("embeddingHttpService");
      for (MultiValueConfiguration httpServiceConfig : cHttpServiceConfigs)
      {
         String strTargetIndexAttribute = httpServiceConfig.getUniqueAsString("targetIndexAttribute");
         EmbeddingService service = new EmbeddingService();
         service.setUrl(httpServiceConfig.getUniqueAsString("url"));
         service.setParam4inputText(httpServiceConfig.getUniqueAsString("param4inputText"));
         service.setHttpCallType(httpServiceConfig.getUniqueAsString("httpCallType"));
         //add non-reserved params as params to request
         httpServiceConfig.entryList().forEach((key2Val) -> {
            if ("targetIndexAttribute".equals(key2Val.getKey())
                  || "url".equals(key2Val.getKey())
                  || "param4inputText".equals(key2Val.getKey())
                  || "httpCallType".equals(key2Val.getKey()))
            {
               return;
            }
            service.addRequestParam(key2Val.getKey(), key2Val.getValue().getAsString());
         });
         m_hsIndexAttName2EmbeddingService.put(strTargetIndexAttribute, service);
      }

      Collection<MultiValueConfiguration> cMedalliaConfigs = m_embeddingsConfig.getAllAsConfiguration("word2vecMedallia");
      for (MultiValueConfiguration medalliaConfig : cMedalliaConfigs)
      {
         String strTargetIndexAttribute = medalliaConfig.getUniqueAsString("targetIndexAttribute");
         String strModelPath = medalliaConfig.getUniqueAsString("modelFilePath");
         Searcher word2Vec;
         try
         {
            // A missing model file triggers training from this same section. Because the file is
            // absent, trainWord2VecModel does not take its early null return here.
            if (!Files.exists(Path.of(strModelPath)))
            {
               word2Vec = Embeddings.trainWord2VecModel(false, medalliaConfig);
            } else
            {
               word2Vec = Word2VecModel.fromThrift(FileUtilz.file2ObjectGSon(strModelPath, Word2VecModelThrift.class)).forSearch();
            }
            m_hsIndexAttName2MedalliaWord2vec.put(strTargetIndexAttribute, new MedalliaWord2Vec(word2Vec));
         } catch (Exception e)
         {
            //defensive, a broken model only gets logged
            LoggerFactory.getLogger(Embeddings.class.getName()).error(String.format("Medallia Word2vec model under '%s' can not be loaded", strModelPath), e);
         }
      }

      stopWatch.logReport();
   }

   // Translates a batch of sentences into one embedding vector per sentence
   public final static class String2EmbeddingsTranslator implements NoBatchifyTranslator<String[], float[][]>
   {
      @Override
      public NDList processInput(TranslatorContext ctx, String[] inputs)
      {
         // Each sentence becomes a scalar string NDArray owned by the context's manager. Stacking
         // them gives one tensor of shape [n], the single model input.
         NDManager manager = ctx.getNDManager();
         NDList inputsList = new NDList(Arrays.stream(inputs)
               .map(manager::create)
               .collect(Collectors.toList()));

         return new NDList(
               new NDArray[] {
                     NDArrays.stack(inputsList)});
      }

      @Override
      public float[][] processOutput(TranslatorContext ctx, NDList output)
      {
         try (NDList result = new NDList())
         {
            // The first dimension of the single output tensor is the number of vectors, and each
            // row is taken out as one sentence's embedding.
            long numOutputs = output.singletonOrThrow().getShape().get(0);
            for (int i = 0; i < numOutputs; i++)
            {
               result.add(output.singletonOrThrow().get(i));
            }

            // The rows are converted to Java arrays inside the try block, before closing the list
            // releases them.
            return result.stream()
                  .map(NDArray::toFloatArray)
                  .toArray(float[][]::new);
         }
      }
   }

   /**
    * Settings for one remote embedding endpoint. createEmbeddings builds a request from them on
    * every call.
    */
   private static class EmbeddingService
   {
      /**
       * Extra request parameters that are sent with every call in addition to the input text.
       */
      HashMap<String, String> m_hsParamName2ParamValue = new HashMap<>();

      String m_strUrl;

      String m_strParam4inputText;

      String m_strHttpCallType;

      public void addRequestParam(String paramName, String paramValue)
      {
         m_hsParamName2ParamValue.put(paramName, paramValue);
      }

      public List<List<Float>> createEmbeddings(List<String> sentences)
      {
         try
         {
            URIBuilder uriBuilder = new URIBuilder(m_strUrl);
            // All sentences are serialized as a single JSON array and sent under the parameter
            // named by m_strParam4inputText.
            String strJsonVal = JsonWriter.objectToJson(sentences.toArray());
            Request request;
            // "get", in any case and with surrounding spaces, sends everything as query
            // parameters. Any other value, including null, sends a UTF-8 form-encoded POST.
            if (m_strHttpCallType != null && "get".equals(m_strHttpCallType.toLowerCase().trim()))
            {
               uriBuilder.addParameter(this.m_strParam4inputText, strJsonVal);
               m_hsParamName2ParamValue.forEach(uriBuilder::addParameter);

               request = Request.get(uriBuilder.build());
            } else
            {
               request = Request.post(uriBuilder.build());
               List<BasicNameValuePair> lNameValuePairs = m_hsParamName2ParamValue.entrySet().stream()
                     .map(entry -> new BasicNameValuePair(entry.getKey(), entry.getValue()))
                     .collect(Collectors.toList());
               lNameValuePairs.add(new BasicNameValuePair(this.m_strParam4inputText, strJsonVal));
               request.bodyForm(lNameValuePairs, StandardCharsets.UTF_8);
            }

            InputStream data = request.execute().returnContent().asStream();

            // The response body is read as an array of 32-bit floats that runs to the end of the
            // stream, meaning all vectors concatenated.
            final JBBPFieldStruct parsed = JBBPParser.prepare("<floatj[_];").parse(data);
            final float[] baConcatenated = parsed.findFieldForType(JBBPFieldArrayFloat.class).getArray();
            //split again
            return Lists.partition(Floats.asList(baConcatenated), baConcatenated.length / sentences.size());
         } catch (Exception e)
         {
            // Any failure, from a bad URL through HTTP to parsing, comes out of createEmbeddings
            // as a RuntimeException.
            throw new RuntimeException(e);
         }
      }

      public String getUrl()
      {
         return m_strUrl;
      }

      /**
       * The setters return this so that calls can be chained.
       */
      public EmbeddingService setUrl(final String m_strUrl)
      {
         this.m_strUrl = m_strUrl;
         return this;
      }

      public String getParam4inputText()
      {
         return m_strParam4inputText;
      }

      public EmbeddingService setParam4inputText(final String m_strParam4inputText)
      {
         this.m_strParam4inputText = m_strParam4inputText;
         return this;
      }

      public String getHttpCallType()
      {
         return m_strHttpCallType;
      }

      public EmbeddingService setHttpCallType(final String m_strHttpCallType)
      {
         this.m_strHttpCallType = m_strHttpCallType;
         return this;
      }
   }

   /**
    * Turns a sentence into the sum of the word2vec vectors of its known terms.
    */
   private static class MedalliaWord2Vec
   {
      private Searcher m_medalliaSearcher;

      MedalliaWord2Vec(Searcher medalliaSearcher)
      {
         this.m_medalliaSearcher = medalliaSearcher;
      }

      public List<Float> createEmbeddings(String sentence)
      {
         // Uses the same tokenization as training, so terms have the same form as the model's
         // vocabulary.
         List<String> lTerms = tokenizeAndNormalizeText(sentence).stream().toList();
         ArrayRealVector finalVector4Terms = null;
         for (String strTerm : lTerms)
         {
            ImmutableList<Double> rawVector4Term = null;
            try
            {
               rawVector4Term = m_medalliaSearcher.getRawVector(strTerm);
            } catch (Searcher.UnknownWordException e)
            {
               LoggerFactory.getLogger(MedalliaWord2Vec.class.getName()).debug("Term not known by trained word2vec model: {}", strTerm);
               continue;
            }
            ArrayRealVector vector4Term = new ArrayRealVector(CollectionUtilz.toSimpleDouble(rawVector4Term));
            // The first known term starts the sum, and each later term is added to it. add returns
            // a new vector, so, for example, [1, 2] plus [3, 4] gives [4, 6]. The result is a sum,
            // not an average.
            if (finalVector4Terms == null)
            {
               finalVector4Terms = vector4Term;
               continue;
            }
            finalVector4Terms = finalVector4Terms.add(vector4Term);
         }
         if (finalVector4Terms == null)
         {
            //no term known by the model, so fall back to an empty vector
            finalVector4Terms = new ArrayRealVector();
         }
         // The doubles are narrowed to floats to match the other backends' vector type.
         return Arrays.stream(finalVector4Terms.getDataRef())
               .mapToObj(doubleNum -> Double.valueOf(doubleNum).floatValue())
               .toList();
      }
   }
}
