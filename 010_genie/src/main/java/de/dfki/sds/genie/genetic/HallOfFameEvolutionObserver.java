/*
 * Keeps two rolling lists of recent best candidates during an island-model evolution. One list is
 * fed from each island's per-generation update, and the other from the update for the combined
 * population. Each entry holds a deep copy of the best candidate together with its fitness. Both
 * lists are capped by a winners count that is read from the optimizer's run config on every
 * update, and the oldest entries are dropped first.
 */
package de.dfki.sds.genie.genetic;

import java.util.LinkedList;

import org.uncommons.watchmaker.framework.EvaluatedCandidate;
import org.uncommons.watchmaker.framework.PopulationData;
import org.uncommons.watchmaker.framework.islands.IslandEvolutionObserver;

public class HallOfFameEvolutionObserver implements IslandEvolutionObserver<CandidateVectorWithMetadata> {

    /**
     * Used only to read the winners count from the run config at each update.
     */
    private GeneticParamOptimizer m_geneticParamOptimizer;

    public final LinkedList<EvaluatedCandidate<CandidateVectorWithMetadata>> m_lIslandsWinnerCandidates = new LinkedList<>();
    public final LinkedList<EvaluatedCandidate<CandidateVectorWithMetadata>> m_lOverallWinnerCandidates = new LinkedList<>();

    public HallOfFameEvolutionObserver(GeneticParamOptimizer geneticParamOptimizer) {
        m_geneticParamOptimizer = geneticParamOptimizer;
    }

    @Override
    public void islandPopulationUpdate(int islandIndex, PopulationData<? extends CandidateVectorWithMetadata> data) {
        // The deep copy keeps the stored winner unchanged by later evolution. All islands share
        // this one list, so it mixes their recent winners in arrival order.
        EvaluatedCandidate<CandidateVectorWithMetadata> winner = (new EvaluatedCandidate<>(data.getBestCandidate().cloneDeep(), data.getBestCandidateFitness()));
        m_lIslandsWinnerCandidates.add(winner);
        // With a count of 3, adding a fourth winner makes the size 4, so the oldest is removed,
        // leaving the latest three. A count of 0 or less leaves the list empty after each update.
        if (m_lIslandsWinnerCandidates.size() > m_geneticParamOptimizer.m_geneticRunConfig.m_iEvaluateLastWinnersCount) {
            m_lIslandsWinnerCandidates.removeFirst();
        }
    }

    @Override
    public void populationUpdate(PopulationData<? extends CandidateVectorWithMetadata> data) {
        // Same capping scheme as the island list, applied to the combined population's best
        // candidate.
        EvaluatedCandidate<CandidateVectorWithMetadata> winner = (new EvaluatedCandidate<>(data.getBestCandidate().cloneDeep(), data.getBestCandidateFitness()));
        m_lOverallWinnerCandidates.add(winner);
        if (m_lOverallWinnerCandidates.size() > m_geneticParamOptimizer.m_geneticRunConfig.m_iEvaluateLastWinnersCount) {
            m_lOverallWinnerCandidates.removeFirst();
        }
    }
}
