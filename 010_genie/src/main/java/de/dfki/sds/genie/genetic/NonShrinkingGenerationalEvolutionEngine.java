/*
 * Runs a generational genetic search over CandidateVectorWithMetadata, sizing every bred
 * generation from its own configured population size. evolvePopulation generates and evaluates an
 * initial population, then loops: it breeds the next generation in nextEvolutionStep, passes the
 * result through each of the optimizer's evolutionary gods, sorts it, notifies observers and
 * checks the termination conditions. nextEvolutionStep deep-copies the elites, selects parents,
 * applies the operator pipeline, stamps generation and elite metadata onto every child, and hands
 * them to evaluatePopulation. evaluatePopulation runs sequentially or on the optimizer's worker,
 * depending on the thread count. The run config, gods and worker all come from the shared
 * GeneticParamOptimizer.
 */
package de.dfki.sds.genie.genetic;

import de.dfki.inquisitor.processes.StopWatch;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.slf4j.LoggerFactory;
import org.uncommons.watchmaker.framework.CandidateFactory;
import org.uncommons.watchmaker.framework.EvaluatedCandidate;
import org.uncommons.watchmaker.framework.EvolutionObserver;
import org.uncommons.watchmaker.framework.EvolutionUtils;
import org.uncommons.watchmaker.framework.EvolutionaryOperator;
import org.uncommons.watchmaker.framework.FitnessEvaluator;
import org.uncommons.watchmaker.framework.GenerationalEvolutionEngine;
import org.uncommons.watchmaker.framework.PopulationData;
import org.uncommons.watchmaker.framework.SelectionStrategy;
import org.uncommons.watchmaker.framework.TerminationCondition;
import org.uncommons.watchmaker.framework.interactive.InteractiveSelection;

public class NonShrinkingGenerationalEvolutionEngine extends GenerationalEvolutionEngine<CandidateVectorWithMetadata> {

    /**
     * Supplies the run config (thread count, verbosity, elite metadata count, score direction),
     * the evolutionary gods, the fitness evaluation worker and the discrete value spaces for the
     * entropy analyzer.
     */
    protected final GeneticParamOptimizer m_geneticParamOptimizer;
    /**
     * Constructor arguments are kept here as well as in the superclass, because this class's own
     * evolution loop and evaluation read them.
     */
    protected CandidateFactory<CandidateVectorWithMetadata> candidateFactory;
    protected EvolutionaryOperator<CandidateVectorWithMetadata> evolutionScheme;
    protected FitnessEvaluator<? super CandidateVectorWithMetadata> fitnessEvaluator;
    /**
     * Only consulted when the run config is verbose, to log statistics for each generation.
     */
    protected CandidatesEntropyAnalyzer m_candidatesEntropyAnalyzer = new CandidatesEntropyAnalyzer();
    /**
     * Target size for every bred generation; the populationSize passed to evolvePopulation only
     * sizes the initial population.
     */
    protected int m_populationSize;
    /**
     * A copy-on-write set, so notifyPopulationChange iterates a snapshot and observers can be
     * added or removed during a notification; registering an observer twice has no effect.
     */
    protected Set<EvolutionObserver<? super CandidateVectorWithMetadata>> observers = new CopyOnWriteArraySet<>();
    protected Random rng;
    /**
     * Null while a run is in progress or before the first run; holds the satisfied conditions once
     * a run ends.
     */
    protected List<TerminationCondition> satisfiedTerminationConditions;
    protected SelectionStrategy<? super CandidateVectorWithMetadata> selectionStrategy;


    public NonShrinkingGenerationalEvolutionEngine(
            CandidateFactory<CandidateVectorWithMetadata> candidateFactory,
            EvolutionaryOperator<CandidateVectorWithMetadata> evolutionScheme,
            FitnessEvaluator<? super CandidateVectorWithMetadata> fitnessEvaluator,
            SelectionStrategy<? super CandidateVectorWithMetadata> selectionStrategy,
            Random rng,
            int populationSize,
            GeneticParamOptimizer geneticParamOptimizer
    ) {
        super(candidateFactory, evolutionScheme, fitnessEvaluator, selectionStrategy, rng);
        this.candidateFactory = candidateFactory;
        this.evolutionScheme = evolutionScheme;
        this.fitnessEvaluator = fitnessEvaluator;
        this.selectionStrategy = selectionStrategy;
        this.rng = rng;
        this.m_populationSize = populationSize;
        m_geneticParamOptimizer = geneticParamOptimizer;
        // Requires a non-null optimizer, since its value-space field is read directly here.
        m_candidatesEntropyAnalyzer.setParamNames2DiscreteValSpace(m_geneticParamOptimizer.m_alParamNames2DiscreteValSpace);
    }


