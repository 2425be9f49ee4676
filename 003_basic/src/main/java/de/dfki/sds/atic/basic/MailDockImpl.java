/*
 * Stores email messages, their folders and their file attachments as RDF in the graph named by the
 * server address plus "/mail", and rebuilds mail or attachment objects from that graph. Each URI
 * is built from URL-encoded identifying values: the message id for a mail, the mail URI plus the
 * file name for an attachment, and the account name plus path segments for a folder. registerMail
 * gives the mail and its attachments their URIs first, then writes all their statements in one
 * transaction and registers the mail's folder from inside it. toObject reads inside a transaction
 * and decides between attachment and mail from the rdf:type statement.
 */
package de.dfki.sds.atic.basic;

import de.dfki.sds.atic.api.FileEntity;
import de.dfki.sds.atic.api.MailDock;
import de.dfki.sds.atic.api.MailEntity;
import de.dfki.sds.atic.api.MailFolderEntity;
import de.dfki.sds.atic.api.NativeEntity;
import de.dfki.sds.atic.jenatic.AticModel;
import de.dfki.sds.atic.jenatic.AticModelWrapper;
import de.dfki.sds.atic.vocab.NFO;
import de.dfki.sds.atic.vocab.NIE;
import de.dfki.sds.atic.vocab.NMO;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.apache.jena.datatypes.xsd.XSDDatatype;
import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.Property;
import org.apache.jena.rdf.model.RDFNode;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.rdf.model.Statement;
import org.apache.jena.vocabulary.DCTerms;
import org.apache.jena.vocabulary.RDF;
import org.apache.jena.vocabulary.RDFS;
import org.apache.jena.vocabulary.SKOS;

public class MailDockImpl implements MailDock {

	/**
	 * Wraps the "/mail" named model of the TDB dataset; every read and write in this class goes
	 * through it.
	 */
	private AticModel vkg;
	private AticBasicImpl atic;

	private Property typeProperty = RDF.type;
	private Property subjectProperty = NMO.messageSubject;
	private Property dateProperty = DCTerms.date;
	private Property inFolderProperty = NFO.belongsToContainer;
	private Property messageIdProperty = NMO.messageId;

	public MailDockImpl(AticBasicImpl atic) {
		this.atic = atic;
		Model m = atic.tdbDataset.getNamedModel(atic.getSettings().getServerAddress() + "/mail");
		vkg = new AticModelWrapper(m);
	}

