package at.siemens.games.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import at.siemens.games.net.AbstractHttpRequest;

/** implementation of AbstractHttpRequest for MIDP <br>
 * Manages: selecting POST or GET, sending header (cookie) and data, request/response header handling, parsing request and storing cookie.
 */
public class MidpHttpRequest extends AbstractHttpRequest {

	protected HttpConnection httpConn;
	protected String address;

	/**
	 * standard constructor which creates a POST request
	 * @param address base url of the server script (e.g. "http://games.example/game.cgi")
	 * @param flush whether flush() for output stream has to be called
	 * @throws Exception
	 */
	public MidpHttpRequest(String address, boolean flush) throws Exception {
		super(flush);
		this.address= address;
	}

	/**
	 * @param method either "get" or "post" to select the data transfer method
	 * @param address base url of the server script (e.g. "http://games.example/game.cgi")
	 * @param flush whether flush() for output stream has to be called
	 * @throws Exception
	 */
	public MidpHttpRequest(String method, String address, boolean flush) throws Exception {
		super(method,flush);
		this.address= address;
	}

	protected void openConnection(String getString) throws Exception {
		// The time parameter makes every GET URL distinct. The address must not already contain a
		// query string, since "?" is appended.
		String url=address+"?"+getString+"&time="+System.currentTimeMillis();
		log("get request:"+url);
		httpConn= (HttpConnection) Connector.open(url);
	}

	protected void setupPostConnection(String getString) throws Exception{
		// The query string is not in the URL; it is sent as the body.
		httpConn= (HttpConnection) Connector.open(address);
		// set parameters
		httpConn.setRequestMethod(HttpConnection.POST);
		httpConn.setRequestProperty("User-Agent","Profile/MIDP-1.0 Configuration/CLDC-1.0");
		httpConn.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
		// Counts bytes in the default charset, matching the bytes written in sendRequest.
		httpConn.setRequestProperty("Content-Length",""+getString.getBytes().length);
	}

	/**
	 * Clearing the field makes repeated calls do nothing.
	 */
	public void close2() throws IOException{
		if (httpConn!=null)
			httpConn.close();
		httpConn=null;
	}

	public void disconnect() throws IOException{
		if (httpConn!=null)
			httpConn.close();
		httpConn=null;
	}

	protected void setRequestMethod(String method) throws Exception {
		httpConn.setRequestMethod(method);
	}

	/**
	 * Exceptions are swallowed, so a header that cannot be set is dropped without notice.
	 */
	protected void setHeader(String key, String val){
		try {
			httpConn.setRequestProperty(key,val);
		} catch(Exception e) {
		}
	}

	protected String getHeaderKey(int i){
		String key=null;
		try {
			// Returns null on failure, which ends the header scan in storeCookie.
			key=httpConn.getHeaderFieldKey(i);
		} catch(Exception e) {
		}
		return key;
	}

	protected String getHeaderValue(int i){
		String val=null;
		try {
			val=httpConn.getHeaderField(i);
		} catch(Exception e) {
		}
		return val;
	}

	protected OutputStream openOutputStream2() throws Exception {
		return httpConn.openOutputStream();
	}

	protected InputStream openInputStream2() throws Exception {
		// Reading the response code sends the request if it has not been sent yet. This runs even
		// when no logger is set.
		log("ResponseCode:"+httpConn.getResponseCode());
		return httpConn.openInputStream();
	}

}
