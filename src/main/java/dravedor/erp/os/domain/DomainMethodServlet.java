/*
 * Bridges HTTP to DomainMethodInvokeUtils. It reads the whole POST body as UTF-8, hands it to
 * invokeLocalMethod, and writes back the returned status and text as the response.
 */
package dravedor.erp.os.domain;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;

/**
 * 接收其他数字域发来的跨数字域方法调用（POST，JSON），web.xml映射到/domain/invoke
 */
public class DomainMethodServlet extends HttpServlet
{
	private static final long serialVersionUID = 1L;

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		Map.Entry<Integer, String> result = DomainMethodInvokeUtils.invokeLocalMethod(IOUtils.toString(request.getInputStream(), StandardCharsets.UTF_8));
		response.setStatus(result.getKey());
		// Only a 200 response carries JSON. The 404 and 500 bodies are plain messages, which the
		// caller's RestTemplate turns into client or server error exceptions.
		response.setContentType(result.getKey() == 200 ? "application/json;charset=UTF-8" : "text/plain;charset=UTF-8");
		response.getOutputStream().write(result.getValue().getBytes(StandardCharsets.UTF_8));
	}
}
