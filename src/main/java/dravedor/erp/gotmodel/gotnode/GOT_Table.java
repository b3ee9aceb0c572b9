/*
 * Models one table in the GOT metadata: its own settings plus the lists of fields, indexes and
 * field groups. It also holds inner field classes, one per DravedorDataType, and each of them
 * resolves a display or validation setting in three steps: its own value, then the entity named by
 * extends_refid (looked up in GOTManager through ObjectContainer), then a fixed default.
 * Cross-references are stored as id strings rather than object links. This covers filter fields,
 * index items, group items, the line-number filter and the default order index. They are resolved
 * on demand by linear scans in getTableField and getTableIndex of the enclosing table, so every
 * inner instance depends on the GOT_Table.this it was created under. Dotted names are turned into
 * database table and field names with one shared mapping.
 */
package dravedor.erp.gotmodel.gotnode;

import edu.emory.mathcs.backport.java.util.Collections;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.datatype.DravedorDataType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * 表实体。
 */
public class GOT_Table extends GOT_Entity {
    /**
     * 标签名称，只用于界面展示
     */
    protected String label;
    /**
     * 表类型
     */
    protected GOT_Property_TableType tableType;
    /**
     * 存储结构优化索引，填id字符串。
     */
    protected String clusterIndex_refid;
    /**
     * Select查询默认排序索引，填id字符串，没有就找名称为RecIdx的索引为排序索引。
     */
    protected String defaultOrderBy_refid;
    /**
     * Plain flag exposed by isTemporary; nothing else in this class reads it.
     */
    protected boolean temporary;
    /**
     * RecordCM类型。
     */
    protected GOT_Property_RecordCM recordCM;
    /**
     * 行号过滤字段id，默认没有引用字段。
     */
    protected String lineNumFilter_refid;
    /**
     * 表字段集合。
     */
    protected List<TableField> tableFields = new ArrayList<TableField>();
    /**
     * 表字段组合索引集合。
     */
    protected List<TableIndex> tableIndexes = new ArrayList<TableIndex>();
    /**
     * 表字段组集合。
     */
    protected List<TableFieldGroup> tableFieldGroups = new ArrayList<TableFieldGroup>();

    /**
     * String field, so getDravedorDataType returns TypeString. stringSize uses -1 to mean "take
     * the size from the extended GOT_DataTypeString".
     */
    public class TableFieldString extends TableFieldComplex {

        protected int stringSize;
        protected GOT_Property_Trim trim;
        protected GOT_Property_ChangeCase changeCase;
        /**
         * Id of another field of the same enclosing table; getFilterField resolves it.
         */
        protected String filterField_refid;
        protected String regular;
        protected boolean notNull;

        @Override
        public DravedorDataType getDravedorDataType() {
            return DravedorDataType.TypeString;
        }

        public int getStringSize() {
            // -1 is the "not set here" marker. The extended entity must then be a
            // GOT_DataTypeString, or the cast throws ClassCastException.
            if (this.stringSize == -1) {
                GOT_DataTypeString refDataTypeString = (GOT_DataTypeString) this.getExtendsEntity();
                if (refDataTypeString != null)
                    return refDataTypeString.getStringSize();
                // -1 is also returned when the field extends nothing, so callers must treat -1 as
                // "size unknown".
                return -1;
            }
            return stringSize;
        }

        public boolean isNotNull() {
            return notNull;
        }

        public GOT_Property_Trim getTrim() {
            return trim;
        }

        public GOT_Property_ChangeCase getChangeCase() {
            return changeCase;
        }

        public TableField getFilterField() {
            // A blank id yields null; an id with no matching field in this table also yields null
            // through getTableField.
            if (StringUtils.isBlank(this.filterField_refid)) {
                return null;
            }
            return GOT_Table.this.getTableField(this.filterField_refid);
        }

    }