	public void registerMail(MailEntity mail) {
		// Same message id gives same URI, so registering a mail twice adds to the one resource
		// rather than creating a second.
		String uri=toURI(mail);
		Resource mailRes = vkg.createResource(uri);
		mail.setURI(uri);
		mail.setModel(atic.asDataset().getAticUnionModel());

		// Attachments get URIs under the mail's URI before the transaction, so the statements
		// written below address them by those URIs.
		for (NativeEntity ne : mail.getChildren()) {
			if (ne instanceof FileEntity fe) {
				fe.setURI(toURI(mail, fe.getName()));
			}
		}
		
		

		vkg.executeInTxn(() -> {
			vkg.add(mailRes, typeProperty, NMO.Email);
			vkg.add(mailRes, subjectProperty, mail.getSubject());
			vkg.add(mailRes, RDFS.label, mail.getSubject());
			vkg.add(mailRes, SKOS.prefLabel, mail.getSubject());
			vkg.add(mailRes, messageIdProperty, mail.getMessageId());

			if (mail.getFolder() != null) {
				// The folder link uses the same toURI as registerMailFolder, so the object of this
				// statement is the resource that call describes.
				vkg.add(mailRes, inFolderProperty, vkg.createResource(toURI(mail.getFolder())));
				this.registerMailFolder(mail.getFolder());
			}
			if (mail.getDate() != null) {
				// Stored in ISO form with seconds (as xsd:dateTime needs) typed xsd:dateTime. toObject
				// reads it back with LocalDateTime.parse, so both sides must keep the same format.
				vkg.add(mailRes, dateProperty, vkg.createTypedLiteral(mail.getDate().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME), XSDDatatype.XSDdateTime));
			}

			for (NativeEntity ne : mail.getChildren()) {
				if (ne instanceof FileEntity fe) {
					// Attachments are typed nfo:Attachment; toObject checks this type first to
					// tell them apart from mails.
					vkg.add(fe, RDF.type, NFO.Attachment);
					vkg.add(fe, SKOS.prefLabel, fe.getName());
					vkg.add(fe, RDFS.label, fe.getName());
					vkg.add(mailRes, DCTerms.hasPart, fe);
					// The file's URI is stored as a plain string; toObject turns it back into a
					// File through java.net.URI.
					vkg.add(fe, NIE.url, fe.asFile().toURI().toString());
				}
			}
		});
	}

	public void registerMailFolder(MailFolderEntity folder) {
		String uri = toURI(folder);
		Resource mailRes = vkg.createResource(uri);
		folder.setURI(uri);
		folder.setModel(atic.asDataset().getAticUnionModel());
		
		vkg.executeInTxn(() -> {
			vkg.add(mailRes, typeProperty, NMO.EmailFolder);
			vkg.add(mailRes, subjectProperty, folder.getName());
			vkg.add(mailRes, RDFS.label, folder.getName());
			vkg.add(mailRes, SKOS.prefLabel, folder.getName());
			vkg.add(mailRes, RDFS.comment, folder.getAccountName() + folder.getPath());
		});
	}

	@Override
	public AticModel asVirtualKnowledgeGraph() {
		return vkg;
	}

	@Override
	public NativeEntity toObject(String uri) {
		return vkg.calculateInTxn(() -> {
			MailEntity entity = new MailEntity();
			entity.setURI(uri);
			if (!vkg.containsResource(entity)) {
				return null;
			}
			entity.setModel(atic.asDataset().getAticUnionModel());

			// An attachment with no nie:url statement gets past this branch and ends at the final
			// return null.
			if (vkg.contains(entity,typeProperty,NFO.Attachment)) {
				// it is a file
				FileEntity fe = new FileEntity();
				fe.setURI(uri);
				fe.setModel(atic.asDataset().getAticUnionModel());
				List<Statement> stmts = vkg.listStatements(fe, NIE.url, (RDFNode)null).toList();
				if(!stmts.isEmpty()){
					String url=stmts.get(0).getString();
					try {
						// If the stored string is not a valid URI, the entity is still returned,
						// only without a file.
						File f=new File(new URI(url));
						fe.setFile(f);
					} catch (URISyntaxException ex) {
					}
					
					return fe;
				}
			} else if (vkg.contains(entity,typeProperty,NMO.Email)) {
				// it is a mail
				entity.setSubject(vkg.getRequiredProperty(entity, subjectProperty).getString());
				entity.setMessageId(vkg.getRequiredProperty(entity, messageIdProperty).getString());
				
				List<Statement> stmts=vkg.listStatements(entity, dateProperty, (String)null).toList();
				
				if(!stmts.isEmpty()){
					entity.setDate((LocalDateTime.parse(stmts.get(0).getString())));
				}
				return entity;
			}
			
			return null;
		});
	}

	@Override
	public String toURI(MailEntity obj) {
		// URLEncoder uses form encoding, e.g. "<a b@c>" becomes "%3Ca+b%40c%3E", so the id fits in
		// one URI segment.
		String messageIdEnc = URLEncoder.encode(obj.getMessageId(), StandardCharsets.UTF_8);
		return atic.getSettings().getServerAddress() + "/mail/" + messageIdEnc;
	}

	public String toURI(MailEntity obj, String filename) {
		String filenameEnc = URLEncoder.encode(filename, StandardCharsets.UTF_8);
		return toURI(obj) + "/" + filenameEnc;
	}

	public String toURI(MailFolderEntity obj) {
		String accountNameEnc = URLEncoder.encode(obj.getAccountName(), StandardCharsets.UTF_8);

		StringBuilder uri = new StringBuilder();
		uri.append(atic.getSettings().getServerAddress());
		uri.append("/mailfolder");
		uri.append("/").append(accountNameEnc);

		// Empty segments are dropped, so "/INBOX//Work" yields ".../INBOX/Work"; each remaining
		// segment is encoded on its own, keeping the slashes between them.
		for (String segment : obj.getPath().split("/")) {
			if (segment.isEmpty()) {
				continue;
			}
			uri.append("/").append(URLEncoder.encode(segment, StandardCharsets.UTF_8));
		}
		return uri.toString();
	}

}
