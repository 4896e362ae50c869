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
        ArrayList<String> add = new ArrayList<String>();
		add.add("10.0.0.1");
        try {  
            for (Enumeration<NetworkInterface> en = NetworkInterface  
					 .getNetworkInterfaces(); en.hasMoreElements();) {  
                NetworkInterface intf = en.nextElement();  
                for (Enumeration<InetAddress> enumIpAddr = intf  
					 .getInetAddresses(); enumIpAddr.hasMoreElements();) {  
                    InetAddress inetAddress = enumIpAddr.nextElement(); 
					if (!inetAddress.isLoopbackAddress() && inetAddress.getAddress().length == 4 
							&& (inetAddress.getHostAddress().startsWith("192") )) {  
                        add.add(inetAddress.getHostAddress());
                    }  
                }  
            }  
			return add;
        } catch (SocketException ex) {  
            return add;
        }  
 
    }
	
	/**
	 * Returns the first "192" IPv4 address whose third octet equals net, or null if none matches
	 * or enumeration fails.
	 */
	public String getM(String net) { 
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
	 * Despite the name, this returns the last octet of the first matching "192" address whose
	 * third octet equals m, and "1" when none is found.
	 */
	public String getMask(String m) { 
        try {  
            for (Enumeration<NetworkInterface> en = NetworkInterface  
					 .getNetworkInterfaces(); en.hasMoreElements();) {  
                NetworkInterface intf = en.nextElement();  
                for (Enumeration<InetAddress> enumIpAddr = intf  
					 .getInetAddresses(); enumIpAddr.hasMoreElements();) {  
                    InetAddress inetAddress = enumIpAddr.nextElement(); 
					if (!inetAddress.isLoopbackAddress() && inetAddress.getAddress().length == 4 ){ 
						String mask = inetAddress.getHostAddress().split("\\.")[3];
						if(inetAddress.getHostAddress().startsWith("192") 
						   && inetAddress.getHostAddress().split("\\.")[2].equals(m))
                        return mask; 
                    }  
                }  
            }  
        } catch (SocketException ex) {  
            
        }  
        return "1";  
    }
	
}
