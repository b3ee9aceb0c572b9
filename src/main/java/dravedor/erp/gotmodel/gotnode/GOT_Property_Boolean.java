/*
 * Tri-state flag that the loader defaults to Empty; parseBoolean treats Empty the same as False.
 */
package dravedor.erp.gotmodel.gotnode;

/**
 * 三态布尔属性，Empty表示未设置(取继承值)。
 */
public enum GOT_Property_Boolean {
	Empty, True, False;

	public boolean parseBoolean() {
		return this == True;
	}
}
