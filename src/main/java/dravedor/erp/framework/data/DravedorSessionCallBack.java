/*
 * Work run inside a DravedorSession; execute may throw any Throwable.
 */
package dravedor.erp.framework.data;

/**
 * 在DravedorSession中执行的操作
 */
public interface DravedorSessionCallBack<T> {

	T execute() throws Throwable;
}
