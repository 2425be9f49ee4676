/*
 * Jena statement listener that logs each added or removed statement as a CSV row to a gzip file. A
 * row holds A or D, the subject, predicate and object rendered by RDFNodeUtils, and the local time
 * at which the change was logged. Each event opens the file in append mode, writes its own gzip
 * member and closes it, so the file is a series of concatenated members.
 */
package de.dfki.sds.atic.basic;

import de.dfki.sds.atic.jenatic.RDFNodeUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.jena.rdf.listeners.StatementListener;
import org.apache.jena.rdf.model.Statement;

public class HistoryListener extends StatementListener {

    /**
     * gzipped csv file
     */
    private File historyFile;

    public HistoryListener(File historyFile) {
        this.historyFile = historyFile;
    }

    public void addedStatement(Statement s) {
        CSVPrinter p;
        try {
            p = openPrinter();
            printLine("A", s, p);
            // Closing flushes the row and ends the gzip member; without it the row would be lost.
            p.close();
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    public void removedStatement(Statement s) {
        CSVPrinter p;
        try {
            p = openPrinter();
            printLine("D", s, p);
            p.close();
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    private CSVPrinter openPrinter() throws IOException {
        // Append mode keeps earlier members and adds a new one after them.
        return CSVFormat.DEFAULT.print(new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(historyFile, true)), StandardCharsets.UTF_8));
    }

    private void printLine(String mode, Statement stmt, CSVPrinter printer) throws IOException {
        printer.printRecord(mode,
                RDFNodeUtils.toString(stmt.getSubject()),
                RDFNodeUtils.toString(stmt.getPredicate()),
                RDFNodeUtils.toString(stmt.getObject()),
                LocalDateTime.now().toString()
        );
    }

}
