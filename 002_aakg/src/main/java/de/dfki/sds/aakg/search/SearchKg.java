package de.dfki.sds.aakg.search;

import de.dfki.commons.array.Easy;
import de.dfki.commons.dt.Dt;
import de.dfki.commons.eta.Eta;
import de.dfki.commons.stream.Streams;
import de.dfki.sds.aakg.kg.AbstractKgApi;
import de.dfki.sds.aakg.kg.data.AAGroup;
import de.dfki.sds.aakg.kg.data.AARes;
import de.dfki.sds.aakg.kg.data.AAStuff;
import de.dfki.sds.aakg.kg.data.AAThing;
import de.dfki.sds.aakg.kg.data.AAUser;
import de.dfki.sds.aakg.search.data.AADoc;
import de.dfki.sds.aakg.search.data.AATopic;
import de.dfki.sds.aakg.search.data.AAWord;
import de.dfki.sds.aakg.util.CountMap;
import de.dfki.sds.aakg.util.IndexDistribution;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Create topics and docs with a linearly falling distribution so that each topic
 * appears in a predefined number of docs. Frequent topics appear in many docs.
 * 
 * Then plain texts are built from mentions of topics and automatically
 * generated words.
 * 
 * The Plain Texts form the docs.
 * 
 * Users and groups are created as well and documents get shared to some.
 */
public class SearchKg {
	
	private static final Logger logger = LoggerFactory.getLogger(SearchKg.class);
	
	private AbstractKgApi kgApi;
	
	private static final String AAKG_USERNAME = "aakg";
	private AAUser aakgUser;
	
	private static final String USERNAME_PREFIX = "u";
	private static final String GROUPNAME_PREFIX = "g";
	
	private long createdMillis;
	private SearchKgParameters par;
	/**
	 * Running id counter shared by topics and docs: topics take one consecutive block and the docs
	 * take the ids that follow.
	 */
	private int idi;
	
	private int topicId0;
	private int docId0;
	
	private int nrWords;
	private AAWord words[];
	/**
	 * Counts words per doc count, giving each word a running number within its doc count bucket.
	 */
	private CountMap<Integer> docCount2nrWords = new CountMap<>();
	
	private int nrTopics;
	private AATopic topics[];
	private CountMap<Integer> docCount2nrTopics = new CountMap<>();
	
	private int nrDocs;
	private AADoc docs[];
	
	private int userId0;
	private int nrUsers;
	private AAUser users[];
	
	private int groupId0;
	private int nrGroups;
	private AAGroup groups[];


	public SearchKg(AbstractKgApi kgApi) throws Exception {
		super();
		this.kgApi = kgApi;		
	}
	
	/**
	 * Do all single steps.
	 * 
	 * @param par
	 * @throws Exception 
	 */
	public void createAll(SearchKgParameters par) throws Exception {
		this.par = par;
		
		ensureAakgUser();
		
		kgApi.beforeWholeCreation();
		
		initEmptyArrays();

		createdMillis = System.currentTimeMillis();
		
		// Groups must exist before users, because ensureUsers writes memberships into the groups
		// array. Users must exist before topics and docs, which pick private owners from it. A
		// start id of 0 or below means the next free id is fetched from kgApi.
		groupId0 = par.getGroupId0();
		if (groupId0 <= 0) {
			groupId0 = kgApi.getFirstFreeGroupId();
		}
		ensureGroups();
		
		userId0 = par.getUserId0();
		if (userId0 <= 0) {
			userId0 = kgApi.getFirstFreeUserId();
		}
		ensureUsers();
		
		idi = par.getId0();
		if (idi <= 0) {
			idi = kgApi.getFirstFreeId();
		}
		// Words and topics must be built before docs, since each doc's text and mentions are
		// derived from their docsDist.
		createWords();
		createTopics();
		createDocs();

		kgApi.afterWholeCreation();
	}
	