    /**
     * Long field. Its showZero and thousandSeperator use GOT_Property_Boolean.Empty to mean
     * "inherit from the extended GOT_DataTypeLong".
     */
    public class TableFieldLong extends TableFieldComplex {
        protected String regular;
        protected boolean notNull;

        protected GOT_Property_Boolean showZero;
        protected GOT_Property_Boolean thousandSeperator;

        @Override
        public DravedorDataType getDravedorDataType() {
            return DravedorDataType.TypeLong;
        }

        public boolean getNotNull() {
            return notNull;
        }

        public boolean getShowZero() {
            // Only a non-Empty local value is used directly; Empty falls through to the extended
            // data type.
            if (this.showZero != GOT_Property_Boolean.Empty) {
                return this.showZero.parseBoolean();
            }
            // The cast assumes any extended entity is a GOT_DataTypeLong, otherwise
            // ClassCastException is thrown.
            GOT_DataTypeLong dataType = (GOT_DataTypeLong) this.getExtendsEntity();
            if (dataType != null)
                return dataType.getShowZero().parseBoolean();
            // Default when nothing is set and nothing is extended: zeros are shown.
            return true;
        }

        public boolean getThousandSeperator() {
            if (this.thousandSeperator != GOT_Property_Boolean.Empty) {
                return this.thousandSeperator.parseBoolean();
            }
            GOT_DataTypeLong dataType = (GOT_DataTypeLong) this.getExtendsEntity();
            if (dataType != null)
                return dataType.getThousandSeperator().parseBoolean();
            // Default when nothing is set and nothing is extended: no thousand separator.
            return false;
        }
    }

    public class TableFieldDecimal extends TableFieldComplex {
        /**
         * -1 here means "take the decimals from the extended GOT_DataTypeDecimal"; other values
         * are used as they are.
         */
        protected int numOfDecimals;
        /**
         * 值增加四舍五入处理，默认半入处理
         */
        protected GOT_Property_RoundOff roundOff;
        protected String regular;
        protected boolean notNull;

        protected GOT_Property_Boolean showZero;
        protected GOT_Property_Boolean thousandSeperator;
        protected int displayDecimals;
        protected String displayStyle;

        @Override
        public DravedorDataType getDravedorDataType() {
            return DravedorDataType.TypeDecimal;
        }

        public int getNumOfDecimals() {
            // Unlike the other fallbacks, a missing extended data type is an error here. It throws
            // ERPException naming the table, the field and the unresolved extends_refid.
            if (this.numOfDecimals == -1) {
                GOT_DataTypeDecimal dataType = (GOT_DataTypeDecimal) this.getExtendsEntity();
                if (dataType != null)
                    return dataType.getNumOfDecimals();
                else
                    throw new ERPException(ERPExceptionType.ERROR, String.format("%s表%s字段继承的DataType【id=%s】不存在", this.getTable().getName(), this.getName(), this.extends_refid));
            }
            return numOfDecimals;
        }

        /**
         * 优先本级，其次继承的GOT_DataTypeDecimal，默认四舍五入。
         */
        public GOT_Property_RoundOff getRoundOff() {
            // These getters use instanceof rather than a cast, so an extended entity of another
            // type falls to the default instead of throwing.
            if (this.roundOff != GOT_Property_RoundOff.Empty) {
                return this.roundOff;
            }
            GOT_Entity dataType = this.getExtendsEntity();
            if (dataType instanceof GOT_DataTypeDecimal) {
                return ((GOT_DataTypeDecimal) dataType).getRoundOff();
            }
            return GOT_Property_RoundOff.HalfUp;
        }

        public String getRegular() {
            // Only null means "not set": an empty local string is returned as is and still
            // overrides the data type. This differs from displayStyle, which also treats blank as
            // unset.
            if (this.regular != null) {
                return this.regular;
            }
            GOT_Entity dataType = this.getExtendsEntity();
            if (dataType instanceof GOT_DataTypeDecimal) {
                return ((GOT_DataTypeDecimal) dataType).getRegular();
            }
            return "";
        }

