/*
 * Converts between HTTP Basic Authorization header values and a username/password record. extract
 * reads the header of a servlet request, Base64-decodes it as UTF-8 and splits it at a colon.
 * toAuthorizationHeaderValue joins the two parts with a colon, encodes the UTF-8 bytes as Base64
 * and adds the "Basic " prefix.
 */
package de.dfki.commons.http;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.servlet.http.HttpServletRequest;

public class BasicAuthOps
{
  public static final String AUTH_BASIC = "Basic ";


  public static record BasicAuth( String username, String password )
  {
  }

  public static BasicAuth extract( HttpServletRequest req )
  {
    String authHeader = req.getHeader( "Authorization" );

    // The prefix match is case-sensitive and includes the trailing space, so "basic xyz" or a bare
    // "Basic" yields null.
    if ( authHeader != null && authHeader.startsWith( AUTH_BASIC ) )
    {
      // Authorization: Basic base64credentials
      String authTokenAsBase64 = authHeader.substring( AUTH_BASIC.length() );
      // Base64.Decoder throws IllegalArgumentException on malformed input, and that exception
      // reaches the caller.
      byte[] authTokenAsBytes  = Base64.getDecoder().decode( authTokenAsBase64 );

      // Decoded bytes are read as UTF-8, as browsers send them and toAuthorizationHeaderValue writes them.
      Charset charset  = StandardCharsets.UTF_8;

      String authToken = new String( authTokenAsBytes, charset );

      // The split is at the first colon, so a password may contain colons but a username cannot.
      // For example, "bob:a:b" gives username "bob" and password "a:b".
      int pos = authToken.indexOf( ":" );

      if ( pos == -1 )
        return null;

      String username = authToken.substring( 0, pos );
      String pw       = authToken.substring( pos + 1 );

      return new BasicAuth( username, pw );
    }

    return null;
  }

  public static String toAuthorizationHeaderValue( BasicAuth auth )
  {
    return toAuthorizationHeaderValue( auth.username(), auth.password() );
  }

  public static String toAuthorizationHeaderValue( String username, String password )
  {
    String auth        = username + ":" + password;
    // Credentials are turned into bytes as UTF-8 before Base64 encoding.
    byte[] encodedAuth = Base64.getEncoder().encode( auth.getBytes( StandardCharsets.UTF_8 ) );

    return "Basic " + new String( encodedAuth );
  }
}
