/*
 * Looks up registered service instances as string maps; DomainUserSessionProvider reads the "ip"
 * and "port" entries of the DravedorOS map.
 */
package dravedor.erp.os.core;

import java.util.List;
import java.util.Map;
import java.util.Optional;

public interface DravedorOSNamingService
{
	// 返回GongqiOS的服务Map
	Optional<Map<String, String>> getDravedorOS();

	// 返回对应命名服务的服务Map
	Optional<Map<String, String>> getDomain(String domainName);

	// 返回当前实例所在命名服务的服务Map
	Optional<Map<String, String>> getCurrentDomain();

	// 返回所有命名服务的服务列表，以Map表示
	List<Map<String, String>> getAllDomain();
}
