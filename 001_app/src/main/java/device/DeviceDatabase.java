package device;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.Locale;

import javax.swing.JFileChooser;

import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.format.UnderlineStyle;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

import app.codegen.BlockGenerator;
import app.codegen.ExtensionFileFilter;

/**
 * File layout used by every method: 3 header bytes, then a 65000-byte status bitmap with 2 bits
 * per record for 260000 records, then 260000 records of 14 bytes from offset 65003, then 260000
 * comments of 80 bytes from offset 3705003 (65003 + 260000 * 14).
 */
public class DeviceDatabase {
	private static WritableCellFormat headerFormat; 
	private static WritableCellFormat bodyFormat; 
	
	/**
	 * Sized to one 14-byte record, so readRecord fills exactly one record.
	 */
	private static byte[] recordBuffer;
	
	/**
	 * Writes one row per record whose high status bit is set, for records bloque*10000 up to
	 * bloque*10000 + 9999.
	 */
	private static void writeSheet(WritableSheet hoja, int bloque) throws WriteException {
		int siguienteRegistro;
		
		// findNextMarkedRecord returns -1 when nothing is left, which fails the lower-bound test
		// and ends the loop, just as passing into the next block does.
		for(siguienteRegistro = findNextMarkedRecord(bloque * 10000); (siguienteRegistro >= (bloque * 10000)) && (siguienteRegistro < ((bloque + 1) * 10000)); siguienteRegistro = findNextMarkedRecord(siguienteRegistro + 1)) {
			if(readRecord(siguienteRegistro, recordBuffer)) {
				// The row is the record's number within its block plus one, so every sheet starts
				// at row 1 and row 0 stays free for headers.
				int fila = siguienteRegistro - bloque * 10000 + 1;
				writeCell(hoja, 0, fila, SerialDialog.buildSerial(siguienteRegistro));
				// Firmware version bytes 3 and 4 print as major.minor, for example 1 and 2 give
				// "1.2".
				writeCell(hoja, 1, fila, recordBuffer[3] + "." + recordBuffer[4]);
				writeCell(hoja, 2, fila, String.format("%02d", recordBuffer[8]) + "/" + String.format("%02d", recordBuffer[9]) + "/" + String.format("%02d", recordBuffer[10]));
				writeCell(hoja, 3, fila, String.format("%02d", recordBuffer[5]) + "/" + String.format("%02d", recordBuffer[6]) + "/" + String.format("%02d", recordBuffer[7]));
				
				// A dispatch date of 0/0/0 means the record was stamped but never dispatched, so
				// the cell is left blank.
				if( (recordBuffer[0] == 0) && (recordBuffer[1] == 0) && (recordBuffer[2] == 0) ) {
					writeCell(hoja, 4, fila, "");
				}
				else {
					writeCell(hoja, 4, fila, String.format("%02d", recordBuffer[0]) + "/" + String.format("%02d", recordBuffer[1]) + "/" + String.format("%02d", recordBuffer[2]));
				}
				
				writeCell(hoja, 5, fila, readComment(siguienteRegistro));
			}
		}
	}
	
	//Coloca los encabezados en la hoja de calculo
	private static void writeHeader(WritableSheet hoja, int columna, int fila, String texto) throws WriteException {
		// The fila argument is ignored, so headers always land on row 0.
		hoja.addCell(new Label(columna, 0, texto, headerFormat)); 
	}
	
	//Coloca las etiquetas restantes en la hoja de calculo
    private static void writeCell(WritableSheet hoja,  int columna, int fila, String contenido) throws WriteException {
    	hoja.addCell(new Label(columna, fila, contenido, bodyFormat)); 
    }
    
