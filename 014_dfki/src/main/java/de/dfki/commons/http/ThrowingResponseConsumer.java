/*
 * Adapts a response handler that may throw into a Function for Unirest's asObject, returning any
 * exception as an Optional instead of propagating it.
 */
package de.dfki.commons.http;

import java.util.Optional;
import java.util.function.Function;

import kong.unirest.RawResponse;

@FunctionalInterface
public interface ThrowingResponseConsumer
extends      Function<RawResponse, Optional<Exception>>
{
  void consumeRepsonse( RawResponse response ) throws Exception;

  @Override
  default Optional<Exception> apply( RawResponse response )
  {
    try
    {
      consumeRepsonse( response );

      return Optional.empty();
    }
    catch ( Exception e )
    {
      return Optional.of( e );
    }
  }
}
