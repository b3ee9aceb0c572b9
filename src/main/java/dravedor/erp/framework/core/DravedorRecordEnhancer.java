/*
 * Generates, at runtime, a subclass of a DravedorRecord entity class using CGLIB and ASM. For an
 * app-layer table, each plg-layer table field becomes a private field with a public getter and
 * setter. Setters for String, Decimal, Date, Time, DateTime, Blob and Clob pass the value through
 * the matching doFormat_* method of DravedorRecord before storing it. The init, insert, update and
 * delete methods are overridden to publish a before event and an after event around the super
 * call, except for temporary tables. loadEnhanceClass decides whether to regenerate, reuse a
 * cached class or load a class named Name$Proxy, and isEnhanced recognises generated classes by
 * that suffix.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.event.ApplicationEvent;
import dravedor.erp.framework.event.ApplicationEventHelper;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.tools.StringHelper;
import dravedor.erp.framework.util.ClassUtils;
import dravedor.erp.framework.util.ReflectUtils;
import dravedor.erp.gotmodel.core.GOTHelper;
import dravedor.erp.gotmodel.datatype.DravedorDataType;
import dravedor.erp.gotmodel.event.table.DravedorRecordAfterDeleteEvent;
import dravedor.erp.gotmodel.event.table.DravedorRecordAfterInitEvent;
import dravedor.erp.gotmodel.event.table.DravedorRecordAfterInsertEvent;
import dravedor.erp.gotmodel.event.table.DravedorRecordAfterUpdateEvent;
import dravedor.erp.gotmodel.event.table.DravedorRecordBeforeDeleteEvent;
import dravedor.erp.gotmodel.event.table.DravedorRecordBeforeInitEvent;
import dravedor.erp.gotmodel.event.table.DravedorRecordBeforeInsertEvent;
import dravedor.erp.gotmodel.event.table.DravedorRecordBeforeUpdateEvent;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Table;
import dravedor.erp.gotmodel.table.DravedorRecord;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import net.sf.cglib.core.ClassEmitter;
import net.sf.cglib.core.ClassGenerator;
import net.sf.cglib.core.ClassNameReader;
import net.sf.cglib.core.CodeEmitter;
import net.sf.cglib.core.CodeGenerationException;
import net.sf.cglib.core.Constants;
import net.sf.cglib.core.DefaultGeneratorStrategy;
import net.sf.cglib.core.EmitUtils;
import net.sf.cglib.core.Signature;
import net.sf.cglib.core.TypeUtils;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Type;

/**
 * @description：DravedorRecord类 代理增加 派生实体属性 读取、赋值 方法
 * 层级 高于 application 层的 DravedorRecord 实体类 需要代理
 */
public class DravedorRecordEnhancer implements ClassGenerator {

	/**
	 * Used both to build generated class names and in the isEnhanced pattern; debug-mode names add
	 * a millisecond count after it, which the pattern accepts with [0-9]*.
	 */
	private static final String proxySuffix = "$Proxy";

	/**
	 * Read once when the class loads; only when true does loadEnhanceClass regenerate proxies and
	 * use proxyClassCache.
	 */
	private static final boolean debugMode = FrameworkEnvironment.isDebug();

	/** Table实体类 */
	private Class<? extends DravedorRecord> tableClass;
	/** 代理类类名 */
	private String proxyClassName;

	/**
	 * 必须通过参数创建
	 * @param tableClass
	 */
	DravedorRecordEnhancer(Class<? extends DravedorRecord> tableClass, String proxyClassName) {
		// The name given here becomes the generated class name; tableClass becomes its direct
		// superclass.
		this.tableClass = tableClass;
		this.proxyClassName = proxyClassName;
	}

