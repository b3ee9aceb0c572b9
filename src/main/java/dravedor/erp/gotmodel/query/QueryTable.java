/*
 * Models one table node of a query tree together with that table's select fields, aggregations,
 * where conditions, group-by, having and order-by items, plus the relation items that tie it to
 * its parent. Joined tables hang below it in queryJoins, created by joinQueryTable. Each joined
 * table keeps only a QueryParentProperty snapshot of its parent, so findRelationParent needs the
 * root to walk down the tree. Where items take their and/or connector and opening bracket from
 * pending state that is set beforehand and consumed by createWhereItem, while closing brackets go
 * onto the last item already added, so the calls must come in the order of the condition text.
 * copy rebuilds the whole subtree with fresh lists and fresh parent snapshots.
 */
package dravedor.erp.gotmodel.query;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.tools.StringHelper;
import dravedor.erp.gotmodel.core.GOTHelper;
import dravedor.erp.gotmodel.datatype.DravedorComponent;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_DataTypeComponent;
import dravedor.erp.gotmodel.gotnode.GOT_Entity;
import dravedor.erp.gotmodel.gotnode.GOT_Table;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.springframework.util.ReflectionUtils;

public class QueryTable implements Serializable{
	private static final long serialVersionUID = 1L;

	/**
	 * Id of the GOT_Table entity this node reads; every item created here is stamped with it.
	 */
	public String tableId;
	
	public String tableName;// 数据库真实表名
	public String aliasName;// 查询别名
	
	public List<QueryField> queryFields = new ArrayList<QueryField>();// 字段信息
	
	public ArrayList<QueryAggregationItem> queryAggregation = new ArrayList<QueryAggregationItem>();// 聚合查询
	public ArrayList<QueryWhereItem> queryWhere = new ArrayList<QueryWhereItem>();// 查询条件
	public ArrayList<QueryGroupByItem> queryGroupBy = new ArrayList<QueryGroupByItem>();// 分组信息
	/**
	 * Kept private behind a setter that turns null into an empty list, so copyWithParent and
	 * createHavingItem use it without null checks.
	 */
	private List<QueryHavingItem> queryHaving = new ArrayList<QueryHavingItem>();// 分组过滤条件
	public ArrayList<QueryOrderByItem> queryOrderBy = new ArrayList<QueryOrderByItem>();// 排序信息
	/**
	 * Child tables joined to this one; each child's parentProperty is built from this node, and
	 * the find*JoinedQueryTable methods search only this level.
	 */
	public ArrayList<QueryTable> queryJoins = new ArrayList<QueryTable>();// 表关联项
	public ArrayList<QueryRelationItem> queryRelations = new ArrayList<QueryRelationItem>();// 和父表的关联信息
	
	public QueryRelationJoinMode relationJoinMode;// 关联方式
	public QueryRelation1N relation1N;// 关联关系
	
	/**
	 * Connector for the next where item only; createWhereItem copies it and resets it to And.
	 */
	private QueryWhereAndOr pendingAndOr = QueryWhereAndOr.And;
	/**
	 * Opening brackets for the next where item, advanced by addWhereItem_LeftBracket and reset to
	 * None once an item takes them.
	 */
	private QueryWhereLeftBracket pendingLeftBracket = QueryWhereLeftBracket.None;
	
	public boolean output;//是否输出，可在查询时设置
	public boolean isTempTable;//是否是临时表，冗余字段
	public QueryTableStatus status;//对象状态，冗余字段
	
	/**
	 * Null on a root table; on joined tables it holds the tableId, tableName and aliasName that
	 * findParentInTree matches against.
	 */
	public QueryParentProperty parentProperty;//父qt属性
	
	public QueryTable() {
	}
	
	/**
	 * Resolves the table by name through GOTManager and builds a child with output false, status
	 * Open and a fresh alias. It appends the child to queryJoins and returns it so the caller can
	 * add relation items and conditions to it.
	 */
	public QueryTable joinQueryTable(String tableName,
			QueryRelation1N relation1N, QueryRelationJoinMode joinMode) {
		GOTManager gotManager = ObjectContainer.getInstance(GOTManager.class);
		GOT_Table tableEntity = gotManager.getEntityByName(GOT_Table.class,
				tableName);
		
		QueryTable qt = new QueryTable();
		qt.tableId=tableEntity.getId();
		qt.tableName=tableEntity.getName();
		// A random alias lets the same table be joined more than once without the joins clashing
		// in lookups by alias.
		qt.aliasName=generateAliasName();
		qt.output=false;
		qt.parentProperty = new QueryParentProperty(this);
		qt.relation1N=relation1N;
		qt.relationJoinMode=joinMode;
		qt.status=QueryTableStatus.Open;
		this.queryJoins.add(qt);
		
		return qt;
	}
	
