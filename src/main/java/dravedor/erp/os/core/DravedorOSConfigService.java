/*
 * Reads, publishes and removes named configuration values; the one-argument getConfig passes a
 * timeout of 0.
 */
package dravedor.erp.os.core;

public interface DravedorOSConfigService
{
	static final String DATAID_PREFIX_GONGQIOS = "DravedorOS.";

	default String getConfig(String dataId)
	{
		return getConfig(dataId, 0);
	}

	String getConfig(String dataId, long timeoutMs);

	boolean publishConfig(String dataId, String dataValue);

	boolean removeConfig(String dataId);
}