        public boolean getNotNull() {
            return notNull;
        }

        public boolean getShowZero() {
            if (this.showZero != GOT_Property_Boolean.Empty) {
                return this.showZero.parseBoolean();
            }
            GOT_Entity dataType = this.getExtendsEntity();
            if (dataType instanceof GOT_DataTypeDecimal) {
                return ((GOT_DataTypeDecimal) dataType).getShowZero().parseBoolean();
            }
            return true;
        }

        public boolean getThousandSeperator() {
            if (this.thousandSeperator != GOT_Property_Boolean.Empty) {
                return this.thousandSeperator.parseBoolean();
            }
            GOT_Entity dataType = this.getExtendsEntity();
            if (dataType instanceof GOT_DataTypeDecimal) {
                return ((GOT_DataTypeDecimal) dataType).getThousandSeperator().parseBoolean();
            }
            return false;
        }

        public int getDisplayDecimals() {
            // -1 marks "not set here"; when nothing decimal is extended, -1 is returned to the
            // caller as well.
            if (this.displayDecimals != -1) {
                return this.displayDecimals;
            }
            GOT_Entity dataType = this.getExtendsEntity();
            if (dataType instanceof GOT_DataTypeDecimal) {
                return ((GOT_DataTypeDecimal) dataType).getDisplayDecimals();
            }
            return -1;
        }

        public String getDisplayStyle() {
            // Blank or whitespace-only local styles count as unset and fall back to the data type,
            // then to "".
            if (StringUtils.isNotBlank(this.displayStyle)) {
                return this.displayStyle;
            }
            GOT_Entity dataType = this.getExtendsEntity();
            if (dataType instanceof GOT_DataTypeDecimal) {
                return ((GOT_DataTypeDecimal) dataType).getDisplayStyle();
            }
            return "";
        }
    }

    /**
     * Date field. regular and displayStyle follow the same local-then-inherited-then-"" order as
     * the decimal field. The inherited entity is cast, though, so it must be a GOT_DataTypeDate.
     */
    public class TableFieldDate extends TableFieldComplex {
        protected String regular;
        protected boolean notNull;
        protected String displayStyle;

        @Override
        public DravedorDataType getDravedorDataType() {
            return DravedorDataType.TypeDate;
        }

        public String getRegular() {
            // null alone means unset; an empty local pattern is kept.
            if (this.regular != null) {
                return this.regular;
            }
            GOT_DataTypeDate dataType = (GOT_DataTypeDate) this.getExtendsEntity();
            if (dataType != null) {
                return dataType.getRegular();
            }
            return "";
        }

        public boolean getNotNull() {
            return notNull;
        }

        public String getDisplayStyle() {
            if (StringUtils.isNotBlank(this.displayStyle)) {
                return this.displayStyle;
            }
            GOT_DataTypeDate dataType = (GOT_DataTypeDate) this.getExtendsEntity();
            if (dataType != null) {
                return dataType.getDisplayStyle();
            }
            return "";
        }
    }

    /**
     * Time field, with the same resolution rules as the date field but against GOT_DataTypeTime.
     */
    public class TableFieldTime extends TableFieldComplex {
        protected String regular;
        protected boolean notNull;
        protected String displayStyle;

        @Override
        public DravedorDataType getDravedorDataType() {
            return DravedorDataType.TypeTime;
        }

        public String getRegular() {
            if (this.regular != null) {
                return this.regular;
            }
            GOT_DataTypeTime dataType = (GOT_DataTypeTime) this.getExtendsEntity();
            if (dataType != null) {
                return dataType.getRegular();
            }
            return "";
        }

        public boolean getNotNull() {
            return notNull;
        }

        public String getDisplayStyle() {
            if (StringUtils.isNotBlank(this.displayStyle)) {
                return this.displayStyle;
            }
            GOT_DataTypeTime dataType = (GOT_DataTypeTime) this.getExtendsEntity();
            if (dataType != null) {
                return dataType.getDisplayStyle();
            }
            return "";
        }
    }

