/*
 * Stores visited websites as RDF in the graph named by the server address plus "/website" and
 * rebuilds WebsiteEntity objects from it. The URI of each site comes from its URL-encoded URL.
 * registerWebsites writes a whole list in one transaction, refreshing title and access date on
 * every call but adding type, URL and content only for a site not yet typed nfo:Website. toObject
 * reads back the first value of each property inside a transaction.
 */
package de.dfki.sds.atic.basic;

import de.dfki.sds.atic.api.WebsiteDock;
import de.dfki.sds.atic.api.WebsiteEntity;
import de.dfki.sds.atic.jenatic.AticModel;
import de.dfki.sds.atic.jenatic.AticModelWrapper;
import de.dfki.sds.atic.vocab.NFO;
import de.dfki.sds.atic.vocab.NIE;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Objects;

import org.apache.jena.datatypes.xsd.XSDDatatype;
import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.Property;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.rdf.model.Statement;
import org.apache.jena.vocabulary.DCTerms;
import org.apache.jena.vocabulary.RDF;
import org.apache.jena.vocabulary.RDFS;
import org.apache.jena.vocabulary.SKOS;
import org.apache.jena.vocabulary.VCARD4;

public class WebsiteDockImpl implements WebsiteDock {

	private AticBasicImpl atic;
	private AticModel vkg;

	private Property typeProperty=RDF.type;
	private Property urlProperty=VCARD4.url;
	private Property titleProperty=DCTerms.title;
	private Property htmlContentProperty=NIE.htmlContent;
	private Property accessDateProperty=DCTerms.date;

	public WebsiteDockImpl(AticBasicImpl atic) {
		this.atic=atic;
		Model m = atic.tdbDataset.getNamedModel(atic.getSettings().getServerAddress() + "/website");
		vkg = new AticModelWrapper(m);
	}

	public void registerWebsites(List<WebsiteEntity> websites){
		vkg.executeInTxn(()->{
			// One union model is looked up once per call and shared by every registered entity.
			AticModel union = atic.asDataset().getAticUnionModel();
			for(WebsiteEntity website:websites){
				String uri=toURI(website);
				Resource res=vkg.createResource(uri);
				website.setURI(uri);
				website.setModel(union);
				

				if(website.hasAccessDate()){
					// Stored as an ISO lexical form typed xsd:dateTime; toObject parses it with
					// LocalDateTime.parse, so both sides must keep this format.
					vkg.add(res, accessDateProperty, vkg.createTypedLiteral(website.getAccessDate().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME), XSDDatatype.XSDdateTime));
				}
				
				String title;
				if(website.hasTitle() && !website.getTitle().isBlank()){
					title=website.getTitle();
				}else{
					title=website.getURL();
				}
				// Old titles are removed before the new one is added, so a later visit replaces
				// the title rather than adding a second.
				vkg.removeAll(res, titleProperty, null);
				vkg.removeAll(res, RDFS.label, null);
				vkg.removeAll(res, SKOS.prefLabel, null);
				
				vkg.add(res, titleProperty, title);
				vkg.add(res, RDFS.label, title);
				vkg.add(res, SKOS.prefLabel, title);
				
				// URL, comment and HTML content are written only the first time, so content from
				// the first registration is kept.
				if(vkg.contains(res, typeProperty, NFO.Website)){
					continue; // because the rest was already done
				}
				
				vkg.add(res, typeProperty, NFO.Website);

				if(website.hasURL()){
					vkg.add(res, urlProperty, website.getURL());
					vkg.add(res, RDFS.comment, website.getURL());
				}
				if(website.hasContent()){
					vkg.add(res, htmlContentProperty, website.getContent());
				}
			}
		});
	}
	
	@Override
	public AticModel asVirtualKnowledgeGraph() {
		return vkg;
	}

	@Override
	public WebsiteEntity toObject(String uri) {
		return vkg.calculateInTxn(()->{
			WebsiteEntity entity=new WebsiteEntity();
			entity.setURI(uri);
			if(!vkg.containsResource(entity)){
				return null;
			}
			entity.setModel(atic.asDataset().getAticUnionModel());
			
			// Each property takes only the first of its statements; absent ones leave the field
			// unset.
			List<Statement> stmts=vkg.listStatements(entity, urlProperty, (String)null).toList();
			if(!stmts.isEmpty()){
				entity.setURL(stmts.get(0).getString());
			}
			
			stmts=vkg.listStatements(entity, titleProperty, (String)null).toList();
			if(!stmts.isEmpty()){
				entity.setTitle(stmts.get(0).getString());
			}
			
			stmts=vkg.listStatements(entity, htmlContentProperty, (String)null).toList();
			if(!stmts.isEmpty()){
				entity.setContent(stmts.get(0).getString());
			}
			
			stmts=vkg.listStatements(entity, accessDateProperty, (String)null).toList();
			if(!stmts.isEmpty()){
				entity.setAccessDate(LocalDateTime.parse(stmts.get(0).getString()));
			}
			
			return entity;
		});
	}

	@Override
	public String toURI(WebsiteEntity obj) {
		// A null URL fails here with this message instead of inside URLEncoder.
		Objects.requireNonNull(obj.getURL(), "Website's URL is null");
		String encURL=URLEncoder.encode(obj.getURL(), StandardCharsets.UTF_8);
		return atic.getSettings().getServerAddress()+"/website/"+encURL;
	}

	

}
