/*
 * Lays out tab-separated lines as a text table with padded, aligned columns. The work runs in two
 * passes over the same lines. getColumnFlavors merges the cells of each position into one Column
 * holding the widest size, a shared trim flag and the first alignment seen.
 * fillInSpacesAndSeparators then pads every cell to that width. Cells may carry a format prefix
 * parsed by Column, and a line starting with "-----" becomes a horizontal rule.
 */
package de.dfki.commons.string;

import de.dfki.commons.array.PrimitiveArrays;
import de.dfki.commons.stream.Streams;

import java.util.ArrayList;
import java.util.List;

public class StringTable {
	public static final String LINE_CELL = "----";
	public static final String LINE_ROW = "-----";
	public static final String LINE_ROW_CR = "----- \n";

	/**
	 * Defaults to four spaces between columns and nothing around each cell.
	 */
	public static String layout(String multiLineStringWithTabs) {
		return layout(multiLineStringWithTabs, "    ", "", "");
	}

	public static String layout(String multiLineStringWithTabs, String columnSeparator) {
		// Puts one space on each side of every cell, in addition to the given separator.
		return layout(multiLineStringWithTabs, columnSeparator, " ", " ");
	}

	public static String layout(String multiLineStringWithTabs, String columnSeparator, String columnPrefix,
			String columnPostfix) {
		String[] lines = multiLineStringWithTabs.split("\n");
		ArrayList<Column> columnFlavors = getColumnFlavors(lines);
		return fillInSpacesAndSeparators(lines, columnFlavors, columnSeparator, columnPrefix, columnPostfix);
	}

	public static String layout(String... linesWithTabs) {
		return layout(String.join("\n", linesWithTabs));
	}

	public static String layout(List<String> linesWithTabs) {
		return layout(String.join("\n", linesWithTabs));
	}

	/**
	 * Demonstrates the format: the header uses prefixes such as ":c", ":r" and ":!", a "-----"
	 * line draws the rule, and empty cells between tabs stay blank.
	 */
	public static void main(String[] args) {
		System.out.println(StringTable.layout(":! name \t:c ok \t time \t:r amount \t:r length \t exp \t exp fails \t data \t error\n"
				+ "-----\n"
				+ "GetSystems\t OK \t346ms\t19\t\tBAD \ta < 20\t19 systems\t\n"
				+ "GetSubsets\t OK \t3s 183ms\t6\t\tGOOD\t\t6 / 19 subsets requested\t\n"
				+ "- MOCK\t OK \t49ms\t1\t\tGOOD\t\t1 subsets: default\t\n"
				+ "- db_laufwerkt\t OK \t1s 693ms\t1\t\tGOOD\t\t1 subsets: DEFAULT\t\n"
				+ "- db_laufwerki\t OK \t383ms\t1\t\tGOOD\t\t1 subsets: DEFAULT\t\n"
				+ "- db_regelwerkdb\t OK \t521ms\t6\t\tGOOD\t\t6 subsets: regelung_v4, regelung_anlage_v3, regelung_area_v3, regelung_art_v4, regelung_kategorie_v3, regelung_unterkategorie_v3\t\n"
				+ "- db_ap-p\t OK \t326ms\t13\t\tGOOD\t\t13 subsets: adb_skills, adb_sparten, adb_auspraegungen, adb_zustaendigkeiten, adb_prozessschritte, adb_oertlichkeiten, adb_gruppen, adb_externe_mitarbeiter, adb_externe_dienstleister, adb_externe_dienstleister_organisationseinheit\t\n"
				+ "- db_gnet\t OK \t211ms\t2\t\tGOOD\t\t2 subsets: EXAMPLE_GNET_PROZESSREPORTING_STATIONEN, EXAMPLE_GNET_PROZESSREPORTING_ANLAGEN\t\n"
				+ "GetIds\t OK \t12s\t3\t\tGOOD\t\t3 systems requested\t\n"
				+ "- MOCK\t OK \t50ms\t1\t\tGOOD\t\t1 subsets requested\t\n"
				+ "  - default\t OK \t49ms\t3\t\tGOOD\t\t3 ids: D, F, G\t\n"
				+ "- db_ap-p\t OK \t840ms\t2\t\tGOOD\t\t2 subsets requested\t\n"
				+ "  - adb_gesellschaften\t OK \t432ms\t87\t\tGOOD\t\t87 ids: adb_gesellschaften|1, adb_gesellschaften|2, adb_gesellschaften|3, adb_gesellschaften|4, adb_gesellschaften|5, adb_gesellschaften|6, adb_gesellschaften|7, adb_gesellschaften|8, adb_gesellschaften|9, adb_gesellschaften|10\t\n"
				+ "  - adb_gruppen\t OK \t408ms\t82\t\tGOOD\t\t82 ids: adb_gruppen|31, adb_gruppen|1, adb_gruppen|2, adb_gruppen|3, adb_gruppen|4, adb_gruppen|5, adb_gruppen|6, adb_gruppen|7, adb_gruppen|8, adb_gruppen|9\t\n"
				+ "- db_laufwerki\t OK \t11s\t2\t\tBAD \tt > 2000\t2 subsets requested\t\n"
				+ "  - not-existing-subset\t OK \t6s\t135\t\tBAD \tt > 2000\t135 ids: /BER-IS, /BER-IS/3_Projekte/_LOESCHFRIST 7 JAHRE.INFO, /BER-IS/3_Projekte/_LOESCHLAUF.LOG, /BER-IS/4_KFM, /BER-IS/4_KFM/Thumbs.db, /BER-IS/4_KFM/_LOESCHFRIST 30 JAHRE.INFO, /BER-IS/4_KFM/_LOESCHFRIST 30 JAHRE.RULE.txt, /BER-IS/4_KFM/_LOESCHLAUF.LOG, /BER-IS/Rufbereitschaft, /BER-IS/Rufbereitschaft/_LOESCHFRIST 7 JAHRE.INFO\t\n"
				+ "  - DEFAULT\t OK \t5s 936ms\t135\t\tBAD \tt > 2000\t135 ids: /BER-IS, /BER-IS/3_Projekte/_LOESCHFRIST 7 JAHRE.INFO, /BER-IS/3_Projekte/_LOESCHLAUF.LOG, /BER-IS/4_KFM, /BER-IS/4_KFM/Thumbs.db, /BER-IS/4_KFM/_LOESCHFRIST 30 JAHRE.INFO, /BER-IS/4_KFM/_LOESCHFRIST 30 JAHRE.RULE.txt, /BER-IS/4_KFM/_LOESCHLAUF.LOG, /BER-IS/Rufbereitschaft, /BER-IS/Rufbereitschaft/_LOESCHFRIST 7 JAHRE.INFO\t\n"
				+ ""));
	}

