/*
 * Keeps free-text notes as UTF-8 files in a "notes" folder under the storage folder, one file per
 * entity, optionally per CSpace. The file name is the hex SHA-256 digest of the entity URI,
 * followed by the CSpace URI when one is given, plus ".txt". setNote writes or deletes the file,
 * while getNote and hasNote locate it the same way.
 */
package de.dfki.sds.atic.basic;

import de.dfki.sds.atic.api.Atic;
import de.dfki.sds.atic.api.CSpace;
import de.dfki.sds.atic.api.NoteStore;
import de.dfki.sds.atic.jenatic.AticEntity;
import de.dfki.sds.texana.api.ner.FoundResource;
import de.dfki.sds.texana.impl.ner.Voter;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.FileUtils;

public class NoteStoreImpl implements NoteStore {

	private Atic atic;
	private File noteFolder;

	public NoteStoreImpl(Atic atic) {
		this.atic = atic;
		this.noteFolder = new File(atic.getSettings().getStorageFolder(), "notes");
	}

	public void setNote(AticEntity entity, CSpace cspace, String noteText, String mimeType) {
		File noteFile = toNoteFile(entity, cspace);

		// Blank text, such as "" or "  \n", deletes any existing note, so it counts as "no note"
		// for hasNote.
		if (noteText.isBlank()) {
			if (noteFile.exists()) {
				noteFile.delete();
			}
		} else {
			try {
				FileUtils.writeStringToFile(noteFile, noteText, StandardCharsets.UTF_8);
			} catch (IOException ex) {
				throw new RuntimeException(ex);
			}
		}
	}

	private File toNoteFile(AticEntity entity, CSpace cspace) {
		MessageDigest messageDigest;
		try {
			messageDigest = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException ex) {
			throw new RuntimeException(ex);
		}
		// Entity URI and CSpace URI are fed to the digest in this order; a null CSpace hashes the
		// entity URI alone, giving a note separate from every CSpace-specific one.
		messageDigest.update(entity.getURI().getBytes());
		if (cspace != null) {
			messageDigest.update(cspace.getURI().getBytes());
		}
		// The file name is 64 hex characters plus ".txt", so any URI maps to a valid file name.
		String stringHash = Hex.encodeHexString(messageDigest.digest());
		stringHash = stringHash + ".txt";
		return new File(noteFolder, stringHash);
	}

	@Override
	public String getNote(AticEntity entity, CSpace cspace) {
		File noteFile = toNoteFile(entity, cspace);
		
		if(!noteFile.exists()){
			// A missing note reads as the empty string, the same value that setNote treats as
			// deleting.
			return "";
		}
		
		String noteText;
		try {
			noteText=FileUtils.readFileToString(noteFile, StandardCharsets.UTF_8);
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		}
		
		try{
			List<FoundResource> result=atic.services().obie().findEntities(noteText);
			Voter.onlyKeepLongestMatch(result);
			
			for(FoundResource resource:result){
				
			}
		}catch(Exception ex){
			
		}
		return noteText;
	}

	public boolean hasNote(AticEntity entity, CSpace cspace) {
		File f=toNoteFile(entity, cspace);
		return f.exists();
	}

}
