package kha.prog.mikrotik;

/**
 * One connection attempt the native engine hands to log() for a verdict.
 */
public class Packet {
	public int protocol;
	public String saddr;
	public String daddr;
	public int sport;
	public int dport;
	public int uid;
}