	private static String fillInSpacesAndSeparators(String[] lines, ArrayList<Column> columnFlavors,
			String columnSeparator, String columnPrefix, String columnPostfix) {
		String s = "";
		// Until the first line with visible text, blank lines add no cells; after that every line,
		// blank or not, is laid out.
		boolean preHeader = true;
		boolean first = true;
		for (String line : lines) {
			if (first)
				first = false;
			else {
				s += "\n";
			}
			if (preHeader) {
				if (line.trim().length() <= 0) {
					continue;
				}
				preHeader = false;
			}
			if (line.startsWith(LINE_ROW)) {
				for (int i = 0; i < columnFlavors.size(); ++i) {
					if (i > 0) {
						// With "|" as separator the rule uses "+" where column borders cross it;
						// any other separator is repeated as it is.
						if (columnSeparator.equals("|"))
							s += "+";
						else
							s += columnSeparator;
					}
					Column flavor = columnFlavors.get(i);
					// The rule spans the cell width plus prefix and postfix, so width 5 with one
					// space on each side gives 7 dashes.
					int len = flavor.size;
					if (columnPrefix != null)
						len += columnPrefix.length();
					if (columnPostfix != null)
						len += columnPostfix.length();
					s += StringUtil.chars('-', len);
				}
				continue;
			}
			String[] columns = line.split("\t");
			for (int i = 0; i < columns.length; ++i) {
				Column flavor = columnFlavors.get(i);
				// Reparsing with the column's final trim flag makes the text match what the first
				// pass measured.
				Column column = new Column(columns[i], flavor.trim);
				if (i > 0) {
					s += columnSeparator;
				}
				String text = column.text;
				// A cell of exactly "----" fills its column with full-width dashes, like a rule
				// limited to that one cell.
				if (text.equals("----")) {
					int len = flavor.size;
					if (columnPrefix != null)
						len += columnPrefix.length();
					if (columnPostfix != null)
						len += columnPostfix.length();
					s += StringUtil.chars('-', len);
				} else {
					// Text longer than the column width is cut to fit, for example a cell whose
					// prefix sets a width below its own length.
					if (text.length() > flavor.size)
						text = text.substring(0, flavor.size);
					int fill = flavor.size - text.length();
					int fillLeft = 0;
					int fillRight = fill;
					// Alignment comes from the cell's own prefix, else from the column's first
					// prefixed alignment, else left; centring puts the odd space on the right, so
					// a fill of 5 gives 2 left and 3 right.
					Character align = column.align;
					if (align == null)
						align = flavor.align;
					if (align == null)
						align = 'l';
					if (align == 'r') {
						fillLeft = fill;
						fillRight = 0;
					} else if (align == 'c') {
						fillLeft = fill / 2;
						fillRight = fill - fillLeft;
					}
					if (columnPrefix != null)
						s += columnPrefix;
					s += StringUtil.spaces(fillLeft);
					s += text;
					s += StringUtil.spaces(fillRight);
					if (columnPostfix != null)
						s += columnPostfix;
				}
			}
			// Rows with fewer cells than the table get blank cells of full width, so every row has
			// the same length.
			for (int i = columns.length; i < columnFlavors.size(); ++i) {
				if (i > 0)
					s += columnSeparator;
				if (columnPrefix != null)
					s += columnPrefix;
				Column flavor = columnFlavors.get(i);
				s += StringUtil.spaces(flavor.size);
				if (columnPostfix != null)
					s += columnPostfix;
			}
		}
		return s;
	}

