/*
 * In-memory HTTP server for the config and naming calls, with configs keyed by group plus dataId
 * and instances keyed by service name and ip:port. All state lives in its maps and is lost when it
 * stops.
 */
package nacos;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.IOUtils;

/**
 * 替身：Nacos服务端（nacos-client 1.4.7 通过HTTP调用的部分），数据保存在内存。
 * 配置：GET/POST/DELETE /nacos/v1/cs/configs；
 * 命名：POST/DELETE /nacos/v1/ns/instance，PUT /nacos/v1/ns/instance/beat，GET /nacos/v1/ns/instance/list。
 * 由测试在本机空闲端口启动（port为0时自动选择）。
 */
public class NacosStubServer {

	/** 配置：group/dataId -> 内容 */
	public final Map<String, String> configs = new ConcurrentHashMap<String, String>();
	/** 服务：group@@serviceName -> (ip:port -> 实例) */
	private final Map<String, Map<String, JSONObject>> services = new ConcurrentHashMap<String, Map<String, JSONObject>>();

	private final HttpServer server;

	public NacosStubServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/nacos/v1/cs/configs", this::config);
		server.createContext("/nacos/v1/ns/instance", this::instance);
		server.start();
	}

	/** 手工启动：参数为端口，默认8848 */
	public static void main(String[] args) throws IOException {
		System.out.println("Nacos替身：" + new NacosStubServer(args.length > 0 ? Integer.parseInt(args[0]) : 8848).getServerAddr());
	}

	public String getServerAddr() {
		return "127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** 直接登记一个服务实例（模拟另一个数字域或DravedorOS已注册） */
	public void registerInstance(String group, String serviceName, String ip, int port, Map<String, String> metadata) {
		JSONObject instance = new JSONObject();
		instance.put("ip", ip);
		instance.put("port", port);
		instance.put("metadata", metadata == null ? new HashMap<String, String>() : metadata);
		putInstance(group + "@@" + serviceName, instance);
	}

	private void config(HttpExchange exchange) throws IOException {
		Map<String, String> params = params(exchange);
		// Any namespace (tenant) parameter is ignored here, so all namespaces share one key space,
		// unlike Nacos, which keeps configs separate per tenant.
		String key = params.get("group") + "/" + params.get("dataId");
		switch (exchange.getRequestMethod()) {
		case "GET":
			String content = configs.get(key);
			if (content == null) {
				respond(exchange, 404, "config data not exist");
			} else {
				respond(exchange, 200, content);
			}
			break;
		case "POST":
			configs.put(key, params.get("content"));
			respond(exchange, 200, "true");
			break;
		case "DELETE":
			configs.remove(key);
			respond(exchange, 200, "true");
			break;
		default:
			respond(exchange, 405, "method not allowed");
		}
	}

	private void instance(HttpExchange exchange) throws IOException {
		Map<String, String> params = params(exchange);
		String path = exchange.getRequestURI().getPath();
		String serviceName = params.get("serviceName");
		String address = params.get("ip") + ":" + params.get("port");
		if (path.endsWith("/list")) {
			// 客户端不订阅(selectInstances的subscribe为false)，只读取实例列表hosts
			JSONObject serviceInfo = new JSONObject();
			serviceInfo.put("name", serviceName);
			serviceInfo.put("hosts", new JSONArray(new java.util.ArrayList<Object>(services.getOrDefault(serviceName, new HashMap<String, JSONObject>()).values())));
			respond(exchange, 200, serviceInfo.toJSONString());
		} else if (path.endsWith("/beat")) {
			boolean known = services.getOrDefault(serviceName, new HashMap<String, JSONObject>()).containsKey(address);
			// 未登记的实例回答20404，客户端随即重新注册
			respond(exchange, 200, String.format("{\"clientBeatInterval\":5000,\"code\":%d}", known ? 10200 : 20404));
		} else if ("POST".equals(exchange.getRequestMethod())) {
			JSONObject instance = new JSONObject();
			instance.put("ip", params.get("ip"));
			instance.put("port", Integer.parseInt(params.get("port")));
			instance.put("metadata", params.get("metadata") == null ? new JSONObject() : JSON.parseObject(params.get("metadata")));
			putInstance(serviceName, instance);
			respond(exchange, 200, "ok");
		} else if ("DELETE".equals(exchange.getRequestMethod())) {
			services.getOrDefault(serviceName, new HashMap<String, JSONObject>()).remove(address);
			respond(exchange, 200, "ok");
		} else {
			respond(exchange, 405, "method not allowed");
		}
	}

	/** 实例只保存ip、port与元数据：权重、健康、启用等取客户端Instance的缺省值(1、true、true) */
	private void putInstance(String serviceName, JSONObject instance) {
		// Instances in this stub never expire, unlike Nacos, which removes ephemeral instances
		// that stop sending beats.
		services.computeIfAbsent(serviceName, name -> new ConcurrentHashMap<String, JSONObject>())
				.put(instance.get("ip") + ":" + instance.get("port"), instance);
	}

	/** 合并查询串与表单参数 */
	private static Map<String, String> params(HttpExchange exchange) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		String body = IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8);
		for (String text : new String[] { exchange.getRequestURI().getRawQuery(), body }) {
			if (text == null || text.isEmpty()) {
				continue;
			}
			for (String pair : text.split("&")) {
				int index = pair.indexOf('=');
				if (index > 0) {
					params.put(URLDecoder.decode(pair.substring(0, index), "UTF-8"), URLDecoder.decode(pair.substring(index + 1), "UTF-8"));
				}
			}
		}
		return params;
	}

	private static void respond(HttpExchange exchange, int code, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
