/*
 * Copies a component jar from a fixed source path to a fixed destination in 4096-byte chunks. Each
 * pass writes only the bytes that read returned, until end of stream.
 */
package br.com.torlavia;

import java.io.FileInputStream;
import java.io.FileOutputStream;

public class LSSWebSocketTest {

	public static void main(String[] args) throws Exception {
		String nome = "F:/P&D/fontesjava/WebSocket/WebSocketServer/componentes/lsaassinaturadigital.jar";
		FileInputStream fis = new FileInputStream(nome);
		FileOutputStream fos = new FileOutputStream("C:/temp/ass.jar");

		int byteRead = 0;
		byte[] buffer = new byte[4096];

		while ((byteRead = fis.read(buffer)) != -1) {
			fos.write(buffer, 0, byteRead);
			fos.flush();
		}
		fos.close();
		fis.close();
	}
}
