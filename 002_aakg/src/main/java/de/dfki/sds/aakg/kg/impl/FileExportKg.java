/*
 * Exports users, groups, classes, properties, resources and their triples into ten separated-value
 * files in one folder. The constructor and the separator and headers setters delete the files and,
 * if headers are on, write a header row into each. After that, every method opens the files it
 * needs in append mode, writes rows through writeCSV and closes them. Classes and properties are
 * cached by URI, so each URI is written only once; users and groups always get new ids. create
 * then writes resources with their type and label triples, followed by relations, literals, and
 * sharing and membership tuples, each referenced by id or by URI/name depending on idVersion.
 */
package de.dfki.sds.aakg.kg.impl;

import de.dfki.sds.aakg.kg.AbstractKgApi;
import de.dfki.sds.aakg.kg.data.AAGroup;
import de.dfki.sds.aakg.kg.data.AALiteral;
import de.dfki.sds.aakg.kg.data.AARelation;
import de.dfki.sds.aakg.kg.data.AARes;
import de.dfki.sds.aakg.kg.data.AAResGroupTupel;
import de.dfki.sds.aakg.kg.data.AAResUserTupel;
import de.dfki.sds.aakg.kg.data.AAStuff;
import de.dfki.sds.aakg.kg.data.AAThing;
import de.dfki.sds.aakg.kg.data.AAUser;
import de.dfki.sds.aakg.kg.data.AAUserGroupTupel;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;

/**
 * Writes users, groups, classes, properties, resources and their relations as separated-value files into a folder.
 * <pre>
 * Folder
 * - users.csv
 * - groups.csv
 * - classes.csv
 * - properties.csv
 * - resources.csv
 * - spo.csv
 * - spl.csv
 * - share2user.csv
 * - share2group.csv
 * - user2group.csv
 * </pre>
 *
 */
public class FileExportKg implements AbstractKgApi {

	
	/**
	 * Set by createEmptyFiles; writers open these files in append mode, so rows pile up until the
	 * next reset.
	 */
	private File dir, usersFile, groupsFile, clsFile, propFile, resFile, spoFile, splFile, share2userFile, share2groupFile, user2groupFile;
	
	/**
	 * Joins columns in writeCSV and in the class and property lines.
	 */
	private String TAB = "\t"; //default
	
	private boolean headers = true; //default
	
	/**
	 * Unlike separator and headers, this does not restart the files, so it only changes rows
	 * written after the call.
	 */
	private boolean idVersion = false;//set via idVersion(boolean).
	
	public static final String RDFS_CLASS = "http://www.w3.org/2000/01/rdf-schema#Class";
	
	public static final String RDF_TYPE = "http://www.w3.org/1999/02/22-rdf-syntax-ns#type";
	
	public static final String RDFS_LABEL = "http://www.w3.org/2000/01/rdf-schema#label";

	
	/**
	 * Keyed by URI, so repeated lookups return the same AARes and each class line is written once.
	 */
	private Map<String, AARes> classes = new HashMap<>();	//all classes
	
	private Map<String, AARes> props = new HashMap<>();	//all properties
	
	/**
	 * Pre-incremented before use, so the first id handed out is 1; lastResId is shared, so on a
	 * fresh exporter the first class gets 1 and the first property after it gets 2.
	 */
	private int lastResId = 0, lastUserId = 0, lastGroupId = 0;
	
	
	/**
	 * Deletes any earlier export in the folder and, with the default settings, writes the header
	 * lines right away with a tab; separator and headers calls write the empty files anew.
	 */
	public FileExportKg(File dir) throws Exception {
		this.dir = dir;
		createEmptyFiles();
	}
	
	
	public FileExportKg separator(String tab) throws Exception {
		// Starts the files anew, so call it before anything is written.
		this.TAB = tab;
		createEmptyFiles();
		return this;
	}
	
	public FileExportKg headers(boolean headers) throws Exception {
		// Starts the files anew, as separator does.
		this.headers = headers;
		createEmptyFiles();
		return this;
	}
	

	public FileExportKg idVersion(boolean idVersion) {
		this.idVersion = idVersion;
		return this;
	}

