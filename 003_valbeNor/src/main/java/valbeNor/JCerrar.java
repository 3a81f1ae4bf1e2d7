/*
 * Creates two empty marker files in a fixed folder under ProgramData, then pauses one second.
 */
package valbeNor;

import java.io.File;
import java.io.IOException;

public class JCerrar {
	public static void main(String[] args) {
		String programData = System.getenv("ProgramData");
		String sep = File.separator;
		String dir = programData + sep + "dagabot" + sep + "RobiSoft" + sep;
		// Marker files that tell RobiSoft and Actualizador to close
		try {
			// If the file already exists, createNewFile returns false without error, and that
			// result is ignored.
			new File(dir + "RobiSoft.cer").createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		try {
			new File(dir + "Actualizador.cer").createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
