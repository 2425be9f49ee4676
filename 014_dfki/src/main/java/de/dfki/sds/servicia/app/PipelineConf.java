package de.dfki.sds.servicia.app;

import de.dfki.sds.pimo.conf.api.PimoConf;
import de.dfki.sds.servicia.api.ServiciaOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Bound to the "pipeline" conf. Steps default to an empty list, so iteration works when none are
 * listed.
 */
@PimoConf("pipeline")
public class PipelineConf {

	public String description;

	public List<ServiciaConf> steps = new ArrayList<>();

	public ServiciaOptions options;

	public String toString() {
		String str = "options: " + options;
		str += "\nsteps:";
		for (ServiciaConf s : steps) {
			str += "\n- " + s;
		}
		return str;
	}

}
