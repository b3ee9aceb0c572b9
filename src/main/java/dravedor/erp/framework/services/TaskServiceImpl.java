/*
 * Declares an implementation of TaskService with no members of its own.
 */
package dravedor.erp.framework.services;

public class TaskServiceImpl implements TaskService {
}
