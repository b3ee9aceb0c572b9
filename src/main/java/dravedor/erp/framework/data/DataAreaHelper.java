/*
 * Resolves the data area the current thread works in and fetches per-area objects for it. The
 * lookup checks three places in turn: a thread-local value, then the user session held in the HTTP
 * session, then the configured default.
 */
package dravedor.erp.framework.data;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.ThreadConstants;
import dravedor.erp.framework.core.ThreadLocalManager;
import dravedor.erp.framework.security.UserSession;

import org.apache.commons.lang3.StringUtils;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

/**
 * 当前数据区：线程变量 > HTTP会话中用户会话的数据区 > 默认数据区
 */
public class DataAreaHelper {

	/** 线程变量及用户会话属性中保存数据区名称的键 */
	public static final String DATA_AREA_KEY = "Dravedor_ERP_Data_Area";

	/**
	 * A blank value at any step falls through to the next one. Outside a Spring request there are
	 * no request attributes, so the session step is skipped.
	 */
	public static String getCurrentDataArea() {
		String dataArea = (String) ThreadLocalManager.getProperty(DATA_AREA_KEY);
		if (StringUtils.isNotBlank(dataArea)) {
			return dataArea;
		}
		RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
		if (attributes != null) {
			Object userSession = attributes.getAttribute(ThreadConstants.USER_SESSION, RequestAttributes.SCOPE_SESSION);
			if (userSession instanceof UserSession) {
				dataArea = ((UserSession) userSession).getProperty(DATA_AREA_KEY);
				if (StringUtils.isNotBlank(dataArea)) {
					return dataArea;
				}
			}
		}
		// Still null if DataAreaManager.initDataAreas has not yet run.
		return ObjectContainer.getInstance(DataAreaManager.class).getDefaultDataArea();
	}

	/** 设置当前线程的数据区，null时清除 */
	public static void setCurrentDataArea(String dataArea) {
		if (dataArea == null) {
			ThreadLocalManager.removeProperty(DATA_AREA_KEY);
		} else {
			ThreadLocalManager.setProperty(DATA_AREA_KEY, dataArea);
		}
	}

	/** 当前数据区的对象 */
	public static <T> T getInstance(Class<T> type) {
		// Throws an ERPException when the resolved area has not been opened.
		return DataAreaObjectContainer.getCurrentDataAreaInstance(type);
	}
}
