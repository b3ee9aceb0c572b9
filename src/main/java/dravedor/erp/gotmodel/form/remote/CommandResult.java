/*
 * Serializable result type returned from server to client; it declares no fields of its own.
 */
package dravedor.erp.gotmodel.form.remote;

import java.io.Serializable;

/**
 * 服务端返回客户端执行的命令结果(Layer.onClientAfterLoading的返回类型)。
 */
public class CommandResult implements Serializable {
	private static final long serialVersionUID = 1L;
}