	/**
	 * From the second line on, each cell's default trim is its column's current flag, so a '!' in
	 * the header keeps later cells of that column untrimmed. Cells starting with "----" do not
	 * widen a column.
	 */
	private static ArrayList<Column> getColumnFlavors(String[] lines) {
		ArrayList<Column> columnFlavors = new ArrayList<>();
		for (int l = 0; l < lines.length; ++l) {
			String line = lines[l];
			boolean[] defaultTrims = null;
			if (l > 0) {
				if (columnFlavors != null)
					defaultTrims = PrimitiveArrays.fromBooleanList(Streams.map(columnFlavors, c -> c.trim));
			}
			Column[] columns = getColumns(line, defaultTrims);
			for (int i = 0; i < columns.length; ++i) {
				Column flavor = safeGet(columnFlavors, i);
				if (columns[i].text.startsWith(LINE_CELL))
					continue;
				flavor.size = Math.max(flavor.size, columns[i].size);
				// Trim stays on only if every row so far allowed it, and the first alignment found
				// wins.
				flavor.trim &= columns[i].trim;
				if (flavor.align == null)
					flavor.align = columns[i].align;
			}
		}
		return columnFlavors;
	}

	private static Column safeGet(ArrayList<Column> arrayList, int index) {
		// Grows the list with empty, trimmed, zero-width columns, so any index a row reaches
		// exists.
		for (int i = arrayList.size(); i <= index; ++i) {
			arrayList.add(new Column("", true));
		}
		return arrayList.get(index);
	}

	private static Column[] getColumns(String line, boolean[] defaultTrims) {
		String[] columnStrings = line.split("\t");
		Column[] columns = new Column[columnStrings.length];
		for (int i = 0; i < columnStrings.length; ++i) {
			boolean defaultTrim = defaultTrims != null && defaultTrims.length > i ? defaultTrims[i] : true;
			columns[i] = new Column(columnStrings[i], defaultTrim);
		}
		return columns;
	}

	private static class Column {

		public String text;
		public Integer size;
		public Character align;
		public boolean trim;

		// A cell may start with ":[width][l|c|r][!] " to set its format; '!' disables trimming.
		public Column(String s, boolean defaultTrim) {
			// Example: ":5c ok" gives text "ok", centre alignment and width 5. A trailing '!' is
			// removed first, then the alignment letter, and what remains must parse as a number,
			// or the width stays the text length.
			if (s == null)
				return;
			this.text = s;
			this.size = s.length();
			this.trim = defaultTrim;
			if (s.startsWith(":")) {
				s = s.substring(1);
				int space = s.indexOf(" ");
				String format = space >= 0 ? s.substring(0, space) : s;
				// Without a space after the prefix the whole cell is format and the text is empty.
				text = space >= 0 ? s.substring(space + 1) : "";
				if (format.length() <= 0)
					return;
				if (format.charAt(format.length() - 1) == '!') {
					trim = false;
					format = format.substring(0, format.length() - 1);
				}
				if (trim)
					text = text.trim();
				size = text.length();
				if (format.length() <= 0)
					return;
				char al = format.charAt(format.length() - 1);
				if ("lcr".indexOf(al) >= 0) {
					align = al;
					format = format.substring(0, format.length() - 1);
				}
				if (format.length() <= 0)
					return;
				try {
					size = Integer.parseInt(format);
				} catch (NumberFormatException nfe) {
				}
			} else {
				if (trim) {
					text = text.trim();
				}
				size = text.length();
			}
		}

	}

}
