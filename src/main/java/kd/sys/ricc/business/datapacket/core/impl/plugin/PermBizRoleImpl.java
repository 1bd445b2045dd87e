/*
 * Exports and imports business roles through the JSON data packet base class and adds rules around
 * it. Export drops the preset business roles from the selection and rejects a selection made up
 * only of those roles. Import is allowed only for an admin user, and after a successful import all
 * permission caches are cleared.
 */
package kd.sys.ricc.business.datapacket.core.impl.plugin;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.sys.ricc.business.datapacket.core.impl.json.JsonDataPacketImpl;
import kd.sys.ricc.business.datapacket.core.model.SdpInputParams;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;

/**
 * 用于处理业务角色的导出与导入逻辑
 */
public class PermBizRoleImpl extends JsonDataPacketImpl {

    @Override
    public SdpOutputParams exportPacket(SdpInputParams sdpInputParams) {
        ListSelectedRowCollection selectRows = sdpInputParams.getSelectRows();
        // 实施配置中心预置的业务角色ID
        Set<Long> riccBizPermSet = new HashSet<>(2);
        riccBizPermSet.add(1407809474541912064L);
        riccBizPermSet.add(1407814994422136832L);

        SdpOutputParams sdpOutputParams = new SdpOutputParams();
        // 仅勾选预置业务角色时，不允许导出
        if(selectRows.size() == 1
                && riccBizPermSet.contains(selectRows.get(0).getPrimaryKeyValue())){
            sdpOutputParams.setSuccess(false);
            sdpOutputParams.append(ResManager.loadKDString("实施配置中心预置的业务角色无需进行传输，请重新选择数据。","DataPacketHelper_4","sys-ricc-business"));
            return sdpOutputParams;
        }else if(selectRows.size() == 2
                && riccBizPermSet.contains(selectRows.get(0).getPrimaryKeyValue())
                && riccBizPermSet.contains(selectRows.get(1).getPrimaryKeyValue())){
            sdpOutputParams.setSuccess(false);
            sdpOutputParams.append(ResManager.loadKDString("实施配置中心预置的业务角色无需进行传输，请重新选择数据。","DataPacketHelper_4","sys-ricc-business"));
            return sdpOutputParams;
        }else{
            // 过滤掉预置业务角色
            ListSelectedRowCollection listSelectedRows = new ListSelectedRowCollection();
            // An empty selection falls through to here and is passed on as an empty collection.
            for(ListSelectedRow selectRow : selectRows){
                if(!riccBizPermSet.contains(selectRow.getPrimaryKeyValue())){
                    listSelectedRows.add(selectRow);
                }
            }
            // Replaces the selection on the shared input params, so the base export sees only the
            // filtered rows.
            sdpInputParams.setSelectRows(listSelectedRows);
            return super.exportPacket(sdpInputParams);
        }
    }

    @Override
    protected void beforeImportPacket(SdpInputParams sdpInputParams, SdpOutputParams sdpOutputParams) {
        boolean isAdmin = PermissionServiceHelper.isAdminUser(UserServiceHelper.getCurrentUserId());
        // The success flag is set to the admin check result before the import runs, so a non-admin
        // user ends with success false and the message below.
        sdpOutputParams.setSuccess(isAdmin);
        if(!isAdmin){
            sdpOutputParams.append(ResManager.loadKDString("管理员才可以设置业务角色，请添加权限后再试","PermBizRoleImpl_0","sys-ricc-business"));
        }
    }

    @Override
    public SdpOutputParams importPacket(SdpInputParams sdpInputParams) {
        // The base import runs first, and the caches are cleared only when it reports success.
        SdpOutputParams sdpOutputParams = super.importPacket(sdpInputParams);
        if(sdpOutputParams.isSuccess()){
            // 导入成功后清除权限缓存
            CacheMrg.clearAllCache();
        }
        return sdpOutputParams;
    }

    @Override
    public Map<String, Object> provideData(Map<String, Object> map) {
        return null;
    }
}
