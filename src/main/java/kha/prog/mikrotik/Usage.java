package kha.prog.mikrotik;

/**
 * One usage record the native engine hands to accountUsage.
 */
public class Usage {
	public String SAddr;
	public String DAddr;
	public int DPort;
	public long Sent;
	public long Received;
	public int Uid;
}
