package de.dfki.commons.eta.print;

import de.dfki.commons.eta.Eta;
import de.dfki.commons.util.DurationFormat;

import java.util.concurrent.TimeUnit;

/**
 * Simple progress message format. For formating control, see class 
 * {@link EtaStringFormat}.
 * 
 *          progress bar
 *          |              elapsed time
 *          |              |              missing time
 *          |              |              |          counter
 * example: [##  33%   ]   Elapsed: 2s    Eta: 3s    (2/6)
 */
@Deprecated
public class EtaProgressBarFormat implements EtaFormat {
	/**
	 * Bar width in characters, including the border brackets.
	 */
	private static final int BAR_LENGTH = 30;

	/**
	 * @return progress bar, elapsed time, missing time (if any) and counter, separated by tabs
	 */
	@Override
	public String format(final Eta eta) {
		final int resolution = eta.getResolution();
		final int segment = eta.getSegment();
		final double duration = eta.getDuration();
		final long time = eta.getMissingTime(TimeUnit.MILLISECONDS);
		final StringBuilder builder = new StringBuilder();
		builder.append(AsciiProgressBar.print(segment, resolution, BAR_LENGTH));
		builder.append("\t");
		// The cast comes before the division, so elapsed milliseconds are cut to whole seconds:
		// 2999.7 ms shows as 2s.
		builder.append("Elapsed: " + DurationFormat.format((int)duration / 1000, TimeUnit.SECONDS));
		// The Eta part is left out when the missing time is zero or negative.
		if (time > 0) {
			builder.append("\t");
			builder.append("Eta: " + DurationFormat.format(time, TimeUnit.MILLISECONDS));
		}
		builder.append("\t");
		builder.append("(" + segment + "/" + resolution + ")");
		return builder.toString();
	}

}
