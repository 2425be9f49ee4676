package de.dfki.sds.servicia.addon;

public class OperationMetadata {

  private final String classPath;
  private final String methodName;
  private final String service;

  private final String description;
  private final String version;
  private final String input;
  private final String output;
  private final String config;

  public OperationMetadata(String classPath, String methodName, String description, String version, String input, String output, String config) {
    this.classPath = classPath;
    this.methodName = methodName;

    // Cuts from the last "Version" to the end, e.g. "pingVersion1_0_0" becomes "ping", so the
    // service is classPath + ".ping". This must agree with how importMethod rebuilds the name.
    String cleanedMethodName = methodName.replaceFirst("(.*)Version.*$", "$1");
    this.service = classPath + "." + cleanedMethodName;

    this.description = description;
    this.version = version;
    this.input = input;
    this.output = output;
    this.config = config;
  }

  public String getClassPath() {
    return classPath;
  }

  public String getMethodName() {
    return methodName;
  }

  public String getService() {
    return service;
  }

  public String getDescription() {
    return description;
  }

  public String getVersion() {
    return version;
  }

  public String getInput() {
    return input;
  }

  public String getOutput() {
    return output;
  }

  public String getConfig() {
    return config;
  }

}
