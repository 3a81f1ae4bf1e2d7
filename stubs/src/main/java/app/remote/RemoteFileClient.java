/*
 * Stand-in for the program's link to the updater, which the launcher runs beside it and which
 * cannot be had here. It is never connected, so closing the program exits the process.
 */
package app.remote;

public final class RemoteFileClient {

	public static boolean connected;

	public static void prepare() {
	}

	public static void disconnect() {
		connected = false;
	}
}
