/*
 * Entry point a host calls after creating the application, passing itself.
 */
package at.siemens.games.client;

public interface Application {
	public void init(AppHost host, String args);
}
