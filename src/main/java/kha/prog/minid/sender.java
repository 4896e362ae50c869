/*
 * Walks the device's network interfaces for non-loopback IPv4 addresses beginning with "192". It
 * either collects them all or finds one whose third octet matches. The two lookups return on the
 * first match, and a SocketException ends the walk early, returning the fallback or what was
 * gathered so far.
 */
package kha.prog.minid;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;

public class sender
{
	DatagramSocket socket = null ;
	InetAddress defaultAddress ;
	boolean am_i_sever = false ;
	
	public ArrayList<String> getDeviceIpAddress() {  
        ArrayList<String> addresses = new ArrayList<String>();
		addresses.add("10.0.0.1");
        try {  
            for (Enumeration<NetworkInterface> en = NetworkInterface  
					 .getNetworkInterfaces(); en.hasMoreElements();) {  
                NetworkInterface intf = en.nextElement();  
                for (Enumeration<InetAddress> enumIpAddr = intf  
					 .getInetAddresses(); enumIpAddr.hasMoreElements();) {  
                    InetAddress inetAddress = enumIpAddr.nextElement(); 
					// A length of 4 bytes keeps only IPv4; the prefix test is textual, so any
					// address starting with 192 passes.
					if (!inetAddress.isLoopbackAddress() && inetAddress.getAddress().length == 4 
							&& (inetAddress.getHostAddress().startsWith("192") )) {  
                        addresses.add(inetAddress.getHostAddress());
                    }  
                }  
            }  
			return addresses;
        } catch (SocketException ex) {  
            return addresses;
        }  
 
    }
	
	public String getAddressOnSubnet(String net) { 
        try {  
            for (Enumeration<NetworkInterface> en = NetworkInterface  
					 .getNetworkInterfaces(); en.hasMoreElements();) {  
                NetworkInterface intf = en.nextElement();  
                for (Enumeration<InetAddress> enumIpAddr = intf  
					 .getInetAddresses(); enumIpAddr.hasMoreElements();) {  
                    InetAddress inetAddress = enumIpAddr.nextElement(); 
					if (!inetAddress.isLoopbackAddress() && inetAddress.getAddress().length == 4 
							&& (inetAddress.getHostAddress().startsWith("192") 
								&& inetAddress.getHostAddress().split("\\.")[2].equals(net))) {  
                        return inetAddress.getHostAddress(); 
                    }  
                }  
            }  
        } catch (SocketException ex) {  
            
        }  
        return null;  
    }


	/**
	 * Returns the last octet of the first matching "192" address whose third octet equals net,
	 * and "1" when none is found.
	 */
	public String getLastOctet(String net) { 
        try {  
            for (Enumeration<NetworkInterface> en = NetworkInterface  
					 .getNetworkInterfaces(); en.hasMoreElements();) {  
                NetworkInterface intf = en.nextElement();  
                for (Enumeration<InetAddress> enumIpAddr = intf  
					 .getInetAddresses(); enumIpAddr.hasMoreElements();) {  
                    InetAddress inetAddress = enumIpAddr.nextElement(); 
					if (!inetAddress.isLoopbackAddress() && inetAddress.getAddress().length == 4 ){ 
						String octet = inetAddress.getHostAddress().split("\\.")[3];
						if(inetAddress.getHostAddress().startsWith("192") 
						   && inetAddress.getHostAddress().split("\\.")[2].equals(net))
                        return octet; 
                    }  
                }  
            }  
        } catch (SocketException ex) {  
            
        }  
        return "1";  
    }
	
}
