/*
 * Listens for session-created events and writes one pipe-separated login record to a dedicated
 * logger, then reports the same login to PlatformLog. Debug-client and anonymous sessions are
 * skipped before any work is done. The client address and port come from the request in the
 * current HttpContext, and the host name and browser come from the event's client info map. Any
 * exception inside the logging block is logged as an error and not rethrown.
 */
package dravedor.erp.framework.security;

import dravedor.erp.framework.core.HttpContext;
import dravedor.erp.framework.core.ServerStat;
import dravedor.erp.framework.data.DataAreaHelper;
import dravedor.erp.framework.event.ApplicationListener;
import dravedor.erp.framework.event.UserSessionCreatedEvent;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.logging.platformlog.PlatformLog;
import dravedor.erp.framework.logging.utils.DateTimeUtils;
import dravedor.erp.framework.tools.StringHelper;

import java.util.Date;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * 记录会话登录日志
 */
public class UserSessionCreatedLogging implements ApplicationListener<UserSessionCreatedEvent> {

    private static Logger log = Logger.getLogger(UserSessionCreatedLogging.class);


    @Override
    public void onApplicationEvent(UserSessionCreatedEvent event) {
        UserSession userSession = event.getUserSession();
        // A session with this fixed id produces no login record.
        if(userSession.getUserSessionId().equals("debugClientSessionId")){
            return;
        }

        // Sessions whose groups include "anonymous" are not logged either.
        if(userSession.getUserGroups().contains("anonymous")){
            return;
        }

        // When the context has no request, the address stays "" and the port stays 0 in the
        // record.
        HttpServletRequest request = HttpContext.current().getRequest();
        String ipAddress = "";
        long port = 0;
        if (request != null) {
            ipAddress = getClientAddress(request);
            port = request.getRemotePort();
        }

        String hostName = "";
        String browser = "";
        Map<String, String> clientInfo = event.getClientInfo();
        // A missing key makes get return null, and StringBuilder.append then writes the text
        // "null" into that field.
        if (clientInfo != null && !clientInfo.isEmpty()) {
            hostName = clientInfo.get("ComputerUserName");
            browser = clientInfo.get("browserInfo");
        }

        try{
            String serverStatId = ServerStat.getStat().getServerStatId();
            String currentDataArea = DataAreaHelper.getCurrentDataArea();
            String userId = userSession.getUserId();
            String userName = userSession.getUserName();
            String sessionType = userSession.getSessionType().name();
            String userSessionId = userSession.getUserSessionId();
            // getLoginDate is epoch milliseconds, and it is formatted down to millisecond
            // precision.
            String loginDate = DateTimeUtils.formatToMillisecond(new Date(userSession.getLoginDate()));

            StringBuilder logMessageBuilder = new StringBuilder();
            String SP = "|";
            logMessageBuilder.append(serverStatId).append(SP)
                    .append(currentDataArea).append(SP)
                    .append(userId).append(SP)
                    .append(userName).append(SP)
                    .append(sessionType).append(SP)
                    .append(userSessionId).append(SP)
                    .append(loginDate).append(SP)
                    .append(ipAddress).append(SP)
                    .append(hostName).append(SP)
                    .append(port).append(SP)
                    .append(browser);

            // Login records go to the named "UserSession" logger rather than the class logger, so
            // they can be routed on their own.
            Logger.getLogger("dravedor.erp.framework.logging.UserSession").info(logMessageBuilder.toString());

            //平台看板
            recordPlatformLogin(userSession, ipAddress, hostName, port, browser);

        }catch (Exception e){
            log.error("用户登录日志记录异常", e);
        }
    }

    /**
     * Reads the same values again from the session and server state instead of reusing the local
     * ones, and passes "" as the final argument.
     */
    private void recordPlatformLogin(UserSession userSession, String ipAddress, String hostName, long port, String browser) {

        PlatformLog.logUserLogin(ServerStat.getStat().getServerStatId(),
                        DataAreaHelper.getCurrentDataArea(),
                        userSession.getUserId(),
                        userSession.getUserName(),
                        userSession.getSessionType().name(),
                        userSession.getUserSessionId(),
                        new Date(userSession.getLoginDate()),
                        ipAddress,
                        hostName,
                        port,
                        browser,
                        "");
    }

    /**
     * 获取用户登录地址
     */
    private String getClientAddress(HttpServletRequest request) {
        // Returns null for a null request, although onApplicationEvent only calls this with a
        // non-null request.
        if (request == null)
            return null;
        // When present, the forwarded header's first entry is taken as the client address.
        String fip = request.getHeader("x-forwarded-for");

        String address;
        if (StringHelper.isNotBlank(fip)) {

            if (fip.indexOf(',') != -1) {
                address = fip.substring(0, fip.indexOf(','));
            } else {
                // With no comma, the whole header value is used.
                address = fip.substring(0, fip.length());
            }
        } else {
            // With a blank or absent header, the socket's remote address is used.
            address = request.getRemoteAddr();
        }

        return address;
    }
}
