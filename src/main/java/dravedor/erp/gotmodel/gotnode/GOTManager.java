/*
 * Builds an in-memory registry of model entities by reading XML files with dom4j, mapping them
 * onto Java objects through reflection, and then answers lookups by id, name and type. loadModel
 * walks a folder, and readEntity turns each file into an object tree through newNode, fill,
 * addChild and convert. addEntity then indexes the result in two maps that must stay in step.
 * Loading and clear are synchronized, but lookups read the maps without locking. An entity with an
 * existing id replaces the earlier one, so the order of loadModel calls decides which layer wins.
 */
package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.gotmodel.core.EntityType;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * GOT模型实体管理：读取各层、各解决方案model文件夹中的实体文件，按id、名称、类型查找实体。<br/>
 * 实体文件一个文件一个实体：根元素为实体类简单名称，属性为同名字段，子元素为同名内部类的项。
 * 高层中id相同的实体替换低层的实体。
 */
public class GOTManager {

	/**
	 * Primary index by id. LinkedHashMap keeps first-insertion order, and a replaced id keeps its
	 * original position.
	 */
	private final Map<String, GOT_Entity> entities = new LinkedHashMap<String, GOT_Entity>();

	/**
	 * Secondary index by name. One name may hold several entities of different types, and a list
	 * stays in the map even after it is emptied.
	 */
	private final Map<String, List<GOT_Entity>> entitiesByName = new HashMap<String, List<GOT_Entity>>();

	private final Set<String> solutionNames = new HashSet<String>();

	/**
	 * Reflection cache shared by all manager instances; ConcurrentHashMap allows it to be filled
	 * from concurrent loads.
	 */
	private static final Map<Class<?>, List<Field>> FIELDS = new ConcurrentHashMap<Class<?>, List<Field>>();

	public GOT_Entity getEntity(String entityId) {
		return entityId == null ? null : entities.get(entityId);
	}

	/**
	 * Returns null both for an unknown id and for an entity of another kind; getForm and getClass
	 * follow the same rule.
	 */
	public GOT_Table getTable(String tableId) {
		GOT_Entity entity = getEntity(tableId);
		return entity instanceof GOT_Table ? (GOT_Table) entity : null;
	}

	public GOT_Form getForm(String formId) {
		GOT_Entity entity = getEntity(formId);
		return entity instanceof GOT_Form ? (GOT_Form) entity : null;
	}

	public GOT_Class getClass(String classId) {
		GOT_Entity entity = getEntity(classId);
		return entity instanceof GOT_Class ? (GOT_Class) entity : null;
	}

	/**
	 * Returns the first entity under the name that is an instance of entityClass, in list order. A
	 * replacing entity is appended at the end of that list. Subclasses match, so passing
	 * GOT_DataType finds any concrete data type.
	 */
	@SuppressWarnings("unchecked")
	public <T extends GOT_Entity> T getEntityByName(Class<T> entityClass, String entityName) {
		for (GOT_Entity entity : entitiesByName.getOrDefault(entityName, Collections.<GOT_Entity>emptyList())) {
			if (entityClass.isInstance(entity)) {
				return (T) entity;
			}
		}
		return null;
	}

	/**
	 * Same search as above, but the entity must report exactly the given EntityType.
	 */
	public GOT_Entity getEntityByName(EntityType entityType, String entityName) {
		for (GOT_Entity entity : entitiesByName.getOrDefault(entityName, Collections.<GOT_Entity>emptyList())) {
			if (entity.getEntityType() == entityType) {
				return entity;
			}
		}
		return null;
	}

	/**
	 * Scans all entities in id-map order on every call and returns a new list.
	 */
	public <T extends GOT_Entity> List<T> getEntitys(Class<T> entityClass) {
		return entities.values().stream().filter(entityClass::isInstance).map(entityClass::cast).collect(Collectors.toList());
	}

	public List<GOT_Entity> getEntitys(EntityType entityType) {
		return entities.values().stream().filter(entity -> entity.getEntityType() == entityType).collect(Collectors.toList());
	}

	/** 是否已加载的解决方案(插件、扩展)名称 */
	public boolean isSolutionName(String name) {
		return solutionNames.contains(name);
	}

	public int getEntityCount() {
		return entities.size();
	}

	/**
	 * Empties the three instance indexes; the static reflection cache is kept because it depends
	 * only on classes.
	 */
	public synchronized void clear() {
		entities.clear();
		entitiesByName.clear();
		solutionNames.clear();
	}

