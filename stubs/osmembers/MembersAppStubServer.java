package osmembers;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 替身：DravedorOS的会员应用（另一产品的应用dravedor.os.members），只回答数字域校验token的请求
 * GET /DravedorERP/web/apps/dravedor.os.members/token/getUser（请求头token），
 * 依据测试交给它的token与用户对应关系返回{"success":true,"result":{"UserId":...}}或{"success":false,"message":...}。
 */
public class MembersAppStubServer {

	/** token -> 用户Id */
	public final Map<String, String> tokens = new ConcurrentHashMap<String, String>();

	private final HttpServer server;

	public MembersAppStubServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/DravedorERP/web/apps/dravedor.os.members/token/getUser", this::getUser);
		server.start();
	}

	/** 手工启动：MembersAppStubServer 端口(0为空闲端口) token=用户Id ... */
	public static void main(String[] args) throws IOException {
		MembersAppStubServer stub = new MembersAppStubServer(Integer.parseInt(args[0]));
		for (int i = 1; i < args.length; i++) {
			String[] tokenUser = args[i].split("=", 2);
			stub.tokens.put(tokenUser[0], tokenUser[1]);
		}
		System.out.println("会员应用替身：" + stub.getPort());
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void getUser(HttpExchange exchange) throws IOException {
		String token = exchange.getRequestHeaders().getFirst("token");
		JSONObject response = new JSONObject();
		if (token != null && tokens.containsKey(token)) {
			JSONObject result = new JSONObject();
			result.put("UserId", tokens.get(token));
			response.put("success", true);
			response.put("result", result);
		} else {
			response.put("success", false);
			response.put("message", "token不存在或已失效");
		}
		byte[] bytes = response.toJSONString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
