/*
 * Carries a method call from one digital domain to another. The caller serializes the declaring
 * class name, method name, parameter type names and arguments to JSON and POSTs them to
 * INVOKE_PATH on the target domain. The receiver resolves the class through LayerClassLocator and
 * looks up the exact signature. It runs the method only if it carries DomainMethodReference,
 * decodes the arguments against the generic parameter types, and calls the method on a new
 * instance. Both sides must agree on parameter type names and on fastjson's encoding of arguments
 * and results. The static RestTemplate is the only shared state.
 */
package dravedor.erp.os.domain;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import dravedor.erp.framework.core.LayerClassLocator;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.os.core.DravedorOSNamingService;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.util.ClassUtils;
import org.springframework.util.ReflectionUtils;
import org.springframework.web.client.RestTemplate;

/**
 * 跨数字域方法调用：调用方把方法及参数以JSON发往目标数字域的DomainMethodServlet，接收方执行方法并以JSON返回结果
 */
public class DomainMethodInvokeUtils
{
	private static Logger log = Logger.getLogger(DomainMethodInvokeUtils.class);

	/** 接收跨数字域方法调用的地址 */
	public static final String INVOKE_PATH = "/DravedorERP/domain/invoke";

	/**
	 * One instance serves every call; a configured RestTemplate can be used from many threads.
	 */
	private static final RestTemplate restTemplate;

	static
	{
		// A 5 s connect timeout and a 60 s read timeout bound how long a remote call can block the
		// caller.
		SimpleClientHttpRequestFactory requestFactory = new SimpleClientHttpRequestFactory();
		requestFactory.setConnectTimeout(5000);
		requestFactory.setReadTimeout(60000);
		restTemplate = new RestTemplate(requestFactory);
	}

	/**
	 * 在方法注解DomainMethodReference指定的数字域上执行方法，返回其结果；
	 * 请求失败时抛出RestTemplate的HttpClientErrorException、HttpServerErrorException等异常
	 */
	public static Object invokeDomainMethod(Method method, Object[] args)
	{
		// getAnnotation sees only annotations declared directly on this Method. The receiver
		// instead uses AnnotationUtils.findAnnotation, which also searches overridden declarations
		// in superclasses and interfaces.
		DomainMethodReference methodReference = method.getAnnotation(DomainMethodReference.class);
		if (methodReference == null)
		{
			throw new ERPException(ERPExceptionType.ERROR, String.format("方法未声明跨数字域引用，不能跨数字域调用：%s.%s", method.getDeclaringClass().getName(), method.getName()));
		}
		Map<String, String> domain = ObjectContainer.getInstance(DravedorOSNamingService.class).getDomain(methodReference.domain())
				.orElseThrow(() -> new ERPException(ERPExceptionType.ERROR, String.format("数字域%s未注册", methodReference.domain())));
		String url = String.format("http://%s:%s%s", domain.get("ip"), domain.get("port"), INVOKE_PATH);

		JSONObject request = new JSONObject();
		request.put("className", method.getDeclaringClass().getName());
		request.put("methodName", method.getName());
		// Type names let the receiver pick the exact overload. Primitive types travel as names
		// such as int, which ClassUtils.forName resolves on the other side.
		request.put("parameterTypes", Arrays.stream(method.getParameterTypes()).map(Class::getName).collect(Collectors.toList()));
		// A null args array is sent as an empty array, so the receiver always finds an args JSON
		// array.
		request.put("args", args == null ? new Object[0] : args);

		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);
		log.debug(String.format("跨数字域方法调用：%s，%s.%s", url, method.getDeclaringClass().getName(), method.getName()));
		// DisableCircularReferenceDetect makes fastjson write objects that appear more than once
		// in full rather than as $ref markers.
		String responseText = restTemplate.postForObject(url,
				new HttpEntity<String>(JSON.toJSONString(request, SerializerFeature.DisableCircularReferenceDetect), headers), String.class);

