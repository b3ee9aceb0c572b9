/*
 * Routes sessions between two built-in providers by SessionType: Service sessions go to
 * serviceProvider and User sessions go to authenticationProvider. Extension providers, obtained
 * from UserSessionProviderManager, are consulted only for lookups, after the built-in ones. A
 * daemon timer started in the constructor runs once a minute. Once the server reports started, it
 * kicks off user sessions that have been idle past their auto-logout minutes, doing so through
 * UserSessionService under "admin". Updates reach only the authentication provider.
 */
package dravedor.erp.framework.security;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ServerStat;
import dravedor.erp.framework.core.ServiceDispatcher;
import dravedor.erp.framework.data.DataAreaHelper;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.services.UserSessionService;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.stream.Collectors;

/**
 * 会话管理器
 * 1，使用默认认证机制获取的用户，由内部的 UserSessionProvider 管理
 * 2，使用第三方认证机制的用户，需要实现 ExtensionUserSessionProvider ，然后设置到管理器中
 */
public class UserSessionManagerImpl implements UserSessionManager {

    private static Logger log = Logger.getLogger(UserSessionManagerImpl.class);


    /**
     * Holds User-type sessions. Registration, removal, update, lookup and the expiry check all use
     * it.
     */
    private UserSessionProvider authenticationProvider = new AuthenticationUserSessionProviderImpl();

    /**
     * Holds Service-type sessions. getCurrentSession consults it before any other provider.
     */
    private UserSessionProvider serviceProvider = new ServiceUserSessionProviderImpl();


    /**
     * The second argument makes this a daemon thread, so the timer does not keep the JVM running.
     * Each manager instance starts its own timer.
     */
    private Timer expireTimer = new Timer("Check UserSession Expired Timer", true);

