package de.dfki.sds.aakg.search;

public class SearchKgParameters {

	/**
	 * A value of 0 or below makes SearchKg start at the first free id from the KG. The same holds
	 * for userId0 and groupId0.
	 */
	private int id0;

	private int nrWords;
	private int nrTopics;
	private int nrDocs;
	
	/**
	 * Share of nrDocs that the first word appears in; later words fall linearly towards one doc.
	 * Must be above zero.
	 */
	private double maxDocsPerWordFrac = 0.1;
	/**
	 * Same as maxDocsPerWordFrac, but for topics; must be above zero.
	 */
	private double maxDocsPerTopicFrac = 0.1;
	/**
	 * Despite the name this is a fraction of nrTopics, not a count. Topics in this tail get no
	 * doc, and the value must be above zero.
	 */
	private double nrTopicsNotOccurringInDocs = 0.01;
	/**
	 * Required, as are the three property URIs below; an empty value stops doc creation with an
	 * exception.
	 */
	private String docTypeUri;
	
	/**
	 * Rows of label prefix and type URI. Must not be empty, and each topic picks one row at
	 * random.
	 */
	private String topicPrefixAndTypeUris[][];
	
	private String plainTextPropUri;
	private String docMentionsTopicPropUri;
	private String topicIsMentionedInDocPropUri;
	
	private int userId0;
	/**
	 * Must be above zero, as must nrGroups; otherwise creation fails before users, groups, topics
	 * or docs are built.
	 */
	private int nrUsers;
	private double privateTopicsFrac = 0.0;  // 0-1, how many of the topics will be owned by a real user of the system (the rest will be owned by aakg user)
	private double privateDocsFrac = 0.0;    // 0-1, how many of the docs will be owned by a real user of the system (the rest will be owned by aakg user)

	/**
	 * Only private docs get shared, so the effective share is capped at privateDocsFrac.
	 */
	private double docSharing2Users = 0.0;   // 0-1, fraction of all docs (taken from the private ones) that will be shared with one random user each

	private int groupId0;
	private int nrGroups;
	/**
	 * Share of nrGroups for user 0; later users fall linearly to one group.
	 */
	private double maxGroupsPerUserFrac = 0.5;
	/**
	 * A fraction of nrUsers despite the name; the users with the highest indices get no group.
	 */
	private double nrUsersInNoGroup = 0.01;
	
