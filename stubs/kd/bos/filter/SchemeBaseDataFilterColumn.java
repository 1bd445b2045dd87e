// Stand-in for a base-data column of the platform's filter scheme: a filter column with the entity its field belongs to.
package kd.bos.filter;

import kd.bos.entity.MainEntityType;

public class SchemeBaseDataFilterColumn extends FilterColumn {
    private MainEntityType entityType;

    public void setEntityType(MainEntityType entityType) {
        this.entityType = entityType;
    }
}
