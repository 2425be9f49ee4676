/*
 * Turns a raw lexical value, with an optional language tag and datatype, into a Jena literal node,
 * and guesses a type when none is given. guessLiteral runs a fixed chain of checks, and the first
 * one that fits decides: language tag, explicit datatype, epoch millis for listed predicates,
 * HTML, XML, JSON, WKT point, dateTime, date, time, boolean, integer, decimal, then language
 * detection for listed text predicates, and a plain string otherwise. The regex patterns only test
 * the shape of a value. The java.time parsers then reject impossible values, which fall through to
 * the later checks. All state is static and read-only, and the one shared language detector is
 * built once, when the class loads.
 */
package de.dfki.sds.atickgsync;

import com.github.pemistahl.lingua.api.Language;
import com.github.pemistahl.lingua.api.LanguageDetector;
import com.github.pemistahl.lingua.api.LanguageDetectorBuilder;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Set;
import java.util.SortedMap;
import java.util.regex.Pattern;

import org.apache.jena.datatypes.BaseDatatype;
import org.apache.jena.datatypes.RDFDatatype;
import org.apache.jena.datatypes.xsd.XSDDatatype;
import org.apache.jena.graph.Node;
import org.apache.jena.graph.NodeFactory;
import org.apache.jena.vocabulary.RDF;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONParserConfiguration;

public class LiteralGuesser {

    /**
     * Datatype for GeoSPARQL WKT geometries, used only for values that match WKT_POINT.
     */
    private static final RDFDatatype GEO_WKT_LITERAL =
            new BaseDatatype("http://www.opengis.net/ont/geosparql#wktLiteral");

    private static final Pattern INTEGER = Pattern.compile("^-?\\d+$");
    /**
     * Accepts a comma or a dot as the decimal separator; guessLiteral turns a comma into a dot, so
     * "3,14" is stored as 3.14.
     */
    private static final Pattern DECIMAL = Pattern.compile("^-?\\d+[\\.,]\\d+$");
    private static final Pattern DATE = Pattern.compile("^\\d{4}-\\d{2}-\\d{2}$");
    private static final Pattern TIME = Pattern.compile("^\\d{2}:\\d{2}:\\d{2}(\\.\\d+)?$");
    /**
     * Allows an optional fraction and an optional Z or ±hh:mm offset, so a value without an offset
     * is still typed as xsd:dateTime.
     */
    private static final Pattern DATETIME =
            Pattern.compile("^\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}(\\.\\d+)?(?:Z|[+-]\\d{2}:\\d{2})?$");
    /**
     * Matches only a 2D point with one space between the numbers and none after POINT, e.g.
     * "POINT(8.5 49.4)"; "POINT (8.5 49.4)" does not match.
     */
    private static final Pattern WKT_POINT =
            Pattern.compile("^POINT\\((-?\\d+(?:\\.\\d+)?) (-?\\d+(?:\\.\\d+)?)\\)$");
    /** org.json's default parser also takes bracketed text that is no JSON, such as "[TODO]". */
    private static final JSONParserConfiguration STRICT_JSON = new JSONParserConfiguration().withStrictMode(true);

    /**
     * Candidates are limited to English and German, so detectLanguage can only map to "en" or
     * "de".
     */
    private static final LanguageDetector DETECTOR =
            LanguageDetectorBuilder.fromLanguages(
                            Language.ENGLISH,
                            Language.GERMAN
                    )
                    .build();

    // Predicates, for which a Time ISO-Data can be guessed
    private static final Set<String> MILLIS_PREDICATES = Set.of(
            "pimo:system#modifiedMillis",
            "pimo:system#createdMillis",

            "pimo:cal#TimeInMillis",
            "pimo:cal#millis",
            "pimo:cal#alarmOffsetInMillis",
            "pimo:chat#wasSentAtMillis",
            "pimo:task#mustBeFinishedByMillis",
            "pimo:task#remindsUserAtMillis",
            "pimo:task#willNotStartBeforeMillis",
            "pimo:diary#startDateMillis",
            "pimo:diary#endDateMillis",
            "pimo:card#birthdateMillis",
            "pimo:thing#projectStartMillis",
            "pimo:thing#projectEndMillis",

            "pimo:ilv#topasProjektErzeugungsdatumMillis",
            "pimo:ilv#baubeginnMillis",
            "pimo:ilv#bauendeMillis",
            "pimo:kaufvertrag#eigentumsuebergangMillis",
            "pimo:kaufvertrag#beurkundungMillis",
            "pimo:kaufvertrag#besitzuebergangMillis",
            "pimo:ilv-prot#aufforderungFreigegebenMillis",
            "pimo:thing#approvalTimeMillis",
            "pimo:ilv-prot#v02_besichtigungsdatumMillis",
            "pimo:regelwerke#gueltigAbMillis",
            "pimo:regelwerke#rwprozessDokumentEntwurfMillis",
            "pimo:regelwerke#rwprozessRueckmeldungEntwurfMillis",
            "pimo:regelwerke#rwprozessRueckmeldungRevMillis"
    );

