/*
 * Declares an implementation of ClientLoggingService with no members of its own.
 */
package dravedor.erp.framework.services;

public class ClientLoggingServiceImpl implements ClientLoggingService {
}
