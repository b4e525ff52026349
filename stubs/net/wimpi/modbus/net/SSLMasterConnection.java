/*
 * Stand-in: jamod 1.2 lacks the connection classes this code was written against. This one makes
 * a real TLS connection with javax.net.ssl: the key store comes from the standard
 * javax.net.ssl.keyStore property, opened with the key password, and trust from the standard
 * trust store.
 */
package net.wimpi.modbus.net;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import net.wimpi.modbus.io.ModbusTCPTransport;
import net.wimpi.modbus.io.ModbusTransport;

public class SSLMasterConnection extends GTCPMasterConnection {

	private char[] keyPassword = new char[0];
	private SSLSocket socket;
	private ModbusTCPTransport transport;

	public SSLMasterConnection(InetAddress addr) {
		super(addr);
	}

	public void setKeyPassword(char[] keyPassword) {
		this.keyPassword = keyPassword;
	}

	@Override
	public synchronized void connect() throws Exception {
		if (isConnected()) {
			return;
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		KeyStore keyStore = null;
		String keyStoreFile = System.getProperty("javax.net.ssl.keyStore");
		if (keyStoreFile != null) {
			keyStore = KeyStore.getInstance(System.getProperty("javax.net.ssl.keyStoreType", KeyStore.getDefaultType()));
			InputStream in = new FileInputStream(keyStoreFile);
			try {
				keyStore.load(in, keyPassword);
			} finally {
				in.close();
			}
		}
		kmf.init(keyStore, keyPassword);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init((KeyStore) null);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		SSLSocket s = (SSLSocket) context.getSocketFactory().createSocket(getAddress(), getPort());
		s.setSoTimeout(getTimeout());
		s.startHandshake();
		socket = s;
		transport = new ModbusTCPTransport(s);
	}

	@Override
	public boolean isConnected() {
		return socket != null;
	}

	@Override
	public ModbusTransport getModbusTransport() {
		return transport;
	}

	@Override
	public void close() {
		SSLSocket s = socket;
		socket = null;
		if (s != null) {
			try {
				s.close();
			} catch (IOException ex) {
				// Closing only releases the socket.
			}
		}
	}
}