	/**
	 * Only direct children in InnerJoin mode are searched; a blank alias gives null at once.
	 */
	public QueryTable findInnerJoinedQueryTable(String aliasName) {
		if (StringUtils.isBlank(aliasName)||queryJoins == null)
			return null;
		
		for (QueryTable qt : queryJoins) {
			if (qt.relationJoinMode == QueryRelationJoinMode.InnerJoin) {
				if (aliasName.equals(qt.aliasName)) {
					return qt;
				}
			}
		}
		return null;
	}
	
	/**
	 * Same search as findInnerJoinedQueryTable, but over LeftJoin children.
	 */
	public QueryTable findLeftJoinedQueryTable(String aliasName) {
		if (StringUtils.isBlank(aliasName)||queryJoins == null)
			return null;
		
		for (QueryTable qt : queryJoins) {
			if (qt.relationJoinMode == QueryRelationJoinMode.LeftJoin) {
				if (aliasName.equals(qt.aliasName)) {
					return qt;
				}
			}
		}
		return null;
	}
	
	/**
	 * A child keeps no reference to its parent, only its identity fields, so the parent is found
	 * by searching down from the given root; a root table returns null.
	 */
	public QueryTable findRelationParent(QueryTable rootQueryTable) {
		if (this.parentProperty==null)
			return null;
		return findParentInTree(rootQueryTable);
	}
	
	// 在以qt为根的关联树中深度优先查找与parentProperty匹配的表
	private QueryTable findParentInTree(QueryTable qt) {
		// All three identity fields must match; since aliases from generateAliasName carry a
		// random UUID, two joins of the same table are told apart by alias.
		if(this.parentProperty.tableId.equals(qt.tableId)&&this.parentProperty.tableName.equals(qt.tableName)&&this.parentProperty.aliasName.equals(qt.aliasName))
			return qt;
		if(qt.queryJoins==null)
			return null;
		
		QueryTable result = null;
		// Depth-first and pre-order, so the first match wins: this node before its children, and
		// earlier joins before later ones.
		for(QueryTable child : qt.queryJoins) {
			result = findParentInTree(child);
			if (result != null)
				return result;
		}
		return null;
	}
	
	/**
	 * "t_" plus a 36-character UUID with hyphens turned to underscores gives a 38-character alias
	 * of letters, digits and underscores.
	 */
	private String generateAliasName() {
		return "t_" + UUID.randomUUID().toString().replace('-', '_');
	}
	
	/**
	 * Reuses an item with the same field pair, so repeated calls add no duplicate relation.
	 */
	public QueryRelationItem findOrCreateRelationItem(String fieldName,String relatedFieldName){
		QueryRelationItem item = this.findRelationItem(fieldName,relatedFieldName);
		if(item!=null){
			return item;
		}else{
			item = this.createRelationItem(fieldName,relatedFieldName);
			return item;
		}
	}
	
	public QueryRelationItem findRelationItem(String fieldName,String relatedFieldName){
		if(queryRelations==null){
			return null;
		}
		
		for(QueryRelationItem item : queryRelations){
			// Objects.equals lets a null field name match a null one.
			if(Objects.equals(fieldName, item.fieldName) && Objects.equals(relatedFieldName, item.relatedFieldName)){
				return item;
			}
		}
		return null;
	}
	
	/**
	 * Always appends a new item; relatedTableId is read from parentProperty, so this needs a table
	 * that has one, such as those from joinQueryTable.
	 */
	public QueryRelationItem createRelationItem(String fieldName,String relatedFieldName){
		if(queryRelations==null){
			queryRelations = new ArrayList<QueryRelationItem>();
		}
		
		QueryRelationItem item = new QueryRelationItem();
		item.tableId=this.tableId;
		
		item.fieldName=fieldName;
		item.relatedTableId=this.parentProperty.tableId;
		item.relatedFieldName=relatedFieldName;
		item.init();
		queryRelations.add(item);
		return item;
	}
	
