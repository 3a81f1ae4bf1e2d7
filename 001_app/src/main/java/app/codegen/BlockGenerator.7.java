package app.codegen;

import com.codeminders.hidapi.ClassPathLibraryLoader;
import com.codeminders.hidapi.HIDDevice;
import com.codeminders.hidapi.HIDDeviceInfo;
import com.codeminders.hidapi.HIDManager;

import device.DeviceDatabase;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.SocketException;
import java.util.Calendar;
import net.PacketHandler;
import net.UdpListener;
import app.ticker.TickListener;
import app.ticker.TickThread;
import valneLor.ProgramCanvas;

public class BlockGenerator {
	public static String lastMessage;
	private static UdpListener listener;
	private static DeviceDatabase buttons;
	private static PacketHandler cache;
	
	public static int serverPort;
	private static boolean initialized;
	private static boolean busy;
	
	private static HIDDevice device;
	private static HIDManager hidManager;
	private static TickListener board;
	public static TickThread pollThread;
	public static int count;
	public static String currentBlock;
	public static String lastPath;
	public static byte[] buffer;
	public static byte[] dataBuffer;
	
	public static boolean startServer(String[] driver) {
		serverPort = 15324;
		// Only ports in the 10000–20000 range are kept; anything else is replaced by a random free
		// port, which is then saved to the config file.
		if(serverPort < 10000 || serverPort > 20000) {
			// Generate a random port between 10000 and 20000
			{
				do {
					serverPort = 10000 + (int)(Math.random() * 10000);					
				} while(!UdpListener.isPortFree(serverPort) || !DeviceDatabase.isPortAvailable(serverPort));
			}

			// Save the port to the config file
			FileReader conf = null;
			BufferedReader buf = null;
			FileWriter tmp = null;
			String line;

			try {
				conf = new FileReader(getConfigPath());
				buf = new BufferedReader(conf);
				tmp = new FileWriter(getConfigPath() + ".tmp", false);

				while((line = buf.readLine()) != null) {
					// The port element is written just before the closing root tag, so it lands
					// inside the root element.
					if(line.indexOf("</robi>") != -1) {
						writePort(tmp, "PuertoServidor", serverPort);
					}

					tmp.write(line + "\r\n");
				}
			} catch(Exception e) {
				// Recrear el archivo
				try {
					if(tmp != null) {
						tmp.close();
					}
					
					tmp = new FileWriter(getConfigPath() + ".tmp", false);
					tmp.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
					tmp.write("<robi url=\"http://www.dagabot.com\">\r\n");
					writePort(tmp, "PuertoServidor", serverPort);
					tmp.write("</robi>\r\n");
				} catch(Exception e2) {
				}
			}

			try {
				if(conf != null) conf.close();
				if(buf != null) buf.close();
			} catch(Exception e) { }

			try {
				tmp.close();
			} catch (IOException e) { }

			// The old file is deleted before the rename because File.renameTo can fail on some
			// platforms when the target exists.
			File tmpFile = new File(getConfigPath());
			tmpFile.delete();
			tmpFile = new File(getConfigPath() + ".tmp");
			tmpFile.renameTo(new File(getConfigPath()));
		}

		try {
			if(listener == null) {
				// Start the server
				listener = UdpListener.listen(serverPort, cache);
			}

			return true;
		} catch(SocketException err) {
			// Port already in use: pass the arguments on through it
			try {
				// A SocketException here means another instance already holds the port, so "-tf"
				// and then each argument are sent to it as separate datagrams.
				buttons = new DeviceDatabase(serverPort);

				byte[] msg=new String("-tf").getBytes();
				buttons.send(msg);
				for(String arg:driver) {
					msg = arg.getBytes();
					buttons.send(msg);
				}
				
				buttons.close();
			} catch(Exception e) { }

			listener = null;
			return false;
		}
	}

	// Change the packet-listener
	public static void setPacketHandler(PacketHandler handler) {
		cache = handler;
		
		if(listener != null) {
			listener.setHandler(handler);
		}
	}

