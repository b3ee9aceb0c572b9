package dravedor.erp.framework.tools.io;

/**
 * 文件上传管理
 */
public interface FileUpLoadManager {
}
