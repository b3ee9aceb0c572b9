/*
 * Declares an implementation of FileUpLoadManager with no members of its own.
 */
package dravedor.erp.framework.tools.io;

public class FileUpLoadManagerImpl implements FileUpLoadManager {
}