    /**
     * This constructor assigns a fitness evaluator that gives every candidate a fitness of zero,
     * since selection is interactive.
     */
    public NonShrinkingGenerationalEvolutionEngine(
            CandidateFactory<CandidateVectorWithMetadata> candidateFactory,
            EvolutionaryOperator<CandidateVectorWithMetadata> evolutionScheme,
            InteractiveSelection<CandidateVectorWithMetadata> selectionStrategy, Random rng,
            int populationSize,
            GeneticParamOptimizer geneticParamOptimizer
    ) {
        super(candidateFactory, evolutionScheme, selectionStrategy, rng);
        this.candidateFactory = candidateFactory;
        this.evolutionScheme = evolutionScheme;
        // A constant zero fitness means sorting and the mean and deviation statistics carry no
        // ranking information; selection relies on the interactive strategy instead.
        this.fitnessEvaluator = new FitnessEvaluator<CandidateVectorWithMetadata>() {
            @Override
            public double getFitness(CandidateVectorWithMetadata candidate, List<? extends CandidateVectorWithMetadata> population) {
                return 0;
            }

            @Override
            public boolean isNatural() {
                return true;
            }
        };
        this.selectionStrategy = selectionStrategy;
        this.rng = rng;
        this.m_populationSize = populationSize;
        m_geneticParamOptimizer = geneticParamOptimizer;
        m_candidatesEntropyAnalyzer.setParamNames2DiscreteValSpace(m_geneticParamOptimizer.m_alParamNames2DiscreteValSpace);
    }


    @Override
    public void addEvolutionObserver(EvolutionObserver<? super CandidateVectorWithMetadata> observer) {
        // Observers go into this class's own set, the one notifyPopulationChange walks.
        observers.add(observer);
    }


