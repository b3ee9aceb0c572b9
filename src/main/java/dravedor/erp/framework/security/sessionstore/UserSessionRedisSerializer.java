/*
 * Converts UserSession to and from UTF-8 JSON bytes for Redis using fastjson. A null session
 * becomes an empty array, and a null or empty array becomes null, so the absent case round-trips;
 * parse failures surface as Spring's SerializationException.
 */
package dravedor.erp.framework.security.sessionstore;

import com.alibaba.fastjson.JSON;

import dravedor.erp.framework.security.UserSession;

import java.nio.charset.StandardCharsets;

import org.springframework.data.redis.serializer.RedisSerializer;
import org.springframework.data.redis.serializer.SerializationException;

/**
 * 以JSON保存UserSession的Redis序列化器
 */
public class UserSessionRedisSerializer implements RedisSerializer<UserSession> {

	@Override
	public byte[] serialize(UserSession userSession) throws SerializationException {
		if (userSession == null) {
			return new byte[0];
		}
		return JSON.toJSONString(userSession).getBytes(StandardCharsets.UTF_8);
	}

	@Override
	public UserSession deserialize(byte[] bytes) throws SerializationException {
		if (bytes == null || bytes.length == 0) {
			return null;
		}
		try {
			return JSON.parseObject(new String(bytes, StandardCharsets.UTF_8), UserSession.class);
		} catch (RuntimeException e) {
			// Any runtime parse error is wrapped with the cause kept, so the Redis layer sees a
			// single exception type.
			throw new SerializationException("用户会话反序列化错误", e);
		}
	}
}
