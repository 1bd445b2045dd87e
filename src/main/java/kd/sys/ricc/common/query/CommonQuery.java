/*
 * Loads the rows of an entity that match a serialized filter and turns each into a selected row
 * carrying its primary key, number and name.
 */
package kd.sys.ricc.common.query;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sys.ricc.common.util.StringUtils;

/**
 * 公共查询
 */
public class CommonQuery {

    /**
     * 查询实体中符合过滤条件（序列化的QFilter）的全部数据，作为勾选行返回
     */
    public static ListSelectedRowCollection getAllSelectData(String entityNumber, String filters) {
        // A blank filter string passes a null filter array instead of being parsed.
        QFilter[] qFilters = StringUtils.isBlank(filters) ? null : QFilter.fromSerializedString(filters).toArray();
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        // Only id, number and name are loaded, which is enough to fill the row fields set below.
        for (DynamicObject data : BusinessDataServiceHelper.load(entityNumber, "id,number,name", qFilters)) {
            ListSelectedRow row = new ListSelectedRow(data.getPkValue());
            row.setNumber(data.getString("number"));
            row.setName(data.getString("name"));
            rows.add(row);
        }
        return rows;
    }
}