	/**
	 * Deep-copies this node and its subtree: every item list is copied element by element, and
	 * each joined child is copied with the new node as its parent so its parentProperty describes
	 * the copy. Pending connector and bracket are not carried over; the copy starts with And and
	 * None.
	 */
	private QueryTable copyWithParent(QueryTable parent) {
		QueryTable queryTable = new QueryTable();
		queryTable.tableId=this.tableId;
		queryTable.tableName=this.tableName;
		queryTable.aliasName=this.aliasName;
		queryTable.output=this.output;
		queryTable.relationJoinMode=this.relationJoinMode;
		queryTable.relation1N=this.relation1N;
		// With no parent the copy is a detached root, even when this node is a joined table.
		if(parent==null){
			queryTable.parentProperty=null;
		}else{
			queryTable.parentProperty=new QueryParentProperty(parent);
		}
		queryTable.status=this.status;
		
		// A null list here leaves the copy with its constructor's empty list.
		if (this.queryFields != null) {
			queryTable.queryFields = new ArrayList<QueryField>();
			for (QueryField obj : this.queryFields) {
				queryTable.queryFields.add(obj.copy());
			}
		}

		// No null check is needed because setQueryHaving never stores null.
		for (QueryHavingItem obj : this.queryHaving) {
			queryTable.queryHaving.add(obj.copy());
		}

		if (this.queryRelations != null) {
			queryTable.queryRelations = new ArrayList<QueryRelationItem>();
			for (QueryRelationItem obj : this.queryRelations) {
				queryTable.queryRelations.add(obj.copy());
			}
		}

		if (this.queryOrderBy != null) {
			queryTable.queryOrderBy = new ArrayList<QueryOrderByItem>();
			for (QueryOrderByItem obj : this.queryOrderBy) {
				queryTable.queryOrderBy.add(obj.copy());
			}
		}

		if (this.queryWhere != null) {
			queryTable.queryWhere = new ArrayList<QueryWhereItem>();
			for (QueryWhereItem obj : this.queryWhere) {
				queryTable.queryWhere.add(obj.copy());
			}
		}

		if (this.queryGroupBy != null) {
			queryTable.queryGroupBy = new ArrayList<QueryGroupByItem>();
			for (QueryGroupByItem obj : this.queryGroupBy) {
				queryTable.queryGroupBy.add(obj.copy());
			}
		}

		if (this.queryAggregation != null) {
			queryTable.queryAggregation = new ArrayList<QueryAggregationItem>();
			for (QueryAggregationItem obj : this.queryAggregation) {
				queryTable.queryAggregation.add(obj.copy());
			}
		}

		// Joins are copied last, after the identity fields above are set, so whatever
		// QueryParentProperty reads from the new parent is already in place.
		if (this.queryJoins != null) {
			queryTable.queryJoins = new ArrayList<QueryTable>();
			for (QueryTable joinQueryTable : this.queryJoins) {
				queryTable.queryJoins.add(joinQueryTable
						.copyWithParent(queryTable));
			}
		}

		return queryTable;
	}
	/**
	 * Copies the whole subtree, with this node becoming a root without parentProperty.
	 */
	public QueryTable copy() {
		return this.copyWithParent(null);
	}
	 
	public List<QueryHavingItem> getQueryHaving() {
		return queryHaving;
	}
	
	/**
	 * A non-null list is stored as given, not copied, so later changes the caller makes to it show
	 * here.
	 */
	public void setQueryHaving(List<QueryHavingItem> queryHavingItems) {
		queryHaving = (queryHavingItems == null) ? new ArrayList<QueryHavingItem>() : queryHavingItems;
	}

	/**
	 * Items are keyed by aggregation type and field name together.
	 */
	public QueryAggregationItem findOrCreateAggregationItem(QueryAggregationType aggregationType,String fieldName){
		QueryAggregationItem item =  this.findAggregationItem(aggregationType,fieldName);
		if(item!=null){
			return item;
		}else{
			item =  this.createAggregationItem(aggregationType,fieldName);
			return item;
		}
	}
	
	public QueryAggregationItem findAggregationItem(QueryAggregationType aggregationType,String fieldName){
		if(queryAggregation==null) return null;
		
		for(QueryAggregationItem item : queryAggregation){
			// fieldName must be non-null here, unlike in findRelationItem.
			if(fieldName.equals(item.fieldName)){
				if(aggregationType==item.aggregationType){
					return item;
				}
			}
		}
		return null;
	}
	