	private void createEmptyFiles() throws Exception {
		dir.mkdirs();
		this.usersFile = new File(dir, "users.csv");
		this.groupsFile = new File(dir, "groups.csv");
		this.clsFile = new File(dir, "classes.csv");
		this.propFile = new File(dir, "properties.csv");
		this.resFile = new File(dir, "resources.csv");
		this.spoFile = new File(dir, "spo.csv");
		this.splFile = new File(dir, "spl.csv");
		this.share2userFile = new File(dir, "share2user.csv");
		this.share2groupFile = new File(dir, "share2group.csv");
		this.user2groupFile = new File(dir, "user2group.csv");
		// All writers append, so without this delete the old rows would follow the new header.
		deleteFiles();
		if(headers) {
			createHeaders();
		}
	}
	
	
	private void createHeaders() throws Exception {
		// Append mode on the just-deleted files creates each of them anew; try-with-resources
		// closes all ten even if a write throws.
		try(FileOutputStream usersOut = new FileOutputStream(usersFile, true);
		FileOutputStream groupsOut = new FileOutputStream(groupsFile, true);
		FileOutputStream clsOut = new FileOutputStream(clsFile, true);
		FileOutputStream propOut = new FileOutputStream(propFile, true);
		FileOutputStream resOut = new FileOutputStream(resFile, true);
		FileOutputStream spoOut = new FileOutputStream(spoFile, true);
		FileOutputStream splOut = new FileOutputStream(splFile, true);
		FileOutputStream share2userOut = new FileOutputStream(share2userFile, true);
		FileOutputStream share2groupOut = new FileOutputStream(share2groupFile, true);
		FileOutputStream user2groupOut = new FileOutputStream(user2groupFile, true);
		){
			
			writeCSV(usersOut, "id", "username", "firstName", "lastName", "email");
			writeCSV(groupsOut, "id", "name");
			writeCSV(clsOut, "id", "uri");
			writeCSV(propOut, "id", "uri");
			// Column order matches the row written in create: owner, subject (id or URI), URI,
			// label, type, the two times, and a public flag of 1 or 0.
			writeCSV(resOut, "owner", "id", "uri", "label", "type", "createdMillis", "lastModified", "public");
			writeCSV(spoOut, "owner", "s", "p", "o");
			writeCSV(splOut, "owner", "s", "p", "l");
			writeCSV(share2userOut, "res", "user");
			writeCSV(share2groupOut, "res", "group");
			writeCSV(user2groupOut, "user", "group");
			
		}
	}
	
	
	//write the columns as one separator-joined, UTF-8 encoded line to the output stream.
	private void writeCSV(FileOutputStream out, String...columns) throws Exception {
		// Example: columns "id","name" with a tab separator give "id\tname\n"; no columns give
		// just "\n".
		String line = "";
		boolean first = true;
		for(String col : columns) {
			if(!first) line += TAB;
			first = false;
			line += col;
		}
		line += "\n";
		IOUtils.write(line, out, "UTF-8");
	}

	
	private void deleteFiles() {
		if(usersFile.exists()) usersFile.delete();
		if(groupsFile.exists()) groupsFile.delete();
		if(clsFile.exists()) clsFile.delete();
		if(propFile.exists()) propFile.delete();
		if(resFile.exists()) resFile.delete();
		if(spoFile.exists()) spoFile.delete();
		if(splFile.exists()) splFile.delete();
		if(share2userFile.exists()) share2userFile.delete();
		if(share2groupFile.exists()) share2groupFile.delete();
		if(user2groupFile.exists()) user2groupFile.delete();
	}


	
	
