package net;

	/**
	 * interfaz que define el procesador de datagramas UDP
	 */
	public interface PacketHandler
	{
		/**
		 * llamado cuando se recibe un datagrama UDP
		 * @param data datagrama recibido
		 * @param length tamaño de datagrama recibido
		 */
		public abstract void onPacket(byte[] data,int length);
	}