	/**
	 * With the default privateDocsFrac of 0, this default shares nothing.
	 */
	private double docSharing2Groups = 0.5;   // 0-1, fraction of all docs (taken from the private ones) that will be shared with one random group each

	
	/**
	 * @return the nrWords
	 */
	public int getNrWords() {
		return nrWords;
	}
	/**
	 * @param nrWords the nrWords to set
	 */
	public void setNrWords(int nrWords) {
		this.nrWords = nrWords;
	}
	/**
	 * @return the nrTopics
	 */
	public int getNrTopics() {
		return nrTopics;
	}
	/**
	 * @param nrTopics the nrTopics to set
	 */
	public void setNrTopics(int nrTopics) {
		this.nrTopics = nrTopics;
	}
	/**
	 * @return the nrDocs
	 */
	public int getNrDocs() {
		return nrDocs;
	}
	/**
	 * @param nrDocs the nrDocs to set
	 */
	public void setNrDocs(int nrDocs) {
		this.nrDocs = nrDocs;
	}
	/**
	 * @return the maxDocsPerWordFrac
	 */
	public double getMaxDocsPerWordFrac() {
		return maxDocsPerWordFrac;
	}
	/**
	 * @param maxDocsPerWordFrac the maxDocsPerWordFrac to set
	 */
	public void setMaxDocsPerWordFrac(double maxDocsPerWordFrac) {
		this.maxDocsPerWordFrac = maxDocsPerWordFrac;
	}
	/**
	 * @return the maxDocsPerTopicFrac
	 */
	public double getMaxDocsPerTopicFrac() {
		return maxDocsPerTopicFrac;
	}
	/**
	 * @param maxDocsPerTopicFrac the maxDocsPerTopicFrac to set
	 */
	public void setMaxDocsPerTopicFrac(double maxDocsPerTopicFrac) {
		this.maxDocsPerTopicFrac = maxDocsPerTopicFrac;
	}
	/**
	 * @return the nrTopicsNotOccurringInDocs
	 */
	public double getNrTopicsNotOccurringInDocs() {
		return nrTopicsNotOccurringInDocs;
	}
	/**
	 * @param nrTopicsNotOccurringInDocs the nrTopicsNotOccurringInDocs to set
	 */
	public void setNrTopicsNotOccurringInDocs(double nrTopicsNotOccurringInDocs) {
		this.nrTopicsNotOccurringInDocs = nrTopicsNotOccurringInDocs;
	}
	/**
	 * @return the topicPrefixAndTypeUris
	 */
	public String[][] getTopicPrefixAndTypeUris() {
		return topicPrefixAndTypeUris;
	}
	/**
	 * @param topicPrefixAndTypeUris the topicPrefixAndTypeUris to set
	 */
	public void setTopicPrefixAndTypeUris(String[][] topicPrefixAndTypeUris) {
		this.topicPrefixAndTypeUris = topicPrefixAndTypeUris;
	}
	/**
	 * @return the docTypeUri
	 */
	public String getDocTypeUri() {
		return docTypeUri;
	}
	/**
	 * @param docTypeUri the docTypeUri to set
	 */
	public void setDocTypeUri(String docTypeUri) {
		this.docTypeUri = docTypeUri;
	}
	/**
	 * @return the plainTextPropUri
	 */
	public String getPlainTextPropUri() {
		return plainTextPropUri;
	}
	/**
	 * @param plainTextPropUri the plainTextPropUri to set
	 */
	public void setPlainTextPropUri(String plainTextPropUri) {
		this.plainTextPropUri = plainTextPropUri;
	}
	/**
	 * @return the docMentionsTopicPropUri
	 */
	public String getDocMentionsTopicPropUri() {
		return docMentionsTopicPropUri;
	}
	/**
	 * @param docMentionsTopicPropUri the docMentionsTopicPropUri to set
	 */
	public void setDocMentionsTopicPropUri(String docMentionsTopicPropUri) {
		this.docMentionsTopicPropUri = docMentionsTopicPropUri;
	}
	/**
	 * @return the topicIsMentionedInDocPropUri
	 */
	public String getTopicIsMentionedInDocPropUri() {
		return topicIsMentionedInDocPropUri;
	}
	/**
	 * @param topicIsMentionedInDocPropUri the topicIsMentionedInDocPropUri to set
	 */
	public void setTopicIsMentionedInDocPropUri(String topicIsMentionedInDocPropUri) {
		this.topicIsMentionedInDocPropUri = topicIsMentionedInDocPropUri;
	}
	/**
	 * @return the id0
	 */
	public int getId0() {
		return id0;
	}
	/**
	 * @param id0 the id0 to set
	 */
	public void setId0(int id0) {
		this.id0 = id0;
	}
	/**
	 * @return the userId0
	 */
	public int getUserId0() {
		return userId0;
	}
	/**
	 * @param userId0 the userId0 to set
	 */
	public void setUserId0(int userId0) {
		this.userId0 = userId0;
	}
	/**
	 * @return the nrUsers
	 */
	public int getNrUsers() {
		return nrUsers;
	}
	/**
	 * @param nrUsers the nrUsers to set
	 */
	public void setNrUsers(int nrUsers) {
		this.nrUsers = nrUsers;
	}
	/**
	 * @return the privateTopicsFrac
	 */
	public double getPrivateTopicsFrac() {
		return privateTopicsFrac;
	}
	/**
	 * @param privateTopicsFrac the privateTopicsFrac to set
	 */
	public void setPrivateTopicsFrac(double privateTopicsFrac) {
		this.privateTopicsFrac = privateTopicsFrac;
	}
	/**
	 * @return the privateDocsFrac
	 */
	public double getPrivateDocsFrac() {
		return privateDocsFrac;
	}
	/**
	 * @param privateDocsFrac the privateDocsFrac to set
	 */
	public void setPrivateDocsFrac(double privateDocsFrac) {
		this.privateDocsFrac = privateDocsFrac;
	}
	/**
	 * Fraction of docs shared 2 single users
	 * @return the docSharing2Users
	 */
	public double getDocSharing2Users() {
		return docSharing2Users;
	}
	/**
	 * Fraction of docs shared 2 single users
	 * @param docSharing2Users the docSharing2Users to set
	 */
	public void setDocSharing2Users(double docSharing2Users) {
		this.docSharing2Users = docSharing2Users;
	}

	/**
	 * @return the groupId0
	 */
	public int getGroupId0() {
		return groupId0;
	}

	/**
	 * @param groupId0 the groupId0 to set
	 */
	public void setGroupId0(int groupId0) {
		this.groupId0 = groupId0;
	}

	/**
	 * @return the nrGroups
	 */
	public int getNrGroups() {
		return nrGroups;
	}

	/**
	 * @param nrGroups the nrGroups to set
	 */
	public void setNrGroups(int nrGroups) {
		this.nrGroups = nrGroups;
	}

	/**
	 * @return the maxGroupsPerUserFrac
	 */
	public double getMaxGroupsPerUserFrac() {
		return maxGroupsPerUserFrac;
	}

	/**
	 * @param maxGroupsPerUserFrac the maxGroupsPerUserFrac to set
	 */
	public void setMaxGroupsPerUserFrac(double maxGroupsPerUserFrac) {
		this.maxGroupsPerUserFrac = maxGroupsPerUserFrac;
	}

	public double getNrUsersInNoGroup() {
		return nrUsersInNoGroup;
	}

	public void setNrUsersInNoGroup(double nrUsersInNoGroup) {
		this.nrUsersInNoGroup = nrUsersInNoGroup;
	}

	/**
	 * @return the docSharing2Groups
	 */
	public double getDocSharing2Groups() {
		return docSharing2Groups;
	}

	/**
	 * @param docSharing2Groups the docSharing2Groups to set
	 */
	public void setDocSharing2Groups(double docSharing2Groups) {
		this.docSharing2Groups = docSharing2Groups;
	}
}
