package dravedor.erp.gotmodel.cls;

/**
 * Class实体类的基类。<br/>
 * 实体类为"&lt;应用名或dravedor.erp&gt;.layers.&lt;层名&gt;.classes.&lt;实体名&gt;"，提供静态newInstance()
 * (经ObjectContainer.newLayeredInstance创建分层实例)及静态util()(@Util方法所用实例)
 */
public abstract class DravedorClass {
}