    /**
     * DateTime field, with the same resolution rules but against GOT_DataTypeDateTime.
     */
    public class TableFieldDateTime extends TableFieldComplex {
        protected String regular;
        protected boolean notNull;
        protected String displayStyle;

        @Override
        public DravedorDataType getDravedorDataType() {
            return DravedorDataType.TypeDateTime;
        }

        public String getRegular() {
            if (this.regular != null) {
                return this.regular;
            }
            GOT_DataTypeDateTime dataType = (GOT_DataTypeDateTime) this.getExtendsEntity();
            if (dataType != null) {
                return dataType.getRegular();
            }
            return "";
        }

        public boolean getNotNull() {
            return notNull;
        }

        public String getDisplayStyle() {
            if (StringUtils.isNotBlank(this.displayStyle)) {
                return this.displayStyle;
            }
            GOT_DataTypeDateTime dataType = (GOT_DataTypeDateTime) this.getExtendsEntity();
            if (dataType != null) {
                return dataType.getDisplayStyle();
            }
            return "";
        }
    }

    /**
     * Boolean field; its only own setting is the display style, inherited from GOT_DataTypeBoolean
     * when blank.
     */
    public class TableFieldBoolean extends TableFieldComplex {
        protected String displayStyle;

        @Override
        public DravedorDataType getDravedorDataType() {
            return DravedorDataType.TypeBoolean;
        }

        public String getDisplayStyle() {
            if (StringUtils.isNotBlank(this.displayStyle)) {
                return this.displayStyle;
            }
            GOT_DataTypeBoolean dataType = (GOT_DataTypeBoolean) this.getExtendsEntity();
            if (dataType != null) {
                return dataType.getDisplayStyle();
            }
            return "";
        }
    }

    /**
     * Enum field. It may extend a GOT_Enum directly or a GOT_DataTypeEnum that wraps one, and
     * every getter here handles both shapes.
     */
    public class TableFieldEnum extends TableFieldComplex {
        protected GOT_Property_EnumSource enumSource;
        protected String regular;
        protected String displayStyle;

        @Override
        public DravedorDataType getDravedorDataType() {
            return DravedorDataType.TypeEnum;
        }

        public GOT_Enum getEnumEntity() {
            // Without extends_refid there is no enum and null is returned. With extends_refid set,
            // any entity that is neither shape throws a WARN ERPException; that includes a null
            // lookup result, because null fails both instanceof checks.
            if (!this.hasExtends()) {
                return null;
            }
            GOT_Entity entity = this.getExtendsEntity();
            if (entity instanceof GOT_Enum) {
                return (GOT_Enum) entity;
            }
            if (entity instanceof GOT_DataTypeEnum) {
                return ((GOT_DataTypeEnum) entity).getEnumEntity();
            }
            throw new ERPException(ERPExceptionType.WARN, String.format("%s表%s字段继承错误", GOT_Table.this.getName(), this.getName()));
        }

        /**
         * Builds a fresh list on each call. A directly extended enum gives one map per item with
         * keys "label" and "value", where value is the decimal text of the int, so item value 3
         * becomes "3". A GOT_DataTypeEnum contributes its own provider entries, and anything else
         * gives an empty list.
         */
        public List<Map<String, String>> getDataProvider() {
            List<Map<String, String>> result = new ArrayList<Map<String, String>>();
            GOT_Entity entity = this.getExtendsEntity();
            if (entity instanceof GOT_Enum) {
                GOT_Enum enumEntity = (GOT_Enum) entity;
                List<GOT_Enum.GOT_EnumItem> enumItems = enumEntity.getEnumItems();
                for (GOT_Enum.GOT_EnumItem enumItem : enumItems) {
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("label", enumItem.getLabel());
                    map.put("value", Integer.toString(enumItem.getValue()));
                    result.add(map);
                }
            } else if (entity instanceof GOT_DataTypeEnum) {
                GOT_DataTypeEnum dataTypeEnum = (GOT_DataTypeEnum) entity;
                result.addAll(dataTypeEnum.getDataProvider());
            }
            return result;
        }

