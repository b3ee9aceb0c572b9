/*
 * Gives methods marked to run on the domain named remote. The tests use them to check a remote
 * result, a local fallback after a remote failure, and the error for a remote failure.
 */
package dravedor.erp.layers.sys.classes;

import dravedor.erp.framework.core.MethodReferenceContext;
import dravedor.erp.gotmodel.cls.DravedorClass;
import dravedor.erp.os.domain.DomainMethodReference;

/**
 * 测试输入：方法在数字域remote上执行的Class实体类
 */
public class DomainCallSample extends DravedorClass {

	@DomainMethodReference(domain = "remote")
	public String greet(String name, int times) {
		return name + "x" + times;
	}

	// 远端执行失败，回退在本地执行
	@DomainMethodReference(domain = "remote", fallback = true)
	public String greetWithFallback(String name) {
		// No reference exception is recorded on the remote run, so it throws; the local fallback
		// run sees the recorded exception and returns the local result.
		if (MethodReferenceContext.getReferenceException() == null) {
			throw new IllegalStateException("远端执行失败");
		}
		return "本地:" + name;
	}

	@DomainMethodReference(domain = "remote")
	public String greetFailing(String name) {
		throw new IllegalStateException("远端执行失败：" + name);
	}
}
