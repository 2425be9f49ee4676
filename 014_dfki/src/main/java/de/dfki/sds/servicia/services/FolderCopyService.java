/*
 * Job function, registered as a local service under NAME, that copies a folder tree from the
 * input's source folder to the output's target folder. doWork reads the options and checks that
 * both paths are absolute. It then walks the source tree and copies each entry to the same
 * relative path under the target. A dry run only logs existing targets, and share mode applies
 * shared-volume settings after each copy. Per-file IO failures are logged and skipped, while
 * failures outside that per-file catch mark the job FAILED.
 */
package de.dfki.sds.servicia.services;

import de.dfki.commons.error.ErrorUtil;
import de.dfki.commons.util.SharedVolume;
import de.dfki.sds.servicia.api.DataContainer;
import de.dfki.sds.servicia.api.JobContext;
import de.dfki.sds.servicia.api.JobState;
import de.dfki.sds.servicia.api.ServiciaApi;
import de.dfki.sds.servicia.api.ServiciaLogger;
import de.dfki.sds.servicia.pub.Pub;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

public class FolderCopyService {

  public static final String NAME = "folder-copy";

  public static final ServiciaApi SERVICE = Pub.localServicia(NAME, "none", FolderCopyService::doWork);

  public static DataContainer doWork(JobContext ctxt) throws Exception {
    ServiciaLogger log = ctxt.getLogger();
    DataContainer input = ctxt.getOptions().getInput();
    DataContainer output = ctxt.getOptions().getOutput();
    
    String sourceFolder = input.getString(Input.sourceFolder);
    // The target is read from the output container, not from the input.
    String targetFolder = output.getString(Output.targetFolder);
    // A missing value, or anything other than "true" in any letter case, means false.
    boolean isDryRun = "true".equalsIgnoreCase(input.getString(Input.dryrun));
    boolean isShare = "true".equalsIgnoreCase(input.getString(Input.share));
    
    if(sourceFolder == null || targetFolder == null) {
      // A missing source or target returns the usage description as the job result instead of
      // failing.
      return usage();
    }
    
    Path sourcePath = Paths.get(sourceFolder);
    Path tagetPath = Paths.get(targetFolder);
    
    if(sourcePath.isAbsolute() == false) {
      ctxt.setErrorMsg("sourceFolder must be an absolute path");
      return DataContainer.EMPTY;
    }
    if(tagetPath.isAbsolute() == false) {
      ctxt.setErrorMsg("targetFolder must be an absolute path");
      return DataContainer.EMPTY;
    }
    
    AtomicInteger copiedFiles = new AtomicInteger();
    
    if(isDryRun) {
      log.info("Performing a dry-run");
    }
    
    if(isShare) {
      log.info("Applying share settings to target");
    }
    
    // Files.walk visits a directory before its contents, so Files.copy creates each directory
    // before files are copied into it. Try-with-resources closes the stream and its open directory
    // handles.
    try (Stream<Path> paths = Files.walk(sourcePath)) {
      paths
        .forEach(source -> {
          // path of the entry relative to the source folder
          String targetName = sourcePath.relativize(source).toString();
          // With source /a/b, target /t and entry /a/b/x/y.txt, the relative name is x/y.txt and
          // the destination is /t/x/y.txt. The source folder itself relativizes to an empty name
          // and maps to /t.
          Path destination = Paths.get(targetFolder, targetName);
          log.debug("{} -> {} ", source, destination);
          if(isDryRun) {
            if(destination.toFile().exists()) {
              log.warn(" - Target file {} already exists", destination);
            }
          }else {
            try {
              // Without copy options, Files.copy refuses an existing destination with
              // FileAlreadyExistsException, an IOException caught below. Existing files are
              // therefore never overwritten and never counted.
              Files.copy(source, destination);
              if(isShare) {
                SharedVolume.get().applyShareSettings(destination);
              }
              // Only successful copies are counted, and copied directories count as entries too.
              copiedFiles.incrementAndGet();
            } catch (IOException e1) {
              log.error("File not copied: ", e1);
            }
          }
        });
    } catch (Exception e) {
      // Reached for errors outside the per-file catch, such as NoSuchFileException from walk on a
      // missing source folder, or unchecked exceptions from the lambda. Files copied before the
      // error stay in place.
      ctxt.setErrorMsg("Error copying from '"+sourceFolder+"' to '"+targetFolder+"': "+ErrorUtil.toStringShort(e));
      ctxt.setState(JobState.FAILED);
    }
    
    // Logged after a failure as well, with the count reached so far.
    log.info("{} files copied", copiedFiles.get());
    
    return DataContainer.EMPTY;
  }

  private static DataContainer usage() {
    // Keys carry input. or output. prefixes to show which container each option belongs in.
    return DataContainer.create()
        .put("Usage", NAME)
        .put("input."+Input.sourceFolder, "source folder to copy")
        .put("input."+Input.dryrun, "=\"true\": do not perform the copy. Just log the candidate files")
        .put("input."+Input.share, "=\"true\": target folder is a shared volume. Try to adjust owner,group,permissions with "+SharedVolume.class.getName())
        .put("output."+Output.targetFolder, "target copy folder")
        ;
  }

  public interface Input {
    public static final String sourceFolder = "source-folder";
    
    public static final String dryrun = "dryrun";
    
    public static final String share = "share";
  }
  
  public interface Output {
    public static final String targetFolder = "target-folder";
  }
}
