/*
 * Parses an IPv4 packet from a ByteBuffer into public fields, then uses the protocol byte to read
 * the start of a TCP or UDP header. The constructor drives the parse in order: the IPv4 reader
 * moves the buffer past the header and its options, so the transport reader starts at the right
 * byte. BitUtils widens signed Java values to their unsigned values, and the is* methods test bits
 * of the TCP flags byte.
 */
package kha.prog.minid;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

public class Packet extends kha.prog.mikrotik.Packet {

    public byte version;

    public byte IHL;

    /**
     * Set first to the IPv4 header size in bytes, then overwritten with the TCP header size when
     * the packet is TCP.
     */
    public int headerLength;

    public short typeOfService;

    public int totalLength;

    public int identificationAndFlagsAndFragmentOffset;

    public short TTL;

    public int headerChecksum;

    public long sequenceNumber;

    public long acknowledgementNumber;

    public byte dataOffsetAndReserved;

    public int optionsAndPadding;

    public byte flags;

    private boolean isTCP;

    private boolean isUDP;

    public static final int FIN = 1;

    public static final int SYN = 2;

    public static final int RST = 4;

    public static final int PSH = 8;

    public static final int ACK = 16;

    public static final int URG = 32;

    private void IP4Header(ByteBuffer buffer) throws UnknownHostException {
        // The first byte packs the version in the high nibble and IHL in the low nibble, where IHL
        // counts 32-bit words: 0x45 gives version 4, IHL 5 and headerLength 20.
        version = buffer.get();

        IHL = version;

        version = (byte) (version >> 4);

        IHL = (byte) (IHL & 0x0F);

        headerLength = IHL << 2;

        typeOfService = BitUtils.getUnsignedByte(buffer.get());

        totalLength = BitUtils.getUnsignedShort(buffer.getShort());

        identificationAndFlagsAndFragmentOffset = buffer.getInt();

        TTL = BitUtils.getUnsignedByte(buffer.get());

        protocol = BitUtils.getUnsignedByte(buffer.get());

        headerChecksum = BitUtils.getUnsignedShort(buffer.getShort());

        byte[] addressBytes = new byte[4];

        buffer.get(addressBytes, 0, 4);

        saddr = InetAddress.getByAddress(addressBytes).getHostAddress();

        buffer.get(addressBytes, 0, 4);

        daddr = InetAddress.getByAddress(addressBytes).getHostAddress();

        // With IHL 6 this moves 24 - 20 = 4 bytes forward; with IHL 5 it moves nothing.
        buffer.position(buffer.position() + headerLength - IP4_HEADER_SIZE); // skip the options

    }

    private void TCPHeader(ByteBuffer buffer) {
        sport = BitUtils.getUnsignedShort(buffer.getShort());

        dport = BitUtils.getUnsignedShort(buffer.getShort());

        sequenceNumber = BitUtils.getUnsignedInt(buffer.getInt());

        acknowledgementNumber = BitUtils.getUnsignedInt(buffer.getInt());

        dataOffsetAndReserved = buffer.get();

        // Data offset is the high nibble in 32-bit words, so masking and shifting right by 2
        // instead of 4 multiplies it by 4: 0x50 gives 20 bytes.
        headerLength = (dataOffsetAndReserved & 0xF0) >> 2;

        flags = buffer.get();

    }

    private void UDPHeader(ByteBuffer buffer) {
        sport = BitUtils.getUnsignedShort(buffer.getShort());

        dport = BitUtils.getUnsignedShort(buffer.getShort());

    }

    public static final int IP4_HEADER_SIZE = 20;

    public static final int TCP_HEADER_SIZE = 20;

    public static final int UDP_HEADER_SIZE = 8;

    public boolean isACK() {

        // Flags 0x12 has both SYN and ACK set, so isSYN and isACK both return true.
        return (flags & ACK) == ACK;

    }

    public boolean isFIN() {

        return (flags & FIN) == FIN;

    }

    public boolean isPSH() {

        return (flags & PSH) == PSH;

    }

    public boolean isRST() {

        return (flags & RST) == RST;

    }

    public boolean isSYN() {

        return (flags & SYN) == SYN;

    }

    public boolean isTCP() {

        return isTCP;

    }

    public boolean isUDP() {

        return isUDP;

    }

    public boolean isURG() {

        return (flags & URG) == URG;

    }

    private static class BitUtils {

        private static short getUnsignedByte(byte value) {

            return (short) (value & 0xFF);

        }

        private static int getUnsignedShort(short value) {

            return value & 0xFFFF;

        }

        private static long getUnsignedInt(int value) {

            return value & 0xFFFFFFFFL;

        }
    }

    /**
     * The buffer must be positioned at the first IPv4 byte. A protocol other than 6 (TCP) or 17
     * (UDP) leaves both isTCP and isUDP false, with only the IP fields filled.
     */
    public Packet(ByteBuffer buffer) throws UnknownHostException {

        IP4Header(buffer);

        if (protocol == 6) {

            TCPHeader(buffer);

            isTCP = true;

        } else if (protocol == 17) {

            UDPHeader(buffer);

            isUDP = true;

        }
    }
}
