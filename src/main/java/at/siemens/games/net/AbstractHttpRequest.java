package at.siemens.games.net;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Generic class to process Http connections. Needs to be implemented for a particular framework with Strings and other features.
 * <br>Handles cookie storage. Handles request and post of data. Not thread save!
 *<br>Manages: selecting POST or GET, sending header (cookie) and data, request/response header handling, parsing request and storing cookie.
 */
public abstract class AbstractHttpRequest {

	/**
	 * Only the name=value part of the last Set-Cookie header seen, or null until a response has
	 * set one.
	 */
	protected String cookie;

	/**
	 * send request and data via POST
	 */
	public static final int METHOD_POST = 0;

	/**
	 *  send request & data via GET
	 */
	public static final int METHOD_GET = 1;

	/**
	 * whether flush() for output stream has to be called
	 */
	private boolean flushAfterWrite;

	/**
	 * stores whether the last stream request was successfully completed
	 */
	private boolean completed;

	/**
	 * stores whether method to send data is POST or GET
	 */
	private int method;

	/**
	 * Static, so the logger set through any one instance is used by all requests.
	 */
	protected static Logger logger;

	/**
	 * standard constructor which creates a POST request
	 * @param flushAfterWrite whether flush() for output stream has to be called
	 * @throws Exception
	 */
	public AbstractHttpRequest(boolean flushAfterWrite) throws Exception {
		// Any method text other than "post" (in any case) selects GET, so this constructor yields
		// POST.
		this("POST",flushAfterWrite);
	}

	/**
	 * @param method either "get" or "post" to select the data transfer method
	 * @param flushAfterWrite whether flush() for output stream has to be called
	 */
	public AbstractHttpRequest(String method, boolean flushAfterWrite) {
		this.flushAfterWrite=flushAfterWrite;
		// create an empty cookie
		this.cookie=null;
		this.method=METHOD_GET;
		// A null method throws NullPointerException here.
		if (method.toLowerCase().equals("post"))
			this.method=METHOD_POST;
	}

	/**
	 * Replaces the logger for every instance, not just this one.
	 */
	public void setLogger(Logger l){
		logger=l;
	}

	/**
	 * simple request method (no data will be send)
	 * @param request string containing query string
	 * @return InputStream from server
	 * @throws Exception
	 */
	public DataInputStream request(String request) throws Exception {
		// Sends only "act=" plus the request, with no data pairs.
		return sendRequest(request, null);
	}

	/**
	 * opens connection to server (remote) and executes request, returns input stream  of remote
	 * @param request string containing query string
	 * @param data String[m][2] array containing the keys in data[0..m][0] and values in data[0..m][1] which are
	 *             added to the post of the request. Has to be null or String[][2] with data[x][0]==null to skip adding any data
	 * @return InputStream from server
	 * @throws Exception
	 */
	public DataInputStream sendRequest(String request, String[][] data) throws Exception {
		// create get request as String
		StringBuffer get= new StringBuffer("act=").append(request);
		// encode data and add to GET request
		if (data!=null)
			for (int val=0; data[val][0]!=null; val++)
				get.append("&").append(data[val][0]).append("=").append(encodeSpaces(data[val][1]));

		// Example: request "login" with data {{"user","a b"},{null,null}} builds
		// "act=login&user=a%20b". Data must end with a row whose key is null, or the loop runs
		// past the array. Every value before that row must be non-null, since encodeSpaces reads
		// it.
		log("handleRequest:"+get.toString());

		// if method is POST create a POST connection
		if (method==METHOD_POST)
			setupPostConnection(get.toString());
			// otherwise open a GET connection with the query string
		else
			openConnection(get.toString());

		// store cookie in header
		log("send cookie");
		// Request headers must be set before the body is written or the response is read.
		sendCookie();

		// execute request
		if (method==METHOD_POST){
			OutputStream out=openOutputStream2();
			// Under POST the query string is the body. It must be the same default-charset bytes
			// counted for Content-Length, e.g. "act=login&user=a%20b" is 20 bytes.
			out.write(get.toString().getBytes());
			if (flushAfterWrite)
				out.flush();
			out.close();
		}

		// and open the server response
		log("get in stream");

		// Response headers can be read only after this, so the cookie is stored afterwards.
		InputStream in=openInputStream2();
        log("Which is "+in);
        DataInputStream ret= new DataInputStream(in);
		
		log("store cookie");
		storeCookie();
		// Set only on reaching this point and never reset, so it stays true after the first
		// successful request.
		completed=true;
		return ret;
	}

	/**
	 * closes the current connection
	 * @throws IOException
	 */
	public abstract void close2() throws IOException;

	/**
	 * disconnects the current connection
	 * @throws IOException
	 */
	public abstract void disconnect() throws IOException;

	/**
	 * encodes spaces as %20 in strings, and the other characters that would change the query, such
	 * as '&', '=', '+' and '%', as %XX too
	 */
	public static String encodeSpaces(String s){
		// Letters, digits, "-_.~" and characters above 127 pass unchanged; every other character
		// becomes %XX. "a b&c" gives "a%20b%26c", and null throws.
		StringBuffer sb= new StringBuffer(s.length());

		for (int i=0; i<s.length(); i++) {
			char c=s.charAt(i);
			if (c<128 && !Character.isDigit(c) && !Character.isLowerCase(c) && !Character.isUpperCase(c) && "-_.~".indexOf(c)==-1)
				sb.append(c<16 ? "%0" : "%").append(Integer.toHexString(c).toUpperCase());
			else
				sb.append(c);
		}

		return sb.toString();
	}

	protected abstract void openConnection(String getString) throws Exception;

	protected abstract void setupPostConnection(String getString) throws Exception;

	protected abstract void setRequestMethod(String method) throws Exception;

	protected abstract void setHeader(String key, String value);

	protected abstract String getHeaderKey(int idx);

	protected abstract String getHeaderValue(int idx);

	protected abstract OutputStream openOutputStream2() throws Exception;

	protected abstract InputStream openInputStream2() throws Exception;

	public int getMethod() {
		return method;
	}

	public boolean isCompleted() {
		return completed;
	}

	// /////////////////////////////////////////////////
	// private methods
	// /////////////////////////////////////////////////

	/**
	 * sends the stored cookie to the server
	 */
	private void sendCookie(){
		// The cookie value is never written to the log, only whether one exists.
		log("COOKIE:"+(cookie!=null ? "<hidden>" : null));
		if (cookie!=null)
			setHeader("Cookie",cookie);
	}

	/**
	 * looks for SET_COOKIE header in response from server and overwrites stored cookie with new one.
	 */
	private void storeCookie(){
		// parse response headers and get cookieheader
		for (int count=0; getHeaderKey(count)!=null; count++)	{
			// The loop ends at the first null key, which the MIDP subclass also returns when
			// reading a header fails.
			log("Header:"+getHeaderKey(count)+"="+(getHeaderKey(count).toLowerCase().equals("set-cookie") ? "<hidden>" : getHeaderValue(count)));
			if (getHeaderKey(count).toLowerCase().equals("set-cookie")){
				String sc=getHeaderValue(count);
				// a cookie without attributes has no ';'
				int end=sc.indexOf(';');
				// The key is compared case-insensitively and later Set-Cookie headers overwrite
				// earlier ones. "sid=42; Path=/" stores "sid=42".
				cookie= end==-1 ? sc : sc.substring(0,end);
			}
		}
	}

	protected void log(String s){
		if (logger!=null)
			logger.debug(s);
	}


}