        public String getDisplayStyle() {
            if (StringUtils.isNotBlank(this.displayStyle)) {
                return this.displayStyle;
            }
            GOT_Entity entity = this.getExtendsEntity();
            // The data-type style is checked before the enum style; only when neither shape
            // matches is "" returned.
            if (entity instanceof GOT_DataTypeEnum) {
                return ((GOT_DataTypeEnum) entity).getDisplayStyle();
            } else if (entity instanceof GOT_Enum) {
                return ((GOT_Enum) entity).getDisplayStyle();
            }
            return "";
        }

    }

    /**
     * Clob and Blob extend TableField directly, not TableFieldComplex, so they carry no display
     * length, default value or allowEdit.
     */
    public class TableFieldClob extends TableField {
        @Override
        public DravedorDataType getDravedorDataType() {
            return DravedorDataType.TypeClob;
        }
    }

    public class TableFieldBlob extends TableField {
        @Override
        public DravedorDataType getDravedorDataType() {
            return DravedorDataType.TypeBlob;
        }
    }

    /**
     * Component field. Its array items come from the extended GOT_DataTypeComponent.
     */
    public class TableFieldComponent extends TableField {
        protected GOT_Property_AllowEdit allowEdit;
        protected String filterField_refid;

        @Override
        public DravedorDataType getDravedorDataType() {
            return DravedorDataType.TypeComponent;
        }

        public TableField getFilterField() {
            if (StringUtils.isBlank(this.filterField_refid)) {
                return null;
            }
            return GOT_Table.this.getTableField(this.filterField_refid);
        }

        public GOT_Property_AllowEdit getAllowEdit() {
            return allowEdit;
        }

        /**
         * 返回只读DataTypeArrayItem列表
         */
        public List<GOT_DataTypeComponent.DataTypeArrayItem> getDataTypeArrayItems() {
            // Any of these checks that fails throws a WARN ERPException carrying the table id and
            // the field id.
            if (this.getDravedorDataType() != DravedorDataType.TypeComponent) {
                throw new ERPException(ERPExceptionType.WARN, String.format("表%s字段%s不是维度类型，无法获取维度项列表", GOT_Table.this.getId(), this.getId()));
            }
            if (!this.hasExtends()) {
                throw new ERPException(ERPExceptionType.WARN, String.format("表%s字段%s没有继承维度DataType，无法获取维度项列表", GOT_Table.this.getId(), this.getId()));
            }
            GOT_Entity entity = this.getExtendsEntity();
            if (!(entity instanceof GOT_DataTypeComponent)) {
                throw new ERPException(ERPExceptionType.WARN, String.format("表%s字段%s没有继承维度DataType，无法获取维度项列表", GOT_Table.this.getId(), this.getId()));
            }
            // The component's item list is passed back through unmodifiableList so callers cannot
            // change it through this field.
            return Collections.unmodifiableList(((GOT_DataTypeComponent) entity).getArrayItems());
        }

        /**
         * 按名称返回单个DataTypeArrayItem
         */
        public GOT_DataTypeComponent.DataTypeArrayItem getDataTypeArrayItem(String arrayItemName) {
            // Linear scan with exact, case-sensitive name matching; the first match wins and null
            // means no item has that name. Exceptions from getDataTypeArrayItems propagate
            // unchanged.
            List<GOT_DataTypeComponent.DataTypeArrayItem> items = this.getDataTypeArrayItems();
            for (GOT_DataTypeComponent.DataTypeArrayItem item : items) {
                if (item.getName().equals(arrayItemName)) {
                    return item;
                }
            }
            return null;
        }
    }

