/*
 * Creates a Logger by class name; any failure, including a non-Logger class, yields null.
 */
package at.siemens.games.net;

public class LoggerFactory {
	public final static Logger createLogger(String clsName){
		try {
			return (Logger) Class.forName(clsName).newInstance();
		} catch (Exception e) {
			return null;
		}
	}

}