	/**
	 * 读取model文件夹(含子文件夹)中的全部实体文件
	 *
	 * @param modelDir 模型文件夹，不存在时忽略
	 * @param layerName 所在层，实体未写明createdLayer、modifiedLayer时取此层
	 * @param solutionName 所属解决方案、插件或扩展名称，层本身的模型为null
	 */
	public synchronized void loadModel(File modelDir, String layerName, String solutionName) {
		// The name is recorded even when the folder is missing, so isSolutionName covers every
		// requested solution.
		if (solutionName != null) {
			solutionNames.add(solutionName);
		}
		if (!modelDir.isDirectory()) {
			return;
		}
		List<Path> files;
		try (Stream<Path> paths = Files.walk(modelDir.toPath())) {
			// Keeps only .xml files at any depth. Sorting by full path fixes the load order, so
			// when two files share an id, the later path replaces the earlier one.
			files = paths.filter(path -> path.toString().endsWith(".xml")).sorted().collect(Collectors.toList());
		} catch (IOException e) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("读取模型文件夹%s错误", modelDir), e);
		}
		// A bad file aborts the rest of the walk; entities from earlier files stay registered.
		for (Path file : files) {
			addEntity(readEntity(file.toFile(), layerName));
		}
	}

	private void addEntity(GOT_Entity entity) {
		// Both values are required because they are the keys of the two indexes.
		if (StringUtils.isBlank(entity.getId()) || StringUtils.isBlank(entity.getName())) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("%s实体缺少id或name：%s", entity.getEntityType(), entity.getId()));
		}
		GOT_Entity old = entities.put(entity.getId(), entity);
		// Removes the replaced entity from its old name list first; otherwise getEntityByName
		// could still return the stale object.
		if (old != null) {
			entitiesByName.get(old.getName()).remove(old);
		}
		entitiesByName.computeIfAbsent(entity.getName(), name -> new ArrayList<GOT_Entity>()).add(entity);
	}

	/** 读取一个实体文件 */
	GOT_Entity readEntity(File file, String layerName) {
		try {
			Element root = new SAXReader().read(file).getRootElement();
			Class<?> entityClass;
			try {
				// The root element name is a simple class name in this package; for example, root
				// GOT_Enum resolves to dravedor.erp.gotmodel.gotnode.GOT_Enum.
				entityClass = Class.forName(GOT_Entity.class.getPackage().getName() + "." + root.getName());
			} catch (ClassNotFoundException e) {
				entityClass = null;
			}
			// Rejects names that resolve to non-entities or to abstract bases such as
			// GOT_DataType, which cannot be instantiated.
			if (entityClass == null || !GOT_Entity.class.isAssignableFrom(entityClass) || Modifier.isAbstract(entityClass.getModifiers())) {
				throw new ERPException(ERPExceptionType.ERROR, String.format("根元素%s不是GOT实体类型", root.getName()));
			}
			// Entities are top-level classes, so an empty outer stack is enough to construct them.
			GOT_Entity entity = (GOT_Entity) newNode(entityClass, new ArrayDeque<Object>());
			fill(entity, root, new ArrayDeque<Object>(), entity, layerName);
			return entity;
		} catch (ERPException e) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("模型文件%s错误：%s", file, e.getMessage()), e);
		} catch (Exception e) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("模型文件%s读取错误", file), e);
		}
	}

	/**
	 * Recursively copies one element into node: attributes go to same-named fields, and child
	 * elements become new inner objects attached by addChild. outers holds the chain of enclosing
	 * nodes with the innermost on top.
	 */
	private void fill(Object node, Element element, Deque<Object> outers, GOT_Entity entity, String layerName) throws Exception {
		for (Attribute attribute : element.attributes()) {
			Field field = findField(node.getClass(), attribute.getName());
			// Attributes without a matching settable field are ignored without error.
			if (field != null) {
				field.set(node, convert(field, attribute.getValue()));
			}
		}
		// Runs after the attributes so explicit layer values win. The root is filled before its
		// children, so each inner item can fall back to the entity's already resolved layers.
		if (node instanceof GOT_Entity) {
			entity.createdLayer = StringUtils.defaultIfBlank(entity.createdLayer, layerName);
			entity.modifiedLayer = StringUtils.defaultIfBlank(entity.modifiedLayer, layerName);
		} else if (node instanceof GOT_Inner) {
			GOT_Inner inner = (GOT_Inner) node;
			inner.createdLayer = StringUtils.defaultIfBlank(inner.createdLayer, entity.createdLayer);
			inner.modifiedLayer = StringUtils.defaultIfBlank(inner.modifiedLayer, entity.modifiedLayer);
		}
		// Pushed before the children are visited so their constructors can find this node; popped
		// afterwards so the stack depth matches the element depth.
		outers.push(node);
		for (Element childElement : element.elements()) {
			Class<?> childClass = findInnerClass(node.getClass(), childElement.getName());
			if (childClass == null) {
				throw new ERPException(ERPExceptionType.ERROR, String.format("%s中无法识别的元素%s", element.getName(), childElement.getName()));
			}
			Object child = newNode(childClass, outers);
			fill(child, childElement, outers, entity, layerName);
			// The child is attached only after it is completely filled.
			addChild(node, child);
		}
		outers.pop();
	}

	/** 创建实体或内部项，整数字段默认-1，有Empty值的枚举字段默认Empty */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private Object newNode(Class<?> nodeClass, Deque<Object> outers) throws Exception {
		// Takes the first declared constructor. For a non-static inner class, that constructor's
		// first parameter is the enclosing instance, which is supplied from outers.
		Constructor<?> constructor = nodeClass.getDeclaredConstructors()[0];
		constructor.setAccessible(true);
		Object node;
		if (constructor.getParameterCount() == 0) {
			node = constructor.newInstance();
		} else {
			// The deque iterates from the top, so the nearest enclosing node of the needed type is
			// used; for example, a GOT_EnumItem gets its GOT_Enum. If nothing matches, null is
			// passed.
			Class<?> outerClass = constructor.getParameterTypes()[0];
			Object outer = outers.stream().filter(outerClass::isInstance).findFirst().orElse(null);
			node = constructor.newInstance(outer);
		}
		// Defaults are set before fill, so any attribute in the file overrides them. The value -1
		// marks unset, which getters such as getStringSize test for. int and long initializers are
		// overwritten here, while List fields keep their declared empty lists.
		for (Field field : fields(nodeClass)) {
			Class<?> type = field.getType();
			if (type == int.class) {
				field.setInt(node, -1);
			} else if (type == long.class) {
				field.setLong(node, -1L);
			} else if (type.isEnum()) {
				// Enum fields whose type lacks an Empty constant stay null.
				for (Object constant : type.getEnumConstants()) {
					if ("Empty".equals(((Enum) constant).name())) {
						field.set(node, constant);
					}
				}
			}
		}
		return node;
	}

	/**
	 * Puts child into the first field that accepts it, with subclass fields checked first. A List
	 * whose declared element class fits the child gets it appended; otherwise a compatible
	 * single-valued field is set. Object-typed fields are skipped. A second DataTypeRelation child
	 * replaces the first one.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void addChild(Object node, Object child) throws Exception {
		for (Field field : fields(node.getClass())) {
			// The list field must be initialized in its declaration, because it is read here and
			// appended to.
			if (List.class.isAssignableFrom(field.getType()) && field.getGenericType() instanceof ParameterizedType) {
				Object itemType = ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
				if (itemType instanceof Class && ((Class<?>) itemType).isInstance(child)) {
					((List) field.get(node)).add(child);
					return;
				}
			} else if (field.getType() != Object.class && field.getType().isInstance(child)) {
				field.set(node, child);
				return;
			}
		}
		throw new ERPException(ERPExceptionType.ERROR, String.format("%s不能包含%s", node.getClass().getSimpleName(), child.getClass().getSimpleName()));
	}

	/**
	 * Strings are kept verbatim, while numbers and booleans are trimmed first and enums must match
	 * a constant name exactly. For example, " 12 " becomes 12, while "abc" for an int gives the
	 * invalid-value error because NumberFormatException is an IllegalArgumentException. Boolean
	 * parsing never fails: anything other than "true" in any case gives false. Types such as List
	 * cannot be set from text.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object convert(Field field, String value) {
		Class<?> type = field.getType();
		try {
			if (type == String.class) {
				return value;
			} else if (type == int.class || type == Integer.class) {
				return Integer.valueOf(value.trim());
			} else if (type == long.class || type == Long.class) {
				return Long.valueOf(value.trim());
			} else if (type == boolean.class || type == Boolean.class) {
				return Boolean.valueOf(value.trim());
			} else if (type.isEnum()) {
				return Enum.valueOf((Class<Enum>) type, value.trim());
			}
		} catch (IllegalArgumentException e) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("属性%s的值%s无效", field.getName(), value));
		}
		throw new ERPException(ERPExceptionType.ERROR, String.format("属性%s不能由文本设置", field.getName()));
	}

	/** 当前类、父类及外部类中声明的同名内部类 */
	private static Class<?> findInnerClass(Class<?> nodeClass, String simpleName) {
		// The outer loop climbs enclosing classes and the inner loop climbs each one's
		// superclasses. The first non-abstract match wins, so a class declared nearer the node
		// hides one further out.
		for (Class<?> scope = nodeClass; scope != null; scope = scope.getEnclosingClass()) {
			for (Class<?> type = scope; type != null; type = type.getSuperclass()) {
				for (Class<?> inner : type.getDeclaredClasses()) {
					if (inner.getSimpleName().equals(simpleName) && !Modifier.isAbstract(inner.getModifiers())) {
						return inner;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Linear search of the cached list; since subclass fields come first, a subclass field hides a
	 * same-named superclass field.
	 */
	private static Field findField(Class<?> nodeClass, String name) {
		for (Field field : fields(nodeClass)) {
			if (field.getName().equals(name)) {
				return field;
			}
		}
		return null;
	}

	/** 类及父类中可由模型设置的字段，子类字段在前(每个类只反射一次) */
	private static List<Field> fields(Class<?> nodeClass) {
		return FIELDS.computeIfAbsent(nodeClass, GOTManager::settableFields);
	}

	/**
	 * Skips static, final and synthetic fields, so constants and the hidden enclosing-instance
	 * reference are never written from attributes. setAccessible lets protected fields be set.
	 */
	private static List<Field> settableFields(Class<?> nodeClass) {
		List<Field> result = new ArrayList<Field>();
		for (Class<?> type = nodeClass; type != null && type != Object.class; type = type.getSuperclass()) {
			for (Field field : type.getDeclaredFields()) {
				if (!field.isSynthetic() && !Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
					field.setAccessible(true);
					result.add(field);
				}
			}
		}
		return result;
	}
}