    /**
     * Shared base for the value-typed fields, holding settings that Clob, Blob and Component
     * fields do not have.
     */
    public abstract class TableFieldComplex extends TableField {
        protected String helpText;
        protected int displayLength;
        protected String defaultValue;
        protected GOT_Property_AllowEdit allowEdit;

        public String getDefaultValue() {
            return defaultValue;
        }

        public GOT_Property_AllowEdit getAllowEdit() {
            return allowEdit;
        }

        /**
         * 优先本级，其次继承的DataType或枚举
         */
        public int getDisplayLength() {
            // -1 means "not set here". Lookup goes to a GOT_DataType, then to a GOT_Enum, and -1
            // is returned when neither is extended.
            if (this.displayLength != -1) {
                return this.displayLength;
            }
            GOT_Entity extendedEntity = this.getExtendsEntity();
            if (extendedEntity instanceof GOT_DataType) {
                return ((GOT_DataType) extendedEntity).getDisplayLength();
            } else if (extendedEntity instanceof GOT_Enum) {
                return ((GOT_Enum) extendedEntity).getDisplayLength();
            }
            return this.displayLength;
        }
    }

    /**
     * 字段
     */
    public abstract class TableField extends GOT_Inner {

        /**
         * 继承类型ID，返回字符串
         */
        protected String extends_refid;

        /**
         * 人工标签
         */
        protected String label;

        /**
         * 获得字段类型
         */
        public abstract DravedorDataType getDravedorDataType();

        /**
         * 判断是否继承
         */
        public boolean hasExtends() {
            // Whitespace-only ids count as no extension, matching the blank check in
            // getExtendsEntity.
            return StringUtils.isNotBlank(this.extends_refid);
        }

        /**
         * 获得继承的实体（DataType或枚举），未继承时返回null。
         */
        public GOT_Entity getExtendsEntity() {
            if (StringUtils.isBlank(this.extends_refid)) {
                return null;
            }
            // Each call looks the entity up again in the container-held GOTManager, so callers in
            // loops pay for the lookup every time.
            return ObjectContainer.getInstance(GOTManager.class).getEntity(this.extends_refid);
        }

        /**
         * 返回继承实体的Id
         */
        public String getExtendsEntityId() {
            return this.extends_refid;
        }

        /**
         * 如果标签没有内容，返回继承实体的标签，否则返回字段名称
         */
        public String getLabel() {
            // Fallback order is the local label, then the label of the extended data type or enum,
            // then the field name.
            if (StringUtils.isNotBlank(this.label)) {
                return this.label;
            }
            GOT_Entity extendsEntity = this.getExtendsEntity();
            if (extendsEntity instanceof GOT_DataType) {
                return ((GOT_DataType) extendsEntity).getLabel();
            } else if (extendsEntity instanceof GOT_Enum) {
                return ((GOT_Enum) extendsEntity).getLabel();
            }
            return this.getName();
        }

        /**
         * 获得表字段名称
         */
        public String getDBFieldName() {
            // Worked example: "A.B.C" gives folderFull "A.B" and entityName "C", which results in
            // "A_B$C". A name without a dot is returned unchanged.
            String name = this.getName();
            // 目录.目录.实体 => 目录_目录$实体
            if (name.contains(".")) {
                String folderFull = name.substring(0, name.lastIndexOf("."));
                String entityName = name.substring(name.lastIndexOf(".") + 1);
                String dbEntityName = folderFull.replace(".", "_") + "$" + entityName;
                return dbEntityName;
            }
            return name;
        }

        /**
         * 返回上级父表
         */
        public GOT_Table getTable() {
            // Gives the enclosing instance, which is the table these field references are resolved
            // against.
            return GOT_Table.this;
        }

    }

    /**
     * Composite index of this table; whether it is unique and the list of its component items are
     * held here.
     */
    public class TableIndex extends GOT_Inner {
        protected boolean unique;
        protected List<TableIndexItem> items = new ArrayList<TableIndexItem>();

