package dravedor.erp.os.domain;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 跨数字域方法引用：Class实体方法在指定数字域上执行并返回其结果
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface DomainMethodReference
{
	/**
	 * 执行方法的数字域名称（命名服务中注册的名称）
	 */
	String domain();

	/**
	 * 跨数字域调用失败时是否执行本地方法，异常可通过MethodReferenceContext获取
	 */
	boolean fallback() default false;
}
