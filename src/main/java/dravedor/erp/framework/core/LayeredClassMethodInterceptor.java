/*
 * Acts as a CGLIB interceptor around the layered Class entity methods, running plugin advice
 * before and after the superclass call and optionally replacing that call. The three static advice
 * maps are shared by every interceptor instance. registerSolutionPlugins fills them from one
 * solution's plugin classes, using findJoinPointMethod to resolve each target method.
 * unregisterSolutionPlugins removes the entries whose target method was loaded for that solution.
 * Calls with no override advice either go to the superclass or, for methods carrying a reference
 * annotation, are redirected to another entity's layer class or to a domain method.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.plugin.annotation.SolutionPluginAspectAfter;
import dravedor.erp.framework.core.plugin.annotation.SolutionPluginAspectBefore;
import dravedor.erp.framework.core.plugin.annotation.SolutionPluginAspectOverride;
import dravedor.erp.framework.data.DravedorSession;
import dravedor.erp.framework.data.Transactional;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.util.ClassUtils;
import dravedor.erp.gotmodel.cls.DravedorClass;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.core.GOTHelper;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Class;
import dravedor.erp.gotmodel.gotnode.GOT_Entity;
import dravedor.erp.gotmodel.table.DravedorRecord;
import dravedor.erp.os.domain.DomainMethodInvokeUtils;
import dravedor.erp.os.domain.DomainMethodReference;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.ReflectionUtils;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;

// 分层单据Class实体方法AOP切面实现
class LayeredClassMethodInterceptor implements MethodInterceptor {
	private static Logger log = Logger.getLogger(LayeredClassMethodInterceptor.class);
	/**
	 * Maps a join-point method to the plugin methods run before it, in registration order;
	 * CopyOnWriteArrayList lets intercept iterate a list while registration appends to it.
	 */
	private static Map<Method, List<Method>> beforeAdvices = new ConcurrentHashMap<>();
	private static Map<Method, List<Method>> afterAdvices = new ConcurrentHashMap<>();
	/**
	 * Holds at most one replacing plugin method per join point; registration uses putIfAbsent, so
	 * the first plugin registered for a method wins.
	 */
	private static Map<Method, Method> overrideAdvices = new ConcurrentHashMap<>();
	
    /**
     * Order per call: start the transaction, run the before advices, get the result from override,
     * reference or super, run the after advices, then commit. A thrown exception leaves this
     * method before ttscommit is reached.
     */
    public Object intercept(Object obj, Method method, Object[] args, MethodProxy proxy) throws Throwable {
        if (method.isAnnotationPresent(Transactional.class)) {
    		DravedorSession.ttsbegin();
        }
        // Clearing Spring's reflection cache makes the findMethod lookups below re-read declared
        // methods in debug mode instead of reusing cached ones.
        if (FrameworkEnvironment.isDebug()) {
        	ReflectionUtils.clearCache();    		  
        }
        // 切面Program调用@Before
        if (beforeAdvices.containsKey(method)) {
        	// Lookup is by Method equality, so the advice runs only when the intercepted method
        	// has the same declaring class, name and parameter types as the registered join point.
        	List<Method> advices = beforeAdvices.get(method);
        	for (Method advice : advices) {
            	// 是否实体类扩展
            	Class adviceEntityClass = ObjectContainer.getInstance(LayerClassLocator.class).getLayerClass(advice.getDeclaringClass().getName()); 
            	Method adviceMethod = ReflectionUtils.findMethod(adviceEntityClass, advice.getName(), advice.getParameterTypes());
            	
            	Object adviceEntityObject;
    			try {
    				// Methods marked @Util are called on the object returned by the static util()
    				// factory; all others get a fresh object from the static newInstance(). Both
    				// factories are invoked with a null receiver, so they must be static.
    				if (adviceMethod.isAnnotationPresent(Util.class)) {
    					adviceEntityObject = ReflectionUtils.findMethod(adviceEntityClass, "util").invoke(null);
    				} else {
    					adviceEntityObject = ReflectionUtils.findMethod(adviceEntityClass, "newInstance").invoke(null);
    				}
    			} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
    				throw new ERPException(ERPExceptionType.ERROR, String.format("构造Class实体实例对象错误：%s", adviceEntityClass.getName()), e);
    			}

    			try {
    				// Before advices receive exactly the intercepted arguments, and their return
    				// values are discarded.
    				adviceMethod.setAccessible(true);
    				// 调用实体实例扩展后的方法
    				adviceMethod.invoke(adviceEntityObject, args);
    			} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
    				// A business ERPException raised inside the advice propagates unchanged; any
    				// other reflection failure is wrapped in a generic ERPException.
    				throwBusinessError(e);
    				throw new ERPException(ERPExceptionType.ERROR, e);
    			}
        	}
        }
        
        // Program调用@Override
        Object result;
        // Override advice takes precedence over both reference annotations, and when it exists the
        // superclass implementation is not called at all.
        if (overrideAdvices.containsKey(method)) {
        	Method advice = overrideAdvices.get(method);
        	// 是否实体类扩展
        	Class adviceEntityClass = ObjectContainer.getInstance(LayerClassLocator.class).getLayerClass(advice.getDeclaringClass().getName()); 
        	Method adviceMethod = ReflectionUtils.findMethod(adviceEntityClass, advice.getName(), advice.getParameterTypes());
        	
        	Object adviceEntityObject;
			try {
				if (adviceMethod.isAnnotationPresent(Util.class)) {
					adviceEntityObject = ReflectionUtils.findMethod(adviceEntityClass, "util").invoke(null);
				} else {
					adviceEntityObject = ReflectionUtils.findMethod(adviceEntityClass, "newInstance").invoke(null);
				}
			} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
				throw new ERPException(ERPExceptionType.ERROR, String.format("构造Class实体实例对象错误：%s", adviceEntityClass.getName()), e);
			}
			
			try {
				adviceMethod.setAccessible(true);
				// 调用实体实例扩展后的方法
				result = adviceMethod.invoke(adviceEntityObject, args);
			} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
				throwBusinessError(e);
				throw new ERPException(ERPExceptionType.ERROR, e);
			} 
		// 单据基础方法引用处理
		} else if (method.isAnnotationPresent(SolutionMethodReference.class)) {
			result = invokeSolutionReference(obj, method, args, proxy);		  
		} else if (method.isAnnotationPresent(DomainMethodReference.class)) {
			result = invokeDomainReference(obj, method, args, proxy);
		} else {
        		// invokeSuper runs the proxied superclass body; calling method.invoke on obj here
        		// would re-enter this interceptor.
        		result = proxy.invokeSuper(obj, args);
        }
        // 切面Program调用@After
        if (afterAdvices.containsKey(method)) {
        	List<Method> advices = afterAdvices.get(method);
        	for (Method advice : advices) {
            	// 是否实体类扩展
            	Class adviceEntityClass = ObjectContainer.getInstance(LayerClassLocator.class).getLayerClass(advice.getDeclaringClass().getName()); 
            	Method adviceMethod = ReflectionUtils.findMethod(adviceEntityClass, advice.getName(), advice.getParameterTypes());
            	
            	Object adviceEntityObject;
    			try {
    				if (adviceMethod.isAnnotationPresent(Util.class)) {
    					adviceEntityObject = ReflectionUtils.findMethod(adviceEntityClass, "util").invoke(null);
    				} else {
    					adviceEntityObject = ReflectionUtils.findMethod(adviceEntityClass, "newInstance").invoke(null);
    				}
    			} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
    				throw new ERPException(ERPExceptionType.ERROR, String.format("构造Class实体实例对象错误：%s", adviceEntityClass.getName()), e);
    			}

    			try {
    				adviceMethod.setAccessible(true);
    				// 调用实体实例扩展后的方法
    				adviceMethod.invoke(adviceEntityObject, args);
    			} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
    				throwBusinessError(e);
    				throw new ERPException(ERPExceptionType.ERROR, e);
    			}
        	}
        }
        if (method.isAnnotationPresent(Transactional.class)) {
    		DravedorSession.ttscommit();
        }
        return result;
    }

	// 切面方法抛出的业务异常原样抛出
	private static void throwBusinessError(Exception e) {
		// Only an InvocationTargetException wrapping an ERPException is unwrapped and rethrown; in
		// every other case this returns normally so the caller can wrap the exception.
		if (e instanceof InvocationTargetException && ((InvocationTargetException) e).getTargetException() instanceof ERPException) {
			throw (ERPException) ((InvocationTargetException) e).getTargetException();
		}
	}

	// 执行SolutionMethodReference处理
	private Object invokeSolutionReference(Object obj, Method method, Object[] args, MethodProxy proxy) throws Throwable {
		Object result = null;
		
		// 功能调度执行程序Class实体方法处理
		SolutionMethodReference methodReference = method.getAnnotation(SolutionMethodReference.class);
		// 引用实体
		String referenceEntityId = methodReference.entityId();
		// 引用实体方法名
		String referenceMethodName = methodReference.methodName();
		// An empty or blank methodName in the annotation means the referenced method has the same
		// name as the intercepted one.
		if (StringUtils.isBlank(referenceMethodName)) {
			referenceMethodName = method.getName();
		}
		// 引用实体方法参数
		Class<?>[] parameterTypes = method.getParameterTypes();
		GOT_Entity referenceEntity = ObjectContainer.getInstance(GOTManager.class).getEntity(referenceEntityId);
		Class referenceEntityClass = null;
		// A class that fails to load is only logged at debug level; referenceEntityClass then
		// stays null and the call falls back to the superclass below.
		try {
			referenceEntityClass = ObjectContainer.getInstance(LayerClassLocator.class).getLayerClassById(referenceEntityId);
		} catch (Exception e) {
			log.debug(String.format("加载实体【%s】类Class对象错误", referenceEntityId), e);
		}
		try {
			// Falls back to the local body when the entity or its class is missing, when the
			// reference points at the entity that declares the method itself, or when the entity
			// is neither a Table nor a Class.
			if (referenceEntity == null || referenceEntityClass == null 
			|| referenceEntityId.equals(GOTHelper.getEntityId(method.getDeclaringClass()))
			|| (referenceEntity.getEntityType() != EntityType.Table && referenceEntity.getEntityType() != EntityType.Class)) {
				result = proxy.invokeSuper(obj, args);
			} else {
				Method referenceMethod = ReflectionUtils.findMethod(referenceEntityClass, referenceMethodName, parameterTypes);
				// For Class entities any method with matching name and parameter types is used;
				// for Table entities only a @Util method qualifies. Example: a Table entity whose
				// matching method lacks @Util runs the superclass body.
				if (referenceMethod != null && (referenceEntity.getEntityType() != EntityType.Table || referenceMethod.isAnnotationPresent(Util.class))) {
					Object referenceEntityInstance;
					if (referenceMethod.isAnnotationPresent(Util.class)) {
						referenceEntityInstance = ReflectionUtils.findMethod(referenceEntityClass, "util").invoke(null);
					} else {
						referenceEntityInstance = ReflectionUtils.findMethod(referenceEntityClass, "newInstance").invoke(null);
					}
					// The method is looked up again on the runtime class of the returned instance
					// before invoking it there with the intercepted arguments.
					referenceMethod = ReflectionUtils.findMethod(referenceEntityInstance.getClass(), referenceMethodName, parameterTypes);
					// DravedorRecord results are turned into maps so callers receive map values
					// rather than the referenced entity's record type.
					result = convertRecordsToMaps(referenceMethod.invoke(referenceEntityInstance, args));
				} else {
					result = proxy.invokeSuper(obj, args);
				}
			}
			return result;
		} catch (Exception e) {
			// An ERPException, whether thrown directly or wrapped by reflection, keeps its
			// original type; every other failure is wrapped in a generic ERPException.
			if (e instanceof ERPException) {
				throw (ERPException)e;
			} else if (e instanceof InvocationTargetException) {	
				Throwable t = ((InvocationTargetException)e).getTargetException();
				if (t instanceof ERPException) {
					throw (ERPException)t;
				}
			}
			throw new ERPException(ERPExceptionType.ERROR, e);
		}
	}
	
	// 执行DomainMethodReference处理
	private Object invokeDomainReference(Object obj, Method method, Object[] args, MethodProxy proxy) {
		// The annotation's fallback flag decides whether a failed domain call runs the local
		// superclass body or ends with an error.
		DomainMethodReference methodReference = method.getAnnotation(DomainMethodReference.class);
		try {
			return DomainMethodInvokeUtils.invokeDomainMethod(method, args);
		} catch (HttpClientErrorException | HttpServerErrorException e) {
			if (methodReference.fallback()) {
				// The failure is kept in MethodReferenceContext while the fallback body runs, and
				// the finally block clears it again whether the fallback returns or throws.
				MethodReferenceContext.setReferenceException(e);
				try {
					return proxy.invokeSuper(obj, args);
				} catch (ERPException ex) {
				   throw ex;
				} catch (Throwable ex) {
				   throw new ERPException(ex);
				} finally {
					MethodReferenceContext.clearReferenceException();
				}
			   } else {
				   throw new ERPException(ERPExceptionType.ERROR, String.format("跨数字域方法调用错误：%s，%s", 
				   e.getStatusCode().name(), new String(e.getResponseBodyAsByteArray(), StandardCharsets.UTF_8)), e);
			   }
		} catch (Throwable e) {
			if (methodReference.fallback()) {
				MethodReferenceContext.setReferenceException(e);
				try {
					return proxy.invokeSuper(obj, args);
				} catch (ERPException ex) {
				   throw ex;
				} catch (Throwable ex) {
				   throw new ERPException(ex);
				} finally {
					MethodReferenceContext.clearReferenceException();
				}
			   } else {
				   throw new ERPException(ERPExceptionType.ERROR, String.format("跨数字域方法调用请求错误：%s.%s", obj.getClass().getSuperclass().getName(), method.getName()), e);
			   }
		}
	}
	
	// Record转换为Map
	private Object convertRecordsToMaps(Object value) {
		// A single record becomes its map. In a list, each record element is replaced in place
		// through ListIterator.set, so the caller's list itself is changed; other elements, nested
		// lists and non-record values pass through unchanged.
		Object result = value;
		if (value instanceof DravedorRecord) {
			result = ((DravedorRecord)value).castToMap();
		} else if (value instanceof List) {
			ListIterator iterator = ((List)value).listIterator();
			while(iterator.hasNext()) {
				Object object = iterator.next();
				if (object instanceof DravedorRecord) {
					Map recordMap = ((DravedorRecord)object).castToMap();
					iterator.set(recordMap);
				}
			}
		}
		return result;
	}
	
	// 应用插件注册Class实体切面
	static void registerSolutionPlugins(String solutionName) {
		// For each plugin of the solution, picks the Class entities created in the "plg" layer
		// whose id, with its last dot segment removed, equals the plugin name. Example: id
		// "p1.Order" belongs to plugin "p1".
		List<SolutionPluginDefinition> solutionPlugins = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugins(solutionName);
		for (SolutionPluginDefinition pluginDefinition : solutionPlugins) {
			List<GOT_Entity> pluginClassEntitys = ObjectContainer.getInstance(GOTManager.class).getEntitys(EntityType.Class)
					.stream().filter(entity -> {
						if ("plg".equals(entity.getCreatedLayer()) 
							&& entity.getId().substring(0, entity.getId().lastIndexOf(".")).equals(pluginDefinition.getName())) {
								return true;
						}
						return false;
					}).collect(Collectors.toList());
			for (GOT_Entity classEntity : pluginClassEntitys) {
				// Builds the Java class name from the plugin name and the last segment of the
				// entity name. Example: plugin "p1" and entity name "p1.Order" give
				// "p1.layers.plg.classes.Order".
				String pluginClassName = String.format("%s.layers.%s.classes.%s", pluginDefinition.getName(), "plg",
						classEntity.getName().substring(classEntity.getName().lastIndexOf(".") + 1));
				LayerAppClassLoader pluginClassLoader = ClassUtils.getSolutionPluginClassLoader(pluginDefinition.getName());
				Class pluginClass;
				try {
					pluginClass = pluginClassLoader.loadClass(pluginClassName);
				} catch (ClassNotFoundException e) {
					// A plugin entity without a matching Java class is skipped with a warning, and
					// the other entities are still registered.
					log.warn(String.format("%s插件Class实体对应Java类不存在", pluginDefinition.getName()));
					continue;
				}
				Method[] methods = pluginClass.getDeclaredMethods();
				// Every declared method is checked for all three annotations independently, so one
				// method can be registered as before, after and override advice at once.
				for (Method method : methods) {
					// 判断方法是否包含超级方法调用Before注解
					if (method.isAnnotationPresent(SolutionPluginAspectBefore.class)) {
						  SolutionPluginAspectBefore aspectBefore = method.getAnnotation(SolutionPluginAspectBefore.class);
						  Method joinPointMethod = findJoinPointMethod((GOT_Class)classEntity, method, aspectBefore.entityClass(), aspectBefore.methodName());
						  if (joinPointMethod != null) {
							  // computeIfAbsent creates the advice list on first use; registering
							  // the same plugin twice appends the method a second time.
							  beforeAdvices.computeIfAbsent(joinPointMethod, key -> new CopyOnWriteArrayList<Method>()).add(method);
						  }
					}
					// 判断方法是否包含超级方法调用After注解
					if (method.isAnnotationPresent(SolutionPluginAspectAfter.class)) {
						  SolutionPluginAspectAfter aspectAfter = method.getAnnotation(SolutionPluginAspectAfter.class);
						  Method joinPointMethod = findJoinPointMethod((GOT_Class)classEntity, method, aspectAfter.entityClass(), aspectAfter.methodName());
						  if (joinPointMethod != null) {
							  afterAdvices.computeIfAbsent(joinPointMethod, key -> new CopyOnWriteArrayList<Method>()).add(method);
						  }
					}
					// 判断方法是否包含超级方法调用Override注解
					if (method.isAnnotationPresent(SolutionPluginAspectOverride.class)) {
						SolutionPluginAspectOverride aspectOverride = method.getAnnotation(SolutionPluginAspectOverride.class);
						Method joinPointMethod = findJoinPointMethod((GOT_Class)classEntity, method, aspectOverride.entityClass(), aspectOverride.methodName());
						// Override advice is registered only when the resolved join point is
						// declared directly on the annotation's entityClass, not inherited from a
						// superclass.
						if (joinPointMethod != null && joinPointMethod.getDeclaringClass() == aspectOverride.entityClass()) {
							overrideAdvices.putIfAbsent(joinPointMethod, method);
						}
					}
				}
			}
		}
	}
	
	// 卸载插件注册Class实体切面
	static synchronized void unregisterSolutionPlugins(String solutionName) {
		Iterator aspectBeforeIterator = beforeAdvices.entrySet().iterator();
		while (aspectBeforeIterator.hasNext()) {
			Map.Entry entry = (Map.Entry)aspectBeforeIterator.next();
			ClassLoader classLoader = ((Method)entry.getKey()).getDeclaringClass().getClassLoader();
			  if (classLoader instanceof LayerAppClassLoader 
					  && ((LayerAppClassLoader)classLoader).getSolutionName().equals(solutionName)) {
				  aspectBeforeIterator.remove();
			  }
		}
		Iterator aspectAfterIterator = afterAdvices.entrySet().iterator();
		while (aspectAfterIterator.hasNext()) {
			Map.Entry entry = (Map.Entry)aspectAfterIterator.next();
			ClassLoader classLoader = ((Method)entry.getKey()).getDeclaringClass().getClassLoader();
			if (classLoader instanceof LayerAppClassLoader 
					 && ((LayerAppClassLoader)classLoader).getSolutionName().equals(solutionName)) {
				aspectAfterIterator.remove();
			}
		}
		Iterator aspectOverrideIterator = overrideAdvices.entrySet().iterator();
		while (aspectOverrideIterator.hasNext()) {
			Map.Entry entry = (Map.Entry)aspectOverrideIterator.next();
			ClassLoader classLoader = ((Method)entry.getKey()).getDeclaringClass().getClassLoader();
			if (classLoader instanceof LayerAppClassLoader 
					 && ((LayerAppClassLoader)classLoader).getSolutionName().equals(solutionName)) {
				aspectOverrideIterator.remove();
			}
		}
	}
	
	// 查找实体Class方法对应的Java方法
	private static Method findJoinPointMethod(GOT_Class classEntity, Method method, Class<? extends DravedorClass> entityClass, String methodName) {
		SolutionPluginDefinition pluginDefinition = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin(
				classEntity.getId().substring(0, classEntity.getId().lastIndexOf(".")));
		String solutionClassEntityId = GOTHelper.getEntityId(entityClass);
		// A blank id means the annotation's entityClass has no entity id, so the advice has no
		// target entity.
		if (StringUtils.isBlank(solutionClassEntityId)) {
			log.warn(String.format("应用【%s】插件【%s】Class【%s】方法【%s】织入无效，entityClass关联实体【%s】不存在",
					pluginDefinition.getSolutionName(), pluginDefinition.getName(), classEntity.getName(), method.getName(), entityClass.getName()));
			return null;
		}
		GOT_Class solutionClassEntity = ObjectContainer.getInstance(GOTManager.class).getClass(solutionClassEntityId);
		if (solutionClassEntity == null) {
			log.warn(String.format("应用【%s】插件【%s】Class【%s】方法【%s】织入无效，对应应用Class实体节点【%s】不存在", 
					pluginDefinition.getSolutionName(), pluginDefinition.getName(), classEntity.getName(), method.getName(), solutionClassEntityId));
			return null;
		}
		// The target must be an "app"-layer Class entity whose name prefix equals the plugin's
		// solution name. Example: in solution "s1", only names like "s1.Customer" qualify.
		if (!"app".equals(solutionClassEntity.getCreatedLayer()) 
				|| !pluginDefinition.getSolutionName().equals(solutionClassEntity.getName().substring(0, solutionClassEntity.getName().lastIndexOf(".")))) {
			log.warn(String.format("应用【%s】插件【%s】Class【%s】方法【%s】织入无效，仅支持对所属应用Class实体节点切入", 
					pluginDefinition.getSolutionName(), pluginDefinition.getName(), classEntity.getName(), method.getName()));
			return null;
		}
		// Class name built the same way as for plugins. Example: solution "s1" and entity
		// "s1.Customer" give "s1.layers.app.classes.Customer".
		String solutionClassName = String.format("%s.layers.%s.classes.%s", pluginDefinition.getSolutionName(), "app",
				solutionClassEntity.getName().substring(solutionClassEntity.getName().lastIndexOf(".") + 1));
		
		// 构造Class实体对应Java类
		try {
			Class solutionEntityClass = ClassUtils.getSolutionClassLoader(pluginDefinition.getSolutionName()).loadClass(solutionClassName);
			// The target is matched by the annotation's methodName and the plugin method's own
			// parameter types, so the advice must declare the same parameters as the method it
			// advises.
			Method solutionMethod = ReflectionUtils.findMethod(solutionEntityClass, methodName, method.getParameterTypes());
			if (solutionMethod != null) {
				return solutionMethod;
			} else {
				log.warn(String.format("应用【%s】插件【%s】Class【%s】方法【%s】织入无效，对应应用Class实体节点方法不存在", 
						pluginDefinition.getSolutionName(), pluginDefinition.getName(), classEntity.getName(), method.getName(), solutionClassEntityId));
				return null;
			}
		} catch (ClassNotFoundException e) {
			log.warn(String.format("应用【%s】插件【%s】Class【%s】方法【%s】织入无效，对应应用Class实体节点Java类不存在", 
					pluginDefinition.getSolutionName(), pluginDefinition.getName(), classEntity.getName(), method.getName(), solutionClassEntityId));
			return null;
		} 
	}
}
