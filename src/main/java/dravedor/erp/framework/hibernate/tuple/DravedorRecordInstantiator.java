/*
 * Hibernate instantiator that obtains mapped record entities from the layered object container,
 * then reflectively invokes a record-level method on each new instance before returning it.
 */
package dravedor.erp.framework.hibernate.tuple;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.util.ReflectUtils;
import dravedor.erp.gotmodel.table.DravedorRecord;

import org.hibernate.mapping.PersistentClass;
import org.hibernate.tuple.PojoInstantiator;

class DravedorRecordInstantiator extends PojoInstantiator{
	private Class<? extends DravedorRecord> recordClass;
	DravedorRecordInstantiator(PersistentClass persistentClass){
		super(persistentClass, null);
		// The mapped class is cast to a record subtype so instantiate can request that exact type
		// from the container.
		this.recordClass = (Class<? extends DravedorRecord>) persistentClass.getMappedClass();
	}
	
	@Override
	public Object instantiate() {
		DravedorRecord record = ObjectContainer.newLayeredInstance(recordClass);
		ReflectUtils.invokeMethod(DravedorRecord.class, "doCloseFieldFormat", null, record, null);
		return record;
	}
}
