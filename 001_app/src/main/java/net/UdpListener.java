package net;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

/**
 * Clase para recibir datagramas UDP
 */
public final class UdpListener extends Thread
{
	private byte[] buffer;
	private DatagramSocket socket;
	private DatagramPacket packet;
	private PacketHandler handler;

	/**
	 * retorna un objeto de la clase que empieza a escucha el puerto especificado
	 * @param port puerto para escuchar datagramas UDP
	 * @param handler objeto a llamar cuando se reciba un datagrama UDP
	 * @return server UDP por si se necesita acceso a funciones adicionales
	 * @throws SocketException ocurre si no es posible usar el puerto especificado
	 */
	public static UdpListener listen(int port,PacketHandler handler) throws SocketException
	{
		UdpListener result = new UdpListener();
		// This one 5000-byte buffer is reused for every datagram, and longer datagrams are cut to
		// fit it. A handler that keeps the data must copy it before returning, because the next
		// receive overwrites it.
		result.buffer = new byte[5000];
		result.socket = new DatagramSocket(port);
		result.packet = new DatagramPacket(result.buffer,result.buffer.length);
		// The one-second timeout wakes receive() so the loop checks for interruption at least once
		// a second.
		result.socket.setSoTimeout(1000);
		result.handler = handler;
		result.start();
		return result;
	}

	/**
	 * retorna si el puerto especificado no esta siendo usado
	 * @param port puerto a verificar
	 * @return si e puerto esta disponible para ser usado
	 */
	public static boolean isPortFree(int port)
	{
		// The port is bound and then released at once, so it can be taken again before the caller
		// uses it.
		try
		{
			DatagramSocket test = new DatagramSocket(port);
			test.close();
			return true;
		}
		catch (SocketException ex)
		{
			return false;
		}
	}

	/**
	 * asigna un nuevo objeto para manejar los datagramas recibidos
	 * @param handler PacketHandler
	 */
	public final void setHandler(PacketHandler handler)
	{
		this.handler = handler;
	}

	@Override public final void run()
	{
		// An interrupt or any I/O error closes the socket and ends the thread.
		try
		{
			while (!interrupted())
			{
				try
				{
					socket.receive(packet);
				}
				catch (SocketTimeoutException ex)
				{
					continue;
				}

				// Datagrams that arrive while no handler is set are dropped.
				if (handler != null)
				handler.onPacket(packet.getData(),packet.getLength());
			}

			socket.close();
		}
		catch (IOException ex)
		{
			socket.close();
		}
	}
}