		// For void methods the response body is not parsed at all.
		if (method.getReturnType() == void.class)
		{
			return null;
		}
		// The result is decoded with the generic return type, so a List<Foo> return comes back
		// holding Foo elements rather than plain JSONObjects.
		return JSON.parseObject(responseText).getObject("result", method.getGenericReturnType());
	}

	/**
	 * 接收方：执行请求中的方法，返回HTTP状态码及响应文本（成功时为{"result":结果}）。
	 * 方法体直接在层类的实例上执行，不再经过跨数字域引用。
	 */
	public static Map.Entry<Integer, String> invokeLocalMethod(String requestText)
	{
		// These are declared outside the try blocks so the second block can use them. A failure in
		// parsing or lookup maps to 404; a failure during execution maps to 500.
		Method method;
		Object instance;
		Object[] args;
		try
		{
			JSONObject request = JSON.parseObject(requestText);
			// The class comes from LayerClassLocator, and its class loader is then used to resolve
			// the parameter type names.
			Class<?> layerClass = ObjectContainer.getInstance(LayerClassLocator.class).getLayerClass(request.getString("className"));
			JSONArray parameterTypeNames = request.getJSONArray("parameterTypes");
			Class<?>[] parameterTypes = new Class<?>[parameterTypeNames.size()];
			for (int i = 0; i < parameterTypes.length; i++)
			{
				parameterTypes[i] = ClassUtils.forName(parameterTypeNames.getString(i), layerClass.getClassLoader());
			}
			// findMethod also searches superclasses. With exact parameter types it returns null
			// when no method has that signature, which leads to the 404 below.
			method = ReflectionUtils.findMethod(layerClass, request.getString("methodName"), parameterTypes);
			// 仅执行声明了跨数字域引用的方法
			if (method == null || AnnotationUtils.findAnnotation(method, DomainMethodReference.class) == null)
			{
				return new AbstractMap.SimpleEntry<Integer, String>(404, String.format("跨数字域方法不存在：%s.%s", layerClass.getName(), request.getString("methodName")));
			}
			JSONArray argValues = request.getJSONArray("args");
			// The array is sized by the resolved parameter types, not by the JSON. Extra arguments
			// that were sent are ignored, and too few cause an exception that is caught below as
			// 404.
			args = new Object[parameterTypes.length];
			for (int i = 0; i < args.length; i++)
			{
				args[i] = argValues.getObject(i, method.getGenericParameterTypes()[i]);
			}
			// Each call gets a fresh instance from the no-argument constructor, so no instance
			// state carries over between calls. A class without such a constructor yields 404.
			instance = ReflectionUtils.accessibleConstructor(layerClass).newInstance();
		}
		catch (Exception e)
		{
			log.warn("跨数字域方法调用请求无效", e);
			return new AbstractMap.SimpleEntry<Integer, String>(404, String.format("跨数字域方法调用请求无效：%s", e.getMessage()));
		}

		try
		{
			// Allows non-public methods found by findMethod to be invoked.
			ReflectionUtils.makeAccessible(method);
			JSONObject response = new JSONObject();
			response.put("result", method.invoke(instance, args));
			return new AbstractMap.SimpleEntry<Integer, String>(200, JSON.toJSONString(response, SerializerFeature.DisableCircularReferenceDetect));
		}
		catch (InvocationTargetException e)
		{
			// The wrapped exception is what the method itself threw. Its message becomes the 500
			// body, and String.valueOf turns a null message into "null".
			log.warn(String.format("跨数字域方法执行错误：%s.%s", method.getDeclaringClass().getName(), method.getName()), e.getTargetException());
			return new AbstractMap.SimpleEntry<Integer, String>(500, String.valueOf(e.getTargetException().getMessage()));
		}
		catch (Exception e)
		{
			// Covers reflection failures such as an illegal argument or illegal access, which are
			// also reported as 500.
			log.warn(String.format("跨数字域方法执行错误：%s.%s", method.getDeclaringClass().getName(), method.getName()), e);
			return new AbstractMap.SimpleEntry<Integer, String>(500, String.valueOf(e.getMessage()));
		}
	}
}
