/*
 * Stores music tracks as RDF in the graph named by the server address plus "/media" and rebuilds
 * MusicEntity objects from it. A track's URI comes from its file's absolute path, while album and
 * artist become separate resources keyed by their URL-encoded names. registerMusic writes a
 * track's statements in one transaction, and toObject reads them back inside another through read.
 */
package de.dfki.sds.atic.basic;

import de.dfki.sds.atic.api.MediaDock;
import de.dfki.sds.atic.api.MusicEntity;
import de.dfki.sds.atic.api.NativeEntity;
import de.dfki.sds.atic.jenatic.AticModel;
import de.dfki.sds.atic.jenatic.AticModelWrapper;
import de.dfki.sds.atic.vocab.NFO;
import de.dfki.sds.atic.vocab.NIE;
import de.dfki.sds.atic.vocab.NMM;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.Property;
import org.apache.jena.rdf.model.Resource;
import org.apache.jena.vocabulary.DCTerms;
import org.apache.jena.vocabulary.RDF;
import org.apache.jena.vocabulary.RDFS;
import org.apache.jena.vocabulary.SKOS;

public class MediaDockImpl implements MediaDock {

	private AticBasicImpl atic;
	/**
	 * The "/media" named model of the TDB dataset, wrapped; registerMusic and read both work only
	 * on it.
	 */
	private AticModel vkg;

	private Property typeProperty=RDF.type;

	public MediaDockImpl(AticBasicImpl atic) {
		this.atic = atic;
		Model m = atic.tdbDataset.getNamedModel(atic.getSettings().getServerAddress() + "/media");
		vkg = new AticModelWrapper(m);
	}
	
	@Override
	public AticModel asVirtualKnowledgeGraph() {
		return vkg;
	}

	public String toURI(MusicEntity obj) {
		// The whole absolute path is encoded into one segment, so the same file always maps to the
		// same track URI.
		String enc = URLEncoder.encode(obj.getFile().getAbsolutePath(), StandardCharsets.UTF_8);
		return atic.getSettings().getServerAddress()+"/media/"+enc;
	}
	
	public void registerMusic(MusicEntity musicEntity) {
		String uri=toURI(musicEntity);
		Resource res=vkg.createResource(uri);
		musicEntity.setURI(uri);
		musicEntity.setModel(atic.asDataset().getAticUnionModel());
		
		vkg.executeInTxn(()->{
			// Earlier label, title, comment, album and performer values are removed first, so
			// registering a track again replaces them instead of leaving two values; rdf:type and
			// nie:url are not removed.
			vkg.removeAll(res, RDFS.label, null);
			vkg.removeAll(res, SKOS.prefLabel, null);
			vkg.removeAll(res, DCTerms.title, null);
			vkg.removeAll(res, RDFS.comment, null);
			vkg.removeAll(res, NMM.musicAlbum, null);
			vkg.removeAll(res, NMM.performer, null);
			vkg.add(res, typeProperty, NFO.Audio);
			
			Resource fileRes = vkg.createResource(musicEntity.getFile().toURI().toString());
			vkg.add(res, NIE.url, fileRes);
			vkg.add(res, RDFS.label, musicEntity.getTitle());
			vkg.add(res, SKOS.prefLabel, musicEntity.getTitle());
			vkg.add(res, DCTerms.title, musicEntity.getTitle());
			// The comment joins album and artist, e.g. "Blue - Joni", and is written only, never
			// read back.
			vkg.add(res, RDFS.comment, musicEntity.getAlbum()+" - "+musicEntity.getArtist());
			
			// Album and artist URIs depend only on their names, so tracks with the same album or
			// artist share one resource; its label is added again on each registration.
			Resource album = vkg.createResource(atic.getSettings().getServerAddress()+"/album/"+URLEncoder.encode(musicEntity.getAlbum(), StandardCharsets.UTF_8));
			Resource artist = vkg.createResource(atic.getSettings().getServerAddress()+"/artist/"+URLEncoder.encode(musicEntity.getArtist(), StandardCharsets.UTF_8));
			
			vkg.add(album, RDF.type, NMM.MusicAlbum);
			vkg.add(album, RDFS.label, musicEntity.getAlbum());
			vkg.add(artist, RDFS.label, musicEntity.getArtist());
			
			vkg.add(res, NMM.musicAlbum, album);
			vkg.add(res, NMM.performer, artist);
		});
	}

	@Override
	public NativeEntity toObject(String uri) {
		// TDB2 reads only inside a transaction, as in the other docks.
		return vkg.calculateInTxn(() -> read(uri));
	}

	private NativeEntity read(String uri) {
		MusicEntity entity=new MusicEntity();
		entity.setURI(uri);
		if(!vkg.containsResource(entity)){
			return null;
		}
		
		entity.setModel(atic.asDataset().getAticUnionModel());
		
		// The title is taken from rdfs:label, one of the three title properties registerMusic
		// writes.
		entity.setTitle(vkg.getRequiredProperty(entity, RDFS.label).getString());
		
		// getRequiredProperty throws when a statement is missing, so a track without album,
		// performer, their labels or nie:url cannot be read.
		Resource album = vkg.getRequiredProperty(entity, NMM.musicAlbum).getResource();
		Resource artist = vkg.getRequiredProperty(entity, NMM.performer).getResource();
		entity.setArtist(vkg.getRequiredProperty(artist, RDFS.label).getString());
		entity.setAlbum(vkg.getRequiredProperty(album, RDFS.label).getString());
		
		Resource file = vkg.getRequiredProperty(entity, NIE.url).getResource();
		try {
			entity.setFile(new File(new URI(file.getURI())));
		} catch (URISyntaxException ex) {
			// An invalid stored file URI is rethrown unchecked instead of giving a track without a
			// file.
			throw new RuntimeException(ex);
		}
		
		return entity;
	}

	

}