	/**
	 * Set size of all arrays and create all element objects.
	 */
	private void initEmptyArrays() {
		
		nrWords = par.getNrWords();
		nrTopics = par.getNrTopics();
		nrDocs = par.getNrDocs();

		words = new AAWord[nrWords];
		for (int i=0; i<nrWords; i++) {
			words[i] = new AAWord();
		}

		topics = new AATopic[nrTopics];
		for (int i=0; i<nrTopics; i++) {
			topics[i] = new AATopic();
		}
		
		docs = new AADoc[nrDocs];
		for (int i=0; i<nrDocs; i++) {
			docs[i] = new AADoc();
		}
		
		nrUsers = par.getNrUsers();
		if (nrUsers <= 0) {
			throw new RuntimeException("nrUsers is missing, must be > 0");
		}
		users = new AAUser[nrUsers];
		for (int u=0; u<nrUsers; u++) {
			users[u] = new AAUser();
		}
		
		nrGroups = par.getNrGroups();
		if (nrGroups <= 0) {
			throw new RuntimeException("nrGroups is missing, must be > 0");
		}
		groups = new AAGroup[nrGroups];
		for (int g=0; g<nrGroups; g++) {
			groups[g] = new AAGroup();
		}
	}
	
	/**
	 * Topic Id --> Doc Count
	 * 
	 * @param t
	 * @return
	 */
	private int tid_docCount(int t) {
		
		// Doc count falls linearly from maxDocs at t=0 down to 1, truncated. Example: nrDocs=1000,
		// frac 0.1, nrTopics=100, share 0.01 gives maxDocs=100 and divisor 99; t=49 gives x of
		// about 0.495 and y of about 50.99, so 50 docs.
		double maxDocs = nrDocs * par.getMaxDocsPerTopicFrac();
		double minDocs = 1; // when frequencies cannot be distinguished, we need an integer anyway and just arbitrarily cut the rest away
		double topicsInNoDocs = nrTopics * par.getNrTopicsNotOccurringInDocs();
		// The divisor is a double, so this is a real division. x exceeds 1 only for topics past
		// nrTopics minus the non-occurring share, and those get no doc.
		double x = t / (nrTopics-topicsInNoDocs);
		if (x > 1) {
			return 0; // some topics don't occur in any doc
		}
		double y = (1-x)*maxDocs + x*minDocs;
		return (int) y; // cut the rest away
	}
	
	/**
	 * Word Id --> Doc Count
	 * 
	 * @param t
	 * @return
	 */
	private int wid_docCount(int t) {
		
		// Same linear fall as for topics but with no zero tail. Example: nrDocs=1000, frac 0.1,
		// nrWords=500; w=250 gives 50.5, truncated to 50.
		double maxDocs = nrDocs * par.getMaxDocsPerWordFrac();
		double minDocs = 1; // when frequencies cannot be distinguished, we need an integer anyway and just arbitrarily cut the rest away
		// The cast avoids integer division, which would make x zero for every word.
		double x = (double)t / nrWords;
		double y = (1-x)*maxDocs + x*minDocs;
		return (int) y; // cut the rest away
	}

	/**
	 * Run through the alphabet starting with 'a', then 'b' ...
	 * @param i number, e.g. 8935
	 * @return e.g. "hice"
	 */
	private String intToAlpha(long i) {
		// Each decimal digit becomes one letter, 1 to 9 as a to i and 0 as z, so 8935 gives hice
		// and 10 gives az. Distinct positive numbers give distinct strings; 0 or below gives an
		// empty string.
		String s = "";
		while (i>0) {
			int j = (int) (i % 10);
			final char letter = (j > 0) ? (char)('a'+j-1) : 'z'; // 0 -> z, 1 -> a, ...
			s = letter + s;
			i /= 10;
		}
		return s;
	}
	
	/**
	 * User Id --> Group Count
	 * 
	 * @param u
	 * @return
	 */
	private int uid_groupCount(int u) {
		
		// Group count falls linearly from maxGroups for user 0 to 1, and users past nrUsers minus
		// the no-group share get none. Example: 10 groups, frac 0.5, 100 users, share 0.01 gives
		// divisor 99, and user 0 gets 5 groups.
		double maxGroups = nrGroups * par.getMaxGroupsPerUserFrac();
		double minGroups = 1; // when frequencies cannot be distinguished, we need an integer anyway and just arbitrarily cut the rest away
		double usersInNoGroups = nrUsers * par.getNrUsersInNoGroup();
		double x = u / (nrUsers-usersInNoGroups);
		if (x > 1) {
			return 0; // some users don't belong to any group
		}
		double y = (1-x)*maxGroups + x*minGroups;
		return (int) y; // cut the rest away
	}

