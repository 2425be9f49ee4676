package de.dfki.sds.servicia.api;

import java.util.ArrayList;
import java.util.List;

/**
 * The log lines of a job, in order.
 */
public class ServiciaJobLog {

	private final List<String> lines = new ArrayList<>();

	public synchronized void addLine(String line) {
		lines.add(line);
	}

	public String getLogMessagesAsText() {
		return getLogMessagesAsText(getLogMessagesAsList(Integer.MAX_VALUE));
	}

	public String getLogMessagesAsText(int lastN) {
		return getLogMessagesAsText(getLogMessagesAsList(lastN));
	}

	/**
	 * The last lastN lines (all if there are fewer; none for lastN &lt;= 0).
	 */
	public synchronized List<String> getLogMessagesAsList(int lastN) {
		int from = Math.max(0, lines.size() - Math.max(0, lastN));
		return new ArrayList<>(lines.subList(from, lines.size()));
	}

	public static String getLogMessagesAsText(List<String> lines) {
		return String.join("\n", lines);
	}
}
