package de.dfki.sds.sparkdelight.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class StreamUtils {
    
    /**
     * reads up to the given number of bytes and resets the stream to where it was before
     * 
     * @param inputStream
     * @param bytes2Read
     * @return read bytes to make a preview
     * @throws IOException
     */
    public static byte[] preview(InputStream inputStream, int bytes2Read) throws IOException {
        // Without mark support it fails before reading anything. Fewer bytes come back if the
        // stream ends first, and after the reset the caller reads the same bytes again.
        if (!inputStream.markSupported()) {
            throw new IOException(
                    "stream doesn't support the mark feature");
        }
        
        int totalRead = 0;
        
        // The read limit equals the buffer size, so the mark stays valid for every byte read here.
        inputStream.mark(bytes2Read);
        byte[] buffer = new byte[bytes2Read];
        int bytesRead = inputStream.read(buffer);
        
        while (bytesRead != -1) {
            totalRead += bytesRead;
            
            // A single read may return fewer bytes than asked, so reading continues until the
            // buffer is full or the stream ends.
            if (totalRead < buffer.length) {
                bytesRead = inputStream.read(buffer, totalRead,
                        buffer.length - totalRead);
            }
            else {
                bytesRead = -1;
            }
        }
        
        inputStream.reset();
        
        return Arrays.copyOf(buffer, totalRead);
    }
    
}
