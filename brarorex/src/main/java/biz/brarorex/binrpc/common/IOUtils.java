/*
 * Closes streams, sockets and server sockets without reporting failures. The client and the server
 * call it while cleaning up, where a failed close must not hide the error being handled. A null
 * argument is ignored.
 */
package biz.brarorex.binrpc.common;

import java.io.Closeable;
import java.io.IOException;

public final class IOUtils {
	//============================== Constructors ================================
	private IOUtils() {
		}
	
	
	//============================== Public Methods ===============================
	public static void closeQuietly(Closeable c) {
		if (c == null) {
			return;
			}
		try {
			c.close();
			}
		catch (IOException e) {
			//Ignore
			}
		}
	}
