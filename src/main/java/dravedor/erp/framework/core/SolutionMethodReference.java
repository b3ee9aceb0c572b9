package dravedor.erp.framework.core;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 方法引用：调用本方法时执行所引用实体(Class实体，或Table实体的@Util方法)的同参数方法
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SolutionMethodReference {

	/** 引用实体编号 */
	String entityId();

	/** 引用实体方法名，缺省与本方法同名 */
	String methodName() default "";
}
