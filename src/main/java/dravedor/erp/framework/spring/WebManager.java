/*
 * Contract for starting and stopping the web layer: initialize before use, destroy on shutdown.
 */
package dravedor.erp.framework.spring;

/**
 * 数字域Web层(Spring)的管理
 */
public interface WebManager {

	void initialize();

	void destroy();
}