	@Override
	public AAUser[] getOrCreateUsers(AAUser... users) throws Exception {

		// Every user passed in is treated as new, with no lookup; ids run on from lastUserId and
		// are set on the same objects that are returned. Two users on a fresh exporter get 1 and
		// 2, and the next call continues at 3.
		try(FileOutputStream usersOut = new FileOutputStream(usersFile, true)){

			for(AAUser user : users) {
				int userId = ++lastUserId;
				user.setId(userId);
				
				String username = user.getUsername();
				String firstName = user.getFirstName();
				// String concatenation would write a null as the text null, so missing optional
				// fields become empty columns instead.
				if(firstName == null) firstName = "";
				String lastName = user.getLastName();
				if(lastName == null) lastName = "";
				String email = user.getEmail();
				if(email == null) email = "";
						
				writeCSV(usersOut, "" + userId, username, firstName, lastName, email);
				
			}
		}
		
		return users;
	}

	
	@Override
	public AAGroup[] getOrCreateGroups(AAGroup... groups) throws Exception {

		// Same scheme as users: each group gets the next id from lastGroupId, and a null name
		// becomes an empty column.
		try(FileOutputStream groupsOut = new FileOutputStream(groupsFile, true)){
			
			for(AAGroup group : groups) {
				int groupId = ++lastGroupId;
				group.setId(groupId);
				
				String name = group.getName();
				if(name == null) name = "";
						
				writeCSV(groupsOut, "" + groupId, name);
				
			}
		}
		
		return groups;
	}
	
	

	@Override
	public Map<String, AARes> getClasses(String[] uris) throws Exception {
		Map<String, AARes> result = new HashMap<>();
		for(String uri : uris) {
			AARes res = classes.get(uri);
			// Only a URI seen for the first time gets an id and a line; getClasses with "A" twice
			// writes one line and returns one map entry.
			if(res == null) {
				//create the class first.
				int id = ++lastResId;
				res = new AARes(id, uri);
				classes.put(uri, res);
				try(FileOutputStream clsOut = new FileOutputStream(clsFile, true)){
					// Same id, separator, URI layout that writeCSV would give for two columns.
					IOUtils.write(id + TAB + uri + "\n", clsOut, "UTF-8");
				}
			}
			result.put(uri, res);
		}
		return result;
	}



	@Override
	public Map<String, AARes> getProperties(String[] uris) throws Exception {
		Map<String, AARes> result = new HashMap<>();
		for(String uri : uris) {
			AARes res = props.get(uri);
			if(res == null) {
				//create the property first.
				int id = ++lastResId;
				// Property ids come from the same lastResId counter as class ids, so the two files
				// never share an id.
				res = new AARes(id, uri);
				props.put(uri, res);
				try(FileOutputStream propOut = new FileOutputStream(propFile, true)){
					IOUtils.write(id + TAB + uri + "\n", propOut, "UTF-8");
				}
			}
			result.put(uri, res);
		}
		return result;
	}


	@Override
	public String getInverseProperty(String propUri) throws Exception {
		// Always returns null, whatever URI is passed.
		return null;
	}



	@Override
	public int getFirstFreeId() throws Exception {
		// With lastResId at 5 this returns 105, a gap of 100 above the ids given to classes and
		// properties.
		return lastResId + 100; //assume that free.
	}



	@Override
	public int getFirstFreeUserId() throws Exception {
		// Returns 1 no matter how many users have been written.
		return 1; //no users present yet.
	}
	
	@Override
	public int getFirstFreeGroupId() throws Exception {
		return 1; //no groups present yet.
	}

	

	@Override
	public void beforeWholeCreation() throws Exception {
		//nothing
	}

	@Override
	public void afterWholeCreation() throws Exception {
		// nothing
	}