	/**
	 * Called by CGLIB to generate the class bytes
	 *
	 * @param v ClassVisitor
	 */
	@Override
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void generateClass(ClassVisitor v) throws Exception {
		ClassEmitter ce = new ClassEmitter(v);
	
		// 类文件版本号
		int classFileVersion = Constants.V1_2;

		// The proxy is public and extends tableClass directly, which is why getSuperclass() on a
		// proxy yields the entity class in isEnhanced callers and getActualClass.
		ce.begin_class(classFileVersion,
				Constants.ACC_PUBLIC, proxyClassName, Type.getType(tableClass), // superType
				null, null);

		/* 构造函数 */
		EmitUtils.null_constructor(ce);

		// The table model is fetched even for non-app tables because isTemporary() is needed later
		// for the event overrides.
		GOT_Table tableEntity = ObjectContainer.getInstance(GOTManager.class).getTable(GOTHelper.getEntityId(tableClass));

		/** 本层实体， 才需要增加派生实体属性 */
		if ("app".equals(tableEntity.getCreatedLayer())) {
			// Only app-layer tables get generated members, and only for their fields created in
			// the plg layer.
			List<GOT_Table.TableField> pluginTableFields = tableEntity.getTableFields().stream()
					.filter(tableField -> "plg".equals(tableField.getCreatedLayer()))
					.collect(Collectors.toList());

			for (GOT_Table.TableField tableField : pluginTableFields) {

				DravedorDataType dataType = tableField.getDravedorDataType();
				Class javaFieldType = null;
				// A component field's Java type is the layer class of the entity it extends; every
				// other type uses the data type's own Java mapping.
				if (dataType == DravedorDataType.TypeComponent) {
					javaFieldType = ObjectContainer.getInstance(LayerClassLocator.class)
							.getLayerClassById(tableField.getExtendsEntity().getId());
				} else {
					javaFieldType = dataType.getJavaType();
				}
				
				// A field with no resolvable Java type aborts generation of the whole class.
				if (javaFieldType == null) {
					throw new ERPException(String.format("暂不支持的数据类型：%s", dataType));
				}

				// 「层级.实体.字段」 格式 为 Map 存储时的key
				String javaFieldName = tableField.getName();
				// Example: the name "plg.Order.remark" splits at its last dot into "plg.Order" and
				// "remark", giving the field "plg_Order$remark" and the methods
				// getPlg_Order$remark and setPlg_Order$remark.
				if (javaFieldName.contains(".")) {
					// 取最后一个 「.」 索引
					String namespace = javaFieldName.substring(0, javaFieldName.lastIndexOf("."));
					String simpleName = javaFieldName.substring(javaFieldName.lastIndexOf(".") + 1);

					// 层级名.表名，作为当前的命名空间
					javaFieldName = namespace.replace(".", "_") + "$" + simpleName;
				}

				// 1、产生Java属性
				ce.declare_field(Constants.ACC_PRIVATE, javaFieldName, Type.getType(javaFieldType), null);

				// The mangled name is capitalised here and then prefixed with get/set;
				// loadEnhanceClass rebuilds the same getter names, so both places must stay in
				// step.
				String property = TypeUtils.upperFirst(javaFieldName);
				Type propertyType = Type.getType(javaFieldType);
				// 2、产生 getter 方法的代理
				CodeEmitter e = ce.begin_method(Constants.ACC_PUBLIC, new Signature("get" + property, propertyType, Constants.TYPES_EMPTY), null);
				// The getter reads this.<field> and returns it as is.
				e.load_this();
				e.getfield(javaFieldName);
				e.return_value();
				e.end_method();
				// 3、产生 setter 方法的代理
				e = ce.begin_method(Constants.ACC_PUBLIC, new Signature("set" + property, Type.VOID_TYPE, new Type[] { propertyType }), null);
				// this is pushed first so it sits under the value computed below, as putfield
				// needs.
				e.load_this();
				// String and Decimal formatting receive the field name plus the value, while the
				// date, time, Blob and Clob formats receive only the value.
				if (tableField.getDravedorDataType() == DravedorDataType.TypeString) {
					e.load_this();
					// The original, possibly dotted, field name is pushed here, not the mangled
					// Java field name.
					e.push(tableField.getName());
					e.load_arg(0);
					e.invoke_virtual(Type.getType(DravedorRecord.class),
							new Signature("doFormat_String", Type.getType(String.class), new Type[] { Type.getType(String.class), Type.getType(String.class) }));
					e.putfield(javaFieldName);
				} else if (tableField.getDravedorDataType() == DravedorDataType.TypeDecimal) {
					e.load_this();
					e.push(tableField.getName());
					e.load_arg(0);
					e.invoke_virtual(Type.getType(DravedorRecord.class), new Signature("doFormat_Decimal", Type.getType(BigDecimal.class),
							new Type[] { Type.getType(String.class), Type.getType(BigDecimal.class) }));
					e.putfield(javaFieldName);
				} else if (tableField.getDravedorDataType() == DravedorDataType.TypeDate) {
					e.load_this();
					e.load_arg(0);
					e.invoke_virtual(Type.getType(DravedorRecord.class),
							new Signature("doFormat_Date", Type.getType(Date.class), new Type[] { Type.getType(Date.class) }));
					e.putfield(javaFieldName);
				} else if (tableField.getDravedorDataType() == DravedorDataType.TypeTime) {
					e.load_this();
					e.load_arg(0);
					e.invoke_virtual(Type.getType(DravedorRecord.class),
							new Signature("doFormat_Time", Type.getType(Time.class), new Type[] { Type.getType(Time.class) }));
					e.putfield(javaFieldName);
				} else if (tableField.getDravedorDataType() == DravedorDataType.TypeDateTime) {
					e.load_this();
					e.load_arg(0);
					e.invoke_virtual(Type.getType(DravedorRecord.class), new Signature("doFormat_DateTime", Type.getType(Timestamp.class),
							new Type[] { Type.getType(Timestamp.class) }));
					e.putfield(javaFieldName);
				} else if (tableField.getDravedorDataType() == DravedorDataType.TypeBlob) {
					e.load_this();
					e.load_arg(0);
					e.invoke_virtual(Type.getType(DravedorRecord.class),
							new Signature("doFormat_Blob", Type.getType(byte[].class), new Type[] { Type.getType(byte[].class) }));
					e.putfield(javaFieldName);
				} else if (tableField.getDravedorDataType() == DravedorDataType.TypeClob) {
					e.load_this();
					e.load_arg(0);
					e.invoke_virtual(Type.getType(DravedorRecord.class),
							new Signature("doFormat_Clob", Type.getType(String.class), new Type[] { Type.getType(String.class) }));
					e.putfield(javaFieldName);
				} else {
					// Any other data type is stored without formatting.
					e.load_arg(0);
					e.putfield(javaFieldName);
				}
				// For a void method this emits a plain return.
				e.return_value();
				e.end_method();
			}
		}

		/* 重写 init、insert、update、delete 方法，发布 DravedorRecord实体事件 */
		Method[] methods = { ReflectUtils.findMethod(tableClass, "init"),
				ReflectUtils.findMethod(tableClass, "insert"),
				ReflectUtils.findMethod(tableClass, "update"),
				ReflectUtils.findMethod(tableClass, "delete") };
		// A final method cannot be overridden by the generated subclass, so generation stops with
		// an exception.
		for (Method method : methods) {
			if (Modifier.isFinal(method.getModifiers())) {
				throw new IllegalArgumentException(String.format("Table实体%s方法不允许使用final进行修饰", method.getName()));
			}
			// The override is always emitted as public, no-argument and void, whatever access the
			// entity method declares.
			CodeEmitter e = ce.begin_method(Constants.ACC_PUBLIC, new Signature(method.getName(), Type.VOID_TYPE, Constants.TYPES_EMPTY), null);
			e.load_this();
			
			
			Class beforeEventClass = null;
			Class afterEventClass = null;
			
			// The event pair is chosen by method name; each of the four names looked up above has
			// its own branch.
			if ("init".equals(method.getName())) {
				beforeEventClass = DravedorRecordBeforeInitEvent.class;
				afterEventClass = DravedorRecordAfterInitEvent.class;
			} else if ("insert".equals(method.getName())) {
				beforeEventClass = DravedorRecordBeforeInsertEvent.class;
				afterEventClass = DravedorRecordAfterInsertEvent.class;
			} else if ("update".equals(method.getName())) {
				beforeEventClass = DravedorRecordBeforeUpdateEvent.class;
				afterEventClass = DravedorRecordAfterUpdateEvent.class;
			} else if ("delete".equals(method.getName())) {
				beforeEventClass = DravedorRecordBeforeDeleteEvent.class;
				afterEventClass = DravedorRecordAfterDeleteEvent.class;
			}
				
			// Temporary tables still get the override, but it only calls super.
			if(beforeEventClass != null &&  !tableEntity.isTemporary()) {
				// new, dup, this and the constructor call leave one event reference on the stack,
				// which publishApplicationEvent then consumes.
				e.new_instance(Type.getType(beforeEventClass));
				e.dup();
				e.load_this();
				e.invoke_constructor(Type.getType(beforeEventClass), new Signature("<init>", Type.VOID_TYPE, new Type[]{Type.getType(DravedorRecord.class)}));
				e.invoke_static(Type.getType(ApplicationEventHelper.class), new Signature("publishApplicationEvent", Type.VOID_TYPE, new Type[]{Type.getType(ApplicationEvent.class)}));
			}
			
			// The super call sits between the two events; if it throws, the exception propagates
			// and the after event is not published.
			e.load_this();
			e.super_invoke(new Signature(method.getName(), Type.VOID_TYPE, Constants.TYPES_EMPTY));
			
			if(afterEventClass != null &&  !tableEntity.isTemporary()) {
				e.new_instance(Type.getType(afterEventClass));
				e.dup();
				e.load_this();
				e.invoke_constructor(Type.getType(afterEventClass), new Signature("<init>", Type.VOID_TYPE, new Type[]{Type.getType(DravedorRecord.class)}));
				e.invoke_static(Type.getType(ApplicationEventHelper.class), new Signature("publishApplicationEvent", Type.VOID_TYPE, new Type[]{Type.getType(ApplicationEvent.class)}));				
			}
			e.return_value();
			e.end_method();
		}

		ce.end_class();
	}

