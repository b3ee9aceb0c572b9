/*
 * Empty implementation of FrontendDeployer that adds no behaviour of its own.
 */
package dravedor.erp.framework.core;

class FrontendDeployerImpl implements FrontendDeployer {
}
