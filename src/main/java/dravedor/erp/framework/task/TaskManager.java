package dravedor.erp.framework.task;

/**
 * 数据区的定时任务管理
 */
public interface TaskManager {
}
