/*
 * Wraps Unirest for HEAD checks, single-request file downloads and chunked downloads with progress
 * reporting. head and getIntoFile pass their responses to onFailure, which throws for status 400
 * or above. downloadAsFile first gets the size from getContentLength, then streams the GET body
 * into the file chunk by chunk. Exceptions raised inside the body consumer are returned as an
 * Optional by ThrowingResponseConsumer and rethrown once the request returns. A static block shuts
 * Unirest down at JVM exit.
 */
package de.dfki.commons.http;

import de.dfki.commons.throwing.ThrowingBiConsumer;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import kong.unirest.Headers;
import kong.unirest.HttpResponse;
import kong.unirest.Unirest;

public class HttpUtil
{
  static
  {
    Runtime.getRuntime()
           .addShutdownHook( new Thread( ( ) -> Unirest.shutDown() ) );
  }

  public static HttpHeadResult head( String urlString ) throws Exception
  {
    HttpResponse<?> response = Unirest.head( urlString )
                                      .asEmpty();

    onFailure( "HEAD " + urlString, response );

    return new HttpHeadResult( response );
  }

  public static void getIntoFile( String urlString, File targetFile, CopyOption... copyOptions )
    throws Exception
  {
    HttpResponse<File> response = Unirest.get( urlString )
                                         .asFile( targetFile.getAbsolutePath(), copyOptions );

    onFailure( "GET " + urlString, response );
  }

  /**
   * No status check is made here; if the header is absent, Long.parseLong(null) throws
   * NumberFormatException.
   */
  public static long getContentLength( String urlString ) throws Exception
  {
    Headers headers = Unirest.head( urlString )
                             .asEmpty()
                             .getHeaders();

    String lengthString = headers.getFirst( "Content-Length" );

    return Long.parseLong( lengthString );
  }

  public static void downloadAsFile( String urlString, File localFile, long chunkSize,
                                     ThrowingBiConsumer<Long, Long> progressConsumer )
    throws Exception
  {
    long length = getContentLength( urlString );

    // A non-positive chunkSize selects the larger of 100,000 bytes and 1% of the length. For
    // example, 50,000,000 bytes gives 500,000, and 2,000,000 gives 100,000.
    if ( chunkSize <= 0 )
      chunkSize = Math.max( 100000,
                            length / 100 );

    // The lambda can only capture an effectively final variable, and chunkSize may have been
    // reassigned.
    long effectiveChunkSize = chunkSize;

    ThrowingResponseConsumer responseConsumer =
      response ->
      {
        long last_progress = 0;
        InputStream inputStream = response.getContent();

        try(
            ReadableByteChannel rbc = Channels.newChannel( inputStream );
            FileOutputStream    fos = new FileOutputStream( localFile );
           )
          {
            long i = 0;

            // Stops once Content-Length bytes are written, and throws if the body ends before
            // that. Each transferFrom writes at offset i
            // and may return fewer bytes than the chunk size.
            while ( i < length )
            {
              long bytesRead = fos.getChannel().transferFrom( rbc, i, effectiveChunkSize );

              if ( bytesRead <= 0 )
                throw new EOFException( "GET " + urlString + " ended after " + i + " of " + length + " bytes" );

              i += bytesRead;

              if ( progressConsumer != null )
                progressConsumer.apply( i, length );

              // last_progress records how far the loop got, so the finally block can tell whether
              // the full length was reported.
              last_progress = i;
            }
          }
        finally
        {
          // If the loop stopped short, including by an exception, the consumer still receives one
          // final (length, length) call.
          if ( progressConsumer != null && last_progress < length )
            progressConsumer.apply( length, length );
        }
      };


    // asObject runs the consumer on the raw response, and the body is the Optional it returns. The
    // cast restores that type.
    @SuppressWarnings( "unchecked" )
    Optional<Exception> ex =  (Optional<Exception>)Unirest.get( urlString )
                                                          .asObject( responseConsumer )
                                                          .getBody();
    if ( ex.isPresent() )
      throw ex.get();
  }

  public static void onFailure( String msg, HttpResponse<?> response ) throws Exception
  {
    if ( response.getStatus() >= 400 )
      throw new Exception( msg + " responded with: " + response.getStatus() + ((": " + response.getStatusText())) );
  }

  public static void main( String[] args ) throws Exception
  {
    // -Dhttputil.url=... points the demo at another host, e.g. one on this machine
    String     urlString  = System.getProperty( "httputil.url", "https://static.files.example/pimo/pimo5/pimo5.zipx" );
    HttpHeadResult      head = head( urlString );

    // The headers are printed only for a 200 response. The download below runs regardless of the
    // status.
    if ( head.getCode() == 200 )
    {
      System.out.println( "Last-Modified: " + head.getLastModifiedString() );
      System.out.println( "Last-Modified: " + head.getLastModified() );
      System.out.println( "ETag: " + head.getETag() );
      System.out.println( "Content-Type: " + head.getContentType() );
      System.out.println( "Content-Length: " + head.getContentLength() );
    }

    Path tempPath = Files.createTempFile( "", "_pimo5.zip" );
    File file = tempPath.toFile();

    System.out.println( "\nDownload to:\n"+file.getAbsolutePath() );

    // A chunk size of 0 selects the default chunk size computed in downloadAsFile.
    downloadAsFile( urlString, file, 0,
                    ( i, n ) -> System.out.println( "Load "+ i + " / "+ n ) );
  }

}
