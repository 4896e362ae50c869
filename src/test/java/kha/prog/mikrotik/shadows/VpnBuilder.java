package kha.prog.mikrotik.shadows;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The tunnel the system would build: keeps what the service asks for; establish gives a pipe.
 */
@Implements(VpnService.Builder.class)
public class VpnBuilder {
	public static final List<String> addresses = new ArrayList<>();
	public static final List<String> routes = new ArrayList<>();
	public static final List<String> disallowed = new ArrayList<>();
	public static ParcelFileDescriptor established;

	@RealObject
	private VpnService.Builder builder;

	@Resetter
	public static void reset() {
		addresses.clear();
		routes.clear();
		disallowed.clear();
		established = null;
	}

	@Implementation
	protected VpnService.Builder addAddress(String address, int prefix) {
		addresses.add(address + "/" + prefix);
		return builder;
	}

	@Implementation
	protected VpnService.Builder addRoute(String address, int prefix) {
		routes.add(address + "/" + prefix);
		return builder;
	}

	@Implementation
	protected VpnService.Builder addDnsServer(String address) {
		return builder;
	}

	@Implementation
	protected VpnService.Builder addDisallowedApplication(String packageName) {
		disallowed.add(packageName);
		return builder;
	}

	@Implementation
	protected VpnService.Builder setMtu(int mtu) {
		return builder;
	}

	@Implementation
	protected VpnService.Builder setSession(String session) {
		return builder;
	}

	@Implementation
	protected ParcelFileDescriptor establish() throws IOException {
		established = ParcelFileDescriptor.createPipe()[0];
		return established;
	}
}
