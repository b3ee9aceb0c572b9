package dravedor.erp.framework.hibernate.tuple;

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
		return new DravedorRecordInstantiator(persistentClass);
	}
}