	// Stop the network server
	public static void stopServer() {
		if(listener != null) {
			listener.interrupt();
		}
	}
	
	public static void initialize(final TickListener board) {
		initialized = false;
		busy = false;
		count = -1;
		BlockGenerator.board = board;
		currentBlock = new String();
		lastPath = null;

		ClassPathLibraryLoader.loadNativeHIDLibrary();

		try {
			hidManager = HIDManager.getInstance();
		} catch (IOException e) {
			e.printStackTrace();
			// On failure this returns before the poll thread starts and before the buffers are
			// allocated.
			return;
		}
		
		pollThread = new TickThread();
		pollThread.start();
		
		buffer = new byte[64];
		dataBuffer = new byte[64];
	}
	
	public static boolean ping() {
		if(busy) return false;
		if(!connect()) return false;
		busy = true;		
		buffer[0] = 0x00;
		buffer[1] = 0x06;
		
		try {
			// A 5 ms read drains any stale report first, so the 500 ms read below gets the reply
			// to this request.
			device.readTimeout(buffer, 5);
			device.write(buffer);
			
			if(device.readTimeout(buffer, 500) > 0) {
				busy = false;
				// The device echoes the command byte in position 0 of its reply.
				if(buffer[0] != 6) {
					return false;
				}
				
				return true;
			}
		} catch (Exception e) {
			busy = false;
			return false;
		}
		
		busy = false;
		return false;
	}
	
	public static boolean checkStatus() {
		if(busy) return false;
		if(!connect()) return false;
		busy = true;		
		dataBuffer[0] = 0x00;
		dataBuffer[1] = (byte)'R';
		dataBuffer[2] = 0x00;
		
		try {
			device.readTimeout(dataBuffer, 5);
			device.write(dataBuffer);
			
			if(device.readTimeout(dataBuffer, 500) > 0) {
				busy = false;
				if(dataBuffer[0] != 'R') {
					return false;
				}
				
				return true;
			}
		} catch (Exception e) {
			busy = false;
			return false;
		}
		
		busy = false;
		return false;
	}
	
	public static void sendText(String text) {
		if(busy) return;
		if(!connect()) return;
		busy = true;		
		byte[] data;
		data = new byte[64];
		data[0] = 0x00;
		data[1] = (byte)'R';
		data[2] = 0x01;
		data[3] = (byte)'0';
		data[4] = (byte)'0';
		
		for(int i = 0; i < text.length(); ++i) {
			// Each char keeps only its low 8 bits, and the payload starts at index 5, so text must
			// be at most 59 characters to fit the 64-byte report.
			data[5 + i] = (byte)text.charAt(i);
		}
		
		try {
			device.write(data);
		} catch (Exception e) {
		
		}
		
		// busy is cleared first because checkStatus returns false at once while it is set.
		busy = false;
		checkStatus();
	}
	
	public static void setLevel(int level) {
		if(busy) return;
		if(!connect()) return;
		busy = true;		
		byte[] data;
		data = new byte[64];
		data[0] = 0x00;
		data[1] = 0x02;
		data[2] = (byte)level;
		
		try {
			device.write(data);
		} catch (Exception e) {
		
		}
		
		busy = false;
	}
	
	public static byte readLevel() {
		// -2 means busy or a wrong echo and -1 means no device, no reply or an exception;
		// updateLevel ignores only -2.
		if(busy) return -2;
		if(!connect()) return -1;
		busy = true;		
		byte[] buffer = new byte[64];
		buffer[0] = 0x00;
		buffer[1] = 0x06;
		
		try {
			device.readTimeout(buffer, 5);
			device.write(buffer);
			
			if(device.readTimeout(buffer, 500) > 0) {
				busy = false;
				if(buffer[0] != 6) {
					return -2;
				}
				
				return buffer[1];
			}
		} catch (Exception e) {
			busy = false;
			return -1;
		}
		
		busy = false;
		return -1;
	}
	