	/**
	 * Sends the collected batch and empties it so the same AAStuff can be refilled; i and n only
	 * feed the log line.
	 */
	private void createAndClear(AAStuff stuff, String what, int i, int n) throws Exception {
		Dt dt = Dt.start();
		logger.info("create " + what + ": " + i + " / " + n);
		kgApi.create(stuff);
		stuff.clear();
		logger.info("       execute took {}", dt.formattedMillis());
	}
	
	
	/**
	 * In the end, set as many users as wanted.
	 * 
	 * @throws Exception 
	 */
	private void ensureUsers() throws Exception {
		
		// 1. User object + user type statement
		for (int u=0; u<nrUsers; u++) {
			AAUser u2 = users[u];
			// Ids are consecutive from userId0 and names are 1-based, so user index 0 is u1.
			u2.setId(userId0 + u);
			u2.setUsername(USERNAME_PREFIX + (u+1));
			u2.setFirstName(u2.getUsername());
			u2.setLastName("TechnicalUser");
			u2.setEmail(u2.getUsername() + ".aakg@users.example");
		}
		kgApi.getOrCreateUsers(users);
		
		// 2. Write the group memberships
		{
			AAStuff stuff = new AAStuff();
			int countUserGroups = 0;
			for (int u=0; u<nrUsers; u++) {
				
				AAUser u2 = users[u];
				int groupCount = uid_groupCount(u);
				IndexDistribution groupsDist = new IndexDistribution(groupCount, nrGroups);
				
				for (int gi=0; gi<groupCount; gi++) {
					// The returned index goes straight into groups, so it has to stay below
					// nrGroups.
					int g = (int) groupsDist.get(gi);
					AAGroup group = groups[g];
					stuff.addUser2Groups(u2, group);
					countUserGroups++;
				}
			}
			// All memberships go out in one batch.
			createAndClear(stuff, "Users2Groups (all)", countUserGroups, countUserGroups);
		}
	}
	
	/**
	 * In the end, set as many groups as wanted.
	 * 
	 * @throws Exception 
	 */
	private void ensureGroups() throws Exception {
		
		// 1. Group object
		for (int g=0; g<nrGroups; g++) {
			AAGroup g2 = groups[g];
			g2.setId(groupId0 + g);
			g2.setName(GROUPNAME_PREFIX + (g+1));
		}
		kgApi.getOrCreateGroups(groups);
	}
	
	
	
	
	/**
	 * AAKG user must exist, is "system" user and owner of all public resources
	 * @throws Exception 
	 */
	private void ensureAakgUser() throws Exception {
		// Id 0 is passed here, and only the first returned user is kept as owner of public topics
		// and docs.
		aakgUser = kgApi.getOrCreateUsers(
				new AAUser(0, AAKG_USERNAME, "Technical User", AAKG_USERNAME, AAKG_USERNAME + "@users.example")
				)[0];
	}
	
	
	private void createWords() throws Exception {
		logger.info("Creating " + nrWords + " Words...");
		
		// Call the getters once and throw exception if anything missing, so we get that info early and don't have to start the job, have an exception and start it again
		
		if (par.getMaxDocsPerWordFrac() <= 0) throw new Exception("par: maxDocsPerWordFrac is missing or zero");
		
		for (int w=0; w<nrWords; w++) {
			AAWord word = words[w];
			word.docCount = wid_docCount(w);
			docCount2nrWords.inc(word.docCount);
			long nr = docCount2nrWords.get(word.docCount);
			// The label is w, the doc count, then the running number within that count as letters,
			// so the third word with doc count 50 becomes w50c and no two words share a label.
			word.label = "w" + word.docCount + intToAlpha(nr);
			logger.debug("  " + word.label);
			
			word.docsDist = new IndexDistribution(word.docCount, nrDocs);
		}
		
		logger.info("Creating Words done.");
	}
	
	
	