	/**
	 * 创建代理类
	 *
	 * @return Class
	 */
	@SuppressWarnings("unchecked")
	public Class<? extends DravedorRecord> createClass() {
		Class<? extends DravedorRecord> gen = null;
		try {
			// 先采用字节数组的形式表示代理类
			byte[] byteCode = DefaultGeneratorStrategy.INSTANCE.generate(this);

			// The class name is read back from the generated bytes rather than taken from
			// proxyClassName.
			String className = ClassNameReader.getClassName(new ClassReader(byteCode));
			// 再调用cglib的ReflectUtils从字节数组中取得Class对象
			gen = (Class<? extends DravedorRecord>) net.sf.cglib.core.ReflectUtils.defineClass(className, byteCode, tableClass.getClassLoader());
		} catch (RuntimeException e) {
			// Unchecked exceptions and errors are rethrown unchanged; only checked exceptions are
			// wrapped in CodeGenerationException.
			throw e;
		} catch (Error e) {
			throw e;
		} catch (Exception e) {
			throw new CodeGenerationException(e);
		}

		return gen;
	}

	/**
	 * 是否代理过的
	 * 
	 * @param type
	 * @return
	 */
	public static boolean isEnhanced(Class<?> type) {
		// Example: "Order$Proxy" and "Order$Proxy42" match, while "Order" and "Order$ProxyX" do
		// not.
		if (type != null && DravedorRecord.class.isAssignableFrom(type)
				&& type.getSimpleName().matches(String.format("^.+\\%s[0-9]*$", proxySuffix))) {
			return true;
		}
		return false;
	}

