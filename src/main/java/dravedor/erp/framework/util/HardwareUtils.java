/*
 * Checks a licence code against this machine. It collects the MAC address of each network
 * interface as uppercase dash-separated hex, plus the trimmed contents of /etc/machine-id, and
 * accepts the code if any of its separated entries matches one of them. Read errors are logged and
 * only leave the set smaller.
 */
package dravedor.erp.framework.util;

import dravedor.erp.framework.logging.Logger;

import java.io.IOException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * 本机硬件信息：以本机网卡物理地址(XX-XX-XX-XX-XX-XX)与/etc/machine-id作为硬件指纹
 */
public final class HardwareUtils {
	private static Logger log = Logger.getLogger(HardwareUtils.class);

	private HardwareUtils() {
	}

	/**
	 * 校验许可中的硬件指纹(可用逗号、分号或空白分隔多个)，任一与本机硬件指纹相同即有效
	 */
	public static boolean validateMachineCode(String machineCode) {
		if (machineCode == null) {
			return false;
		}
		Set<String> machineCodes = readMachineCodes();
		// Entries are split on commas, semicolons or whitespace, uppercased and have colons turned
		// into dashes, so "aa:bb:cc:dd:ee:ff" matches the stored "AA-BB-CC-DD-EE-FF".
		for (String code : machineCode.split("[,;\\s]+")) {
			if (!code.isEmpty() && machineCodes.contains(code.toUpperCase().replace(':', '-'))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The codes are collected again on each call, so interface changes are picked up at once.
	 */
	private static Set<String> readMachineCodes() {
		Set<String> codes = new HashSet<String>();
		try {
			for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				byte[] mac = networkInterface.getHardwareAddress();
				if (mac == null || mac.length == 0) {
					continue;
				}
				StringBuilder builder = new StringBuilder();
				boolean zero = true;
				for (byte b : mac) {
					if (builder.length() > 0) {
						builder.append('-');
					}
					// %02X prints each byte as two uppercase hex digits; a negative byte is
					// formatted unsigned, so -1 gives "FF".
					builder.append(String.format("%02X", b));
					zero = zero && b == 0;
				}
				// An address made only of zero bytes is skipped, so it can never match a code.
				if (!zero) {
					codes.add(builder.toString());
				}
			}
		} catch (SocketException e) {
			log.warn("读取本机网卡物理地址错误", e);
		}

		Path machineId = Paths.get("/etc/machine-id");
		if (Files.isReadable(machineId)) {
			try {
				String id = new String(Files.readAllBytes(machineId), StandardCharsets.UTF_8).trim();
				// An empty file adds nothing; the id is uppercased because the entries it is
				// compared with are uppercased too.
				if (!id.isEmpty()) {
					codes.add(id.toUpperCase());
				}
			} catch (IOException e) {
				log.warn("读取本机标识/etc/machine-id错误", e);
			}
		}
		return codes;
	}
}
