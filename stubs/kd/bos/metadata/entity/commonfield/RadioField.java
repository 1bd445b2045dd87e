// Stand-in for a radio field of entity metadata.
package kd.bos.metadata.entity.commonfield;

import kd.bos.metadata.entity.EntityItem;

public class RadioField extends EntityItem<Object> {
}
