/*
 * Dumps the entries of a Lucene entity index into a JSON array file next to the index. convert
 * resolves the database directory, opens its "index" subdirectory, walks every document id, skips
 * deleted ones, and turns each remaining document's stored fields into one pretty-printed JSON
 * object. main runs convert on a fixed path.
 */
package de.dfki.sds.lodex.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import de.dfki.inquisitor.processes.StopWatch;
import de.dfki.sds.lodex.GlobalConstants;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Set;
import java.util.stream.Stream;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.MultiBits;
import org.apache.lucene.store.NIOFSDirectory;
import org.apache.lucene.util.Bits;
import org.slf4j.LoggerFactory;

public class NamedEntityLinkerDB2Json {

    static {
        // Runs GlobalConstants.globalInit once when the class loads, before main or convert
        // execute.
        GlobalConstants.globalInit();
    }

    public static void main(String[] args) throws IOException {
        NamedEntityLinkerDB2Json.convert("/home/user/.lodex/crossNerReutersTrain");
    }
    
    /**
     * A relative name is resolved under GlobalConstants.strAppBasePath; the trailing slash lets
     * "index" and "dump.json" be appended directly, so "x" gives <base>/x/index and
     * <base>/x/dump.json.
     */
    public static void convert(String pathOrName4LinkerDB) throws IOException{
        String strNerDBPath;
        if (new File(pathOrName4LinkerDB).isAbsolute()) {
            strNerDBPath = pathOrName4LinkerDB + "/";
        } else {
            strNerDBPath = GlobalConstants.strAppBasePath + "/" + pathOrName4LinkerDB + "/";
        }
        
        LoggerFactory.getLogger(NamedEntityLinkerDB2Json.class.getName()).info("Will dump entities database into " + strNerDBPath + "dump.json");

        try (NIOFSDirectory directory = new NIOFSDirectory(new File(strNerDBPath + "index").toPath());
             IndexReader indexReader = DirectoryReader.open(directory)) {
        // liveDocs is null when the index has no deletions; otherwise a cleared bit marks a
        // deleted document.
        Bits liveDocs = MultiBits.getLiveDocs(indexReader);

        // An existing dump.json is overwritten, so a second run leaves one array.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(strNerDBPath + "dump.json"))) {
        writer.write("[");
        writer.newLine();

        // These names are dropped from the output; the check runs after entityDescriptionTerms is
        // renamed, so it matches output names.
        Set<String> sFields2Skip = Set.of("embedding_tf_multilingual", "labelAnalyzedRemovedStopwords", "labelAnalyzed");
        StopWatch stopWatch = new StopWatch().setPrevix4report("Dump vocabulary entities to json file: ").setEstimatedEventCount(indexReader.maxDoc());
        Gson gson = new GsonBuilder().setPrettyPrinting().create();

        // True until the first object is written, so commas go only between objects and the array
        // stays valid JSON even when leading ids are deleted.
        boolean bFirstWritten = true;
        // maxDoc includes deleted documents, which is why both the stopwatch estimate and the loop
        // bound use it and each id is checked against liveDocs.
        for (int i = 0; i < indexReader.maxDoc(); i++) {
            stopWatch.notifyEvent();
            if (liveDocs == null || liveDocs.get(i)) {

                Document doc = indexReader.document(i);

                // separator only between written entries, deleted documents are skipped
                if(!bFirstWritten) writer.write(",");
                bFirstWritten = false;
                
                JsonObject jsonObj = new JsonObject();

                for (IndexableField field : doc.getFields()) {

                    String strFieldName = field.name();
                    // getValues returns every stored value of the name, so a field repeated in
                    // getFields sets the same property again with the same values.
                    String[] straValues = doc.getValues(strFieldName);

                    // The first label value becomes "label" and any further values a "synonyms"
                    // array.
                    if (strFieldName.equals("labelAsKeyword")) {
                        jsonObj.addProperty("label", straValues[0]);

                        if (straValues.length > 1) {
                            JsonArray jsonArray = Stream.of(straValues).skip(1).map(JsonPrimitive::new).collect(JsonArray::new, JsonArray::add, JsonArray::addAll);
                            jsonObj.add("synonyms", jsonArray);
                        }
                        continue;
                    }

                    if (strFieldName.equals("entityDescriptionTerms")) {
                        strFieldName = "description";
                    }
                    
                    if (sFields2Skip.contains(strFieldName)) {
                        continue;
                    }

                    // Several values give a JSON array, one value a plain string, and none no
                    // property at all.
                    if (straValues.length > 1) {
                        JsonArray jsonArray = Stream.of(straValues).map(JsonPrimitive::new).collect(JsonArray::new, JsonArray::add, JsonArray::addAll);
                        jsonObj.add(strFieldName, jsonArray);
                    } else if (straValues.length == 1) {
                        jsonObj.addProperty(strFieldName, straValues[0]);
                    }
                }

                writer.write(gson.toJson(jsonObj));
                writer.newLine();
            }
        }

        writer.write("]");
        writer.newLine();
        writer.close();

        indexReader.close();
        }
        }
        LoggerFactory.getLogger(NamedEntityLinkerDB2Json.class.getName()).info("...finished");
    }

}
