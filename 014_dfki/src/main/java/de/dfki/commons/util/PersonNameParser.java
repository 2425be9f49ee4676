/*
 * Splits a person's name into first, middle and last names. from(String) splits on whitespace,
 * taking the first token as the first name, the last token as the last name and every token in
 * between as a middle name. from(String, String) builds the full name from two optional parts
 * instead. Both fill a PersonName holder whose has* methods treat null and empty alike.
 */
package de.dfki.commons.util;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class PersonNameParser {

	/**
	 * Mutable value holder; the parser writes its fields directly, while other callers use the
	 * setters.
	 */
	public static class PersonName {
		private String fullName;
		private String firstName;
		private String[] middleNames;
		private String lastName;

		public String getFullName() {
			return fullName;
		}

		public void setFullName(String fullName) {
			this.fullName = fullName;
		}

		public boolean hasFullName() {
			return fullName != null && !fullName.isEmpty();
		}

		public String getFirstName() {
			return firstName;
		}

		public void setFirstName(String firstName) {
			this.firstName = firstName;
		}

		public boolean hasFirstName() {
			return firstName != null && !firstName.isEmpty();
		}

		public String[] getMiddleNames() {
			return middleNames;
		}

		public void setMiddleNames(String[] middleNames) {
			// Stores a copy, so later changes to the caller's array do not show up here. The
			// getter, however, returns the stored array itself.
			this.middleNames = middleNames == null ? null : middleNames.clone();
		}

		public boolean hasMiddleNames() {
			return middleNames != null && middleNames.length > 0;
		}

		public String getLastName() {
			return lastName;
		}

		public void setLastName(String lastName) {
			this.lastName = lastName;
		}

		public boolean hasLastName() {
			return lastName != null && !lastName.isEmpty();
		}
	}

	/**
	 * Needs at least two whitespace-separated tokens; with fewer, StringTokenizer.nextToken throws
	 * NoSuchElementException, and a null name fails in the tokenizer. For "a b c d": first name a,
	 * then b and c are each pushed to the middle names as the next token replaces them, and d
	 * remains the last name.
	 */
	public static PersonName from(String fullName) {
		PersonName personName = new PersonName();
		StringTokenizer tokenizer = new StringTokenizer(fullName);
		String firstName = tokenizer.nextToken().trim();
		List<String> middleNames = new ArrayList<String>();
		String lastName = tokenizer.nextToken().trim();
		while (tokenizer.hasMoreTokens()) {
			middleNames.add(lastName);
			lastName = tokenizer.nextToken().trim();
		}

		personName.fullName = fullName.trim();
		personName.firstName = firstName.trim();
		personName.middleNames = middleNames.toArray(new String[middleNames.size()]);
		personName.lastName = lastName.trim();
		return personName;
	}

	public static PersonName from(String firstName, String lastName) {
		// Blank parts are turned into null, so the has* methods report them as absent.
		firstName = (firstName == null || firstName.trim().isEmpty()) ? null : firstName.trim();
		lastName = (lastName == null || lastName.trim().isEmpty()) ? null : lastName.trim();

		PersonName personName = new PersonName();
		// Joins the present parts with one space: only the first name, only the last name, both,
		// or "" when both are missing. Middle names stay null here.
		personName.fullName = "";
		if (firstName != null) {
			personName.fullName += firstName;
		}
		if (lastName != null) {
			if (firstName != null) {
				personName.fullName += " ";
			}
			personName.fullName += lastName;
		}
		personName.firstName = firstName;
		personName.lastName = lastName;

		return personName;
	}
}