	public static void updateLevel() {
		if(board != null) {
			final byte len = readLevel();
			if(len == -2) return;
			byte level;
			// A byte tops out at 127, so readings of 101–127 are clamped to 100.
			if(len > 100) {
				level = 100;
			} else {
				level = len;
			}
			
			// board.onStep fires only when the level changes; count starts at -1 and is set to -3
			// after a new connection, so the next real reading always differs.
			if(level != count) {
				count = level;
				board.onStep(level);
			}
		}
	}
	
	public static void notifyLevel() {
		if(board != null) {
			board.onStep((byte) count);
		}
	}

	public static HIDDevice findDevice() {
		HIDDevice dev;
		HIDDeviceInfo[] info;
		
		try {
			HIDDeviceInfo[] attached = hidManager.listDevices();
			info = attached;

			for (HIDDeviceInfo element : info) {
				// Only the first matching device that opens is returned.
				if (element.getVendor_id() == 0x4d8 && element.getProduct_id() == 0x1947) {
					dev = element.open();
					if(dev != null) {
						return dev;
					}
				}
			}

			return null;
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	public static boolean connect() {
		if(busy) return false;
		busy = true;
		
		HIDDevice dev;
		
		try {
			// Every call closes the current handle and looks the device up again.
			if(device != null) device.close();
			dev = findDevice();
			device = dev;
			if(dev == null) {
				// board.onBegin fires once per lost connection, because initialized is cleared
				// with it.
				if(initialized) {
					if(board != null) {
						board.onBegin();
						initialized = false;
					}
				}
				
				busy = false;
				return false;
			}
		} catch(Exception e) {
			device = null;
			if(initialized) {
				if(board != null) {
					board.onBegin();
					initialized = false;
				}
			}
			
			busy = false;
			return false;
		}

		if(initialized) {
			busy = false;
			return true;
		}

		if(board != null) {
			busy = false;
			// initialized is set before ping and checkStatus, which call connect again; that inner
			// call then takes the early return above instead of repeating this handshake.
			initialized = true;
			ping();
			checkStatus();
			if(!busy && connect()) {
				busy = true;
				// Send the current date to the device
				Calendar now = Calendar.getInstance();
				byte[] packet = new byte[64];
				
				packet[0] = 0x00;
				packet[1] = 'R';
				packet[2] = 0x02;
				
				final int dia = now.get(Calendar.DATE);
				// Digits go ones first, then tens, as ASCII: day 25 gives '5','2'.
				packet[3] = (byte) ((dia % 10) + 48);
				packet[4] = (byte) ((dia / 10) + 48);

				int mes;
				switch(now.get(Calendar.MONTH)) {
					case Calendar.JANUARY: mes=('A' << 8) | 'J'; break;
					case Calendar.FEBRUARY: mes=('E' << 8) | 'F'; break;
					case Calendar.MARCH: mes=('Z' << 8) | 'M'; break;
					case Calendar.APRIL: mes=('P' << 8) | 'A'; break;
					case Calendar.MAY: mes=('Y' << 8) | 'M'; break;
					case Calendar.JUNE: mes=('N' << 8) | 'J'; break;
					case Calendar.JULY: mes=('Y' << 8) | 'J'; break;
					case Calendar.AUGUST: mes=('G' << 8) | 'A'; break;
					case Calendar.SEPTEMBER: mes=('P' << 8) | 'S'; break;
					case Calendar.OCTOBER: mes=('T' << 8) | 'O'; break;
					case Calendar.NOVEMBER: mes=('O' << 8) | 'N'; break;
					case Calendar.DECEMBER: mes=('E' << 8) | 'D'; break;
					default: mes=0; break;
				}
				
				// The second letter goes first: January gives 'A','J'.
				packet[5] = (byte) ((mes >> 8) & 0xFF);
				packet[6] = (byte) (mes & 0xFF);

				final int ano = now.get(Calendar.YEAR) % 100;
				// Same order for the year: 2024 gives 24, sent as '4','2'.
				packet[7] = (byte) ((ano % 10) + 48);
				packet[8] = (byte) ((ano / 10) + 48);

				try {
					device.write(packet);
				} catch (Exception e) {
				
				}
		
				busy = false;
			}
		
			board.onEnd();
			// -3 is what notifyLevel reports right after a connection.
			count = -3;
			notifyLevel();
		}

		busy = false;
		return true;
	}

	public static boolean programDevice() {
		currentBlock = "";
		if(busy) {
			return false;
		}
		if(!connect()) {
			currentBlock = Translator.translate("Robi no está conectado");
			return false;
		}
		busy = true;
		// The first report carries program bytes 0–61; each later chunk starts 62 bytes further
		// on.
		int pos = 62;
		byte[] data = new byte[64];
		try {
			device.readTimeout(data, 5);
			data[0]=0;
			data[1] = 0;
			for(int i=0;i<=61;i++) {
				data[2 + i] = ProgramCanvas.opcodes[ProgramCanvas.currentProgram][i];		
			}
			device.write(data);
			while(true) {
				if(device.readTimeout(data, 500) == 0) {
					currentBlock=Translator.translate("Robi no responde");
					busy=false;
					return false;
				} else {
					// A reply byte of -3 (0xFD) asks for the next chunk; once pos reaches
					// codeLength, command 0xFE ends the transfer.
					if(data[0]==-3) {
						if(pos >= ProgramCanvas.codeLength) {
							data[0]=0;
							data[1]=(byte) 0xFE;
							device.write(data);
							currentBlock=Translator.translate("Robi se ha programado correctamente");
							busy=false;
							return true;
						}						
						data[0]=0;
						data[1]=1;
						for(int i=0;i<=61;i++) {
							// Indices above 979 are sent as zero: a chunk at pos 930 takes bytes
							// 930–979 from the program and pads the last 12 slots.
							if(i+pos<=(783+196)) {
								data[2 + i] = ProgramCanvas.opcodes[ProgramCanvas.currentProgram][i + pos];								
							} else {
								data[2 + i] = 0;
							}
						}
						pos+=62;
						device.write(data);
					} else if (data[0]==-2) {
						currentBlock=Translator.translate("Robi se ha programado correctamente");
						busy=false;
						return true;
					} else if (data[0]==-1) {
						currentBlock=Translator.translate("Robi ha indicado un error");
						busy=false;
						return false;
					} else {
						currentBlock=Translator.translate("La respuesta de Robi no es valida");
						busy=false;
						return false;
					}
				}
			}
		} catch (Exception e) {
			currentBlock=Translator.translate("Error interno");
			busy=false;
			return false;
		}
	}
	
	public static boolean saveData(byte[] data) {
		currentBlock = "";
		if(busy) {
			return false;
		}
		if(!connect()) {
			currentBlock=Translator.translate("Robi no está conectado");
			return false;
		}
		busy = true;
		byte[] buffer = new byte[64];
		try {
			device.readTimeout(buffer, 5);
			// The data is sent as four blocks of 50 bytes, so data must hold at least 200 bytes;
			// each block must be echoed with 'n'.
			for(int i = 0; i < 4; ++i) {
				buffer[0] = 0;
				buffer[1] = 'n';
				buffer[2] = 0;
				buffer[3] = (byte)i;
				
				for(int j = 0; j < 50; ++j) {
					buffer[4 + j] = data[i * 50 + j];
				}
				
				device.write(buffer);
				
				if(device.readTimeout(buffer, 500) == 0) {
					currentBlock=Translator.translate("Robi no responde");
					busy=false;
					return false;
				} else {
					if(buffer[0]==-1) {
						currentBlock=Translator.translate("Robi ha indicado un error");
						busy=false;
						return false;
					} else if(buffer[0] != 'n') {
						currentBlock=Translator.translate("La respuesta de Robi no es valida");
						busy=false;
						return false;
					}
				}
			}
		} catch (Exception e) {
			currentBlock=Translator.translate("Error interno");
			busy=false;
			return false;
		}

		currentBlock=Translator.translate("Los datos se han guardado correctamente");
		busy=false;
		return true;
	}
	
	public static boolean loadData(byte[] data) {
		currentBlock = "";
		if(busy) {
			return false;
		}
		if(!connect()) {
			currentBlock=Translator.translate("Robi no está conectado");
			return false;
		}
		busy = true;
		byte[] buffer = new byte[64];
		try {
			device.readTimeout(buffer, 5);
			for(int i = 0; i < 4; ++i) {
				buffer[0] = 0;
				buffer[1] = 'n';
				buffer[2] = 1;
				buffer[3] = (byte)i;
				device.write(buffer);
				
				if(device.readTimeout(buffer, 500) == 0) {
					currentBlock=Translator.translate("Robi no responde");
					busy=false;
					return false;
				} else {
					if(buffer[0]==-1) {
						currentBlock=Translator.translate("Robi ha indicado un error");
						busy=false;
						return false;
					} else if(buffer[0] != 'n') {
						currentBlock=Translator.translate("La respuesta de Robi no es valida");
						busy=false;
						return false;
					}
				}
				
				// In replies to the load command the payload starts at index 2, not at 4 as in the
				// save request.
				for(int j = 0; j < 50; ++j) {
					data[i * 50 + j] = buffer[2 + j];
				}
			}
		} catch (Exception e) {
			currentBlock=Translator.translate("Error interno");
			busy=false;
			return false;
		}

		currentBlock=Translator.translate("Los datos se han cargado correctamente");
		busy=false;
		return true;
	}
	
	public static boolean saveSettings(byte[] data) {
		currentBlock = "";
		if(busy) {
			return false;
		}
		if(!connect()) {
			currentBlock=Translator.translate("Robi no está conectado");
			return false;
		}
		busy = true;
		byte[] buffer = new byte[64];
		
		try {
			buffer[0] = 0;
			buffer[1] = 0x03;
			buffer[2] = data[0];
			buffer[3] = data[1];
			buffer[4] = data[2];
			buffer[5] = data[3];
			// No reply is read, so success only means the write did not throw.
			device.write(buffer);
		} catch (Exception e) {
			currentBlock=Translator.translate("Error interno");
			busy=false;
			return false;
		}

		currentBlock=Translator.translate("Los datos se han guardado correctamente");
		busy=false;
		return true;
	}
	
	public static boolean loadSettings(byte[] data) {
		currentBlock = "";
		if(busy) {
			return false;
		}
		if(!connect()) {
			currentBlock=Translator.translate("Robi no está conectado");
			return false;
		}
		busy = true;
		byte[] buffer = new byte[64];
		
		try {
			device.readTimeout(buffer, 5);
			buffer[0] = 0;
			buffer[1] = 0x07;
			device.write(buffer);
			if(device.readTimeout(buffer, 500) == 0) {
				currentBlock=Translator.translate("Robi no responde");
				busy=false;
				return false;
			} else {
				if(buffer[0]==-1) {
					currentBlock=Translator.translate("Robi ha indicado un error");
					busy=false;
					return false;
				} else if(buffer[0] != 0x07) {
					currentBlock=Translator.translate("La respuesta de Robi no es valida");
					busy=false;
					return false;
				}
			}
			
			// The four settings bytes follow the echoed 0x07 command byte.
			data[0] = buffer[1];
			data[1] = buffer[2];
			data[2] = buffer[3];
			data[3] = buffer[4];
		} catch (Exception e) {
			currentBlock=Translator.translate("Error interno");
			busy=false;
			return false;
		}

		currentBlock=Translator.translate("Los datos se han cargado correctamente");
		busy=false;
		return true;
	}
}