	@Override
	public void create(AAStuff stuff) throws Exception {
		
		//typical uris.
		AARes rdfType = getProperty(RDF_TYPE);
		// Both are resolved before the streams open; in idVersion mode their ids fill the p column
		// of the type and label rows.
		AARes rdfsLabel = getProperty(RDFS_LABEL);
		
		try(FileOutputStream resOut = new FileOutputStream(resFile, true);
				FileOutputStream spoOut = new FileOutputStream(spoFile, true);
				FileOutputStream splOut = new FileOutputStream(splFile, true);
				FileOutputStream share2userOut = new FileOutputStream(share2userFile, true);
				FileOutputStream share2groupOut = new FileOutputStream(share2groupFile, true);
				FileOutputStream user2groupOut = new FileOutputStream(user2groupFile, true)
						){
			
		
		
			List<AAThing> things = stuff.getThings();
			// Each thing yields one resources row, one type row in spo.csv and one label row in
			// spl.csv.
			for(AAThing t : things) {
				//resources.csv
				
				String owner = "-1"; //error marker. probably.
				// With no owner the column holds -1; otherwise it holds the owner's id or
				// username, depending on idVersion.
				if(t.getOwner() != null) {
					owner = idVersion ? ""+t.getOwner().getId() : t.getOwner().getUsername();
				}
				String s = idVersion ? ""+t.getId() : t.getUri();
				// getType must be non-null here, as its id or URI is read without a check.
				String type = idVersion ? "" + t.getType().getId() : t.getType().getUri();
				String pub = t.isPub() ? "1" : "0";
				
				// When idVersion is false, the subject and URI columns both hold the URI.
				writeCSV(resOut, owner, s, t.getUri(), t.getLabel(), type, 
						"" + t.getCreatedMillis(), "" + t.getLastModified(), pub);
				
				//s p o
				String p = idVersion ? "" + rdfType.getId() : rdfType.getUri();
				String tt = idVersion ? "" + t.getType().getId() : t.getType().getUri();							
				// The object is the thing's type, so this row states that the thing has that
				// class.
				writeCSV(spoOut, owner, s, p, tt);
				
				//spl
				p = idVersion ? "" + rdfsLabel.getId() : rdfsLabel.getUri();							
				writeCSV(splOut, owner, s, p, t.getLabel());
				
				
			}
			
			
			List<AARelation> spo = stuff.getRelations();
			// Relations follow the type rows in spo.csv, written through the same open stream.
			for(AARelation r : spo) {
				
				String owner = "-1"; //error marker. probably.
				if(r.getOwner() != null) {
					owner = idVersion ? ""+r.getOwner().getId() : r.getOwner().getUsername();
				}
				//spo.csv : s p o
				String s = idVersion ? "" + r.getSubject().getId() : r.getSubject().getUri();
				String p = idVersion ? "" + r.getProperty().getId() : r.getProperty().getUri();
				String o = idVersion ? "" + r.getObject().getId() : r.getObject().getUri();
				
				writeCSV(spoOut, owner, s, p, o);
			}
			
			List<AALiteral> spl = stuff.getLiterals();

			for(AALiteral l : spl) {
				
				String owner = "-1"; //error marker. probably.
				if(l.getOwner() != null) {
					owner = idVersion ? ""+l.getOwner().getId() : l.getOwner().getUsername();
				}
				//spl.csv : s p l
				String s = idVersion ? "" + l.getSubject().getId() : l.getSubject().getUri();
				String p = idVersion ? "" + l.getProperty().getId() : l.getProperty().getUri();
				
				// The literal is written as it is, so a separator or line break inside it would
				// fall into the row unchanged.
				writeCSV(splOut, owner, s, p, l.getLiteral());
			}

			
			List<AAResUserTupel> res_user = stuff.getShare2UserTuples();
			// Share rows carry no owner column, only the resource and the user by id or username.
			for(AAResUserTupel r_u : res_user) {
				
				String r = idVersion ? "" + r_u.getRes().getId() : r_u.getRes().getUri();
				String u = idVersion ? "" + r_u.getUser().getId() : r_u.getUser().getUsername();
				
				writeCSV(share2userOut, r, u);
			}
			
			List<AAResGroupTupel> res_group = stuff.getShare2GroupTuples();
			for(AAResGroupTupel r_g : res_group) {
				
				String r = idVersion ? "" + r_g.getRes().getId() : r_g.getRes().getUri();
				// Groups are referenced by id or by name, matching the name column in groups.csv.
				String g = idVersion ? "" + r_g.getGroup().getId() : r_g.getGroup().getName();
				
				writeCSV(share2groupOut, r, g);
			}
			
			List<AAUserGroupTupel> user_group = stuff.getUser2GroupTuples();
			// Memberships are written here from the data passed in, not when users or groups are
			// created.
			for(AAUserGroupTupel u_g : user_group) {
				
				String u = idVersion ? "" + u_g.getUser().getId() : u_g.getUser().getUsername();
				String g = idVersion ? "" + u_g.getGroup().getId() : u_g.getGroup().getName();
				
				writeCSV(user2groupOut, u, g);
			}
			
		}
		
	}

}
