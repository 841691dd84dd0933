package com.sonyericsson.twitter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

public final class SocketHttpClient
{
    // Socket connection
    private SocketConnection socket = null;

    // Request information
    private String scheme = "http://";
    private String host = "";
    private String port = "80";
    private String path = "";
    private String method = "GET";
    private Hashtable requestHeaders = new Hashtable();

    // Proxy information, set this if traffic has to go through a proxy
    private static String proxyHost = null;
    private static String proxyPort = null;
    
    // Response information
    private int statusCode = -1;
    private String statusMessage = "";
    private Hashtable responseHeaders = new Hashtable();
    private InputStream input = null;
    private OutputStream output = null;

    // Private constructor, parses the URL for later use.
    private SocketHttpClient(String url) throws IOException
    {
        // Look for the scheme
        if ( !url.startsWith( scheme ) )
        {
            throw new IOException( "Invalid url scheme, could not open connection." );
        }

        // See if a context has been supplied
        int context_start = url.indexOf( "/", scheme.length() );
        if ( context_start < 0 )
        {
		        // Slash was not specified, use the root
            host = url.substring( scheme.length() );
            path = "/";
        }
        else
        {
            // The request context was specified.
            host = url.substring( scheme.length(), context_start );
            path = url.substring( context_start );
        }

        // Parse port
        int port_start = host.indexOf( ":" );
        // A port is taken only after a host name that is not empty; otherwise port stays at 80.
        if ( port_start > 0 )
        {
            port = host.substring( port_start + ":".length() );
            host = host.substring( 0, port_start );
        }

        // Add the required host header
        requestHeaders.put( "Host", host + ":" + port );

        // Use a proxy it is available
        if(proxyHost != null && proxyPort != null)
        {
          // We're going to use a proxy, let's get on with it then...
          int protocolStart = proxyHost.indexOf("http://");
          if ( protocolStart != -1) { 
            host = proxyHost.substring(protocolStart + "http://".length());
          } else {
            // Maybe someone entered the proxy in some other manner
            host = proxyHost;
          }
          port = proxyPort;                    
          path = url; // the proxy gets the full URL
        }      
    }

    // Tell the library if you need to use a proxy
    public static void setProxy(String host, String port)
    {
      proxyHost = host;
      proxyPort = port;
    }

    // Begin an HTTP connection
    public static SocketHttpClient open(String url) throws IOException
    {
        // Parse the HTTP request data.
        SocketHttpClient client = new SocketHttpClient(url);

        // Open a socket for communication.
				System.out.println("Going to open: socket://" + client.host + ":" + client.port);
        client.socket = (SocketConnection)Connector.open( "socket://" + client.host + ":" + client.port );
        System.out.println("socket opened");
        return client;
    }

    // Close the socket connection, streams and all
    public final void close() throws IOException
    {
        if( input != null )
            input.close();
        if( output != null )
            output.close();
        if( socket != null )
            socket.close();
    }

    // Send a formatted request to the server.
    public final OutputStream sendRequest() throws IOException
    {
        String req = "";
        output = socket.openOutputStream();

        // setup request line and output string
        // HTTP/1.0, so that the server neither chunks the body nor keeps the connection open.
        String requestLine = method + " " + path + " " + "HTTP/1.0" + "\r\n";
        output.write(requestLine.getBytes());
        req += requestLine;

        // Sending all the request headers
        for( Enumeration e = requestHeaders.keys(); e.hasMoreElements(); )
        {
            String hdr = (String)e.nextElement();
            String value = (String)requestHeaders.get(hdr);
            String header = hdr + ": " + value + "\r\n";
            req += header;
            output.write(header.getBytes());
        }

        // Mark the end of the request
        output.write("\r\n".getBytes());
        req += "\r\n";
        System.out.println("Sending: " + req);
        return output;
    }

    // Sets the method to be used for an HTTP request, the protocol uses GET if POST is not supplied.
    public final void setMethod( String value ) 
    {
        if( value.equals( "POST" ) )
            this.method = "POST";
        else
            this.method = "GET";
    }

    // Returns the HTTP connection's status code
    public final int getStatusCode() throws IOException
    {
        // Too bad we can only read the status line once, one byte at the time. Man, what a pain
        if( statusCode == -1 )
        {
            readStatusLine();
        }
      
        return statusCode;
    }