        /**
         * Nested two levels deep, so GOT_Table.this still refers to the outer table, not to the
         * index.
         */
        public class TableIndexItem extends GOT_Inner {
            /**
             * Field id resolved by getRefTableField; null comes back if no field of the table has
             * it.
             */
            protected String field_refid;
            protected String arrayItem;
            protected GOT_Property_SortOrder sortOrder;

            /**
             * 索引组成字段
             */
            public TableField getRefTableField() {
                return GOT_Table.this.getTableField(this.field_refid);
            }

            public GOT_Property_SortOrder getSortOrder() {
                return sortOrder;
            }

            /**
             * 数组维度项Group.A1
             */
            public String getArrayItem() {
                return arrayItem;
            }

        }

        /**
         * 索引字段集合，不可修改。
         */
        public List<TableIndexItem> getIndexItems() {
            // Read-only view, so index items can only be changed inside this package's own code.
            return Collections.unmodifiableList(this.items);
        }

        public boolean isUnique() {
            return unique;
        }

    }

    /**
     * 表字段组合，自由运用
     */
    public class TableFieldGroup extends GOT_Inner {
        protected String label;
        protected List<TableFieldGroupItem> items = new ArrayList<TableFieldGroupItem>();

        public List<TableFieldGroupItem> getTableFieldGroupItems() {
            // Unlike the other collection getters, this returns the group's own list rather than
            // an unmodifiable view.
            return items;
        }
    }

    public class TableFieldGroupItem extends GOT_Inner {
        protected String field_refid;

        public TableField getRefTableField() {
            // Same id-based lookup as index items, giving null for an unknown id.
            return GOT_Table.this.getTableField(this.field_refid);
        }
    }

    public GOT_Property_TableType getTableType() {
        return tableType;
    }

    public boolean isTemporary() {
        return temporary;
    }

    /**
     * 行号过滤字段
     */
    public TableField getLineNumFilterField() {
        // A blank id means no filter field; an id that matches no field also gives null.
        if (StringUtils.isNotBlank(this.lineNumFilter_refid)) {
            return this.getTableField(lineNumFilter_refid);
        }
        return null;
    }

    public GOT_Property_RecordCM getRecordCM() {
        return recordCM;
    }

    @Override
    public String getLabel() {
        // Whitespace-only labels are treated as missing and the table name is shown instead.
        if (StringUtils.isBlank(this.label)) {
            return this.getName();
        }
        return this.label;
    }

    /**
     * 如果未设置默认排序索引，返回名称为RecIdx的索引
     */
    public TableIndex getDefaultOrderBy() {
        // With no configured id, the first index named exactly "RecIdx" is used. With an id
        // configured there is no RecIdx fallback, even when that id matches no index.
        if (StringUtils.isBlank(this.defaultOrderBy_refid)) {
            for(TableIndex _tableIndex : tableIndexes) {
                if ("RecIdx".equals(_tableIndex.getName())) return _tableIndex;
            }
            return null;
        } else {
            return this.getTableIndex(this.defaultOrderBy_refid);
        }
    }

    /**
     * 表自有字段集合
     */
    public List<TableField> getTableFields() {
        // The field list is returned through unmodifiableList, so it is read-only for callers.
        return Collections.unmodifiableList(this.tableFields);
    }

    public TableField getTableField(String fieldId) {
        // Linear scan by id where the first match wins; null is returned for no match, including a
        // null fieldId, since equals(null) is false.
        for(TableField _x : this.tableFields) {
            if (_x.getId().equals(fieldId)) {
                return _x;
            }
        }
        return null;
    }

    public TableField getTableFieldByName(String fieldName) {
        // Same scan by exact name. If two fields shared a name, only the earlier one would be
        // found.
        for(TableField _x : this.tableFields) {
            if (_x.getName().equals(fieldName)) {
                return _x;
            }
        }
        return null;
    }

