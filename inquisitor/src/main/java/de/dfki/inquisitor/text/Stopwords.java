/*
 * Holds fixed German and English stopword sets, built once at class load and shared as static
 * fields. Lookups are plain case-sensitive set membership, so callers must lower-case their tokens
 * first. The German set includes words with umlauts and ß, so tokens must keep those characters
 * unchanged to match. Both "dass" and "daß" are present, so either spelling is found.
 */
package de.dfki.inquisitor.text;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Lower-cased stopword lists.
 */
public class Stopwords
{
    /**
     * German function words: articles, pronouns and their declined forms, auxiliary and modal verb
     * forms, prepositions and conjunctions, each form written out separately since lookups do no
     * stemming.
     */
    public static Set<String> de_huge = createSet("aber", "alle", "allem", "allen", "aller", "alles", "als", "also", "am", "an",
            "ander", "andere", "anderem", "anderen", "anderer", "anderes", "anderm", "andern", "anders", "auch", "auf", "aus", "bei",
            "beim", "bin", "bis", "bist", "bereits", "da", "dabei", "dadurch", "dafür", "dagegen", "daher", "damit", "dann", "dar",
            "daran", "darauf", "daraus", "darin", "darum", "das", "dass", "daß", "dasselbe", "davon", "dazu", "dein", "deine",
            "deinem", "deinen", "deiner", "deines", "dem", "demselben", "den", "denn", "denselben", "der", "derer", "derselbe",
            "derselben", "des", "desselben", "dessen", "dich", "die", "dies", "diese", "dieselbe", "dieselben", "diesem", "diesen",
            "dieser", "dieses", "dir", "doch", "dort", "du", "durch", "ein", "eine", "einem", "einen", "einer", "eines", "einig",
            "einige", "einigem", "einigen", "einiger", "einiges", "einmal", "er", "es", "etwas", "euch", "euer", "eure", "eurem",
            "euren", "eurer", "eures", "für", "gegen", "gewesen", "hab", "habe", "haben", "hat", "hatte", "hatten", "hier", "hin",
            "hinter", "ich", "ihm", "ihn", "ihnen", "ihr", "ihre", "ihrem", "ihren", "ihrer", "ihres", "im", "immer", "in", "indem",
            "ins", "ist", "ja", "jede", "jedem", "jeden", "jeder", "jedes", "jene", "jenem", "jenen", "jener", "jenes", "jetzt",
            "kann", "kein", "keine", "keinem", "keinen", "keiner", "keines", "können", "könnte", "machen", "man", "manche",
            "manchem", "manchen", "mancher", "manches", "mein", "meine", "meinem", "meinen", "meiner", "meines", "mich", "mir",
            "mit", "muss", "musste", "nach", "nicht", "nichts", "noch", "nun", "nur", "ob", "oder", "ohne", "schon", "sehr", "sein",
            "seine", "seinem", "seinen", "seiner", "seines", "selbst", "sich", "sie", "sind", "so", "solche", "solchem", "solchen",
            "solcher", "solches", "soll", "sollte", "sondern", "sonst", "über", "um", "und", "uns", "unser", "unsere", "unserem",
            "unseren", "unserer", "unseres", "unter", "viel", "vom", "von", "vor", "während", "war", "waren", "warst", "was", "weg",
            "weil", "weiter", "welche", "welchem", "welchen", "welcher", "welches", "wenn", "werde", "werden", "wie", "wieder",
            "will", "wir", "wird", "wirst", "wo", "wollen", "wollte", "würde", "würden", "zu", "zum", "zur", "zwar", "zwischen");

    /**
     * English function words: pronouns, auxiliaries, prepositions and conjunctions, all as single
     * tokens without apostrophes, so contracted forms such as "don't" only match if a tokenizer
     * splits them first.
     */
    public static Set<String> en_big = createSet("a", "about", "above", "after", "again", "against", "all", "am", "an", "and", "any",
            "are", "as", "at", "be", "because", "been", "before", "being", "below", "between", "both", "but", "by", "can", "could",
            "did", "do", "does", "doing", "down", "during", "each", "few", "for", "from", "further", "had", "has", "have", "having",
            "he", "her", "here", "hers", "herself", "him", "himself", "his", "how", "i", "if", "in", "into", "is", "it", "its",
            "itself", "just", "me", "more", "most", "my", "myself", "no", "nor", "not", "now", "of", "off", "on", "once", "only",
            "or", "other", "ought", "our", "ours", "ourselves", "out", "over", "own", "same", "she", "should", "so", "some", "such",
            "than", "that", "the", "their", "theirs", "them", "themselves", "then", "there", "these", "they", "this", "those",
            "through", "to", "too", "under", "until", "up", "very", "was", "we", "were", "what", "when", "where", "which", "while",
            "who", "whom", "why", "will", "with", "would", "you", "your", "yours", "yourself", "yourselves");


    /**
     * Varargs let each list be written inline in a field initializer; it runs during class
     * initialization, before any field can be read.
     */
    protected static Set<String> createSet(String... words)
    {
        // A word given twice is kept once by the HashSet, and the unmodifiable view makes add or
        // remove calls on the shared sets throw UnsupportedOperationException instead of changing
        // them for every user.
        return Collections.unmodifiableSet(new HashSet<>(Arrays.asList(words)));
    }
}
