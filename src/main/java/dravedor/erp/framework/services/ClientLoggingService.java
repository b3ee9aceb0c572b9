package dravedor.erp.framework.services;

/**
 * 客户端日志服务
 */
public interface ClientLoggingService {
}
