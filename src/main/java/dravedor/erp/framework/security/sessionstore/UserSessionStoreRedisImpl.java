/*
 * Stores each session in one standalone Redis server as a single value under "UserSession:" plus
 * its id, using UserSessionRedisSerializer for values. A per-thread cache in ThreadLocalManager
 * uses the same key strings. Single-session reads check that cache before Redis, adds and
 * successful updates write both, and removals clear both. The constructor builds a pooled Jedis
 * connection factory and the template before any call can be made.
 */
package dravedor.erp.framework.security.sessionstore;

import dravedor.erp.framework.core.ThreadLocalManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.security.UserSession;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.springframework.data.redis.connection.RedisStandaloneConfiguration;
import org.springframework.data.redis.connection.jedis.JedisClientConfiguration;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.StringRedisSerializer;

import redis.clients.jedis.JedisPoolConfig;

public class UserSessionStoreRedisImpl implements UserSessionStore {

    /**
     * Every key shares this prefix, which lets getUserSessions find all sessions with one pattern.
     */
    private static final String sessionKeyPrefix = "UserSession:";

    /**
     * Built once in the constructor and shared by every method.
     */
    private RedisTemplate<String, UserSession> redisTemplate;

    public UserSessionStoreRedisImpl(String hostName, int port, String password) {


        initRedisTemplate(hostName, port, password);
    }

    private void initRedisTemplate(String hostName, int port, String password) {

        this.redisTemplate = new RedisTemplate<>();

        RedisStandaloneConfiguration redisStandaloneConfiguration = new RedisStandaloneConfiguration();
        redisStandaloneConfiguration.setHostName(hostName);
        redisStandaloneConfiguration.setPort(port);
        // With a null password, no password is set on the configuration.
        if (password != null) {
            redisStandaloneConfiguration.setPassword(password);
        }

        JedisPoolConfig poolConfig = new JedisPoolConfig();
        //连接池最大空闲连接数
        poolConfig.setMaxIdle(10);
        //连接池最大连接数
        poolConfig.setMaxTotal(500);
        //连接池最大阻塞等待时间（使用负值表示没有限制）
        poolConfig.setMaxWaitMillis(5000);
        //获取连接时检查连接是否有效
        poolConfig.setTestOnBorrow(true);

        // Uses the pool settings above, with 10-second connect and read timeouts.
        JedisClientConfiguration clientConfiguration = JedisClientConfiguration.builder().usePooling().poolConfig(poolConfig).and().connectTimeout(Duration.ofSeconds(10)).readTimeout(Duration.ofSeconds(10)).build();


        JedisConnectionFactory jedisConnectionFactory = new JedisConnectionFactory(redisStandaloneConfiguration, clientConfiguration);
        // spring-data-redis 2.7起连接工厂须先初始化
        jedisConnectionFactory.afterPropertiesSet();

        this.redisTemplate.setConnectionFactory(jedisConnectionFactory);
        this.redisTemplate.setKeySerializer(new StringRedisSerializer(StandardCharsets.UTF_8));
        this.redisTemplate.setValueSerializer(new UserSessionRedisSerializer());
        // Called after the factory and serializers are set, so the template initializes with them.
        this.redisTemplate.afterPropertiesSet();
    }

    @Override
    public UserSession getUserSession(String sessionId) {

        String key = buildSessionKey(sessionId);
        // A session already cached on this thread is returned without reading Redis again.
        UserSession userSession = (UserSession) ThreadLocalManager.getProperty(key);

        if (userSession == null) {

            userSession = this.redisTemplate.opsForValue().get(key);
            // Misses are not cached, so a missing id queries Redis on each call.
            if (userSession != null) {
                ThreadLocalManager.setProperty(key, userSession);
            }
        }

        return userSession;
    }

    @Override
    public List<UserSession> getUserSessions() {

        // KEYS matches every key with the prefix, for example "UserSession:abc".
        Set<String> keys = this.redisTemplate.keys(sessionKeyPrefix + "*");

        // Reads go straight to Redis, bypassing the thread cache. A key deleted between keys() and
        // get() yields a null element.
        return keys.stream().map(key -> this.redisTemplate.opsForValue().get(key)).collect(Collectors.toList());
    }

    @Override
    public void addUserSession(UserSession userSession) {

        Objects.requireNonNull(userSession, "添加的用户会话对象不允许为空");

        // The duplicate check goes through getUserSession, so a copy in this thread's cache also
        // counts as already registered.
        if (getUserSession(userSession.getUserSessionId()) != null) {
            throw new ERPException(ERPExceptionType.WARN, "不允许重复注册session:" + userSession.getUserSessionId());
        }

        String key = buildSessionKey(userSession.getUserSessionId());

        // The value is written without a Redis expiry, so it remains until removeUserSession
        // deletes it.
        this.redisTemplate.opsForValue().set(key, userSession);
        ThreadLocalManager.setProperty(key, userSession);
    }

    @Override
    public void removeUserSession(String sessionId) {

        // Blank ids are ignored, and no key is built for them.
        if (StringUtils.isBlank(sessionId)) {
            return;
        }

        String key = buildSessionKey(sessionId);
        this.redisTemplate.delete(key);
        ThreadLocalManager.removeProperty(key);
    }

    @Override
    public void updateUserSession(UserSession userSession) {

        Objects.requireNonNull(userSession, "更新的用户会话对象不允许为空");

        String key = buildSessionKey(userSession.getUserSessionId());

        // setIfPresent writes only when the key already exists. The thread cache is refreshed only
        // in that case, and a missing session is not recreated.
        if (this.redisTemplate.opsForValue().setIfPresent(key, userSession)) {
            ThreadLocalManager.setProperty(key, userSession);
        }
    }

    /**
     * For example, "abc" becomes "UserSession:abc".
     */
    private String buildSessionKey(String userSessionId) {
        return sessionKeyPrefix + userSessionId;
    }
}
