package dravedor.erp.framework.core;

/**
 * 前端资源部署服务
 */
public interface FrontendDeployer {
}
