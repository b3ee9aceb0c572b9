/*
 * Performs a blocking HTTP GET with optional headers and returns the body decoded as UTF-8. Any
 * status outside 200–299 becomes an IOException that carries the URL, the status and the error
 * body.
 */
package dravedor.erp.os.core;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.io.IOUtils;

/**
 * 简单的HTTP GET请求工具
 */
class HttpUtils
{
	/**
	 * Timeouts are in milliseconds: 5 s to connect, and 30 s of waiting on any single read.
	 */
	private static final int CONNECT_TIMEOUT = 5000;
	private static final int READ_TIMEOUT = 30000;

	/**
	 * 以GET方式请求url，附带请求头headers，返回响应文本；响应状态不是2xx时抛出IOException
	 */
	static String request(String url, Map<String, String> headers) throws IOException
	{
		// No request method is set, so HttpURLConnection's default GET is used. The request is
		// actually sent when getResponseCode is called below.
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try
		{
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);
			if (headers != null)
			{
				headers.forEach(connection::setRequestProperty);
			}
			int code = connection.getResponseCode();
			if (code < 200 || code >= 300)
			{
				// getErrorStream returns null when the server sent no error body, so the exception
				// message then ends with an empty text.
				InputStream errorStream = connection.getErrorStream();
				String errorText = errorStream == null ? "" : IOUtils.toString(errorStream, StandardCharsets.UTF_8);
				throw new IOException(String.format("请求%s返回错误状态：%d，%s", url, code, errorText));
			}
			try (InputStream inputStream = connection.getInputStream())
			{
				return IOUtils.toString(inputStream, StandardCharsets.UTF_8);
			}
		}
		finally
		{
			// Runs on both the return and the thrown-IOException paths.
			connection.disconnect();
		}
	}
}