    /**
     * Only a predicate whose URI equals one of these exactly gets language detection; all other
     * text stays an untagged string.
     */
    private static final Set<String> LANGUAGE_TEXT_PREDICATES = Set.of(
            "pimo:thing#plainTextContent",
            "http://www.w3.org/2000/01/rdf-schema#comment",
            "pimo:thing#fileContent",
            "pimo:thing#wikiText"
    );

    /**
     * Returns null for a null value, or for a value that is empty after trimming when no language
     * or datatype is given. The value is trimmed before every check, so " 42 " becomes xsd:integer
     * "42". A given language tag wins over a given datatype.
     */
    public static Node guessLiteral(Node predicate, String lex, String lang, String dt) {
        if (lex == null) {
            return null;
        }

        String l = lex.trim();

        // 1. Language
        if (lang != null && !lang.isBlank()) {
            // An explicit tag skips all guessing, even for a value like "42".
            return NodeFactory.createLiteralLang(l, lang);
        }

        // 2. Explicit datatype
        if (dt != null && !dt.isBlank()) {
            return NodeFactory.createLiteralDT(l, new BaseDatatype(dt));
        }

        // This is checked only after the tag and datatype cases, so an empty value that has a tag
        // or a datatype still yields a literal.
        if (l.isEmpty()) {
            return null;
        }

        /*
        Fall MILLIS
         */
        if (MILLIS_PREDICATES.contains(predicate.getURI())) {
          try {
            // Millis are read as UTC epoch time, so 0 becomes "1970-01-01T00:00:00Z". Values that are
            // not a whole number, such as "12.5", throw here and fall through to the generic
            // checks below.
            long millis = Long.parseLong(l);

            // Formatting at the UTC offset makes the output end in Z, which is a valid
            // xsd:dateTime form.
            String iso = Instant.ofEpochMilli(millis)
              .atOffset(ZoneOffset.UTC)
              .format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);

            return NodeFactory.createLiteralDT(
              iso,
              XSDDatatype.XSDdateTime
            );
          }
          catch (Exception ignore) {
            // kein Millis oder kaputt -> normal weiter unten
          }
        }

        // 2. html ?
        if (isHtml(l)) {
            // HTML is tested before XML because HTML such as "<p>a</p>" would also fit the XML
            // shape; isXml excludes HTML as well.
            return NodeFactory.createLiteralDT(l, RDF.dtRDFHTML);
        }

        // 3. xml ?
        if (isXml(l)) {
            return NodeFactory.createLiteralDT(l, RDF.dtXMLLiteral);
        }

        // 4. JSON ?
        if (isValidJson(l)) {
            // JSON is tested before the number checks, but a bare number like "5" has no brackets
            // and is never taken as JSON.
            return NodeFactory.createLiteralDT(l, RDF.dtRDFJSON);
        }

        // 5. WKT Geometry
        if (WKT_POINT.matcher(l).matches()) {
            return NodeFactory.createLiteralDT(l, GEO_WKT_LITERAL);
        }

        // 6. dateTime ?
        if (DATETIME.matcher(l).matches()) {
            try {
                // A negative offset is looked for only at the end, because the date part itself
                // contains hyphens; values with an offset go to OffsetDateTime and all others to
                // LocalDateTime.
                if (l.endsWith("Z") || l.contains("+") || l.matches(".*-\\d\\d:\\d\\d$")) {
                    OffsetDateTime.parse(l);
                } else {
                    LocalDateTime.parse(l);
                }
                // Reached only if parsing succeeded; a value with the right shape but an
                // impossible month such as 13 throws, is ignored and falls through to the later
                // checks.
                return NodeFactory.createLiteralDT(l, XSDDatatype.XSDdateTime);
            } catch (Exception ignore) {}
        }

