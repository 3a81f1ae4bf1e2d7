package valbeNor;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class JCerrarTest {

	/** The closer writes both close markers under %ProgramData% (set by the build). */
	@Test
	public void writesBothCloseMarkers() throws Exception {
		File dir = new File(System.getenv("ProgramData"), "dagabot/RobiSoft");
		dir.mkdirs();
		new File(dir, "RobiSoft.cer").delete();
		new File(dir, "Actualizador.cer").delete();

		JCerrar.main(new String[0]);

		assertTrue(new File(dir, "RobiSoft.cer").isFile());
		assertTrue(new File(dir, "Actualizador.cer").isFile());
	}
}
