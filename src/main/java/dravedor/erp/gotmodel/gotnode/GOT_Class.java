/*
 * Concrete entity for business classes that only reports its entity type.
 */
package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.gotmodel.core.EntityType;

/**
 * Class实体(业务类)。
 */
public class GOT_Class extends GOT_Entity {

	@Override
	public EntityType getEntityType() {
		return EntityType.Class;
	}
}
