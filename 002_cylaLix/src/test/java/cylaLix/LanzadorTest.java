package cylaLix;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Test;

public class LanzadorTest {

	private static String findFolder() throws Exception {
		Method m = Lanzador.class.getDeclaredMethod("BuscarDirectorio");
		m.setAccessible(true);
		return (String) m.invoke(null);
	}

	private static File version(File root, String name, boolean complete) throws Exception {
		File f = new File(root, name);
		f.mkdirs();
		new File(f, "RobiSoft.ext").createNewFile();
		if (complete) {
			new File(f, "Actualizador.ext").createNewFile();
		}
		return f;
	}

	private static void delete(File f) {
		File[] list = f.listFiles();
		if (list != null) {
			for (File c : list) {
				delete(c);
			}
		}
		f.delete();
	}

	/** J31: the newest complete numbered version folder, else the working folder. */
	@Test
	public void picksNewestCompleteVersionFolder() throws Exception {
		File root = new File(System.getenv("ProgramData"), "dagabot/RobiSoft");
		delete(root);
		String working = new File("").getAbsolutePath() + File.separator;
		assertEquals(working, findFolder());

		root.mkdirs();
		version(root, "7", false);
		new File(root, "abc").mkdirs();
		assertEquals(working, findFolder());

		File older = version(root, "3", true);
		File newer = version(root, "5", true);
		boolean olderListedFirst = Arrays.asList(root.listFiles()).indexOf(older)
				< Arrays.asList(root.listFiles()).indexOf(newer);
		assertEquals(newer.getAbsolutePath() + File.separator, findFolder());
		// the code removes a version folder it has passed over for a newer one
		assertEquals(!olderListedFirst, older.exists());
		assertEquals(true, new File(root, "7").exists());
	}
}
