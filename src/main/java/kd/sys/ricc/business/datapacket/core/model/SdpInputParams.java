/*
 * Carries one export or import request into the packet code: a parameter map, the rows to export,
 * a local directory for the export file and a progress holder. The constructor replaces a null map
 * or a null row collection with an empty one, so both getters return non-null values unless
 * setSelectRows is later given null.
 */
package kd.sys.ricc.business.datapacket.core.model;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.sys.ricc.business.datapacket.schedule.AddPacketProgress;

/**
 * 数据包输入参数
 */
public class SdpInputParams {
    /** 导出：entitynumber、entityname、bizappid、filters、custparam；导入：guideInfo、fileUrl、fileName */
    private final Map<String, Object> param;
    /** 勾选的数据，为空表示全部 */
    private ListSelectedRowCollection selectRows;
    /** 导出文件的本地目录 */
    private final String localPath;
    /**
     * Progress holder shared with the caller; it may be null, which the ScheduleUtil helpers
     * tolerate.
     */
    private final AddPacketProgress addPacketProgress;

    public SdpInputParams(Map<String, Object> param, ListSelectedRowCollection selectRows, String localPath,
                          AddPacketProgress addPacketProgress) {
        this.param = param == null ? new HashMap<>() : param;
        this.selectRows = selectRows == null ? new ListSelectedRowCollection() : selectRows;
        this.localPath = localPath;
        this.addPacketProgress = addPacketProgress;
    }

    public Map<String, Object> getParam() {
        return param;
    }

    public ListSelectedRowCollection getSelectRows() {
        return selectRows;
    }

    public void setSelectRows(ListSelectedRowCollection selectRows) {
        this.selectRows = selectRows;
    }

    public String getLocalPath() {
        return localPath;
    }

    public AddPacketProgress getAddPacketProgress() {
        return addPacketProgress;
    }
}