	public QueryAggregationItem createAggregationItem(QueryAggregationType aggregationType,String fieldName){
		if(queryAggregation==null){
			queryAggregation = new ArrayList<QueryAggregationItem>();
		}

		QueryAggregationItem item =  new QueryAggregationItem();
		item.tableId = this.tableId;
		item.fieldName = fieldName;
		// The alias joins the lowerFirst form of the table alias, the type name and the field name
		// with dots turned to underscores; field price.value with type name N gives that alias
		// followed by _Aggregate_N_price_value.
		item.aliasName= String.format("%s_Aggregate_%s_%s",StringHelper.lowerFirst(this.aliasName),aggregationType.name(),fieldName.replace(".", "_"));
		item.aggregationType = aggregationType;
		item.init();
		queryAggregation.add(item);
		return item;
	}
	
	public void removeQueryAggregations() {
		queryAggregation.clear();
	}
	
	/**
	 * Matches by field name only, returning the first item whatever its status or tag.
	 */
	public QueryWhereItem findWhereItem(String fieldName){
		if(queryWhere==null){
			return null;
		}
		
		for(QueryWhereItem item : queryWhere){
			if(fieldName.equals(item.fieldName)){
				return item;
			}
		}
		return null;
	}
	
	/**
	 * tag must be non-null; items from the tagless create methods have tag "", so an empty tag
	 * finds them.
	 */
	public QueryWhereItem findWhereItem(String fieldName,String tag){
		if(queryWhere==null){
			return null;
		}
		
		for(QueryWhereItem item : queryWhere){
			if(fieldName.equals(item.fieldName) && tag.equals(item.tag)){
				return item;
			}
		}
		return null;
	}
	
	public QueryWhereItem findWhereItem(String fieldName,QueryWhereStatus status){
		if(queryWhere==null){
			return null;
		}
		
		for(QueryWhereItem item : queryWhere){
			if(fieldName.equals(item.fieldName) && status.equals(item.status)){
				return item;
			}
		}
		return null;
	}
	
	public QueryWhereItem findWhereItem(String fieldName,QueryWhereStatus status,String tag){
		if(queryWhere==null){
			return null;
		}
		
		for(QueryWhereItem item : queryWhere){
			if(fieldName.equals(item.fieldName) && status.equals(item.status) && tag.equals(item.tag)){
				return item;
			}
		}
		return null;
	}
	
	public QueryWhereItem findOrCreateWhereItem(String fieldName,QueryWhereStatus status,String tag){
		QueryWhereItem item = findWhereItem(fieldName,status,tag);
		if(item!=null){
			return item;
		}
		else{
			item = this.createWhereItem(fieldName,status,tag);
			return item;
		}
	}
	
	public QueryWhereItem findOrCreateWhereItem(String fieldName,QueryWhereStatus status){
		QueryWhereItem item = findWhereItem(fieldName,status);
		if(item!=null){
			return item;
		}
		else{
			item = this.createWhereItem(fieldName,status);
			return item;
		}
	}
	
	/**
	 * Because the lookup ignores status and tag, an existing item of any status is returned
	 * instead of a new Open one.
	 */
	public QueryWhereItem findOrCreateWhereItem(String fieldName){
		QueryWhereItem item = findWhereItem(fieldName);
		if(item!=null){
			return item;
		}
		else{
			item = this.createWhereItem(fieldName);
			return item;
		}
	}

	public QueryWhereItem findOrCreateWhereItem(String fieldName,String tag){
		QueryWhereItem item = findWhereItem(fieldName,tag);
		if(item!=null){
			return item;
		}
		else{
			item = this.createWhereItem(fieldName,tag);
			return item;
		}
	}
	
	/**
	 * 增加维度组件查询条件项
	 * @param tableField 数据表维度字段
	 * @param value 字段值
	 */
	public void findOrCreateWhereItem(GOT_Table.TableFieldComponent tableField, DravedorComponent value) {
		// A null status means existing items are matched by name alone.
		findOrCreateWhereItem(tableField, value, null);
	}

