package unnamed;

import java.io.IOException;

import javax.microedition.io.HttpConnection;

public class HttpResponseReader {

	public HttpConnection connection;

	public HttpResponseReader( HttpConnection conn )
	{
		connection = conn;
	}

	/**
	 * Reads in the status of the HTTP response.
	 * @param responseStream Response stream to read from.
	 * @return -1 if an error occured, otherwise the status of the HTTP response. 
	 */
	public int readStatusCode(HttpResponseStream responseStream) throws IOException
	{
		int statusCode = -1;
		
		// Read in status line.
		int b;
		
		// Twelve bytes covers "HTTP/1.1 200", so the code starts at index 9.
		int statusSize = 12;
			
		// This buffer will hold the status line.

		// Read in the status line.
		int totalRead = 0;
		int lastRead = 0;
		byte[] statusBuf = new byte[statusSize];
		
		// Loop until the buffer is full or the stream ends.
		while ( (totalRead!=statusSize) && (lastRead!=-1) )
		{
			// Remember number of bytes read in.
			lastRead = responseStream.inputStream.read(statusBuf,totalRead,statusSize-totalRead);			
			// A read returning -1 still adds -1 to the counts before the loop ends.
			totalRead+=lastRead;
			// Count the bytes read in.
			responseStream.bytesRead+=lastRead;

		}
		
		String statusString = new String(statusBuf);
			
		// Parse out the HTTP status code.
		if ( statusString.substring(0,4).equals("HTTP") )
		{
			statusCode = parseStatusCode(statusString);
		}
		
		// A byte is read before the status code is checked, so one more byte
		// is consumed once the code has been found.
		while ( ((b=responseStream.inputStream.read())!=-1) && (statusCode==-1) )
		{
			// Note the number of bytes read in.
			responseStream.bytesRead++;

			// Shift the buffer down by one position.
			for ( int j = 0; j < statusSize-1; j++ )
			{
				statusBuf[j] = statusBuf[j+1];
			}
					
			// Add a new character to the buffer.
			statusBuf[statusSize-1] = (byte) b;
			
			statusString = new String(statusBuf);
			
			// Parse out the HTTP status code.
			if ( statusString.substring(0,4).equals("HTTP") )
			{
				statusCode = parseStatusCode(statusString);
			}
		}
		
		// Remove the response headers.
		if ( statusCode==200 )
			this.skipHeaders(responseStream);

		return statusCode;
	}
	
	/**
	 * Removes HTTP headers from the response stream, up to the blank line.
	 * @param responseStream Response stream to read from.
	 * @throws IOException
	 */
	private void skipHeaders(HttpResponseStream responseStream) throws IOException
	{
		// Length of the header end marker.
		int l = 4;
		
		// This buffer holds the last four bytes read.
		byte[] headEnd = new byte[l];

		// Skip past the response headers.
		int lastRead = 0;
		int totalRead = 0;
		
		String s = "\n";		
		
		// Read in the first bytes.
		while ( (totalRead!=l) && (lastRead!=-1) )
		{
			lastRead = responseStream.inputStream.read(headEnd,totalRead,l-totalRead);			
			totalRead+=lastRead;
			responseStream.bytesRead+=lastRead;
		}

		s = new String(headEnd);
		
		int c;
		
		// The four-byte window slides forward until it holds the blank line that ends the headers,
		// leaving the stream at the body.
		while ( !s.equals("\r\n\r\n") && ((c=responseStream.inputStream.read())!=-1) )
		{
			responseStream.bytesRead++;
			
			for ( int j = 0; j < l-1; j++ )
			{
				headEnd[j] = headEnd[j+1];
			}

			headEnd[l-1] = (byte) c;

			// Append this character.
			s = s + (char) c;

			s = new String(headEnd);
		}
	}
	
	private int parseStatusCode( String statusLine )
	{
		try
		{
			// Everything from index 9 is parsed, so the buffer must end right after the
			// three-digit code.
			return Integer.parseInt(statusLine.substring(9));
		}
		catch ( NumberFormatException e )
		{
			// Could not parse the HTTP status line.
			return -1;
		}
	}
}