    /**
     * Evaluates the given candidates, either sequentially or, if more than one thread is configured,
     * in parallel on the optimizer's fitness evaluation worker.
     *
     * @param population          candidates to be evaluated
     * @return the evaluated candidates, in the order of the given population
     */
    @Override
    protected List<EvaluatedCandidate<CandidateVectorWithMetadata>> evaluatePopulation(List<CandidateVectorWithMetadata> population) {
        List<EvaluatedCandidate<CandidateVectorWithMetadata>> evaluatedPopulation = new ArrayList<>(population.size());
        // Only a thread count of exactly 1 runs inline; every other value, including zero or
        // negative ones, goes to the worker.
        if (m_geneticParamOptimizer.m_geneticRunConfig.getThreadCount() == 1) {

            for (CandidateVectorWithMetadata candidate : population){
                evaluatedPopulation.add(new EvaluatedCandidate<>(candidate,fitnessEvaluator.getFitness(candidate, population)));
            }
        } else {
            try {
                // Parallel tasks share this read-only view, so an evaluator cannot modify the
                // population while other tasks read it.
                List<CandidateVectorWithMetadata> unmodifiablePopulation = Collections.unmodifiableList(population);
                List<Future<EvaluatedCandidate<CandidateVectorWithMetadata>>> results
                        = new ArrayList<>(population.size());
                for (CandidateVectorWithMetadata candidate : population){
                    // Every task is submitted before any result is awaited, so evaluations can
                    // overlap.
                    results.add(m_geneticParamOptimizer.m_fitnessEvaluationWorker.submit(() -> new EvaluatedCandidate<>(candidate,
                            fitnessEvaluator.getFitness(candidate, unmodifiablePopulation))));
                }
                // Futures are read in submission order, so the output matches the input order
                // whatever order the tasks finish in; get blocks until each one completes.
                for (Future<EvaluatedCandidate<CandidateVectorWithMetadata>> result : results){
                    evaluatedPopulation.add(result.get());
                }
            } catch (ExecutionException ex) {
                throw new IllegalStateException("Fitness evaluation task execution failed.", ex);
            } catch (InterruptedException ex) {
                // Restore the interrupted status, allows methods further up the call-stack
                // to abort processing if appropriate.
                Thread.currentThread().interrupt();
                throw new IllegalStateException("Fitness evaluation was interrupted.", ex);
            }
        }
        return evaluatedPopulation;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public List<EvaluatedCandidate<CandidateVectorWithMetadata>> evolvePopulation(int populationSize, int eliteCount,
                                                       Collection<CandidateVectorWithMetadata> seedCandidates,
                                                       TerminationCondition... conditions) {
        // For example, populationSize 10 allows eliteCount 0 to 9.
        if (eliteCount < 0 || eliteCount >= populationSize) {
            throw new IllegalArgumentException("Elite count must be non-negative and less than population size.");
        }
        if (conditions.length == 0) {
            throw new IllegalArgumentException("At least one TerminationCondition must be specified.");
        }

        // Cleared first so getSatisfiedTerminationConditions throws for the whole duration of this
        // run.
        satisfiedTerminationConditions = null;
        int currentGenerationIndex = 0;
        long startTime = System.currentTimeMillis();

        // The populationSize argument only sizes this initial population; later generations use
        // m_populationSize.
        List<CandidateVectorWithMetadata> population = candidateFactory.generateInitialPopulation(populationSize,
                seedCandidates,
                rng);
        List<EvaluatedCandidate<CandidateVectorWithMetadata>> evaluatedPopulation = null;
        List<TerminationCondition> satisfiedConditions = null;

        boolean bFirst = true;

        // shouldContinue returns null while no condition holds, so the loop runs until at least
        // one is satisfied.
        while (satisfiedConditions == null) {
            if (bFirst) {
                // The first pass only evaluates the initial population, without selection or
                // variation.
                evaluatedPopulation = evaluatePopulation(population);
                bFirst = false;
            } else {
                evaluatedPopulation = nextEvolutionStep(evaluatedPopulation,
                        eliteCount,
                        rng);
            }
            // Each god may return a replacement list, and its output feeds the next god; this
            // happens before sorting, so the ordering and statistics reflect their changes.
            for (GeneticParamOptimizerGod evolutionaryGod : m_geneticParamOptimizer.getEvolutionaryGods()){
                evaluatedPopulation = evolutionaryGod.proofEvaluatedPopulation(evaluatedPopulation);
            }
            // Puts the fittest first according to isNatural; nextEvolutionStep relies on this
            // order when it takes the leading entries as elites and metadata sources.
            EvolutionUtils.sortEvaluatedPopulation(evaluatedPopulation, fitnessEvaluator.isNatural());

            PopulationData<CandidateVectorWithMetadata> data = EvolutionUtils.getPopulationData(evaluatedPopulation,
                    fitnessEvaluator.isNatural(),
                    eliteCount,
                    currentGenerationIndex,
                    startTime);
            notifyPopulationChange(data);
            satisfiedConditions = EvolutionUtils.shouldContinue(data, conditions);
            // Generations are numbered from 0, with the initial population as generation 0.
            ++currentGenerationIndex;

            if(m_geneticParamOptimizer.m_geneticRunConfig.m_bVerbose){
                String strMetadata = String.format("Analyzed set: Generation %s with population size %d, mean fitness: %.2f, " +
                                "fitness standard deviation %.2f, needed %s\nThe best vector in the set is highlighted",
                        data.getGenerationNumber(),
                        data.getPopulationSize(),
                        data.getMeanFitness(),
                        data.getFitnessStandardDeviation(),
                        StopWatch.formatTimeDistance(data.getElapsedTime())
                );
                // The analyzer takes its score direction from the run config's lower-score flag,
                // not from the evaluator's isNatural.
                CandidatesEntropyAnalyzer.CandidateSetStats candidateSetStats = m_candidatesEntropyAnalyzer.analyzeCandidateVectors(evaluatedPopulation, strMetadata, m_geneticParamOptimizer.m_geneticRunConfig.m_bLowerScoreIsBetter
                );
                LoggerFactory.getLogger(getClass()).info(candidateSetStats.toString(data.getBestCandidate()));
            }
        }

        // Only reached when the loop exits normally, so an exception during a run leaves this
        // field null.
        satisfiedTerminationConditions = satisfiedConditions;
        return evaluatedPopulation;
    }


    /**
     * Retrieve the set of termination conditions that was satisfied when the
     * last evolution run terminated.
     * @return A list of all of the termination conditions that the previous
     * run of the evolution engine found to be satisfied when it terminated.
     * @throws IllegalStateException If this method is called before the evolution
     * engine has terminated after an earlier call to
     * {@link #evolvePopulation(int, int, java.util.Collection, TerminationCondition[])}.
     */
    public List<TerminationCondition> getSatisfiedTerminationConditions() {
        if (satisfiedTerminationConditions == null) {
            throw new IllegalStateException("EvolutionEngine has not terminated.");
        }
        return Collections.unmodifiableList(satisfiedTerminationConditions);
    }


    /**
     * Evolve a new population by applying selection and then the
     * evolutionary operator pipeline.
     *
     * @param evaluatedParentPopulation The current population.
     * @param eliteCount          The number of the fittest members of the old population that must
     *                            be copied unchanged into the new population.
     * @param rng a source of randomness
     *
     * @return The next generation.  This population will already be
     *         evaluated (see {@link EvaluatedCandidate}).
     */
    protected List<EvaluatedCandidate<CandidateVectorWithMetadata>> nextEvolutionStep(List<EvaluatedCandidate<CandidateVectorWithMetadata>> evaluatedParentPopulation,
                                                                       int eliteCount,
                                                                       Random rng) {
        // Assumes the parent list is sorted best-first, as evolvePopulation leaves it.
        List<CandidateVectorWithMetadata> lElite = new ArrayList<>(eliteCount);
        // The number of leading parents whose metadata and fitness are recorded for the children,
        // independent of eliteCount.
        int iEliteMetadataCount4Metadata = m_geneticParamOptimizer.m_geneticRunConfig.m_eliteMetadataCount4Metadata;
        List<HashMap<String,String>> lEliteMetadata4Metadata = new ArrayList<>(iEliteMetadataCount4Metadata);
        List<Double> lEliteScores4Metadata = new ArrayList<>(iEliteMetadataCount4Metadata);
        // Example: with eliteCount 2 and a metadata count of 3, the first two parents are cloned,
        // the first three contribute metadata and fitness, and the loop breaks after the third; a
        // shorter population leaves both lists shorter.
        for (EvaluatedCandidate<CandidateVectorWithMetadata> elitistEvaluated : evaluatedParentPopulation) {
            CandidateVectorWithMetadata elitist = elitistEvaluated.getCandidate();
            if(lElite.size()<eliteCount)
                lElite.add(elitist.cloneDeep());
            if(lEliteMetadata4Metadata.size()<iEliteMetadataCount4Metadata) {
                // A copy of the map, so later changes to the candidate's own metadata do not alter
                // this snapshot.
                lEliteMetadata4Metadata.add(new HashMap<>(elitist.getMetadata()));
                lEliteScores4Metadata.add(elitistEvaluated.getFitness());
            }
            if(lElite.size()==eliteCount && lEliteMetadata4Metadata.size()==iEliteMetadataCount4Metadata)
                break;
        }

        // Select enough parents so that, together with the elite, the population keeps its configured size.
        List<CandidateVectorWithMetadata> lSelectedParents = new ArrayList<>(selectionStrategy.select(evaluatedParentPopulation,
                fitnessEvaluator.isNatural(),
                m_populationSize - eliteCount,
                rng));

        // addAll below requires the operator pipeline to return a modifiable list.
        List<CandidateVectorWithMetadata> lChildren = evolutionScheme.apply(lSelectedParents, rng);

        lChildren.addAll(lElite);
        // The new generation number is the best parent's generation plus one (e.g. 4 becomes 5),
        // which requires a non-empty parent population; elites also receive the new number.
        int iCurrentGeneration = evaluatedParentPopulation.get(0).getCandidate().getGeneration() + 1;
        lChildren.forEach(child -> child.setGeneration(iCurrentGeneration));
        // The same list objects are passed to every child, elites included.
        lChildren.forEach(child -> child.setParentsGenEliteMetadata(lEliteMetadata4Metadata));
        lChildren.forEach(child -> child.setTopNParentGenerationScores(lEliteScores4Metadata));
        // Each child gets the metadata of a randomly chosen elite parent, or none if the index falls past the list
        lChildren.forEach(child -> {
            // nextInt(size + 1) has one more outcome than there are entries; with 3 entries an
            // index of 3 leaves a child without selected metadata (a 1 in 4 chance), and an empty
            // list always leaves it unset.
            int iIndex = rng.nextInt(lEliteMetadata4Metadata.size()+1);
            if(iIndex<lEliteMetadata4Metadata.size()){
                child.setParentsGenSelectedEliteMetadata(lEliteMetadata4Metadata.get(iIndex));
            }
        });

        // The whole new generation is evaluated again, including the copied elites.
        return evaluatePopulation(lChildren);
    }


    /**
     * Notify all registered observers about the data of the current generation.
     *
     * @param data The current generation data.
     */
    protected void notifyPopulationChange(PopulationData<CandidateVectorWithMetadata> data) {
        // Observers are called one after another on the evolving thread, so a slow observer delays
        // the next generation.
        for (EvolutionObserver<? super CandidateVectorWithMetadata> observer : observers) {
            observer.populationUpdate(data);
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void removeEvolutionObserver(EvolutionObserver<? super CandidateVectorWithMetadata> observer) {
        observers.remove(observer);
    }
}
