/*
 * Finds known entities in text by matching their labels with a lower-casing finite-state
 * transducer. reindex builds a new transducer from the rdfs:label and skos:prefLabel statements of
 * the core knowledge graph. findEntities always uses whichever transducer was last installed.
 */
package de.dfki.sds.atic.basic;

import de.dfki.sds.atic.api.Atic;
import de.dfki.sds.atic.api.OBIE;
import de.dfki.sds.texana.api.ner.FillingInfoNE;
import de.dfki.sds.texana.api.ner.FoundResource;
import de.dfki.sds.texana.api.ner.fst.FiniteStateTransducerConfig;
import de.dfki.sds.texana.api.ner.fst.FiniteStateTransducerNER;
import de.dfki.sds.texana.impl.ner.fst.basic.BasicSingleLayerFST;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.jena.rdf.model.Property;
import org.apache.jena.rdf.model.Statement;
import org.apache.jena.rdf.model.StmtIterator;
import org.apache.jena.vocabulary.RDFS;
import org.apache.jena.vocabulary.SKOS;

public class OBIETexanaImpl implements OBIE {

	private FiniteStateTransducerNER fst;
	/**
	 * The config is kept so that reindex builds its new transducer with the same lower-casing
	 * setting.
	 */
	private FiniteStateTransducerConfig config;
	private Atic atic;
	/**
	 * Only statements with these two predicates become matchable terms.
	 */
	private Set<Property> whitelist;
	
	public OBIETexanaImpl(Atic atic) {
		this.atic=atic;
		config = new FiniteStateTransducerConfig();
		config.setApplyLowerCasing(true);
		fst = new BasicSingleLayerFST(config);
		
		whitelist=new HashSet<>();
		whitelist.add(SKOS.prefLabel);
		whitelist.add(RDFS.label);
	}

	@Override
	public List<FoundResource> findEntities(String text) throws Exception {
		// Before the first reindex, this uses the empty transducer made in the constructor.
		return fst.findEntities(text);
	}

	@Override
	public void reindex() {
		// Only skos:prefLabel and rdfs:label statements become terms, numbered upward from 1, in a
		// new transducer that then replaces the old one. Any failure, including a label that is not a
		// literal, is rethrown unchecked.
		FiniteStateTransducerNER newFst = new BasicSingleLayerFST(config);
		atic.coreKG().executeInTxn(()->{
			int resId=1;
			
			try {
				StmtIterator iter = atic.coreKG().listStatements();
				while(iter.hasNext()){
					Statement stmt = iter.next();
					if(whitelist.contains(stmt.getPredicate())){
						newFst.addTerm(new FillingInfoNE("", "", stmt.getSubject().getURI(), stmt.getString(), "", resId++));
					}
				}
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			}
			
		});
		// The field is replaced only after the transaction ends, so calls made during a rebuild
		// still use the old transducer.
		fst = newFst;
	}

	
	
}