        // 7. date ?
        if (DATE.matcher(l).matches()) {
            try {
                LocalDate.parse(l);
                // A day 30 in February matches DATE but fails LocalDate.parse and falls through.
                return NodeFactory.createLiteralDT(l, XSDDatatype.XSDdate);
            } catch (Exception ignore) {}
        }

        // 8. time ?
        if (TIME.matcher(l).matches()) {
            try {
                LocalTime.parse(l);
                // "25:00:00" matches TIME but fails LocalTime.parse and falls through.
                return NodeFactory.createLiteralDT(l, XSDDatatype.XSDtime);
            } catch (Exception ignore) {}
        }

        if ("true".equalsIgnoreCase(l) || "false".equalsIgnoreCase(l)) {
            // The test ignores case, so "TRUE" yields the boolean value true with the lexical form
            // "true".
            return NodeFactory.createLiteralByValue(Boolean.parseBoolean(l));
        }

        if (INTEGER.matcher(l).matches()) {
            // Keeps the lexical form as given, with sign and leading zeros, e.g. "-007".
            return NodeFactory.createLiteralDT(l, XSDDatatype.XSDinteger);
        }

        if (DECIMAL.matcher(l).matches()) {
            String normalized = l.replace(',', '.');
            return NodeFactory.createLiteralDT(normalized, XSDDatatype.XSDdecimal);
        }

        /*
        Continous text property
         */
        if (shouldGuessLanguage(predicate)) {
          // Detection runs only after every typed check has failed, so numbers or dates under a
          // text predicate keep their datatype.
          String lang_guessed = detectLanguage(l);
          if (lang_guessed != null) {
            return NodeFactory.createLiteralLang(l, lang_guessed);
          }
        }

        // Fallback for anything unmatched, and for text where detection gives no confident answer.
        return NodeFactory.createLiteralString(l);
    }

    private static boolean shouldGuessLanguage(Node predicate) {

        // Blank nodes and literals used as predicates never get language detection.
        if (predicate == null || !predicate.isURI()) {
            return false;
        }

        return LANGUAGE_TEXT_PREDICATES.contains(predicate.getURI());
    }

    private static String detectLanguage(String text) {

        text = text.trim();

        // Texts under three characters stay untagged.
        if (text.length() < 3) {
            return null;
        }

        Language language = DETECTOR.detectLanguageOf(text);
        // The detector gives its best guess, and the confidence map gives that guess's score.
        SortedMap<Language, Double> confMap = DETECTOR.computeLanguageConfidenceValues(text);

        // A language that is missing from the map counts as 0 and is therefore rejected.
        double confidence = confMap.getOrDefault(language, 0.0);

        // Schwellwert (wichtig!)
        double threshold = (text.length() < 20) ? 0.9 : 0.7;

        if (confidence < threshold) {
            return null;
        }

        return switch (language) {
            case GERMAN -> "de";
            case ENGLISH -> "en";
            // Any other language maps to null and leaves the text untagged.
            default -> null;
        };
    }


    private static boolean isHtml(String s) {
        // Only the start is checked, ignoring case, so "<DIV class=x>text" counts as HTML even
        // without a closing tag.
        String lower = s.toLowerCase();
        return lower.startsWith("<html")
                || lower.startsWith("<body")
                || lower.startsWith("<div")
                || lower.startsWith("<p>")
                || lower.startsWith("<h1>")
                || lower.startsWith("<h2>")
                || lower.startsWith("<h3>")
                || lower.startsWith("<span")
                || lower.startsWith("<table")
                || lower.startsWith("<ul")
                || lower.startsWith("<ol")
                || lower.startsWith("<br");
    }

    private static boolean isXml(String s) {
        if (!s.startsWith("<")) {
            return false;
        }

        if (isHtml(s)) {
            return false;
        }

        // A closing tag is required somewhere, so "<a>b</a>" is XML, while a lone self-closed
        // "<a/>" is not and stays a string.
        return s.endsWith(">") && s.contains("</");
    }

    private static boolean isValidJson(String s) {
        s = s.trim();
        try {
            // Only text bracketed at both ends is parsed, so "{a" is never parsed; any parse error
            // means the text is not JSON.
            if (s.startsWith("{") && s.endsWith("}")) {
                new JSONObject(s, STRICT_JSON);
                return true;
            }
            if (s.startsWith("[") && s.endsWith("]")) {
                new JSONArray(s, STRICT_JSON);
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

}
