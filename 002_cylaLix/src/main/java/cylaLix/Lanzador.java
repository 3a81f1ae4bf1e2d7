/*
 * Sets the working directory to the program's own folder, picks a version folder, and then runs
 * two archives by reflection. The updater's main runs on a background thread while the main
 * program's main runs on the calling thread. With the single argument -a, only the updater runs,
 * on the calling thread, and the method returns. The version folder is searched for among numbered
 * subfolders under ProgramData; if none is found, the working directory is used instead.
 */
package cylaLix;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

public class Lanzador {

	public static void main(String[] args) {
		// Obtener directorio del archivo actual y colocarlo como directorio de trabajo
		try {
			// Desde un jar no hay recurso "." y se toma la carpeta del jar
			URL carpeta = ClassLoader.getSystemClassLoader().getResource(".");
			File jarDir = carpeta != null ? new File(carpeta.getPath())
				: new File(Lanzador.class.getProtectionDomain().getCodeSource().getLocation().getPath()).getParentFile();
		    System.setProperty("user.dir", jarDir.getAbsolutePath().replace("%20", " "));
		} catch (Exception e1) {e1.printStackTrace();}
		/* Fin el directorio de trabajo */
		
		final String directorio = BuscarDirectorio();
		// Built from the working directory set above and passed as the updater's only argument.
		final String rutaJavaw = new File("").getAbsolutePath() + File.separator + "java" + File.separator + "bin" + File.separator + "javaw.exe";

		/* Inicio: ejecutar robisoft */
		 if(args.length==1 && args[0].equals("-a")) {
			 try {Ejecutar(new File(directorio + "Actualizador.ext"), "paqueteActualizador.HiloActualizar", new String[] {rutaJavaw});} catch (Exception e1) {e1.printStackTrace();}
			 return;
		 }
		 
		 new Thread() {
			 public void run() {
				 try {Ejecutar(new File(directorio + "Actualizador.ext"), "paqueteActualizador.HiloActualizar", new String[] {rutaJavaw});} catch (Exception e) {e.printStackTrace();}
			 };
		 }.start();
		
		try {
			Ejecutar(new File(directorio + "RobiSoft.ext"), "valneLor.Principal", args);
		} catch (Exception e) {e.printStackTrace();}
		/* Fin: ejecutar robisoft */
	}
	
	@SuppressWarnings("resource")
	private static void Ejecutar(File file, String mainClass, String[] args) throws Exception{
		// The parent is this class's loader, so classes missing from the archive resolve through
		// it. The loader is left open for the invoked program.
		URLClassLoader child = new URLClassLoader(new URL[] { file.toURI().toURL() }, Lanzador.class.getClassLoader());
	    Class<?> classToLoad = Class.forName(mainClass, true, child);
	    Method method = classToLoad.getDeclaredMethod("main", String[].class);
		// Wrapping the array in Object[] makes invoke pass it as the single String[] parameter
		// rather than spreading it as varargs.
		Object[] arguments = new Object[] { args };
	    // The receiver is null because main is static. Exceptions thrown by main arrive wrapped in
	    // InvocationTargetException.
	    method.invoke(null, arguments);
	}
	
	private static String BuscarDirectorio() {
		String nombreCarpeta = System.getenv("ProgramData") + File.separator + "dagabot" + File.separator + "RobiSoft" + File.separator;
		File carpeta = new File(nombreCarpeta);
		if(!carpeta.exists()) {return new File("").getAbsolutePath() + File.separator;}
		// carpeta existe, buscar directorio más reciente
		File[] lista = null;
		try {lista = carpeta.listFiles();} catch (Exception e) {e.printStackTrace();
		return new File("").getAbsolutePath() + File.separator;
		}
		if(lista == null) { return new File("").getAbsolutePath() + File.separator;}
		if(lista.length==0) { return new File("").getAbsolutePath() + File.separator;}
		File fact=null; int vact=-1;
		// Keeps the highest-numbered folder that holds both archives and skips non-numeric names.
		// For folders 3, 7, 5: 3 is taken first, then 7 replaces it and 3's files are deleted; 5
		// is skipped and kept.
		for (File f: lista) {
			if(!f.isDirectory()) { continue; }
			int vtmp=0;
			try{vtmp = Integer.parseInt(f.getName());} catch(Exception e) {e.printStackTrace(); continue;}
			if(!new File(f.getAbsolutePath() + File.separator + "RobiSoft.ext").exists()) { continue; }
			if(!new File(f.getAbsolutePath() + File.separator + "Actualizador.ext").exists()) { continue; }
			if(vtmp>vact) {
				if(fact!=null) {		
					for (File subArchivo: fact.listFiles()) {
						try {subArchivo.delete();} catch (Exception e) {e.printStackTrace();}
					}
					try {fact.delete();} catch (Exception e) {e.printStackTrace();}
				}
				vact=vtmp;
				fact=f;
			}
		}
		if(fact!=null) {return fact.getAbsolutePath()+File.separator;}
		else {return new File("").getAbsolutePath() + File.separator;}
	} // END FUNCTION
}
