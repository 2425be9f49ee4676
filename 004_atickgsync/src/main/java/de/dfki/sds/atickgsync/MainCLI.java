/*
 * Command-line entry point that parses the arguments with Apache Commons CLI, prints help for -h,
 * and otherwise runs import mode when -i/--import is set. Import mode reads the dump path (-d) and
 * the ATIC folder (-a), checks them, and passes both with default options to KGSyncImporter. Input
 * errors found after parsing are printed to standard error and end the run without an exception.
 */
package de.dfki.sds.atickgsync;

import java.io.File;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;

public class MainCLI
{
  public static void main(String[] args) throws Exception
  {
    Options options = createOptions();

    // An unknown option makes parse throw, and the exception leaves main.
    CommandLine cmd = new DefaultParser().parse(options, args);

    // Help wins over any mode, so -h -i only prints help.
    if (cmd.hasOption("help"))
    {
      printHelp(options);
      return;
    }

    // Import is the only mode; with no mode flag the user sees an error and the help text.
    String mode = selectMode(cmd);

    if (mode == null)
    {
      System.err.println("Error: A mode is required. Use --import.");
      printHelp(options);
      return;
    }

    switch (mode)
    {
      case "import":
        importing(cmd);
        break;

      default:
        System.err.println("Unknown mode selected");
    }
  }

  private static void printHelp(Options options)
  {
    HelpFormatter formatter = new HelpFormatter();

    String header = "\nATIC KGSync";
    String footer = "";

    formatter.printHelp(
      "java -jar atic-kgsync.jar [mode] [options]",
      header,
      options,
      footer,
      true
    );
  }

  private static Options createOptions()
  {
    Options options = new Options();

    // Global
    options.addOption("h",  "help",          false, "Show help");

    // Modes
    options.addOption("i", "import",         false, "Run import");

    /*
    Importing options
     */

    options.addOption("d",  "kgsync-dump",   true,  "KGSync dump import file");
    // -d and -a take a value and are read only in import mode.
    options.addOption("a",  "atic-folder",   true,  "ATIC folder");

    return options;
  }

  private static String selectMode(CommandLine cmd)
  {
    // Either the short or the long name selects import.
    if (cmd.hasOption("import") || cmd.hasOption("i"))
    {
      return "import";
    }

    return null;
  }

  /*
  IMPORTING CODE
   */

  private static void importing(CommandLine cmd) throws SQLException
  {
    // A missing option yields new File(""), an empty path; a dump that is no file and a missing
    // ATIC folder are reported before the importer runs (and deletes the ATIC folder).
    File kgSyncDumpSqlite = new File(
      get(cmd, "kgsync-dump", "")
    );

    if (!kgSyncDumpSqlite.isFile())
    {
      System.err.println("Error: KGSync dump not found: " + kgSyncDumpSqlite.getAbsolutePath());
      return;
    }

    File aticFolder = new File(
      get(cmd, "atic-folder", "")
    );

    // Only a missing -a value is caught here, as an empty path.
    if (aticFolder.getPath().isEmpty())
    {
      System.err.println("Error: ATIC folder not given. Use -a <folder>.");
      return;
    }

    KGSyncImportOptions options = new KGSyncImportOptions();

    KGSyncImporter importer = new KGSyncImporter();

    importer.importing(kgSyncDumpSqlite, aticFolder, options);
  }

  /*
  HELPER
   */

  private static String get(CommandLine cmd, String key, String def)
  {
    // Returns def when the option is absent.
    return cmd.getOptionValue(key, def);
  }

  private static int getInt(CommandLine cmd, String key, int def)
  {
    // Falls back to def when the option is absent or is not an integer, so "abc" gives def.
    try
    {
      return Integer.parseInt(cmd.getOptionValue(key, String.valueOf(def)));
    }
    catch (Exception e)
    {
      return def;
    }
  }

  private static List<String> parseTables(String input)
  {
    // Splits a comma list, trims each part and drops the empty ones, so "a, ,b " gives [a, b];
    // null or blank input gives an empty list.
    if (input == null || input.isBlank())
    {
      return List.of();
    }

    return Arrays.stream(input.split(","))
      .map(String::trim)
      .filter(s -> !s.isEmpty())
      .toList();
  }

}
