/*
 * Persists sessions through a UserSessionStoreDAO that is looked up from ObjectContainer on every
 * call. Each operation is submitted to ServiceDispatcher under "admin", and the caller blocks on
 * get(), which keeps every method synchronous. Failures surface as ERPException wrapping the
 * task's underlying cause. The exception is the full-list read, which logs the failure and returns
 * an empty list.
 */
package dravedor.erp.framework.security.sessionstore;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ServiceDispatcher;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.security.UserSession;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * 持久层的会话存储实现
 *
 */
public class UserSessionStoreJDBCImpl implements UserSessionStore {

    private static Logger log = Logger.getLogger(UserSessionStoreJDBCImpl.class);

    /**
     * 根据sessionId获取指定会话
     */
    @Override
    public UserSession getUserSession(String sessionId) {

        try {
            // get() blocks until the DAO query finishes on the dispatched task.
            return ServiceDispatcher.supplyAsyncService("admin", () -> {
                return getStoreDAO().queryUnique(sessionId);
            }).get();

        } catch (InterruptedException e) {
            // Restores the thread's interrupt flag before converting the interruption into
            // ERPException.
            Thread.currentThread().interrupt();
            throw new ERPException(ERPExceptionType.ERROR, String.format("查询用户会话错误：%s", sessionId), e);
        } catch (ExecutionException e) {
            // The cause is unwrapped so the ERPException carries the DAO's own error rather than
            // the ExecutionException wrapper.
            throw new ERPException(ERPExceptionType.ERROR, String.format("查询用户会话错误：%s", sessionId), e.getCause());
        }
    }

    /**
     * 获取全部会话
     */
    @Override
    public List<UserSession> getUserSessions() {

        try {
            return ServiceDispatcher.supplyAsyncService("admin", () -> {

                return getStoreDAO().queryList();
            }).get();

        } catch (InterruptedException | ExecutionException e) {
            // On failure the caller receives an empty list, so the timed expiry check would find
            // nothing to kick on that run.
            log.warn(String.format("查询用户会话列表错误"), e);

            return Collections.emptyList();
        }
    }

    /**
     * 添加新会话信息
     */
    @Override
    public void addUserSession(UserSession userSession) {

        try {
            ServiceDispatcher.runAsyncService("admin", () -> {
                getStoreDAO().insert(userSession);
            }).get();

        } catch (InterruptedException e) {
            // Both error messages include the session id and user id of the session being saved.
            throw new ERPException(ERPExceptionType.ERROR, String.format("保存用户会话错误：userSessionId=%s，userId=%s ", userSession.getUserSessionId(), userSession.getUserId()), e);
        } catch (ExecutionException e) {
            throw new ERPException(ERPExceptionType.ERROR, String.format("保存用户会话错误：userSessionId=%s，userId=%s ", userSession.getUserSessionId(), userSession.getUserId()), e.getCause());
        }
    }


    /**
     * 移除会话信息
     */
    @Override
    public void removeUserSession(String sessionId) {
        try {
            ServiceDispatcher.runAsyncService("admin", () -> {

                // Deletes by session id through the DAO and blocks until done.
                getStoreDAO().delete(sessionId);
            }).get();

        } catch (InterruptedException e) {
            throw new ERPException(ERPExceptionType.ERROR, String.format("移除用户会话错误：userSessionId=%s ", sessionId), e);
        } catch (ExecutionException e) {
            throw new ERPException(ERPExceptionType.ERROR, String.format("移除用户会话错误：userSessionId=%s", sessionId), e.getCause());
        }
    }


    private UserSessionStoreDAO getStoreDAO() {
        // The DAO is resolved on every call. When none is registered, the ERPException thrown here
        // arrives at the callers as the ExecutionException cause and is rewrapped there.
        UserSessionStoreDAO sessionStoreDAO = ObjectContainer.getInstance(UserSessionStoreDAO.class);
        if (sessionStoreDAO == null) {
            throw new ERPException(ERPExceptionType.ERROR, String.format("%s接口未找到对应实现", UserSessionStoreDAO.class.getName()));
        }
        return sessionStoreDAO;
    }

    /**
     * 更新用户会话
     */
    @Override
    public void updateUserSession(UserSession userSession) {
        try {
            ServiceDispatcher.runAsyncService("admin", () -> {

                // Blocks until the DAO update finishes, and failures are wrapped with the session
                // id.
                getStoreDAO().update(userSession);
            }).get();

        } catch (InterruptedException e) {
            throw new ERPException(ERPExceptionType.ERROR, String.format("更新用户会话错误：userSessionId=%s ", userSession.getUserSessionId()), e);
        } catch (ExecutionException e) {
            throw new ERPException(ERPExceptionType.ERROR, String.format("更新用户会话错误：userSessionId=%s", userSession.getUserSessionId()), e.getCause());
        }
    }

}