    // Returns the length of the content that was read in the connection
    public final long getContentLength() throws IOException
    {
        // Too bad we can only read the status line once, one byte at the time. Man, what a pain
        if( statusCode == -1 )
        {
            readStatusLine();
        }

        long value = -1;
        try 
        {
            // A missing header gives a null to parseLong, which throws NumberFormatException, so
            // the result is -1.
            value = Long.parseLong( (String)responseHeaders.get("content-length") );
        }
        catch( NumberFormatException x )
        {
            // Could not parse content length header.
        }

        return value;
    }

    // Sets a header in the request connection
    public final void setHeader( String key, String value )
    {
        requestHeaders.put( key, value );
    }

    // Reads the input stream from the socket connection
    public final InputStream getInputStream() throws IOException
    {
        // Too bad we can only read the status line once, one byte at the time. Man, what a pain
        if( statusCode == -1 )
        {
            readStatusLine();
        }

        return input;
    }

    // Reads the HTTP status line from the input stream
    private void readStatusLine() throws IOException
	{
        // Get the response
        System.out.println("Making sure to flush output stream");
        // Flushes the request first so the server has all of it before this side waits to read.
        output.flush();
        System.out.println("Time to read data from server");
        input = socket.openInputStream();

        // Get the connection's status code and message
        StringBuffer buffer = new StringBuffer();
        int c, state = 0;
        int[] cs = { 13, 10 };
        for( ; (c = input.read()) != -1; )
        {
            // Matches CR then LF; at LF the CR already stored is removed.
            state = (c == cs[state]) ? state + 1 : 0;
            if( state == 2 )
            {
                buffer.deleteCharAt( buffer.length() - 1 );
                break;
            }
            else
            {
                buffer.append( (char)c );
            }
        }

        System.out.println("Server response status line: " + buffer.toString());

        String statusLine = buffer.toString();

        // Be accepting of status messages that don't include the optional status message when naively parsing the status line
        int firstSpace = statusLine.indexOf(" ");
        // With no text after the code, as in "HTTP/1.1 200", the code runs to the end of the line.
        int lastSpace = statusLine.indexOf(" ", (firstSpace + 1));
        if( firstSpace != -1 && lastSpace == -1 )
            lastSpace = statusLine.length();

        if( firstSpace != -1 && lastSpace != -1 )
        {
            statusCode = Integer.parseInt( statusLine.substring( firstSpace + 1, lastSpace ) );
            statusMessage = lastSpace < statusLine.length() ? statusLine.substring( lastSpace + 1 ) : "";
            System.out.println("Read status line; response code = " + statusCode + "; response message = " + statusMessage);
        }
        else
        {
            throw new IOException("Invalid format on server response in status line.");
        }

        // Got status
        readHeaders( input );
    }

    // Private method to read out headers into their respective hashtables
    private void readHeaders( InputStream in ) throws IOException
    {
        StringBuffer buffer = new StringBuffer();
        int c, state = 0;
        int cs[] = { 13, 10, 13, 10 };
        for( ; ( c = in.read() ) != -1; )
        {
            // Each CRLF ends one header; four in a row, CRLFCRLF, ends the block. After a header
            // the state stays at 2, so the next CR moves it to 3.
            state = ( c == cs[state] ) ? state + 1 : 0;
            if( state == 2 )
            {
                //remove \r\n at the end
                buffer.deleteCharAt( buffer.length() - 1 );

                // header completed, create object
                String header = buffer.toString();
                int split = header.indexOf( ":" );
                // Lines without a colon, or starting with one, are dropped. Repeated names keep
                // the last value.
                if( split > 0 )
                {
                    String key = header.substring( 0, split ).toLowerCase();
                    String value = header.substring( split + 1 );
                    responseHeaders.put( key, value.trim() );
                }
                buffer = new StringBuffer();
            }
            else if( state == 4 )
            {
                //end of the headers collection
                break;
            }
            else
            {
                buffer.append((char) c);
            }
        }

        // Output all the headers being read
        for( Enumeration e = responseHeaders.keys(); e.hasMoreElements(); )
        {
            String hdr = (String)e.nextElement();
            String value = (String)responseHeaders.get(hdr);
            System.out.println("" + hdr + ": " + value);
        }
    }
}