    /**
     * Builds Robi.xls in the working directory with one sheet per block that holds at least one
     * marked record, then opens it with the desktop's default handler.
     */
    public static void exportWorkbook() {
    	if(bodyFormat == null) {
			bodyFormat = new WritableCellFormat(new WritableFont(WritableFont.TIMES, 14));
		}
		
    	if(headerFormat == null) {
			headerFormat = new WritableCellFormat(new WritableFont(WritableFont.TIMES, 16, WritableFont.BOLD, false, UnderlineStyle.NO_UNDERLINE));
		}
    	
    	if(recordBuffer == null) {
    		recordBuffer = new byte[14];
    	}
    	
    	try {
			int bloque, siguienteRegistro;
			
			File informe = new File("Robi.xls");
			WorkbookSettings ajustes = new WorkbookSettings();
			ajustes.setLocale(new Locale("en", "EN"));
			WritableWorkbook libro = Workbook.createWorkbook(informe, ajustes);
    		
    		// 26 blocks of 10000 cover all 260000 records, and sheets are named 'A' to 'Z' from 65
    		// + bloque.
    		for(bloque = 0; bloque < 26; bloque++) {
				// Blocks with no marked record get no sheet.
				if( ((siguienteRegistro = findNextMarkedRecord(bloque * 10000)) >= (bloque * 10000)) && (siguienteRegistro < ((bloque + 1) * 10000)) ) {
					WritableSheet hoja = libro.createSheet(String.format("%c", (char)(65 + bloque)), bloque);
					writeHeader(hoja, 0, 0, "Serial");
					writeHeader(hoja, 1, 0, "Versión del firmware");
					writeHeader(hoja, 2, 0, "Fecha del firmware");
					writeHeader(hoja, 3, 0, "Fecha de calibración");
					writeHeader(hoja, 4, 0, "Fecha de despacho");
					writeHeader(hoja, 5, 0, "Comentarios");
					writeSheet(hoja, bloque);
					hoja.setColumnView(0, 30);
					hoja.setColumnView(1, 30);
					hoja.setColumnView(2, 30);
					hoja.setColumnView(3, 30);
					hoja.setColumnView(4, 30);
					hoja.setColumnView(5, 50);
				}
			}
    		
			libro.write(); 
	        libro.close();
	        Desktop.getDesktop().open(informe);
		} catch (WriteException | IOException e) {
			e.printStackTrace();
		}
    }
    
	//Conexión al puerto de base de datos
	public static boolean isPortAvailable(int port) {
		// Returns false only when connecting throws SocketException, and true for an unknown host.
		try {
			DatagramSocket prueba = new DatagramSocket();
			prueba.connect(InetAddress.getByName("127.0.0.1"), port);
			prueba.close();
		} catch (SocketException ex) {
			return false;
		} catch (UnknownHostException e) {
		}
		
		return true;
	}

	//Las variables de escritura y de ubicación de red para manejarlas desde este programa
	private InetAddress localAddress;
	private DatagramSocket socket;
	private int port;
	
	//Función de conexión
	public DeviceDatabase(int puerto) throws SocketException, UnknownHostException {
		port = puerto;
		localAddress = InetAddress.getByName("127.0.0.1");
		socket = new DatagramSocket();
		socket.setBroadcast(false);
		socket.connect(localAddress, puerto);
	}
	
