package dravedor.erp.framework.core;

/**
 * 创建按层增强的实例(ObjectContainer.newLayeredInstance)
 */
public interface LayeredObjectFactory {

	<T> T newInstance(Class<T> type);
}
