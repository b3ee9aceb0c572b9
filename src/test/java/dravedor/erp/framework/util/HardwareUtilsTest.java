/*
 * Checks that a machine code listing several comma-separated hardware fingerprints is accepted
 * when any one of them is a local network card address. A list holding only a fixed fingerprint is
 * refused.
 */
package dravedor.erp.framework.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.NetworkInterface;
import java.util.Collections;

import org.junit.Test;

public class HardwareUtilsTest {

	@Test
	public void machineCodeMatchesOnlyThisMachine() throws Exception {
		String mac = null;
		// Keeps the last non-loopback interface with a 6-byte address, formatted lower-case and
		// colon-separated. Formatter prints each Byte as two unsigned hex digits, including
		// negative values.
		for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			byte[] address = ni.getHardwareAddress();
			if (address != null && address.length == 6 && !ni.isLoopback()) {
				mac = String.format("%02x:%02x:%02x:%02x:%02x:%02x", address[0], address[1], address[2], address[3], address[4], address[5]);
			}
		}
		// When no such interface exists, only the refusal check runs.
		if (mac != null) {
			// 多个硬件指纹中任一为本机网卡物理地址即有效(大小写、分隔符不限)
			assertTrue(HardwareUtils.validateMachineCode("00-00-5E-00-53-01," + mac));
		}
		// The fixed fingerprint alone is expected to fail, so the earlier acceptance comes from
		// the local address.
		assertFalse(HardwareUtils.validateMachineCode("00-00-5E-00-53-01"));
	}
}
