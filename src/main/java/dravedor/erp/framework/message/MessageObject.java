package dravedor.erp.framework.message;

/**
 * 远程命令中传递的消息对象
 */
public class MessageObject {
}