    public TableIndex getTableIndex(String tableIndexId) {
        // Index lookup by id, the same first-match-or-null scan used for fields.
        for(TableIndex _x : this.tableIndexes) {
            if (_x.getId().equals(tableIndexId)) {
                return _x;
            }
        }
        return null;
    }

    public TableIndex getTableIndexByName(String tableIndexName) {
        // Index lookup by exact name; getDefaultOrderBy does its own RecIdx name scan instead of
        // calling this.
        for(TableIndex _x : this.tableIndexes) {
            if (_x.getName().equals(tableIndexName)) {
                return _x;
            }
        }
        return null;
    }
    
    public List<TableIndex> getTableIndexes() {
        return Collections.unmodifiableList(this.tableIndexes);
    }

    public List<TableFieldGroup> getTableFieldGroups() {
        return Collections.unmodifiableList(this.tableFieldGroups);
    }

    public TableFieldGroup getAutoLookupFieldGroup() {
        // Returns the first group named exactly "AutoLookup", or null when there is none.
        for (TableFieldGroup tableFieldGroup : this.tableFieldGroups) {
            String tableFieldGroupName = tableFieldGroup.getName();
            if (tableFieldGroupName.equals("AutoLookup")) {
                return tableFieldGroup;
            }
        }
        return null;
    }

    /**
     * 获得当前表为主表的GOT_DataType
     */
    public List<GOT_DataTypeString> getDataTypesForMainTable() {
        List<GOT_DataTypeString> mainTableDataTypes = new ArrayList<GOT_DataTypeString>();
        // Scans every GOT_DataType known to GOTManager on each call. It keeps only string types
        // whose main table has this table's id, so the cost grows with the number of data types.
        Collection<GOT_DataType> dataTypes = ObjectContainer.getInstance(GOTManager.class).getEntitys(GOT_DataType.class);
        for(GOT_DataType dataType : dataTypes) {
            if (!(dataType instanceof GOT_DataTypeString)) continue;
            GOT_DataTypeString dataTypeString = (GOT_DataTypeString)dataType;
            if (dataTypeString.hasMainTable()) {
                //获取dataTypeString主表引用
                GOT_Table mainTable = dataTypeString.getRefTable();

                //如果主表是当前Table，增加进入mainTableDataTypes
                if (mainTable.getId().equals(this.id)) {
                    mainTableDataTypes.add(dataTypeString);
                }

            }
        }
        return mainTableDataTypes;
    }

    /**
     * 获取当前表的SysActive字段
     *
     * 要求字段名为SysActive、类型为Boolean、继承为20000015
     */
    public TableFieldBoolean getSysActiveField() {
        // All of the checks must pass: the name is exactly SysActive, the field is a
        // TableFieldBoolean, it extends something, and the extended entity's id equals the literal
        // "20000015". Any failed check gives null.
        TableField sysActiveTableField = this.getTableFieldByName("SysActive");
        if (sysActiveTableField != null) {
            if (sysActiveTableField instanceof TableFieldBoolean) {
                if (sysActiveTableField.hasExtends()) {
                    if (sysActiveTableField.getExtendsEntity().getId().equals("20000015")) {
                        return (TableFieldBoolean) sysActiveTableField;
                    }
                }
            }
        }
        return null;
    }

    /**
     * 获得数据库表名称
     */
    public String getDBTableName() {
        // The same dotted-name mapping as TableField.getDBFieldName. For example, "X.Y" becomes
        // "X$Y" and "P.Q.R" becomes "P_Q$R".
        String name = this.getName();
        // 目录.目录.实体 => 目录_目录$实体
        if (name.contains(".")) {
            String folderFull = name.substring(0, name.lastIndexOf("."));
            String entityName = name.substring(name.lastIndexOf(".") + 1);
            String dbEntityName = folderFull.replace(".", "_") + "$" + entityName;
            return dbEntityName;
        }
        return name;
    }

    @Override
    public EntityType getEntityType() {
        // Identifies this node as a table to code that branches on EntityType.
        return EntityType.Table;
    }
}
