/*
 * Base for application events: an optional source, left null by the no-arg constructor, and the
 * creation time in milliseconds.
 */
package dravedor.erp.framework.event;

/**
 * 应用事件基类
 */
public abstract class ApplicationEvent {

	private final Object source;

	private final long timestamp = System.currentTimeMillis();

	public ApplicationEvent() {
		this(null);
	}

	public ApplicationEvent(Object source) {
		this.source = source;
	}

	public Object getSource() {
		return source;
	}

	public long getTimestamp() {
		return timestamp;
	}
}