	/**
	 * 增加维度组件查询条件项
	 * @param tableField 数据表维度字段
	 * @param value 字段值
	 * @param status 条件状态，为空时不限定
	 */
	public void findOrCreateWhereItem(GOT_Table.TableFieldComponent tableField, DravedorComponent value, QueryWhereStatus status) {
		Objects.requireNonNull(tableField,"字段不允许为空");
		Objects.requireNonNull(value,"条件值不允许为空");
		//检验维度类型
		String entityId = GOTHelper.getEntityId(value.getClass());
		GOT_Entity extendsEntity = tableField.getExtendsEntity();
		// The value's class must map to the same entity the field extends; otherwise no conditions
		// are added and an ERPException is thrown.
		if (!extendsEntity.getId().equals(entityId)) {
			throw new ERPException(ERPExceptionType.ERROR,String.format("字段继承的维度DataType【%s】与值对象类【%s】不匹配",extendsEntity.getName(),value.getClass()));
		}
		List<GOT_DataTypeComponent.DataTypeArrayItem> arrayItems = tableField.getDataTypeArrayItems();
		// One condition per array item: for field Dept and item Code the getter getCode is
		// invoked, and its result goes to the where item named Dept_Code.
		for (GOT_DataTypeComponent.DataTypeArrayItem arrayItem : arrayItems) {
			try {
				Method getMethod = ReflectionUtils.findMethod(value.getClass(), "get"+arrayItem.getName());
				if (getMethod==null) {
					throw new NoSuchMethodException(String.format("维度类【%s】不存在维度项【%s】对应get方法",value.getClass(),arrayItem.getName()));
				}
				//值对象当前维度项的值
				Object itemValue = getMethod.invoke(value);
				QueryWhereItem whereItem = null;
				// Only the first newly created item takes any pending connector or left bracket;
				// later ones created in this loop get And and None, because createWhereItem resets
				// the pending state.
				if (status!=null) {
					whereItem = findOrCreateWhereItem(String.format("%s_%s",tableField.getName(),arrayItem.getName()), status);
				} else {
					whereItem = findOrCreateWhereItem(String.format("%s_%s",tableField.getName(),arrayItem.getName()));
				}
				// An existing item's value is overwritten, so calling this again with a new value
				// updates the conditions instead of adding more.
				whereItem.setValue(itemValue);
			} catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
				// Any reflective failure, a missing getter included, is rethrown as an
				// ERPException naming the entity and the item.
				throw new ERPException(ERPExceptionType.ERROR,String.format("DataType【%s】维度对象不存在维度项【%s】对应的get方法",tableField.getExtendsEntity().getName(),arrayItem.getName()));
			}
		}
	}
	
	public QueryWhereItem createWhereItem(String fieldName){
		return createWhereItem(fieldName,QueryWhereStatus.Open);
	}

	public QueryWhereItem createWhereItem(String fieldName,String tag){
		QueryWhereItem qwi = createWhereItem(fieldName,QueryWhereStatus.Open);
		qwi.tag=tag;
		return qwi;
	}
	
	public QueryWhereItem createWhereItem(String fieldName,QueryWhereStatus status,String tag){
		QueryWhereItem qwi = createWhereItem(fieldName,status);
		qwi.tag=tag;
		return qwi;
	}
	
	/**
	 * Every other create and findOrCreate where method ends here.
	 */
	public QueryWhereItem createWhereItem(String fieldName,QueryWhereStatus status){
		if(queryWhere==null){
			queryWhere = new ArrayList<QueryWhereItem>();
		}
		
		QueryWhereItem whereItem = new QueryWhereItem();
		whereItem.tableId = this.tableId;
		whereItem.fieldName = fieldName;
		// value and tag are set after init(), so they end up as empty strings whatever init()
		// leaves.
		whereItem.init();
		whereItem.setValue("");
		whereItem.tag="";
		whereItem.status = status;
		
		// 使用之前设置的连接方式和左括号，用后复位
		whereItem.andOr = this.pendingAndOr;
		// For example, addWhereItem_Or() followed by createWhereItem("a") and createWhereItem("b")
		// gives a the connector Or and b the default And.
		this.pendingAndOr = QueryWhereAndOr.And;

		whereItem.leftBracket = this.pendingLeftBracket;
		this.pendingLeftBracket = QueryWhereLeftBracket.None;

		// Closing brackets are never set at creation; addWhereItem_RightBracket adds them to the
		// last item afterwards.
		whereItem.rightBracket = QueryWhereRightBracket.None;
		
		queryWhere.add(whereItem);
		return whereItem;
	}
	
	/**
	 * A null item is ignored; removal uses the list's equals lookup.
	 */
	public void removeWhereItem(QueryWhereItem  whereItem) {
		if (whereItem == null)
			return;

		queryWhere.remove(whereItem);
	}

	/**
	 * Clearing the conditions leaves any pending connector or bracket in place.
	 */
	public void removeWhereItems() {
		queryWhere.clear();
	}


	/**
	 * Affects only the next created where item.
	 */
	public void addWhereItem_And() {
		pendingAndOr = QueryWhereAndOr.And;
	}

	public void addWhereItem_Or() {
		pendingAndOr = QueryWhereAndOr.Or;
	}

	/**
	 * Call this before creating the item the bracket opens; each call advances the pending value
	 * one step with next(), with the null branch starting at Bracket1.
	 */
	public void addWhereItem_LeftBracket() {
		if (pendingLeftBracket == null)
			pendingLeftBracket = QueryWhereLeftBracket.Bracket1;
		else
			pendingLeftBracket = pendingLeftBracket.next();
	}
	/**
	 * Applies to the last where item already added, so call it after the item that closes the
	 * group; an empty list makes it a no-op. A new item's rightBracket is None, so the first call
	 * advances it from None.
	 */
	public void addWhereItem_RightBracket() {
		if (queryWhere == null || queryWhere.size() == 0)
			return;
		QueryWhereItem queryWhereItem = queryWhere.get(queryWhere.size() -1);
		if (queryWhereItem.rightBracket== null)
			queryWhereItem.rightBracket = QueryWhereRightBracket.Bracket1;
		else
			queryWhereItem.rightBracket = queryWhereItem.rightBracket.next();
	}

	public QueryGroupByItem findOrCreateGroupByItem(String fieldName){
		QueryGroupByItem item = findGroupByItem(fieldName);
		if(item!=null){
			return item;
		}
		else{
			item = this.createGroupByItem(fieldName);
			return item;
		}
	}
	
	public QueryGroupByItem findGroupByItem(String fieldName){
		if(queryGroupBy==null){
			return null;
		}
		
		for(QueryGroupByItem item : queryGroupBy){
			if(fieldName.equals(item.fieldName)){
				return item;
			}
		}
		return null;
	}
	
	public QueryGroupByItem createGroupByItem(String fieldName){
		if(queryGroupBy==null){
			queryGroupBy = new ArrayList<QueryGroupByItem>();
		}
		
		QueryGroupByItem item = new QueryGroupByItem();
		item.tableId = this.tableId;
		item.fieldName = fieldName;
		// A dotted name such as Dept.Code becomes lowerFirst of each of its first two segments
		// joined by $, and segments past the second are dropped; without a dot the alias is
		// lowerFirst of the whole name.
		if (fieldName.indexOf(".")!=-1) {
			String[] componentFieldNames = fieldName.split("[.]");
			item.aliasName = StringHelper.lowerFirst(componentFieldNames[0])+"$"+StringHelper.lowerFirst(componentFieldNames[1]);
		} else {
			item.aliasName = StringHelper.lowerFirst(fieldName);
		}
		item.init();
		queryGroupBy.add(item);
		return item;
	}
	
	public void removeGroupByItem(QueryGroupByItem  groupByItem) {
		if (groupByItem == null)
			return;
		
		queryGroupBy.remove(groupByItem);
	}

	public void removeGroupByItems() {
		queryGroupBy.clear();
	}
	
	/**
	 * No lookup is done first, so the same type and field can be added twice.
	 */
	public QueryHavingItem createHavingItem(QueryAggregationType aggregationType, String fieldName) {
		QueryHavingItem havingItem = new QueryHavingItem();
		havingItem.tableId = this.tableId;
		havingItem.fieldName = fieldName;
		havingItem.setAggregationType(aggregationType);
		havingItem.init();
		queryHaving.add(havingItem); 
		return havingItem;
	}

	/**
	 * Keyed by field name only, like the group-by lookup.
	 */
	public QueryOrderByItem findOrCreateOrderByItem(String fieldName){
		QueryOrderByItem item = findOrderByItem(fieldName);
		if(item!=null){
			return item;
		}
		else{
			item = this.createOrderByItem(fieldName);
			return item;
		}
	}
	
	public QueryOrderByItem findOrderByItem(String fieldName){
		if(queryOrderBy==null){
			return null;
		}
		
		for(QueryOrderByItem item : queryOrderBy){
			if(fieldName.equals(item.fieldName)){
				return item;
			}
		}
		return null;
	}
	
	public QueryOrderByItem createOrderByItem(String fieldName){
		if(queryOrderBy==null){
			queryOrderBy = new ArrayList<QueryOrderByItem>();
		}
		
		QueryOrderByItem item = new QueryOrderByItem();
		item.tableId = this.tableId;
		item.fieldName = fieldName;
		item.init();
		queryOrderBy.add(item);
		return item;
	}

	public void removeOrderByItem(QueryOrderByItem  orderByItem) {
		if (orderByItem == null)
			return;

		queryOrderBy.remove(orderByItem);
	}

	public void removeOrderByItems() {
		queryOrderBy.clear();
	}
}