	/** 代理类缓存 */
	private static final Map<Class<? extends DravedorRecord>, Class<? extends DravedorRecord>> proxyClassCache = new ConcurrentHashMap<>();

	/**
	 * 加载增强类
	 * 
	 * @param recordClass 类名
	 * @return
	 */
	public static Class<?> loadEnhanceClass(Class<? extends DravedorRecord> recordClass) {
		// 先采用生成类的方式进行加载
		if (DravedorRecord.class.isAssignableFrom(recordClass) && debugMode) {
			// The debug path only applies to app-layer tables that have at least one plg-layer
			// field.
			GOT_Table tableEntity = GOTHelper.getTableEntity(recordClass);
			if ("app".equals(tableEntity.getCreatedLayer())
					&& tableEntity.getTableFields().stream().anyMatch(
							tableField -> "plg".equals(tableField.getCreatedLayer()))) {

				// If a proxy is passed in, the cached proxy of its entity class is reused only
				// when it exposes a public getter for every current plg field; otherwise control
				// falls through to regeneration.
				if (isEnhanced(recordClass)) {
					Class proxyClass = proxyClassCache.get(recordClass.getSuperclass());
					if (proxyClass != null) {
						boolean allMatch = tableEntity.getTableFields().stream()
								.filter(tableField -> "plg".equals(tableField.getCreatedLayer()))
								.map(tableField -> {
									// Repeats the name mangling from generateClass to predict the
									// generated getter names.
									String javaFieldName = tableField.getName();
									if (javaFieldName.contains(".")) {
										// 取最后一个 「.」 索引
										String namespace = javaFieldName.substring(0, javaFieldName.lastIndexOf("."));
										String simpleName = javaFieldName.substring(javaFieldName.lastIndexOf(".") + 1);

										// 层级名.表名，作为当前的命名空间
										javaFieldName = namespace.replace(".", "_") + "$" + simpleName;
									}
									return "get" + StringHelper.upperFirst(javaFieldName);
								}).allMatch(methodName -> {
									try {
										// getMethod finds public methods, including inherited
										// ones; any failure counts as a missing getter.
										proxyClass.getMethod(methodName);
										return true;
									} catch (NoSuchMethodException | SecurityException e) {
										return false;
									}
								});
						if (allMatch) {
							return proxyClass;
						}
					}
				}

				// The cache is keyed by the original entity class, so a hit returns the most
				// recently generated proxy.
				if (proxyClassCache.containsKey(recordClass)) {
					return proxyClassCache.get(recordClass);
				}

				// 提取原实体类；若已经是代理类，取父类
				Class tableClass = isEnhanced(recordClass) ? recordClass.getSuperclass() : recordClass;

				// The timestamp gives each regeneration a new class name, so it can be defined in
				// the same loader as earlier ones; the cache entry is then replaced with the
				// newest class.
				String enhanceClassName = tableClass.getName() + proxySuffix + System.currentTimeMillis();
				DravedorRecordEnhancer enhancer = new DravedorRecordEnhancer(tableClass, enhanceClassName);

				Class proxyClass = enhancer.createClass();
				proxyClassCache.put(tableClass, proxyClass);
				return proxyClass;
			}
		}

		// Outside the debug path, a class that is already a proxy is returned unchanged.
		if (isEnhanced(recordClass)) {
			return recordClass;
		}

		// Tries to load an existing class named Name$Proxy first and generates one under that
		// fixed name only on ClassNotFoundException; this result is not put into proxyClassCache.
		String enhanceClassName = recordClass.getName() + proxySuffix;
		try {
			return ClassUtils.loadClass(enhanceClassName);
		} catch (ClassNotFoundException e) {

			DravedorRecordEnhancer enhancer = new DravedorRecordEnhancer(recordClass, enhanceClassName);

			return enhancer.createClass();
		}
	}

	/**
	 * 当为代理类时，取父类，其它返回自身
	 * 
	 * @param enhanceRecordClass
	 * @return
	 */
	public static Class<?> getActualClass(Class<?> enhanceRecordClass) {
		// Only DravedorRecord subclasses whose simple name matches the proxy pattern are
		// unwrapped; null and any other class are returned as given.
		if (enhanceRecordClass != null && DravedorRecord.class.isAssignableFrom(enhanceRecordClass) && isEnhanced(enhanceRecordClass)) {
			return enhanceRecordClass.getSuperclass();
		}
		return enhanceRecordClass;
	}

	/**
	 * 直接创建字节数组，以供注入 ClassLoader
	 * 
	 * @return
	 * @throws Exception
	 */
	public byte[] createClassBytes() throws Exception {
		// 先采用字节数组的形式表示代理类
		return DefaultGeneratorStrategy.INSTANCE.generate(this);
	}
}
