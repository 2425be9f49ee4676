package de.dfki.sds.pimo.conf.api;

/**
 * 
 * @param <T> the conf type, a class annotated with PimoConf
 */
@FunctionalInterface
public interface PimoConfListener<T>
{
  /**
   * Called with the result of load(type, listener), and again after each save or detected file
   * change of the same conf type.
   */
  void configReloaded(T config);
}