    public UserSessionManagerImpl() {

        // Delay 0 and period 60000 ms: the first check runs immediately, then once every minute.
        expireTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                try{

                    // Checks are skipped until the server reports it has started.
                    if(ServerStat.getStat().isStarted()) {
                        ServiceDispatcher.runService("admin", () -> UserSessionManagerImpl.this.kickExpiredSessions() );
                    }

                }catch (Throwable e){
                    // Throwable is caught because an uncaught exception in a java.util.Timer task
                    // ends the timer thread and stops all later checks.
                    log.warn("检查用户会话过期程序执行错误", e);
                }
            }

        }, 0, 1 * 60 * 1000);
    }

    /**
     * 获取用户会话
     */
    @Override
    public UserSession getSession(String sessionId) {

        if (sessionId == null) {
            return null;
        }

        // Ids starting with "service_" are looked up only in the service provider, so "service_42"
        // never reaches the extensions. Any other id takes the user path.
        if(sessionId.startsWith("service_")){
            return findSession(SessionType.Service, sessionId);
        }

        return findSession(SessionType.User, sessionId);
    }

    /**
     * 获取当前会话
     */
    @Override
    public UserSession getCurrentSession() {

        // 服务会话优先
        UserSession userSession = serviceProvider.getCurrentUserSession();
        // Precedence is service, then authentication, then extensions. The first non-null session
        // wins.
        if(userSession != null) {
            return userSession;
        }

        // 其次是认证用户的会话
        userSession = authenticationProvider.getCurrentUserSession();
        if(userSession != null) {
            return userSession;
        }
        // 扩展认证程序定制的程序优先级更低
        List<ExtensionUserSessionProvider> extensionSessionProvider = listExtensionProviders();
        // A provider that throws is logged at debug level and skipped, and the next provider is
        // tried.
        for(ExtensionUserSessionProvider userSessionProvider : extensionSessionProvider){
            try {
                userSession = userSessionProvider.getCurrentUserSession();
                if(userSession != null) {
                    return userSession;
                }
            }catch (Exception e){
                log.debug(String.format("获取当前用户会话错误：%s", userSessionProvider.getClass().getName()), e);
            }
        }
        // 未找到
        return null;
    }

    /**
     * 注册新的会话信息
     */
    @Override
    public void registerNewSession(UserSession session) {

        if(session == null)
            return;

        log.debug(String.format("注册新的UserSession：dataArea=%s, sessionType=%s，sessionId=%s，userId=%s",
                session.getProperty("Dravedor_ERP_Data_Area"), session.getSessionType(),
                session.getUserSessionId(), session.getUserId()));

        // Any other session type throws ERPException. Sessions are not handed to extension
        // providers here.
        if(session.getSessionType() == SessionType.Service){
            serviceProvider.addUserSession(session);
        }else if(session.getSessionType() == SessionType.User) {
            authenticationProvider.addUserSession(session);
        }else{
            throw new ERPException(ERPExceptionType.ERROR, String.format("无效的会话类型：%s", session.getSessionType().name()));
        }
    }

    /**
     * 移除会话信息
     */
    @Override
    public boolean removeSession(UserSession session) {

        // Returns false only for null. Known types return true after removal, and other types
        // throw.
        if(session == null) {
            log.warn(String.format("注销UserSession：dataArea=%s, 但session为null", DataAreaHelper.getCurrentDataArea()));
            return false;
        }
        log.debug(String.format("注销UserSession：dataArea=%s, sessionType=%s，sessionId=%s，userId=%s", DataAreaHelper.getCurrentDataArea(),
                session.getSessionType(), session.getUserSessionId(), session.getUserId()));

        if(session.getSessionType() == SessionType.Service){

            serviceProvider.removeUserSession(session.getUserSessionId());
            return true;
        }else if(session.getSessionType() == SessionType.User){

            authenticationProvider.removeUserSession(session.getUserSessionId());
            return true;
        }else{
            throw new ERPException(ERPExceptionType.ERROR, String.format("暂不支持的会话类型：%s", session.getSessionType().name()));
        }
    }

    /**
     * 获取所有的会话信息
     */
    @Override
    public Map<String, UserSession> getSessions(SessionType type) {
        if(type == SessionType.Service){
            // Collectors.toMap throws IllegalStateException if a provider returns two sessions
            // with the same id.
            return  serviceProvider.getUserSessions().stream().collect(Collectors.toMap(UserSession::getUserSessionId, userSession -> userSession));
        }else if(type == SessionType.User){
            return  authenticationProvider.getUserSessions().stream().collect(Collectors.toMap(UserSession::getUserSessionId, userSession -> userSession));
        }
        // Any other type, including null, yields an empty map.
        return Collections.emptyMap();
    }


    private UserSession findSession(SessionType sessionType, String sessionId) {

        // Service lookups never fall back to extension providers.
        if(sessionType == SessionType.Service){
            return serviceProvider.getUserSession(sessionId);
        }

        UserSession userSession = authenticationProvider.getUserSession(sessionId);
        if (userSession != null) {
            return userSession;
        }

        // 从扩展提供者中查找
        List<ExtensionUserSessionProvider> extensionSessionProvider = ObjectContainer.getInstance(UserSessionProviderManager.class).getExtensionSessionProviders();
        for (ExtensionUserSessionProvider userSessionProvider : extensionSessionProvider) {

            try {
                userSession = userSessionProvider.getUserSession(sessionId);

                if (userSession != null) {
                    return userSession;
                }
            }catch (Exception e){
                log.debug(String.format("获取指定用户会话错误：%s, %s", userSessionProvider.getClass().getName(), sessionId), e);
            }
        }

        return null;
    }


    /**
     * 检查会话超时
     *
     */
    private void kickExpiredSessions(){

        // The time is captured once, so every session is compared against the same instant.
        long now = System.currentTimeMillis();

        authenticationProvider.getUserSessions().stream().filter(userSession -> {

            // An auto-logout value of zero or less means the session never expires.
            if(userSession.getAutoLogout() <= 0){
                return false;
            }
            // Expiry is the last call plus the auto-logout minutes converted to milliseconds. For
            // example, 1,000,000 + 30×60,000 = 2,800,000, so the session is kicked once now
            // exceeds 2,800,000.
            long expireTime = userSession.getLastCallSuffix() + (userSession.getAutoLogout() * 60 * 1000);

            if(userSession.getAutoLogout() > 0 && expireTime < now){
                return true;
            }
            return false;

        }).map(UserSession::getUserSessionId).forEach(userSessionId -> {

            try{
                // Each kick is attempted separately, so a failure on one session is logged and the
                // remaining sessions are still processed.
                ObjectContainer.getInstance(UserSessionService.class).kickOffSession(userSessionId);
            }catch (Throwable e){
                log.warn(String.format("移出过期用户会话错误：%s", userSessionId), e);
            }
        });

    }

    private List<ExtensionUserSessionProvider> listExtensionProviders() {
        return ObjectContainer.getInstance(UserSessionProviderManager.class).getExtensionSessionProviders();
    }

    @Override
    public void updateSession(UserSession session) {

        if(session == null)
            return;

        // The update happens only when the authentication provider already holds this id.
        // Otherwise the call is silently ignored, and Service or extension sessions are never
        // updated here.
        UserSession existsSession = authenticationProvider.getUserSession(session.getUserSessionId());

        if(existsSession == null){
            return;
        }

        authenticationProvider.updateUserSession(session);
    }
}
