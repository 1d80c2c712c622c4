/*
 * Static helpers for an Android app: HTTP GET and POST over HttpURLConnection that return the body
 * as text or as bytes, small lookups on an XML response string, and byte-dump, checksum,
 * file-logging, text-size and e-mail checks. The network methods share two static fields. The text
 * GET and POST methods and the v1 byte fetch read connManager and send nothing unless it reports a
 * connected network. cookieManager is created by whichever fetch runs first and becomes the
 * process-wide cookie handler. Each fetch logs failures under the caller's tag instead of
 * throwing, returning "" for text or null for bytes, and frees its connection in a finally block
 * through release.
 */
package com.evrerio.server.http;

import android.net.ConnectivityManager;
import android.os.Environment;
import android.util.Log;
import android.util.Xml;
import android.view.View;
import android.widget.Button;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.CharArrayWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class HttpClient {

    /**
     * Must be assigned by the caller; while it is null, getHttpGetResponse, getHttpPostResponse
     * and getHttpGetByteArrayResponse_v1 return "" or null without opening a connection.
     */
    static public ConnectivityManager connManager = null;
    /**
     * Both timeouts are in milliseconds (20000 = 20 s) and are read again for each new connection,
     * so changing them affects only later requests.
     */
    public static int HTTP_URL_OPEN_CONNECTION_TIMEOUT = 20000;
    public static int HTTP_URL_READ_TIMEOUT = 20000;

    /**
     * Installed with CookieHandler.setDefault, so it applies to every HttpURLConnection in the
     * process. Its policy depends on which method creates it: only getHttpGetByteArrayResponse
     * sets ACCEPT_NONE; the others keep CookieManager's default policy.
     */
    public static CookieManager cookieManager = null;

    /**
     * Sends a GET and returns the body with its lines joined and no line breaks. It returns ""
     * when no connected network is reported or on any failure, including HTTP error statuses,
     * because getInputStream throws IOException for those.
     */
    public static String getHttpGetResponse(String url, String tag ) {

        boolean networkAvailable =
                ( connManager != null && connManager.getActiveNetworkInfo() != null
                && connManager.getActiveNetworkInfo().isConnected() );

        String response = "";
        if ( cookieManager == null ) {
            cookieManager = new CookieManager();
            CookieHandler.setDefault( cookieManager );
        }
        if ( networkAvailable ) {
            HttpURLConnection con = null;
            InputStream is = null;
            try {
                URL obj = new URL( url );
                con = (HttpURLConnection) obj.openConnection();
                con.setConnectTimeout( HTTP_URL_OPEN_CONNECTION_TIMEOUT );
                con.setReadTimeout( HTTP_URL_READ_TIMEOUT );
                con.setRequestProperty( "Accept",
                        "text/html,application/xhtml+xml,application/xml;" );
                con.setRequestProperty( "Accept-Language", "en-US,en;" );

                is = con.getInputStream();
                // InputStreamReader is built without a charset, so the body is decoded with the
                // platform default charset.
                BufferedReader in = new BufferedReader( new InputStreamReader(is) );
                String inputLine;
                StringBuffer responseBuffer = new StringBuffer();

                // readLine drops line terminators, so a body of "a\nb" comes back as "ab".
                while ( ( inputLine = in.readLine()) != null ) {
                    responseBuffer.append( inputLine );
                }

                response = responseBuffer.toString();
            } catch( MalformedURLException e ) {
                Log.e( tag, "Malformed URL ->" + url + "<-" );
            } catch( IOException e ) {
                // A null connection means openConnection failed. A null stream means
                // getInputStream failed, which also covers 4xx and 5xx answers. In both cases the
                // stack trace is logged afterwards.
                if ( con == null ) {
                    Log.e( tag, "Unable to open connection to "
                            + url + " due to the following exception" );
                } else if ( is == null ) {
                    Log.e( tag, "Unable to get input stream  "
                            + url + " due to the following exception" );
                }
                Log.w( tag, getStackTrace(e) );
            } finally {
                release( con, is );
            }
        }
        return response;
    }

    /* Closes the stream, if any, and releases the connection, if any, on every path. */
    private static void release( HttpURLConnection con, Closeable stream ) {
        // A failing close is ignored so that disconnect below still runs.
        try {
            if ( stream != null ) {
                stream.close();
            }
        } catch ( IOException e ) {
            ;
        }
        if ( con != null ) {
            con.disconnect();
        }
    }

    /**
     * Form-encodes each name and value. For example, the pairs ("a b","1") and ("c","&") give
     * "a+b=1&c=%26", and an empty list gives "".
     */
    private static String constructParamsList( ArrayList<NameValue> nameValues ) {
        /* Builds a parameter string like "xx=yy&zz=aa" from the list of pairs. */
        StringBuffer paramsList = new StringBuffer();

        for ( NameValue nv: nameValues ) {
            // Adds '&' only before the second and later pairs, so the string never starts or ends
            // with a separator.
            if ( paramsList.length() != 0 ) {
                paramsList.append( '&' );
            }
            // UTF-8 is a charset every Java platform must support, so the catch is not expected to
            // run; if it did, the pair would be left partly appended.
            try {
                paramsList.append( URLEncoder.encode(nv.name,"UTF-8") );
                paramsList.append('=');
                paramsList.append( URLEncoder.encode(nv.value,"UTF-8") );
            } catch ( UnsupportedEncodingException uee ) {
                ;
            }
        }
        return paramsList.toString();
    }

    /**
     * Same flow as getHttpGetByteArrayResponse, except that it first checks connManager for a
     * connected network and never sets a cookie policy itself. Non-200 answers return null without
     * a log line.
     */
    public static byte[] getHttpGetByteArrayResponse_v1( String url, String acceptType, String tag ) {

        Log.d( tag, "Fetching image at: " + url );
        boolean networkAvailable =
                ( connManager != null && connManager.getActiveNetworkInfo() != null
                && connManager.getActiveNetworkInfo().isConnected() );

        if ( cookieManager == null ) {
            cookieManager = new CookieManager();
            CookieHandler.setDefault( cookieManager );
        }
        byte[] data = null;

        if ( networkAvailable ) {
            URL obj = null;
            HttpURLConnection con = null;
            InputStream is = null;

            try {
                obj = new URL( url );
                con = (HttpURLConnection) obj.openConnection();

                con.setConnectTimeout( HTTP_URL_OPEN_CONNECTION_TIMEOUT );
                con.setReadTimeout( HTTP_URL_READ_TIMEOUT );

                if ( acceptType != null ) {
                    con.setRequestProperty( "Accept", acceptType );
                }
                con.setRequestProperty( "Accept-Language", "en-US,en;" );

                /* Only read the body when the server answers 200 OK. */
                int response_code = con.getResponseCode();

                response_code = con.getResponseCode();

                if ( response_code == HttpURLConnection.HTTP_OK ) {

                    int byteLength = con.getContentLength();
                    Log.d( tag, "Byte length is: " + byteLength );

                    // The array is sized from Content-Length. Values of -1 (length unknown), 0, or
                    // 500000 and above skip the read, so data stays null.
                    if ( byteLength < 500000 && byteLength > 0 ) {
                        data = new byte[byteLength];
                        is = con.getInputStream();
                        int offset = 0;
                        // Each read asks for the room left in the array. Once the array is full it
                        // asks for 0 bytes, gets 0 back and the loop ends. If the stream ends
                        // early, read returns -1 and the unfilled tail stays zero.
                        while ( true ) {
                            int bytesRead = is.read( data, offset, data.length-offset );
                            if ( bytesRead <= 0 ) {
                                break;
                            } else {
                                offset += bytesRead;
                            }
                        }
                    }
                }
            } catch( MalformedURLException e ) {
                Log.e( tag, "Malformed URL ->" + url + "<-" );
            } catch( IOException e ) {
                if ( con == null ) {
                    Log.e( tag, "Unable to open connection to "
                            + url + " due to the following exception" );
                } else if ( is == null ) {
                    Log.e( tag, "Unable to get input stream  "
                            + url + " due to the following exception" );
                }
                Log.w( tag, getStackTrace(e) );
                // Dropping the array means a read that fails partway through never returns partly
                // filled data.
                data = null;
            } finally {
                release( con, is );
            }
        }
        return data;
    }

    /**
     * Fetches a body as bytes with no network-availability check and returns null for a non-200
     * status, an out-of-range length, or any failure. When this call is the first to create the
     * shared cookie manager, the process rejects all cookies from then on.
     */
    public static byte[] getHttpGetByteArrayResponse( String url, String acceptType, String tag ) {

        Log.d( tag, "Fetching image at: " + url );
        if ( cookieManager == null ) {
            cookieManager = new CookieManager();
            cookieManager.setCookiePolicy( CookiePolicy.ACCEPT_NONE );

            CookieHandler.setDefault( cookieManager );
        }
        URL obj = null;
        HttpURLConnection con = null;
        InputStream is = null;

        byte[] data = null;

        try {
            obj = new URL( url );
            con = (HttpURLConnection) obj.openConnection();

            con.setConnectTimeout( HTTP_URL_OPEN_CONNECTION_TIMEOUT );
            con.setReadTimeout( HTTP_URL_READ_TIMEOUT );

            if ( acceptType != null ) {
                con.setRequestProperty( "Accept", acceptType );
            }
            con.setRequestProperty( "Accept-Language", "en-US,en;" );

            /* Only read the body when the server answers 200 OK. */
            int response_code = con.getResponseCode();

            if ( response_code == HttpURLConnection.HTTP_OK ) {
                /* Bodies that are empty, of unknown length or too large are skipped. */
                int byteLength = con.getContentLength();
                Log.d( tag, "Byte length is: " + byteLength );

                if ( byteLength < 500000 && byteLength > 0 ) {
                    data = new byte[byteLength];
                    is = con.getInputStream();
                    int offset = 0;
                    while ( true ) {
                        // Example: a 1000-byte body arriving in chunks of 600 and 400 moves offset
                        // 0 → 600 → 1000. The next read requests 0 bytes, returns 0, and the loop
                        // stops with the array full.
                        int bytesRead = is.read( data, offset, data.length-offset );
                        if ( bytesRead <= 0 ) {
                            break;
                        } else {
                            offset += bytesRead;
                        }
                    }
                }
            } else {
                // Any status other than 200 is only logged, so the caller gets null.
                Log.d( tag, "HTTP response code is: " + response_code );
            }
        } catch( MalformedURLException e ) {
            Log.e( tag, "Malformed URL ->" + url + "<-" );
        } catch( IOException e ) {
            if ( con == null ) {
                Log.e( tag, "Unable to open connection to "
                        + url + " due to the following exception" );
            } else if ( is == null ) {
                Log.e( tag, "Unable to get input stream  "
                        + url + " due to the following exception" );
            }
            Log.w( tag, getStackTrace(e) );
            data = null;
        } finally {
            release( con, is );
        }
        return data;
    }

    /**
     * Form-encodes the pairs through constructParamsList and sends them with the string overload.
     */
    public static String getHttpPostResponse( String url,
                ArrayList<NameValue> nameValuePairs,
                String tag ) {
        return getHttpPostResponse( url, constructParamsList(nameValuePairs), tag );
    }

    /**
     * Sends paramsAsString as a POST body and returns the response with its lines joined, or ""
     * when no connected network is reported or on failure. Redirects are not followed, so a 3xx
     * answer's own body is what gets read.
     */
    public static String getHttpPostResponse(
                String url, String paramsAsString, String tag ) {

        boolean networkAvailable =
                ( connManager != null && connManager.getActiveNetworkInfo() != null
                && connManager.getActiveNetworkInfo().isConnected() );

        String response = "";

        if ( cookieManager == null ) {
            cookieManager = new CookieManager();
            CookieHandler.setDefault( cookieManager );
        }

        if ( networkAvailable ) {
            URL obj = null;
            HttpURLConnection con = null;
            InputStream is = null;

            // getBytes() uses the platform default charset. Content-Length is taken from this same
            // array, so the header matches the bytes written.
            byte[] paramsInBytes = paramsAsString.getBytes();

            try {
                obj = new URL( url );
                con = (HttpURLConnection) obj.openConnection();
                con.setConnectTimeout( HTTP_URL_OPEN_CONNECTION_TIMEOUT );
                con.setReadTimeout( HTTP_URL_READ_TIMEOUT );
                // Enabling output makes HttpURLConnection send the request as a POST.
                con.setDoOutput( true );
                con.setDoInput( true );
                con.setInstanceFollowRedirects( false );

                con.setRequestProperty( "charset", "utf-8" );
                con.setRequestProperty( "Content-Length",
                        "" + paramsInBytes.length );
                con.setRequestProperty( "Accept",
                        "text/html,application/xhtml+xml,application/xml;" );
                con.setRequestProperty( "Accept-Language", "en-US,en;" );

                // The body must be written and the stream closed before getInputStream, which
                // completes the request and reads the response.
                BufferedOutputStream bos = new BufferedOutputStream(
                        con.getOutputStream() );
                bos.write( paramsInBytes );
                bos.flush();
                bos.close();

                is = con.getInputStream();
                BufferedReader in = new BufferedReader( new InputStreamReader(is) );
                String inputLine;
                StringBuffer responseBuffer = new StringBuffer();

                while ( ( inputLine = in.readLine()) != null ) {
                    responseBuffer.append( inputLine );
                }
                response = responseBuffer.toString();
                Log.d( "", "" + response );
            } catch( MalformedURLException e ) {
                Log.e( tag, "Malformed URL ->" + url + "<-" );
            } catch( IOException e ) {
                if ( con == null ) {
                    Log.e( tag, "Unable to open connection to "
                            + url + " due to the following exception" );
                } else if ( is == null ) {
                    Log.e( tag, "Unable to get input stream  "
                            + url + " due to the following exception" );
                }
                Log.w( tag, getStackTrace(e) );
            } finally {
                release( con, is );
            }
        }
        return response;
    }

    /**
     * Returns the text that directly follows the first start tag whose name matches fieldName,
     * ignoring case. For example, "<r><Id>42</Id></r>" with "id" gives "42". It returns null when
     * no tag matches, when the element is empty, when it starts with a child element (as in
     * "<id><b>x</b></id>"), or when parsing fails.
     */
    public static String getXmlFields( String xmlResponse, String fieldName, String tag ) {
        XmlPullParser xpp = Xml.newPullParser();
        try {
            // With namespaces off, getName returns the qualified name, so a tag "ns:id" matches
            // only fieldName "ns:id".
            xpp.setFeature( XmlPullParser.FEATURE_PROCESS_NAMESPACES, false );
        } catch( XmlPullParserException e ) {
            Log.e( tag, "Unable to set feature" );
        }

        String value = null;

        try {
            xpp.setInput( new StringReader(xmlResponse) );
        } catch( XmlPullParserException e ) {
            Log.e( tag, "Unable to set input to parser" );
        }

        boolean done = false;
        String nodeName = null;
        try {
            while( !done ) {
                int eventType = xpp.next();
                if (eventType == XmlPullParser.START_TAG) {
                    nodeName = xpp.getName();
                    if ( nodeName.equalsIgnoreCase(fieldName) ) {
                        done = true;
                    } else {
                        // Clearing the name means reaching END_DOCUMENT without a match leaves
                        // nodeName null, so the text lookup below is skipped.
                        nodeName = null;
                    }
                } else if( eventType == XmlPullParser.END_DOCUMENT) {
                    done = true;
                }
            }
            if ( nodeName != null ) {
                // Only the single event right after the matched start tag is read. Anything other
                // than TEXT leaves value null.
                int eventType = xpp.next();
                if ( eventType == XmlPullParser.TEXT) {
                    value = xpp.getText();
                }
            }
        } catch( XmlPullParserException e ) {
            Log.e( tag, "Unable to find field " + fieldName );
            Log.e( tag, getStackTrace(e) );
        } catch( IOException e ) {
            Log.e( tag, "IOException encountered while calling nextTag" );
        }

        return value;
    }

    /**
     * Uses the same scan as getXmlFields but reports only whether a matching start tag appears. A
     * match found before any malformed part returns true, because the scan stops at the first
     * match. A parse error before a match returns false.
     */
    public static boolean tagExists( String xmlResponse, String fieldName, String tag ) {
        XmlPullParser xpp = Xml.newPullParser();
        try {
            xpp.setFeature( XmlPullParser.FEATURE_PROCESS_NAMESPACES, false );
        } catch( XmlPullParserException e ) {
            Log.e( tag, "Unable to set feature" );
        }

        boolean foundTag = false;

        try {
            xpp.setInput( new StringReader(xmlResponse) );
        } catch( XmlPullParserException e ) {
            Log.e( tag, "Unable to set input to parser" );
        }

        boolean done = false;
        String nodeName = null;
        try {
            while( !done ) {
                int eventType = xpp.next();
                if (eventType == XmlPullParser.START_TAG) {
                    nodeName = xpp.getName();
                    if ( nodeName.equalsIgnoreCase(fieldName) ) {
                        foundTag = true;
                        done = true;
                    }
                } else if( eventType == XmlPullParser.END_DOCUMENT) {
                    done = true;
                }
            }
        } catch( XmlPullParserException e ) {
            Log.e( tag, "Unable to find field " + fieldName );
            Log.e( tag, getStackTrace(e) );
        } catch( IOException e ) {
            Log.e( tag, "IOException encountered while calling nextTag" );
        }

        return foundTag;
    }

    /**
     * Renders the full stack trace, including its cause chain, into an in-memory writer and
     * returns it as one string for logging.
     */
    static public String getStackTrace( Throwable throwable ) {
        CharArrayWriter caw = new CharArrayWriter( 100 );
        throwable.printStackTrace( new PrintWriter(caw) );
        caw.flush();
        return caw.toString();
    }

    static public String dumpByteArray( byte[] a ) {
        return dumpByteArray( a, 0, a.length );
    }

    /**
     * Formats each byte as " 0x" plus two lowercase hex digits. For example, {10, -1} gives " 0x0a
     * 0xff".
     */
    static public String dumpByteArray( byte[] a, int offset, int length ) {
        // Only the upper end is checked; an overrun returns this message instead of throwing. A
        // negative offset is not caught here.
        if ( offset+length > a.length ) {
            return "dumpByteArray: array out of bound";
        }

        StringBuffer sb = new StringBuffer();
        for ( int k = offset; k < offset+length; ++k ) {
            sb.append( " 0x" );
            String hexStr = Integer.toHexString( a[k] );
            // One-digit values are padded: 10 gives "a", which becomes "0a".
            if ( hexStr.length() < 2 ) {
                sb.append( '0' );
            }
            /* Integer.toHexString sign-extends negative bytes (e.g. -3 gives
                fffffffd), so keep only the last two hexadecimal characters */
            if ( hexStr.length() > 2 ) {
                hexStr = hexStr.substring( hexStr.length()-2 );
            }
            sb.append( hexStr );
        }
        return sb.toString();
    }

    static public String dumpByteArray2( byte[] a ) {
        return dumpByteArray2( a, 0, a.length );
    }

    /**
     * Produces an ASCII rendering, then " --> ", then the same hex dump as dumpByteArray. For
     * example, {0x41, 0x0A} gives "A. --> 0x41 0x0a".
     */
    static public String dumpByteArray2( byte[] a, int offset, int length ) {
        if ( offset+length > a.length ) {
            return "dumpByteArray: array out of bound";
        }

        StringBuffer sb = new StringBuffer();
        StringBuffer sb2 = new StringBuffer();
        for ( int k = offset; k < offset+length; ++k ) {
            sb.append( " 0x" );
            String hexStr = Integer.toHexString( a[k] );
            if ( hexStr.length() < 2 ) {
                sb.append( '0' );
            }
            /* Integer.toHexString sign-extends negative bytes (e.g. -3 gives
                fffffffd), so keep only the last two hexadecimal characters */
            if ( hexStr.length() > 2 ) {
                hexStr = hexStr.substring( hexStr.length()-2 );
            }
            sb.append( hexStr );
            /* Printable ASCII characters are shown as is, all others as '.' */
            if ( '\u001f' < a[k] && a[k] < 0x7f ) {
                sb2.append( (char) a[k] );
            } else {
                sb2.append( '.' );
            }
        }
        return sb2.toString() + " --> " + sb.toString();
    }

    /**
     * Adds the signed bytes a[offset] through a[offset+length-1] in an int and keeps the low 8
     * bits. For example, {0x7F, 0x02} sums to 129, which becomes (byte) -127, that is 0x81; {-1,
     * 1} gives 0. Indices beyond the array throw ArrayIndexOutOfBoundsException.
     */
    public static byte calculateCheckSum( byte[] a, int offset, int length ) {
        int checkSum = 0;
        for ( int k = 0; k < length; ++k ) {
            checkSum += a[offset+k];
        }
        return (byte) checkSum;
    }

    public static void sleep( int timeInMilliSeconds ) {
        try {
            // An interrupt ends the sleep early; the exception is printed, not rethrown, and the
            // thread's interrupted status is set again for the caller to see.
            Thread.sleep( timeInMilliSeconds );
        } catch ( InterruptedException ie ) {
            ie.printStackTrace();
            Thread.currentThread().interrupt();
        }
    }

    /* Alternative to the Log functions: appends the message to log.txt on external storage. */
    public static synchronized void logToFile( String msg ) {

        // Only MEDIA_MOUNTED leads to a write. In read-only or any other state the message is
        // dropped without a log line.
        String state = Environment.getExternalStorageState();

        if ( Environment.MEDIA_MOUNTED.equals(state) ) {
            try {
                File externalStorageDir = Environment.getExternalStorageDirectory();
                File appPath = new File( externalStorageDir.toString()
                        + File.separator + "Android"
                        + File.separator + "data"
                        + File.separator + "com.evrerio" );

                if ( !appPath.exists() ) {
                    // The result of mkdirs is not checked; if the folder cannot be made,
                    // FileOutputStream throws an IOException, which is caught and logged below.
                    appPath.mkdirs();
                }
                File file = new File( appPath, "log.txt" );

                // Opening the FileOutputStream with true appends to log.txt. The method is
                // synchronized so that lines from different threads in this process do not
                // interleave.
                PrintStream ps = new PrintStream(
                        new BufferedOutputStream(
                                new FileOutputStream(file,true)  ) );
                ps.println( msg );
                ps.flush();
                ps.close();

            } catch( IOException ioe ) {
                Log.e( "", "Unable to write" );
                Log.e( "", getStackTrace(ioe) );
            }
        } else if ( Environment.MEDIA_MOUNTED_READ_ONLY.equals(state) ) {
            ;
        } else {
            ;
        }
        return;
    }

    /**
     * Scales the size by 0.60 for a Button or any subclass and by 0.70 for other views, then
     * truncates to a whole number. For example, 15 sp gives 9 on a Button and 10 elsewhere (10.5
     * truncated).
     */
    public static float calculateTextSizeInPixel( View view, float textSizeInSP ) {
        double size = 0;
        if ( view instanceof Button ) {
            size = 0.60 * textSizeInSP;
        } else {
            size = 0.70 * textSizeInSP;
        }
        return (int) size;
    }

    public static boolean isValidEmail( String email ) {
        if ( email == null || email.length() == 0 ) {
            return false;
        }
        char[] a = email.toCharArray();
        if ( a[0] == '@' ) {
            return false;
        }
        if ( a[a.length-1] == '@' ) {
            return false;
        }

        int noOfAt = 0;
        // The first and last characters are skipped here because the checks above already returned
        // false if either was '@'.
        for ( int i = 1; i < a.length-1; ++i ) {
            if ( a[i] == '@' ) {
                ++noOfAt;
            }
        }

        return (noOfAt == 1 );
    }

}
