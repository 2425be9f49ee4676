/*
 * Plain value holder describing one callable method: the name of its handler, the method name, a
 * list of parameter descriptions, a return type description and free text. Every value comes from
 * the constructor, there are no setters, and toString lists each field.
 */
package de.dfki.sds.sparkdelight.documentation.data;

import java.util.List;

public class MethodDescription {

	private String descriptionText;
	private String handlerName;
	private String methodName;
	private List<ParameterDescription> parameters;
	private ReturnTypeDescription returnType;

	/**
	 * The parameter list is kept as the same reference the caller passed, so later changes to that
	 * list show through getParameters.
	 */
	public MethodDescription(String handlerName, String methodName, List<ParameterDescription> parameters, ReturnTypeDescription returnType, String descriptionText) {
		this.handlerName = handlerName;
		this.methodName = methodName;
		this.parameters = parameters;
		this.returnType = returnType;
		this.descriptionText = descriptionText;
	}

	
	public String getDescriptionText() {
		return descriptionText;
	}
	public String getHandlerName() {
		return handlerName;
	}
	public String getMethodName() {
		return methodName;
	}
	public List<ParameterDescription> getParameters() {
		return parameters;
	}
	public ReturnTypeDescription getReturnType() {
		return returnType;
	}

	@Override
	public String toString() {
		return "MethodDescription(descriptionText=" + this.getDescriptionText() + ", handlerName=" + this.getHandlerName() + ", methodName=" + this.getMethodName() + ", parameters=" + this.getParameters() + ", returnType=" + this.getReturnType() + ")";
	}
	
}