	private void createTopics() throws Exception {
		logger.info("Creating " + nrTopics + " Topics...");
		
		// Call the getters once and throw exception if anything missing, so we get that info early and don't have to start the job, have an exception and start it again
		
		if (par.getMaxDocsPerTopicFrac() <= 0) throw new Exception("par: maxDocsPerTopicFrac is missing or zero");
		if (par.getNrTopicsNotOccurringInDocs() <= 0) throw new Exception("par: nrTopicsNotOccurringInDocs is missing or zero");
		
		// Each row is a prefix and a type URI. All type URIs are resolved to classes in one call
		// before the loop.
		String topicPT[][] = par.getTopicPrefixAndTypeUris();
		if (Easy.isEmpty(topicPT)) throw new Exception("par: topicPrefixAndTypeUris empty");
		
		List<String> topicUris = Streams.map(topicPT, pt -> pt[1]);
		Map<String, AARes> topicUri2res = kgApi.getClasses(Easy.array_s(topicUris));
		
		Dt dt = Dt.start();
		AAStuff stuff = new AAStuff();
		// Records the first topic id. createDocs rebuilds topic references as topicId0+t, which
		// only holds while topics take ids consecutively in loop order.
		topicId0 = idi;
		// The first nrPrivateTopics indices are private; since doc count falls with t, these are
		// the most frequent topics.
		int nrPrivateTopics = (int)(nrTopics * par.getPrivateTopicsFrac());
		int countPublic = 0;
		for (int t=0; t<nrTopics; t++) {
			AATopic topic = topics[t];
			topic.docCount = tid_docCount(t);
			docCount2nrTopics.inc(topic.docCount);
			long nr = docCount2nrTopics.get(topic.docCount);
			
			// The type is picked at random per topic, so runs with equal parameters can differ in
			// types and label prefixes.
			int ty = (int) (Math.random() * topicPT.length);
			String prefix = topicPT[ty][0];
			String typeUri = topicPT[ty][1];
			AARes type = topicUri2res.get(typeUri);
			
			topic.label = prefix + (topic.docCount) + intToAlpha(nr);
			logger.debug("  " + topic.label);
			topic.uri = "pimo:aa:topic:" + topic.label;
			AAThing topicThing = new AAThing(idi++, topic.uri, topic.label, type, createdMillis, createdMillis);
			
			AAUser owner = aakgUser;
			topicThing.setOwner(owner);
			boolean pub = (t >= nrPrivateTopics);
			topicThing.setPub(pub);
			if (pub) {
				countPublic++;
			} else {
				// private ressources get assigned to real users
				int u = (t % par.getNrUsers());
				// Private owners rotate round-robin over the users by index.
				owner = users[u];
				topicThing.setOwner(owner);        // overwrites public AAKG user
			}
			
			stuff.addThing(topicThing);
			
			topic.docsDist = new IndexDistribution(topic.docCount, nrDocs);
			
			int n = (t+1);
			// Flushes every 1000 topics to bound batch size. The rest call below runs even when
			// the batch is already empty.
			if (n % 1000 == 0) {
				createAndClear(stuff, "Topics", n, nrTopics);
			}
		}
		createAndClear(stuff, "Topics (Rest)", nrTopics, nrTopics);
		logger.info("Creating Topics done - took {} ; private,public = {},{}", dt.formattedMillis(), nrTopics-countPublic, countPublic);
	}
	
	
	private void createDocs() throws Exception {
		logger.info("Creating " + nrDocs + " Docs...");
		
		// Call the getters once and throw exception if anything missing, so we get that info early and don't have to start the job, have an exception and start it again
		
		String docTypeUri = par.getDocTypeUri();
		if (Easy.isEmpty(docTypeUri)) throw new Exception("par: docTypeUri missing");
		AARes docType = kgApi.getClass(docTypeUri);
		
		String plainTextPropUri = par.getPlainTextPropUri();
		if (Easy.isEmpty(plainTextPropUri)) throw new Exception("par: plainTextPropUri missing");
		AARes plainTextProp = kgApi.getProperty(plainTextPropUri);
		
		String docMentionsTopicPropUri = par.getDocMentionsTopicPropUri();
		if (Easy.isEmpty(docMentionsTopicPropUri)) throw new Exception("par: docMentionsTopicPropUri missing");
		AARes docMentionsTopicProp = kgApi.getProperty(docMentionsTopicPropUri);
		
		String topicIsMentionedInDocPropUri = par.getTopicIsMentionedInDocPropUri();
		if (Easy.isEmpty(topicIsMentionedInDocPropUri)) throw new Exception("par: topicIsMentionedInDocPropUri missing");
		AARes topicIsMentionedInDocProp = kgApi.getProperty(topicIsMentionedInDocPropUri);
		
		Dt dt = Dt.start();
		Eta eta = Eta.recencyOrientedEta(nrDocs).start();
		AAStuff stuff = new AAStuff();
		docId0 = idi;
		// As with topics, the first nrPrivateDocs docs are the private ones.
		int nrPrivateDocs = (int)(nrDocs * par.getPrivateDocsFrac());
		// Sharing quotas are used up by the first private docs only, so no more docs get shared
		// than are private.
		int nrDocsShared2Users = (int)(nrDocs * par.getDocSharing2Users()); // # docs shared with a single user each
		int nrDocsShared2Groups = (int)(nrDocs * par.getDocSharing2Groups()); // # docs shared with a single group each
		int countPublic = 0;
		for (int d=0; d<nrDocs; d++) {
			
			String label = "D" + (d+1);
			String uri = "pimo:aa:doc:" + label;
			Dt dti = Dt.start();
			
			AAThing thing = new AAThing(idi++, uri, label, docType, createdMillis, createdMillis);
			
			// user
			AAUser owner = aakgUser;
			thing.setOwner(owner);
			boolean pub = (d >= nrPrivateDocs);
			thing.setPub(pub);
			if (pub) {
				countPublic++;
			} else {
				// private ressources get assigned to real users
				int u = (d % par.getNrUsers());
				owner = users[u];
				thing.setOwner(owner); // overwrites public AAKG user
				
				// share with a random user
				if (nrDocsShared2Users > 0) {
					nrDocsShared2Users--;
					
					// The random user may be the owner itself.
					int ui = (int) (Math.random() * nrUsers);
					AAUser other = users[ui];
					stuff.addShare2User(thing, other);
				}
				
				// share with a group
				if (nrDocsShared2Groups > 0) {
					nrDocsShared2Groups--;
					
					int gi = (int) (Math.random() * nrGroups);
					AAGroup grp = groups[gi];
					stuff.addShare2Group(thing, grp);
				}
			}
			
			// --- other StmtCreation calls need the uri so do this first ---
			stuff.addThing(thing);
			logger.debug("creating resource took {}", dti.formattedMillis());
			
			// others: literals and relations
			dti = Dt.start();
			String text = "";
			long topicsInDoc = 0;
			List<AARes> topicRes = new LinkedList<>();
			// Every doc scans all topics and all words, so cost grows with nrDocs times the sum of
			// nrTopics and nrWords.
			for (int t=0; t<topics.length; t++) {
				AATopic topic = topics[t];
				if (topic.docsDist.contains(d)) {
					// Topic labels come first, then word labels, each followed by two spaces.
					text += topic.label + "  ";
					// The reference is built from the id assigned in createTopics, without a
					// lookup.
					topicRes.add(new AARes(topicId0+t, topic.uri));
					topicsInDoc ++;
				}
			}
			long wordsInDoc = 0;
			for (AAWord word : words) {
				if (word.docsDist.contains(d)) {
					text += word.label + "  ";
					wordsInDoc ++;
				}
			}
			logger.debug("  " + uri + " -> " + topicsInDoc + " topics, " + wordsInDoc + " words  -  creating text took {}", dti.formattedMillis());

			// plain text
			dti = Dt.start();
			// A doc that hits no topic and no word gets neither a text literal nor mention
			// relations.
			if (!text.trim().isEmpty()) {
				stuff.addLiteral(thing, plainTextProp, text, owner);
				logger.debug("adding plain text literal took {}", dti.formattedMillis());

				// relations to mentioned objects
				dti = Dt.start();
				if (Easy.isNotEmpty(topicRes)) {
					// Mentions are written in both directions and owned by the doc's owner.
					stuff.addRelations(thing, docMentionsTopicProp, topicRes, owner);
					stuff.addRelations(topicRes, topicIsMentionedInDocProp, thing, owner);
					logger.debug("adding mentioned objects took {}", dti.formattedMillis());
					dti = Dt.start();
				}
			}
			
			// execute every 100 docs
			int n = (d+1);
			// Flushes every 100 docs and updates the ETA from the number done.
			if (n % 100 == 0) {
				createAndClear(stuff, "Docs", n, nrDocs);
				
				eta.sampleTo(n);
				logger.info("Creating Docs ETA: "+eta);
			}
		}
		createAndClear(stuff, "Docs (Rest)", nrDocs, nrDocs);
		logger.info("Creating Docs done - took {} ; private,public = {},{}", dt.formattedMillis(), nrDocs-countPublic, countPublic);
	}
}
