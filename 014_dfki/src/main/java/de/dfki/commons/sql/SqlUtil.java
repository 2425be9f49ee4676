/*
 * Builds SQL fragments with ? placeholders, binds values to them, renders a statement for logs and
 * turns free search text into LIKE patterns. The placeholders from the builder methods and the
 * values passed to setValues must agree in count once nesting is flattened. setValues binds
 * strictly in order and returns the next free index, so several calls can be chained. toString
 * reaches into driver classes by reflection and falls back to the statement's own text when that
 * fails.
 */
package de.dfki.commons.sql;

import de.dfki.commons.array.Easy;
import de.dfki.commons.stream.Streams;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;

public class SqlUtil {

	public static String getCommaSeparatedQuestionMarks(int length) {
		return getCommaSeparatedQuestionMarks(length, 1);
	}

	/**
	 * Example: length 2 with tupleSize 3 gives "(?,?,?),(?,?,?)", while tupleSize 1 gives plain
	 * "?,?" without parentheses, as an IN list needs.
	 */
	public static String getCommaSeparatedQuestionMarks(int length, int tupleSize) {
		if (length <= 0)
			throw new IllegalArgumentException("length must be > 0");
		if (tupleSize <= 0)
			throw new IllegalArgumentException("tupleSize must be > 0");
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < length; ++i) {
			if (tupleSize == 1) {
				builder.append("?");
			} else {
				builder.append("(");
				for (int j = 0; j < tupleSize; ++j) {
					builder.append("?");
					if (j + 1 < tupleSize)
						builder.append(",");
				}
				builder.append(")");
			}
			if (i + 1 < length)
				builder.append(",");
		}
		return builder.toString();
	}

	/**
	 * Like getCommaSeparatedQuestionMarks, but every tuple stands in parentheses, also for
	 * tupleSize 1, as INSERT ... VALUES needs: length 2 with tupleSize 1 gives "(?),(?)".
	 */
	public static String getCommaSeparatedInsertTupleQuestionMarks(int length, int tupleSize) {
		if (length <= 0)
			throw new IllegalArgumentException("length must be > 0");
		if (tupleSize <= 0)
			throw new IllegalArgumentException("tupleSize must be > 0");
		// For tupleSize 3 the tuple is "(?,?,?)"; the next line joins length copies, so length 2
		// gives "(?,?,?),(?,?,?)".
		String tuple = "(" + "?,".repeat(tupleSize - 1) + "?)";
		return (tuple + ",").repeat(length - 1) + tuple;
	}

	// Erstellt Abfragestring der Form (feld1 = ? AND feld2 = ? AND ...) OR
	// (feld1 = ? AND ...)
	// wobei drumherum noch Klammern stehen
	public static String getWhereClauses(String[] fields, int howMany) {
		// Example: fields {a, b} with howMany 2 give "((a = ? AND b = ?) OR (a = ? AND b = ?))"; a
		// single field a with howMany 2 gives "(a = ? OR a = ?)".
		if (howMany <= 0)
			throw new IllegalArgumentException("howMany must be > 0");
		StringBuilder builder = new StringBuilder();
		builder.append("(");
		for (int i = 0; i < howMany; ++i) {
			if (i != 0)
				builder.append(" OR ");
			// öffnende Klammer nur, wenn mehr als ein Feld zu prüfen ansteht
			if (fields.length > 1)
				builder.append("(");
			for (int j = 0; j < fields.length; j++) {
				if (j != 0) {
					builder.append(" AND ");
				}
				builder.append(fields[j] + " = ?");
			}
			// schließende Klammer nur wenn nötig
			if (fields.length > 1)
				builder.append(")");
		}
		builder.append(")");
		return builder.toString();
	}

	/**
	 * Nested arrays and collections are flattened, so start 1 with {x, [y, z]} binds indexes 1, 2
	 * and 3 and returns 4.
	 */
	public static int setValues(PreparedStatement preparedStatement, int startIndex, Object[] values)
			throws SQLException {
		int i = startIndex;
		for (Object elem : values) {
			i = setElement(preparedStatement, i, elem);
		}
		return i;
	}

	public static <T> int setValues(PreparedStatement preparedStatement, int startIndex, Collection<T> values)
			throws SQLException {
		int i = startIndex;
		for (Object elem : values) {
			i = setElement(preparedStatement, i, elem);
		}
		return i;
	}

	/**
	 * A null takes one slot as SQL NULL; a primitive array is refused because the cast to Object[]
	 * below cannot hold it.
	 */
	private static int setElement(PreparedStatement preparedStatement, int i, Object elem) throws SQLException {
		if (elem == null) {
			preparedStatement.setObject(i, null);
			++i;
		} else {
			Class<? extends Object> cls = elem.getClass();
			if (cls.isArray()) {
				if (cls.getComponentType().isPrimitive()) {
					throw new RuntimeException("no primitive type allowed in tuples in SqlUtil.setValues");
				}
				i = setValues(preparedStatement, i, (Object[]) elem);
			} else if (elem instanceof Collection<?>) {
				i = setValues(preparedStatement, i, (Collection<?>) elem);
			} else {
				preparedStatement.setObject(i, elem);
				++i;
			}
		}
		return i;
	}

	public static boolean hasOffsetLimit(int limit) {
		return limit > 0;
	}

	/**
	 * A limit of zero or less means no clause at all; a negative offset is clamped, so offset -5
	 * with limit 10 gives "\nLIMIT 10 OFFSET 0".
	 */
	public static String offsetLimitString(int offset, int limit) {
		if (!hasOffsetLimit(limit)) {
			return "";
		} else {
			if (offset < 0)
				offset = 0;
			return "\nLIMIT " + limit + " OFFSET " + offset;
		}
	}

	public static String toString(Statement stmt) {
		if (stmt == null)
			return "null";
		try {
			// Unwrap statements delegated by a commons-dbcp2 data source.
			do {
				// Each pass peels one wrapper through its private statement field until a
				// non-wrapper remains. If the class is absent, Class.forName throws and the empty
				// catch leads to the plain toString.
				Class<?> typeDelegatingStatement = Class.forName("org.apache.commons.dbcp2.DelegatingStatement");
				if (typeDelegatingStatement != null && typeDelegatingStatement.isInstance(stmt)) {
					Field fieldStatement = typeDelegatingStatement.getDeclaredField("statement");
					fieldStatement.setAccessible(true);
					stmt = (Statement) fieldStatement.get(stmt);
				} else
					break;
			} while (true);

			Class<?> typeMariaDbPreparedStatementClient = Class
					.forName("org.mariadb.jdbc.MariaDbPreparedStatementClient");
			if (typeMariaDbPreparedStatementClient != null && typeMariaDbPreparedStatementClient.isInstance(stmt)) {
				Field fieldSqlQuery = typeMariaDbPreparedStatementClient.getDeclaredField("sqlQuery");
				fieldSqlQuery.setAccessible(true);
				String sqlQuery = (String) fieldSqlQuery.get(stmt);
				Field parametersField = typeMariaDbPreparedStatementClient.getDeclaredField("parameters");
				parametersField.setAccessible(true);
				Object parameters = parametersField.get(stmt);
				Class<?> typeParameterHolder = Class
						.forName("org.mariadb.jdbc.internal.com.send.parameters.ParameterHolder");
				int length = Array.getLength(parameters);
				if (typeParameterHolder != null && length > 0) {
					StringBuilder builder = new StringBuilder();
					// Each fragment is followed by the parameter of the same position, so "a=? AND
					// b=?" splits into "a=" and " AND b=" and gets parameters 0 and 1 appended;
					// split drops the empty tail after a final ?.
					String[] split = sqlQuery.split("\\?");
					for (int i = 0; i < split.length; i++) {
						builder.append(split[i]);
						if (i < length) {
							Object parameter = Array.get(parameters, i);
							if (typeParameterHolder != null && typeParameterHolder.isInstance(parameter)) {
								builder.append(parameter);
							}
						}
					}
					return builder.toString();
				}
			}
		} catch (Exception e) {
		}
		return stmt.toString();
	}

	/**
	 * Joins with \n, so ("SELECT 1", "FROM t") gives "SELECT 1\nFROM t"; null or no lines give an
	 * empty string.
	 */
	public static String fromLines(String... linesOfSqlStmt) {
		StringJoiner j = new StringJoiner("\n");
		if (linesOfSqlStmt != null) {
			for (String line : linesOfSqlStmt) {
				j.add(line);
			}
		}
		return j.toString();
	}

	// Doubles single (unescaped) backslashes.
	public static String sanitizeLikeOpArg(String origValue) {
		// A backslash with no backslash on either side is doubled, so a\b becomes a\\b while a\\b
		// stays as it is; $1 and $2 write back the matched neighbours.
		return origValue.replaceAll("(^|[^\\\\])\\\\([^\\\\]|$)", "$1\\\\\\\\$2");
	}

	/**
	 * Fluent settings for toLikes, created through splitToStringLikes; by default no minimum token
	 * length applies and at most five tokens are kept.
	 */
	public static class StringLikeSplitter {
		private int minLengthPerToken = -1;
		private int maxTokens = 5;

		StringLikeSplitter() {
		}

		public int getMinLengthPerToken() {
			return minLengthPerToken;
		}

		public int getMaxTokens() {
			return maxTokens;
		}

		public StringLikeSplitter minLengthPerToken(int minLengthPerToken) {
			this.minLengthPerToken = minLengthPerToken;
			return this;
		}

		public StringLikeSplitter maxTokens(int maxTokens) {
			this.maxTokens = maxTokens;
			return this;
		}

		public List<String> toLikes(String searchString) {
			if (searchString == null)
				return Collections.emptyList();
			searchString = searchString.trim();
			if (searchString.isEmpty())
				return Collections.emptyList();
			// Quotes, brackets, braces, commas, semicolons and angle brackets become spaces, so
			// they separate tokens in the split on spaces and line breaks.
			searchString = searchString.replaceAll("['\"\\(\\)\\[\\]\\{\\},;<>]", " ");
			String[] split = searchString.split(" |\\R");
			// The LinkedHashSet drops repeated tokens but keeps first-seen order, so the cap to
			// maxTokens counts distinct tokens in input order.
			Set<String> uniqueElts = new LinkedHashSet<>();
			for (String elt : split) {
				if (Easy.isEmpty(elt))
					continue;
				if (minLengthPerToken <= 0 || elt.length() >= getMinLengthPerToken())
					uniqueElts.add(elt);
			}
			List<String> result = new ArrayList<>(Streams.filterFirstN(uniqueElts, getMaxTokens()));
			result = Streams.map(result, s -> {
				// A * becomes the % wildcard, and only tokens without one are wrapped on both
				// sides: "foo*" gives "foo%" for a prefix match, "bar" gives "%bar%".
				s = s.replace("*", "%");
				s = sanitizeLikeOpArg(s);
				if (!s.contains("%")) {
					s = "%" + s + "%";
				}
				return s;
			});
			return result;
		}
	}

	public static StringLikeSplitter splitToStringLikes() {
		return new StringLikeSplitter();
	}

}
