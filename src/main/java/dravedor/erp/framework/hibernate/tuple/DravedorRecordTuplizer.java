/*
 * Hibernate tuplizer for table records. It creates entities through DravedorRecordInstantiator and
 * adjusts each loaded record after Hibernate has populated it.
 */
package dravedor.erp.framework.hibernate.tuple;

import dravedor.erp.framework.util.ReflectUtils;
import dravedor.erp.gotmodel.table.DravedorRecord;

import org.hibernate.engine.SessionImplementor;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.tuple.Instantiator;
import org.hibernate.tuple.entity.EntityMetamodel;
import org.hibernate.tuple.entity.PojoEntityTuplizer;

/**
 * 表记录的Tuplizer：记录通过DravedorRecordInstantiator按层创建
 */
public class DravedorRecordTuplizer extends PojoEntityTuplizer {

	public DravedorRecordTuplizer(EntityMetamodel entityMetamodel, PersistentClass mappedEntity) {
		super(entityMetamodel, mappedEntity);
	}

	@Override
	protected Instantiator buildInstantiator(PersistentClass persistentClass) {
		// Replaces the default POJO instantiator, so every record this tuplizer builds goes
		// through DravedorRecordInstantiator.
		return new DravedorRecordInstantiator(persistentClass);
	}

	/** 加载的记录填充完成后打开字段格式化 */
	@Override
	public void afterInitialize(Object entity, boolean lazyPropertiesAreUnfetched, SessionImplementor session) {
		super.afterInitialize(entity, lazyPropertiesAreUnfetched, session);
		// Called by reflection on DravedorRecord after the parent has filled the properties, so it
		// runs on a populated record.
		ReflectUtils.invokeMethod(DravedorRecord.class, "doOpenFieldFormat", null, entity, null);
	}
}
