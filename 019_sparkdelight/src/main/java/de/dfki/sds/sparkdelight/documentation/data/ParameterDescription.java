/*
 * Value holder for one parameter: its name, its type given as a string and a polymorph flag, all
 * set by the constructor and only read afterwards.
 */
package de.dfki.sds.sparkdelight.documentation.data;

public class ParameterDescription {

	private boolean isPolymorph;
	private String name;
	private String type;

	public ParameterDescription(String name, String type, boolean isPolymorph) {
		this.name = name;
		this.type = type;
		this.isPolymorph = isPolymorph;
	}


	public boolean isPolymorph() {
		return isPolymorph;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	@Override
	public String toString() {
		return "ParameterDescription(isPolymorph=" + this.isPolymorph() + ", name=" + this.getName() + ", type=" + this.getType() + ")";
	}
	
}
