package kha.prog.mikrotik.shadows;

import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

import java.io.IOException;
import java.net.DatagramSocket;

/**
 * fromDatagramSocket, which the JVM's DatagramSocket cannot serve: a pipe's descriptor stands in.
 */
@Implements(ParcelFileDescriptor.class)
public class Tunnel extends ShadowParcelFileDescriptor {
	@Implementation
	protected static ParcelFileDescriptor fromDatagramSocket(DatagramSocket socket) throws IOException {
		return ParcelFileDescriptor.createPipe()[0];
	}
}
