package dravedor.erp.framework.core;

/**
 * 服务端环境，由FrameworkManager注册为DravedorEnvironment
 */
class ERPServerEnvironment extends DravedorServerEnvironmentImpl {
}
