package de.dfki.sds.servicia.addon;

/**
 * LongRunningOperation stores the reported value as is, without checking its range.
 */
@FunctionalInterface
public interface ProgressReporter {

  /**
   * Reports the current progress.
   *
   * @param progress progress in floating numbers, between 0.0 and 1.0 (being 0% and 100%)
   */
  void report(double progress);
}
