/*
 * Keeps clipboard texts as RDF resources in the named graph "<server>/clipboard" of the TDB
 * dataset, wrapped as an AticModel, and rebuilds entities from it. A resource URI comes only from
 * the URL-encoded text, so toURI must succeed before anything is written. registerClipboard writes
 * the type, the text, an optional date and a short label in one transaction. toObject reads the
 * text and a date back in another transaction. Both attach the Atic union model to the entity.
 */
package de.dfki.sds.atic.basic;

import de.dfki.sds.atic.api.ClipboardDock;
import de.dfki.sds.atic.api.ClipboardEntity;
import de.dfki.sds.atic.jenatic.AticModel;
import de.dfki.sds.atic.jenatic.AticModelWrapper;
import de.dfki.sds.atic.vocab.NIE;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Objects;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.Property;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.rdf.model.Statement;
import org.apache.jena.vocabulary.DCTerms;
import org.apache.jena.vocabulary.RDF;
import org.apache.jena.vocabulary.RDFS;
import org.apache.jena.vocabulary.SKOS;

public class ClipboardDockImpl implements ClipboardDock {

    private AticBasicImpl atic;
    private AticModel vkg;
    private Property typeProperty;
    private Property textProperty;
    private Property dateProperty;
    /**
     * Maximum number of text characters that go into the label.
     */
    private int abbrevLength;

    public ClipboardDockImpl(AticBasicImpl atic) {
        this.typeProperty = RDF.type;
        this.textProperty = RDFS.comment;
        this.dateProperty = DCTerms.date;
        this.abbrevLength = 20;
        this.atic = atic;
        Model m = atic.tdbDataset.getNamedModel(atic.getSettings().getServerAddress() + "/clipboard");
        vkg = new AticModelWrapper(m);
    }

    public void registerClipboard(ClipboardEntity clipboard) {
        // Because the URI depends only on the text, registering the same text twice writes to the
        // same resource; a different date then adds a second date statement.
        String uri = toURI(clipboard);
        Resource clipboardRes = vkg.createResource(uri);
        clipboard.setURI(uri);
        clipboard.setModel(atic.asDataset().getAticUnionModel());

        vkg.executeInTxn(() -> {
            vkg.add(clipboardRes, typeProperty, NIE.Clipboard);
            vkg.add(clipboardRes, textProperty, clipboard.getText());
            if (clipboard.getDate() != null) {
                // Stored in its toString form, which toObject reads back with LocalDateTime.parse.
                vkg.add(clipboardRes, dateProperty, clipboard.getDate().toString());
            }
            // Example: a 30-character text gives its first 20 characters, and a 5-character text
            // is kept whole.
            String lbl = clipboard.getText().substring(0, Math.min(abbrevLength, clipboard.getText().length()));
            // Escaping runs after the cut, so a 20-character label with two newlines grows to 22
            // characters.
            lbl = lbl.replace("\n", "\\n").replace("\t", "\\t");
            vkg.add(clipboardRes, RDFS.label, lbl);
            vkg.add(clipboardRes, SKOS.prefLabel, lbl);
        });
    }

    @Override
    public AticModel asVirtualKnowledgeGraph() {
        return vkg;
    }

    @Override
    public ClipboardEntity toObject(String uri) {
        return vkg.calculateInTxn(() -> {
            ClipboardEntity entity = new ClipboardEntity();
            entity.setURI(uri);
            // A URI with no statements in this graph yields null rather than an empty entity.
            if (!vkg.containsResource(entity)) {
                return null;
            }
            entity.setModel(atic.asDataset().getAticUnionModel());
            entity.setText(vkg.getRequiredProperty(entity, textProperty).getString());

            // If several date statements exist, the first one the listing returns is used.
            List<Statement> stmts = vkg.listStatements(entity, dateProperty, (String) null).toList();
            if (!stmts.isEmpty()) {
                entity.setDate(LocalDateTime.parse(stmts.get(0).getString()));
            }
            return entity;
        });
    }

    @Override
    public String toURI(ClipboardEntity obj) {
        Objects.requireNonNull(obj.getText(), "Clipboard's text is null");
        // URLEncoder uses form encoding, so "a b" becomes "<server>/clipboard/a+b".
        String enc = URLEncoder.encode(obj.getText(), StandardCharsets.UTF_8);
        return atic.getSettings().getServerAddress() + "/clipboard/" + enc;
    }

}
