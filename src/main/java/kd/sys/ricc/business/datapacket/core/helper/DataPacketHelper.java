/*
 * Holds static helpers shared by packet implementations. One checks function permissions and
 * appends a localized message to the output on the first missing item. Others read the optional
 * serialized filter parameter and read the current zip entry as text. The last writes a workflow
 * deploy file as one zip entry.
 */
package kd.sys.ricc.business.datapacket.core.helper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.sys.ricc.business.datapacket.core.model.SdpOutputParams;
import kd.sys.ricc.common.util.FileUtils;
import kd.sys.ricc.common.util.StringUtils;

/**
 * 数据包公共方法
 */
public class DataPacketHelper {

    /**
     * 校验用户在应用的表单上拥有全部权限项；缺少时写入提示并返回false
     */
    public static boolean checkPermissions(long userId, String appId, String formId, String entityName,
                                           SdpOutputParams sdpOutputParams, String... permItemIds) {
        // Stops at the first missing item; the message names the entity, not the item. With no
        // items given the result is true.
        for (String permItemId : permItemIds) {
            if (!PermissionServiceHelper.checkFunctionPermission(userId, appId, formId, permItemId)) {
                sdpOutputParams.append(String.format(ResManager.loadKDString("当前用户没有“%s”的操作权限，请联系管理员授权。",
                        "DataPacketHelper_0", "sys-ricc-business"), entityName)).append('\n');
                return false;
            }
        }
        return true;
    }

    /**
     * 打包时自定义的过滤条件（序列化的QFilter）
     */
    public static String getFilters(Map<String, Object> customParam) {
        Object filters = customParam.get("filters");
        // A missing or blank value gives null, which callers treat as no filter.
        return filters == null || StringUtils.isBlank(filters.toString()) ? null : filters.toString();
    }

    /**
     * 读取压缩包当前文件的内容，不关闭流
     */
    public static String getZipFileContent(ZipInputStream zipIn) throws IOException {
        // The stream is left open because closing it would close the whole ZipInputStream and end
        // the caller's getNextEntry loop.
        return FileUtils.inputStreamToString(zipIn);
    }

    /**
     * 把流程的部署文件写入压缩包：每个流程一个“流程编码.scheme”文件，内容为方案文本
     */
    public static void exportWfToZipFile(ZipOutputStream out, DeployFile deployFile) throws IOException {
        // Entry name is the deploy file's name plus ".scheme" and the body is UTF-8; the entry is
        // closed so the next putNextEntry can follow.
        out.putNextEntry(new ZipEntry(deployFile.getName() + ".scheme"));
        out.write(deployFile.getContent().getBytes(StandardCharsets.UTF_8));
        out.closeEntry();
    }
}
