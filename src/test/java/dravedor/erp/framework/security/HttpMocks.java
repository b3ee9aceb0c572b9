/*
 * Builds servlet API objects as dynamic proxies whose methods are looked up by name in a handler
 * map. Unmapped methods fall back to identity-based Object methods or default return values.
 * session() layers an in-memory attribute store on top of proxy.
 */
package dravedor.erp.framework.security;

import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpSession;

/** 以java.lang.reflect.Proxy建立的Servlet对象：按方法名取处理函数，基本类型返回0/false，其余返回null */
public class HttpMocks {

	public interface Handler {
		Object handle(Object[] args) throws Exception;
	}

	@SuppressWarnings("unchecked")
	public static <T> T proxy(Class<T> type, Map<String, Handler> handlers) {
		return (T) Proxy.newProxyInstance(HttpMocks.class.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			// Lookup uses the method name only, so overloads with the same name share one handler,
			// and a handler for hashCode, equals or toString replaces the defaults below.
			Handler handler = handlers.get(method.getName());
			if (handler != null) {
				return handler.handle(args);
			}
			// Identity hash and identity equality let proxies be used as map keys and compared
			// with themselves.
			switch (method.getName()) {
			case "hashCode":
				return System.identityHashCode(proxy);
			case "equals":
				return proxy == args[0];
			case "toString":
				return type.getSimpleName() + "Proxy";
			}
			Class<?> returnType = method.getReturnType();
			// boolean returns false, other primitive returns get 0, and void or reference returns
			// get null.
			return returnType == boolean.class ? Boolean.FALSE : returnType.isPrimitive() && returnType != void.class ? 0 : null;
		});
	}

	/** 属性保存在内存中的HttpSession */
	public static HttpSession session() {
		// Each call gets its own attribute map, so sessions never share attributes.
		Map<String, Object> attributes = new ConcurrentHashMap<String, Object>();
		Map<String, Handler> handlers = new ConcurrentHashMap<String, Handler>();
		handlers.put("getAttribute", args -> attributes.get(args[0]));
		handlers.put("setAttribute", args -> attributes.put((String) args[0], args[1]));
		handlers.put("removeAttribute", args -> attributes.remove(args[0]));
		// The id comes from the identity hash of this session's map, so it stays the same for one
		// session and usually differs between sessions.
		handlers.put("getId", args -> "http-" + System.identityHashCode(attributes));
		return proxy(HttpSession.class, handlers);
	}
}
