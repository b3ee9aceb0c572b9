/*
 * An empty implementation of TaskManager that adds no members of its own.
 */
package dravedor.erp.framework.task;

public class TaskManagerImpl implements TaskManager {
}
