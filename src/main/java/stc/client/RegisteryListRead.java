package stc.client;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;

public class RegisteryListRead {

	public static String getDirFlag() {
		return File.separator;
	}

	/** "ip" : this computer's IP address, "macAddr" : the hardware address of its interface ("" on one without); null when the host can't be looked up */
	public static String getAddress(String type) {
		try {
			InetAddress address = InetAddress.getLocalHost();
			if (type.equals("ip"))
				return address.getHostAddress();
			byte[] mac = NetworkInterface.getByInetAddress(address).getHardwareAddress();
			StringBuilder sb = new StringBuilder();
			for (int i = 0; mac != null && i < mac.length; i++)
				sb.append(String.format(i == 0 ? "%02X" : "-%02X", mac[i]));
			return sb.toString();
		} catch (Exception e) {
			return null;
		}
	}

	public static String getTriggerID() {
		return System.getProperty("user.name");
	}
}
