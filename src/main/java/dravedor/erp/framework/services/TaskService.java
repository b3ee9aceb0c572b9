package dravedor.erp.framework.services;

/**
 * 定时任务服务
 */
public interface TaskService {
}
