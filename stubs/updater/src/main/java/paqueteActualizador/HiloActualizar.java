/*
 * Stand-in for the updater that the launcher starts beside the program. The real one talks to the
 * maker's update server, which cannot be had here; this one does nothing but say so.
 */
package paqueteActualizador;

public class HiloActualizar {

	public static void main(String[] args) {
		System.out.println("Updater stand-in: no update server here, nothing to update.");
	}
}
