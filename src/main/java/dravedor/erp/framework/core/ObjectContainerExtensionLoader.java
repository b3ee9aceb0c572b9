/*
 * Finds extension configuration files named after ObjectContainer under a META-INF subdirectory of
 * a class loader's classpath, instantiates the configured implementation classes and registers
 * each instance. The three public loaders differ only in class loader and subdirectory. Each goes
 * through loadExtensions, which takes the merged interface-to-implementation entries from
 * readExtensionMap and passes every instance to registerInstance. Load and instantiation failures
 * are logged for each implementation and do not stop the remaining entries.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.data.DataAreaListener;
import dravedor.erp.framework.data.DataAreaListenerManager;
import dravedor.erp.framework.event.ApplicationEventHelper;
import dravedor.erp.framework.event.ApplicationListener;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.gotmodel.gotnode.GOTManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class ObjectContainerExtensionLoader {
  private static Logger log = Logger.getLogger(ObjectContainerExtensionLoader.class);

  /**
   * 加载ERP开放框架级的ObjectContainer扩展
   */
  public static void loadFrameworkExtensions() {
    // The leading slash is stripped in readExtensionMap, so this reads
    // META-INF/dravedor/framework/ followed by the ObjectContainer class name.
    loadExtensions(FrameworkManager.class.getClassLoader(), "/dravedor/framework");
  }

  /**
   * 加载ERP容器级的ObjectContainer扩展
   */
  public static void loadERPContainerExtensions() {
    loadExtensions(FrameworkManager.class.getClassLoader(), "/dravedor/container");
  }

  /**
   * Uses the same mechanism, but resolves configuration and classes through the class loader of
   * GOTManager.
   */
  public static void loadGOTModelExtensions() {
    loadExtensions(GOTManager.class.getClassLoader(), "/dravedor/gotmodel");
  }

  /**
   * 读取META-INF/{relativePath}/下以ObjectContainer类名命名的扩展配置，实例化实现类并按接口注册<br/>
   * 配置格式为：接口类名(多个用逗号隔开)=实现类名(多个用逗号隔开)
   * @param classLoader 读取配置并加载类的类加载器
   * @param relativePath META-INF相对路径
   */
  private static void loadExtensions(ClassLoader classLoader, String relativePath) {
    Map<String, String> objectMap = readExtensionMap(ObjectContainer.class, classLoader, relativePath);
    for (Map.Entry<String, String> entry : objectMap.entrySet()) {
      String[] instanceClassArray = entry.getValue().split(",");
      if (instanceClassArray != null) {
        for (String instanceClass : instanceClassArray) {
          try {
            // One instance is created per implementation class and shared by every interface in
            // the key; I1,I2=Impl registers the same Impl object under I1 and under I2.
            Class<?> instanceType = classLoader.loadClass(instanceClass.trim());
            Object instance = instanceType.newInstance();
            String[] interfaces = entry.getKey().split(",");
            for (String interfaceName : interfaces) {
              if (StringUtils.isNotBlank(interfaceName)) {
                Class<?> interfaceClass = classLoader.loadClass(interfaceName.trim());
                registerInstance(interfaceClass, instance);
              }
            }
          } catch (ClassNotFoundException e) {
            // If a later interface in the key fails to load, the interfaces already registered for
            // this implementation stay registered and the rest of the key is skipped.
            log.warn("ObjectContainer扩展对象注册错误，接口类或实现类不存在", e);
          } catch (InstantiationException | IllegalAccessException e) {
            log.warn("ObjectContainer扩展对象注册错误，实现类实例化异常", e);
          }
        }
      }
    }
  }

  /**
   * Interfaces are matched by Class identity. On a type mismatch the two manager-backed listeners
   * log a warning, while a mismatch under ApplicationListener is dropped silently.
   */
  private static void registerInstance(Class interfaceClass, Object instance) {
    checkInterface(interfaceClass);
    if (interfaceClass == DataAreaListener.class) {
      if (instance instanceof DataAreaListener) {
        ObjectContainer.getInstance(DataAreaListenerManager.class).addListener((DataAreaListener) instance);
      } else {
        log.warn(String.format("无效的DataAreaListener实现：%s", instance.getClass().getName()));
      }
    } else if (interfaceClass == ServerListener.class) {
      if (instance instanceof ServerListener) {
        ObjectContainer.getInstance(ServerListenerManager.class).addListener((ServerListener) instance);
      } else {
        log.warn(String.format("无效的ServerListener实现：%s", instance.getClass().getName()));
      }
    } else if (interfaceClass == ApplicationListener.class) {
      if (instance instanceof ApplicationListener) {
        ApplicationEventHelper.addApplicationListener((ApplicationListener) instance);
      }
    } else {
      ObjectContainer.registerInstance(interfaceClass, instance);
    }
  }

  private static Map<String, String> readExtensionMap(Class<?> interfaceClass, ClassLoader classLoader, String relativePath) {
    Map<String, String> extensions = new LinkedHashMap<String, String>();
    try {
      if (StringUtils.isBlank(relativePath)) {
        throw new ERPException("META-INFO relativePath不允许为空");
      }
      // A path such as \dravedor\framework\ becomes dravedor/framework; only one leading and one
      // trailing slash are removed.
      relativePath = relativePath.replace("\\", "/");
      if (relativePath.startsWith("/")) {
        relativePath = relativePath.substring(1);
      }
      if (relativePath.endsWith("/")) {
        relativePath = relativePath.substring(0, relativePath.length() - 1);
      }
      // getResources returns every matching file on the classpath, so several jars can contribute
      // to the same map.
      Enumeration<URL> resources = classLoader.getResources(String.format("META-INF/%s/%s", relativePath, interfaceClass.getName()));
      while (resources.hasMoreElements()) {
        URL url = resources.nextElement();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream(), "UTF-8"))) {
          String line = null;
          while ((line = reader.readLine()) != null) {
            if (StringUtils.isBlank(line)) continue;

            if (!line.trim().startsWith("#") && line.contains("=")) {
              // Only the text before the first '=' and between the first and second '=' is used. A
              // line like I= yields a one-element array and throws, and the catch below then
              // abandons the rest of that file but keeps the entries already read.
              String[] configurationLine = line.split("=");
              String value = configurationLine[1].trim();
              // Repeated keys accumulate, in one file or across files: I=A followed later by I=B
              // yields I=A,B, and the LinkedHashMap keeps first-seen key order for registration.
              if (extensions.containsKey(configurationLine[0].trim())) {
                value = extensions.get(configurationLine[0].trim()) + "," + configurationLine[1].trim();
              }
              extensions.put(configurationLine[0].trim(), value);
            }
          }
        } catch (Exception e) {
          log.warn(String.format("服务接口扩展解析错误：%s", url.toString()), e);
        }
      }
      return extensions;
    } catch (IOException e) {
      throw new ERPException(String.format("加载服务接口%s扩展错误", interfaceClass.getName()), e);
    }
  }

  private static void checkInterface(Class<?> interfaceClass) {
    // 目前不做任何校验
  }
}
