package dravedor.erp.framework.core.plugin.annotation;

import dravedor.erp.gotmodel.cls.DravedorClass;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 插件Class实体方法切面：在应用Class实体方法执行前执行，参数与被切入方法相同
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SolutionPluginAspectBefore {

	/** 被切入的所属应用Class实体类 */
	Class<? extends DravedorClass> entityClass();

	/** 被切入的方法名 */
	String methodName();
}
