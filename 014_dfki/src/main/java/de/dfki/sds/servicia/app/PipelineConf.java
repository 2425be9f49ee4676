package de.dfki.sds.servicia.app;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import de.dfki.sds.pimo.conf.api.PimoConf;
import de.dfki.sds.servicia.api.ServiciaOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Bound to the "pipeline" conf. Steps default to an empty list, so iteration works when none are
 * listed, and options to empty options, so a conf without an options section runs its steps.
 */
@PimoConf("pipeline")
public class PipelineConf {

	public String description;

	public List<ServiciaConf> steps = new ArrayList<>();

	@JsonDeserialize(using = OptionsDeserializer.class)
	public ServiciaOptions options = ServiciaOptions.create();

	/**
	 * Reads the options section (service, version, input, output, config) as JSON options.
	 */
	public static class OptionsDeserializer extends JsonDeserializer<ServiciaOptions> {
		@Override
		public ServiciaOptions deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
			return ServiciaOptions.fromJson(p.readValueAsTree().toString());
		}
	}

	public String toString() {
		String str = "options: " + options;
		str += "\nsteps:";
		for (ServiciaConf s : steps) {
			str += "\n- " + s;
		}
		return str;
	}

}
