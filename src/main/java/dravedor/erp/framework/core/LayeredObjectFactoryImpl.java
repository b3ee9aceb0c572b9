/*
 * Creates layer-aware instances. Record types are built from a class produced by
 * DravedorRecordEnhancer, and every other type becomes a cglib subclass whose method calls all go
 * to one shared LayeredClassMethodInterceptor.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.gotmodel.table.DravedorRecord;

import net.sf.cglib.proxy.Enhancer;

/**
 * 表记录类实例化为DravedorRecordEnhancer增强类的实例；其它类(Class实体等)经cglib代理，
 * 方法调用由LayeredClassMethodInterceptor处理插件切面、方法引用及@Transactional
 */
class LayeredObjectFactoryImpl implements LayeredObjectFactory {

	private final LayeredClassMethodInterceptor interceptor = new LayeredClassMethodInterceptor();

	@Override
	@SuppressWarnings("unchecked")
	public <T> T newInstance(Class<T> type) {
		if (DravedorRecord.class.isAssignableFrom(type)) {
			return (T) ObjectContainer.newInstance(DravedorRecordEnhancer.loadEnhanceClass((Class<? extends DravedorRecord>) type));
		}
		try {
			Enhancer enhancer = new Enhancer();
			enhancer.setSuperclass(type);
			// The proxy is generated in the target type's own loader, so it can see the type's
			// package and lives with that loader.
			enhancer.setClassLoader(type.getClassLoader());
			enhancer.setCallback(interceptor);
			// Needs a non-final class with a no-argument constructor; any RuntimeException from
			// generation or construction is wrapped with the type name.
			return (T) enhancer.create();
		} catch (RuntimeException e) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("创建%s的分层实例错误", type.getName()), e);
		}
	}
}
