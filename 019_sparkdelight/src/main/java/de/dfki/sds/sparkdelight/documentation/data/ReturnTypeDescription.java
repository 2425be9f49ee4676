/*
 * Value holder for a return type given as a string plus a polymorph flag; the one-argument
 * constructor passes false for the flag.
 */
package de.dfki.sds.sparkdelight.documentation.data;

public class ReturnTypeDescription {

	private boolean isPolymorph;
	private String type;

	public ReturnTypeDescription(String type) {
		this(type, false);
	}
	public ReturnTypeDescription(String type, boolean isPolymorph) {
		this.type = type;
		this.isPolymorph = isPolymorph;
	}



	public boolean isPolymorph() {
		return isPolymorph;
	}
	public String getType() {
		return type;
	}

	@Override
	public String toString() {
		return "ReturnTypeDescription(isPolymorph=" + this.isPolymorph() + ", type=" + this.getType() + ")";
	}
	
}
