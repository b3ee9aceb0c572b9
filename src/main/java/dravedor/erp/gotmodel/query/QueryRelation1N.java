/*
 * Whether a joined table matches one or many rows of its parent.
 */
package dravedor.erp.gotmodel.query;

/**
 * 关联表与父表的对应关系
 */
public enum QueryRelation1N {
	OneToOne, OneToMany
}
