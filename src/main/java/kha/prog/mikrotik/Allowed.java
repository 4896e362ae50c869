/*
 * Holds a remote address and port, null and 0 until assigned.
 */
package kha.prog.mikrotik;

public class Allowed {
	public String raddr = null;
	public int rport = 0;

	public Allowed() {
	}

	public Allowed(String rem) {
	}

}