	//Rutina utilizada para enviar información a la base de datos
	public boolean send(byte[] datos) {
		try {
			socket.send(new DatagramPacket(datos, datos.length, localAddress, port));
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	public void close() {
		socket.close();
	}
	
	//Ubicación de la base de datos creada y usada por el programa
	public static String filePath;
	
	/**
	 * Appends ".bdd" when it is missing and creates the file if it does not exist.
	 */
	public static boolean chooseDatabase() {
		JFileChooser selectorBDD = new JFileChooser();
		selectorBDD.setFileFilter(new ExtensionFileFilter("Base de datos", "bdd"));
		selectorBDD.setAcceptAllFileFilterUsed(false);
		if (selectorBDD.showDialog(null, "Abrir") == JFileChooser.APPROVE_OPTION) {
			filePath = selectorBDD.getSelectedFile().getAbsolutePath();
			
			if(!ExtensionFileFilter.hasExtension(filePath, "bdd")) {
				filePath += ".bdd";
			}
			
			if(!(new File(filePath)).exists()) {
				createDatabase();
			}
			
			// Returns true on approval even when createDatabase fails.
			return true;
		}
		
		return false;
	}
	
	//Función utilizada para crear la base de datos
	public static boolean createDatabase() {
		// Everything after the header is zeros, so writing 14 + 80 bytes per record gives the same
		// 24440000 bytes as the separate record and comment zones.
		try {
			RandomAccessFile bdd ;
			bdd = new RandomAccessFile(filePath, "rw");
			bdd.seek(0);
			
			//Encabezado
			bdd.writeByte('B');
			bdd.writeByte('D');
			bdd.writeByte('D');
			
			//Bitmap de estados
			for(int i = 0; i < 65000; i += 1) {
				bdd.writeByte(0);
			}
			
			//Zona de registros y comentarios
			for(int i = 0; i < 260000; i += 1) {
				for(int j = 0; j < 14; j += 1) {
					bdd.write(0);
				}
				
				for(int j = 0; j < 80; j += 1) {
					bdd.write(0);
				}
			}
			
			bdd.close();
		}
		catch(Exception e) {
			return false;
		}
		
		return true;
	}
	
	//Buffer para manejar los estados
	private static byte[] statusBuffer;
	
	//Rutina que lee los 2 bits de estado de un registro específico
	public static byte readStatus(int ubicación) {
		RandomAccessFile bdd;
		byte estados, estado;
		
		try {
			bdd = new RandomAccessFile(filePath, "r");
			bdd.seek((3 + (ubicación / 4)));
			estados = bdd.readByte();
			bdd.close();
			
			// For record 10 the byte is at offset 3 + 2 = 5 and the shift is (10 % 4) * 2 = 4, so
			// bits 4 and 5 are returned as 0 to 3, or -1 on error.
			estado = (byte)((estados >>> ((ubicación % 4) << 1)) & 0x03);
			return estado;
		}
		catch(Exception e) {
			return -1;
		}
	}
	
	//Rutina que consigue el número del primer registro libre
	public static int findFreeRecord(int desde) {
		// statusBuffer is shared by the three finders, so calls to them must not overlap.
		if(statusBuffer == null) {
			statusBuffer = new byte[65000];
		}
		
		RandomAccessFile bdd;
		int numeroRegistro;
		try {
			//Busca en el bitmap de estados
			bdd = new RandomAccessFile(filePath, "r");
			bdd.seek(3);
			// The whole bitmap is reread on every call, so results match the file at the time of
			// the call.
			bdd.read(statusBuffer, 0, statusBuffer.length);
			bdd.close();
			
			//Identifica un registro libre
			for(numeroRegistro = desde; numeroRegistro < 260000; numeroRegistro++) {
				// Free means both status bits are 0.
				if( ((statusBuffer[numeroRegistro / 4] >>> ((numeroRegistro % 4) << 1)) & 0x03) == 0 ) {
					return numeroRegistro;
				}
			}
		}
		catch(Exception e) {
			return -1;
		}
		
		return -1;
	}
	
	//Rutina que consigue el número del anterior registro libre
	public static int findPreviousFreeRecord(int desde) {
		if(statusBuffer == null) {
			statusBuffer = new byte[65000];
		}
		
		RandomAccessFile bdd;
		int numeroRegistro;
		try {
			//Busca en el bitmap de estados
			bdd = new RandomAccessFile(filePath, "r");
			bdd.seek(3);
			bdd.read(statusBuffer, 0, statusBuffer.length);
			bdd.close();
			
			//Identifica un registro libre
			for(numeroRegistro = desde; numeroRegistro >= 0; numeroRegistro--) {
				// A desde above 259999 indexes past statusBuffer, is caught and returns -1.
				if( ((statusBuffer[numeroRegistro / 4] >>> ((numeroRegistro % 4) << 1)) & 0x03) == 0 ) {
					return numeroRegistro;
				}
			}
		}
		catch(Exception e) {
			return -1;
		}
		
		return -1;
	}
	
	//Rutina que busca el primer registro marcado desde una ubicación específica
	private static int findNextMarkedRecord(int desde) {
		if(statusBuffer == null) {
			statusBuffer = new byte[65000];
		}
		
		RandomAccessFile bdd;
		int numeroRegistro;
		try {
			//Busca en el bitmap de estados
			bdd = new RandomAccessFile(filePath, "r");
			bdd.seek(3);
			bdd.read(statusBuffer, 0, statusBuffer.length);
			bdd.close();
			
			//Identifica un registro marcado
			for(numeroRegistro = desde; numeroRegistro < 260000; numeroRegistro++) {
				// Only the high bit (value 2) counts as marked; the low bit is ignored here.
				if( ((statusBuffer[numeroRegistro / 4] >>> ((numeroRegistro % 4) << 1)) & 0x02) != 0 ) {
					return numeroRegistro;
				}
			}
		}
		catch(Exception e) {
			return -1;
		}
		
		return -1;
	}
	
	//Rutinas de estado
	public static boolean setLowBit(int ubicación) {
		RandomAccessFile bdd;
		byte estados;

		try {
			//Lee el estado actual
			bdd = new RandomAccessFile(filePath, "rw");
			bdd.seek(3 + (ubicación / 4));
			// Low bit is value 1 at shift (ubicación % 4) * 2; for record 6 this ORs 0x10 into
			// byte 4.
			estados = (byte)(bdd.readByte() | (1 << (byte)((ubicación % 4) << 1)));
			bdd.seek(3 + (ubicación / 4));
			bdd.writeByte(estados);
			
			bdd.close();
		}
		catch(Exception e) {
			return false;
		}
		
		return true;
	}
	
	public static boolean clearLowBit(int ubicación) {
		RandomAccessFile bdd;
		byte estados;

		try {
			//Lee el estado actual
			bdd = new RandomAccessFile(filePath, "rw");
			bdd.seek(3 + (ubicación / 4));
			estados = (byte)(bdd.readByte() & (~(1 << (byte)((ubicación % 4) << 1))));
			bdd.seek(3 + (ubicación / 4));
			bdd.writeByte(estados);
			
			bdd.close();
		}
		catch(Exception e) {
			return false;
		}
		
		return true;
	}
	
	public static boolean setHighBit(int ubicación) {
		RandomAccessFile bdd;
		byte estados;

		try {
			//Lee el estado actual
			bdd = new RandomAccessFile(filePath, "rw");
			bdd.seek(3 + (ubicación / 4));
			estados = (byte)(bdd.readByte() | (2 << (byte)((ubicación % 4) << 1)));
			bdd.seek(3 + (ubicación / 4));
			bdd.writeByte(estados);
			
			bdd.close();			
		}
		catch(Exception e) {
			return false;
		}
		
		return true;
	}
	
	public static boolean clearHighBit(int ubicación) {
		RandomAccessFile bdd;
		byte estados;

		try {
			//Lee el estado actual
			bdd = new RandomAccessFile(filePath, "rw");
			bdd.seek(3 + (ubicación / 4));
			estados = (byte)(bdd.readByte() & (~(2 << (byte)((ubicación % 4) << 1))));
			bdd.seek(3 + (ubicación / 4));
			bdd.writeByte(estados);
			
			bdd.close();
		}
		catch(Exception e) {
			return false;
		}
		
		return true;
	}
	
	/*
	 * Inserta un registro identificado por el buffer de bloque genérico
	 */
	public static boolean stampRecord(int ubicación) {
		RandomAccessFile bdd;
		byte valor;
		Calendar calendario;
		
		try {
			//Sella el registro
			bdd = new RandomAccessFile(filePath, "rw");
			bdd.seek(65003 + (ubicación * 14));
			// Bytes 0 to 2 are the dispatch date and start at zero, meaning not yet dispatched.
			bdd.writeByte(0);
			bdd.writeByte(0);
			bdd.writeByte(0);
			bdd.writeByte(BlockGenerator.buffer[2]);	//Firmware version
			bdd.writeByte(BlockGenerator.buffer[3]);
			// Bytes 5 to 7 hold today's day, month and two-digit year.
			bdd.writeByte((byte)(calendario = Calendar.getInstance()).get(Calendar.DAY_OF_MONTH));	//Calibration date
			// Calendar.MONTH counts from 0, hence the +1.
			bdd.writeByte(((byte)calendario.get(Calendar.MONTH) + 1));
			bdd.writeByte((byte)(calendario.get(Calendar.YEAR) % 100));
			// buffer[4] and buffer[5] are ASCII digits, so "05" becomes 0 * 10 + 5 = 5.
			valor = (byte)(((BlockGenerator.buffer[4] - '0') * 10) + (BlockGenerator.buffer[5] - '0'));	//Firmware day of month
			bdd.writeByte(valor);
			//Firmware month
			if(((char)BlockGenerator.buffer[7] == 'j') && ((char)BlockGenerator.buffer[8] == 'a') && ((char)BlockGenerator.buffer[9] == 'n')) {
				valor = (byte)0;
			}
			else if(((char)BlockGenerator.buffer[7] == 'f') && ((char)BlockGenerator.buffer[8] == 'e') && ((char)BlockGenerator.buffer[9] == 'b')) {
				valor = (byte)1;
			}
			else if(((char)BlockGenerator.buffer[7] == 'm') && ((char)BlockGenerator.buffer[8] == 'a') && ((char)BlockGenerator.buffer[9] == 'r')) {
				valor = (byte)2;
			}
			else if(((char)BlockGenerator.buffer[7] == 'a') && ((char)BlockGenerator.buffer[8] == 'p') && ((char)BlockGenerator.buffer[9] == 'r')) {
				valor = (byte)3;
			}
			else if(((char)BlockGenerator.buffer[7] == 'm') && ((char)BlockGenerator.buffer[8] == 'a') && ((char)BlockGenerator.buffer[9] == 'y')) {
				valor = (byte)4;
			}
			else if(((char)BlockGenerator.buffer[7] == 'j') && ((char)BlockGenerator.buffer[8] == 'u') && ((char)BlockGenerator.buffer[9] == 'n')) {
				valor = (byte)5;
			}
			else if(((char)BlockGenerator.buffer[7] == 'j') && ((char)BlockGenerator.buffer[8] == 'u') && ((char)BlockGenerator.buffer[9] == 'l')) {
				valor = (byte)6;
			}
			else if(((char)BlockGenerator.buffer[7] == 'a') && ((char)BlockGenerator.buffer[8] == 'u') && ((char)BlockGenerator.buffer[9] == 'g')) {
				valor = (byte)7;
			}
			else if(((char)BlockGenerator.buffer[7] == 's') && ((char)BlockGenerator.buffer[8] == 'e') && ((char)BlockGenerator.buffer[9] == 'p')) {
				valor = (byte)8;
			}
			else if(((char)BlockGenerator.buffer[7] == 'o') && ((char)BlockGenerator.buffer[8] == 'c') && ((char)BlockGenerator.buffer[9] == 't')) {
				valor = (byte)9;
			}
			else if(((char)BlockGenerator.buffer[7] == 'n') && ((char)BlockGenerator.buffer[8] == 'o') && ((char)BlockGenerator.buffer[9] == 'v')) {
				valor = (byte)10;
			}
			else if(((char)BlockGenerator.buffer[7] == 'd') && ((char)BlockGenerator.buffer[8] == 'e') && ((char)BlockGenerator.buffer[9] == 'c')) {
				valor = (byte)11;
			}
			// Month indexes 0 to 11 are stored as 1 to 12.
			bdd.writeByte(valor + 1);
			bdd.writeByte(((byte)(((BlockGenerator.buffer[11] - '0') * 10) + ((BlockGenerator.buffer[12] - '0'))))); //Firmware year
			
			bdd.close();
			
			// Setting the high bit is what makes the record show up in findNextMarkedRecord and
			// the export.
			return DeviceDatabase.setHighBit(ubicación);
		}
		catch(Exception e) {
			return false;
		}
	}
	
	//Escribe la fecha de salida y el comentario de un registro específico (el resto se sella automáticamente)
	public static boolean writeDateAndComment(int ubicación, String comentario) {
		RandomAccessFile bdd;
		byte[] bcomentario;
		Calendar calendario;
		
		try {
			bdd = new RandomAccessFile(filePath, "rw");
			bdd.seek(65003 + (ubicación * 14));
			// Overwrites only bytes 0 to 2 of the record, and leaves the status bits unchanged.
			bdd.writeByte((byte)(calendario = Calendar.getInstance()).get(Calendar.DAY_OF_MONTH));	//Fecha de despacho
			bdd.writeByte(((byte)calendario.get(Calendar.MONTH) + 1));
			bdd.writeByte((byte)(calendario.get(Calendar.YEAR) % 100));

			bdd.seek(3705003 + (ubicación * 80));
			//Comentarios
			bcomentario = comentario.getBytes();	//Convierte el comentario a un buffer de bytes
			// A comment of exactly 80 bytes or more is cut to 80 and has no zero terminator, so
			// readComment stops at 80.
			if(bcomentario.length >= 80) {
				//Hay más de 80 caracteres en el String, se guarda solo lo útil
				bdd.write(bcomentario, 0, 80);
			}
			else {
				//Menos de 80 caracteres, se guarda todo el String
				bdd.write(bcomentario);
				bdd.writeByte(0);	//Null terminated
			}
			
			bdd.close();
		}
		catch(Exception e) {
			return false;
		}
		
		return true;
	}
	
	//Lee un registro específico, guardándolo en el buffer que le indiquen
	public static boolean readRecord(int ubicación, byte[] registro) {
		RandomAccessFile bdd;
		try {
			bdd = new RandomAccessFile(filePath, "r");
			bdd.seek(65003 + (ubicación * 14));
			// Reads registro.length bytes, so a buffer longer than 14 also takes bytes of the
			// following records.
			bdd.read(registro);
			
			bdd.close();
		}
		catch(Exception e) {
			return false;
		}
		
		return true;
	}
	
	//Graba un registro específico, sobrescribiendo información si es necesario
	public static boolean writeRecord(int ubicación, byte[] registro, String comentarios) {
		RandomAccessFile bdd;
		byte[] bcomentarios;
		
		try {
			bdd = new RandomAccessFile(filePath, "rw");
			bdd.seek(65003 + (ubicación * 14));
			// registro should be 14 bytes long, since a longer array overwrites the records that
			// follow.
			bdd.write(registro);
			bdd.seek(3705003 + (ubicación * 80));
			
			//Comentarios
			bcomentarios = comentarios.getBytes();	//Convierte el comentario a un buffer de bytes
			if(bcomentarios.length >= 80) {
				//Hay más de 80 caracteres en el String, se guarda solo lo útil
				bdd.write(bcomentarios, 0, 80);
			}
			else {
				//Menos de 80 caracteres, se guarda todo el String
				bdd.write(bcomentarios);
				bdd.writeByte(0);	//Null terminated
			}
			
			bdd.close();
			
			return DeviceDatabase.setHighBit(ubicación);
		}
		catch(Exception e) {
			return false;
		}
	}
	
	//Lee el comentario de un registro específico
	public static String readComment(int ubicación) {
		RandomAccessFile bdd;
		String resultado = "";
		
		try {
			bdd = new RandomAccessFile(filePath, "r");
			bdd.seek(3705003 + (ubicación * 80));
			byte caracter;
			byte[] leidos = new byte[80];
			int i;
			
			// Stops at the first zero byte or after 80 bytes, and the bytes are read back in the
			// charset writeRecord wrote them with.
			for(i = 0; ((i < 80) && ((caracter = bdd.readByte()) != 0)); i += 1) {
				leidos[i] = caracter;
			}
			resultado = new String(leidos, 0, i);
			
			bdd.close();
		}
		catch(Exception e) {
			// On a read error an empty text is returned.
			return resultado;
		}
		
		return resultado;
	}
}
