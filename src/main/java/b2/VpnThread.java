package b2;

/**
 * The thread of the temporary VPN; VpnTemp interrupts it when it stops.
 */
public class VpnThread extends Thread {
}
