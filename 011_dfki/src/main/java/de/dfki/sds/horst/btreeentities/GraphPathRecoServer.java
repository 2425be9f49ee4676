package de.dfki.sds.horst.btreeentities;

import de.dfki.inquisitor.collections.MultiValueConfiguration;
import de.dfki.sds.sparkdelight.Delight;

import java.io.File;
import java.util.Arrays;

import spark.Spark;

/**
 * Serves a GraphPathRecoTool at http://localhost:&lt;port&gt;/horst/recommender/&lt;method&gt;, its documentation page at
 * /horst/recommender. Arguments: [port, default 2300] [RDF files; without them the loadRdfFile entries of
 * ./config/graphwalker.conf].
 */
public class GraphPathRecoServer
{
	public static void main(String[] args)
	{
		int iPort = args.length > 0 ? Integer.parseInt(args[0]) : 2300;
		String[] aRdfFiles = args.length > 1 ? Arrays.copyOfRange(args, 1, args.length)
			: new MultiValueConfiguration(new File("./config/graphwalker.conf")).getAllAsString("loadRdfFile").toArray(String[]::new);

		GraphPathRecoTool recoTool = new GraphPathRecoTool().loadRdfGraphFiles(aRdfFiles);

		Spark.ipAddress("127.0.0.1");
		Delight.startSparkServer("/horst/recommender", iPort, recoTool, true, 1000);
	}
}
