package de.dfki.sds.horst.graph.search;

/**
 * When a search stops: after a number of results or after a search time. The number of walked
 * paths is read by the searches themselves, which stop expanding beyond it.
 */
public class WalkedPathsInterruptConfig {

	protected final int m_iResultCount4Interrupt;
	protected final int m_iWalkedPathsCount4Interrupt;
	protected final long m_lMaxSearchTimeMS4Interrupt;
	protected long m_lSearchStart;

	/**
	 * A null or non-positive walked path count or search time means no limit.
	 */
	public WalkedPathsInterruptConfig(int resultCount4Interrupt, Integer walkedPathsCount4Interrupt, Integer maxSearchTimeMS4Interrupt) {
		m_iResultCount4Interrupt = resultCount4Interrupt;
		m_iWalkedPathsCount4Interrupt = walkedPathsCount4Interrupt == null || walkedPathsCount4Interrupt <= 0 ? Integer.MAX_VALUE : walkedPathsCount4Interrupt;
		m_lMaxSearchTimeMS4Interrupt = maxSearchTimeMS4Interrupt == null || maxSearchTimeMS4Interrupt <= 0 ? Long.MAX_VALUE : maxSearchTimeMS4Interrupt;
	}

	public int getResultCount4Interrupt() {
		return m_iResultCount4Interrupt;
	}

	public int getWalkedPathsCount4Interrupt() {
		return m_iWalkedPathsCount4Interrupt;
	}

	/**
	 * @return true when the search has its results or its time is over
	 */
	public boolean interrupt(EntitySearch<?, ?, ?> search) {
		if (search.getCurrentResultCount() >= m_iResultCount4Interrupt) {
			return true;
		}
		return System.currentTimeMillis() - m_lSearchStart >= m_lMaxSearchTimeMS4Interrupt;
	}

	public void startSearch() {
		m_lSearchStart = System.currentTimeMillis();
	}
}
