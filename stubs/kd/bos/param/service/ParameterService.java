// Stand-in for the platform's parameter service, on its tables in the database: the published
// parameters are the enabled rows of T_BAS_SYSPARACONSOLE (FID, FAPPID, FFORMID, FENABLED '1'), and
// the stored values are the rows of T_BAS_SYSPARAMETER, one per parameter, org, view type and books.
package kd.bos.param.service;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.param.ParamPublishObject;
import kd.bos.world.World;

public class ParameterService implements IParameterReaderService, IParameterWriterService {
    private static final DBRoute SYS = DBRoute.of("sys");

    /** The app's published parameter; cloudId is not needed to find it. */
    @Override
    public ParamPublishObject getParameterObject(String cloudId, String appId) {
        return find("FAPPID", appId);
    }

    @Override
    public ParamPublishObject getParameterObjByFormId(String formId) {
        return find("FFORMID", formId);
    }

    private static ParamPublishObject find(String column, String value) {
        String sql = "SELECT FID, FFORMID FROM T_BAS_SYSPARACONSOLE WHERE FENABLED = '1' AND " + column + " = ?";
        return DB.query(SYS, sql, new Object[]{value}, rs -> rs.next() ? new ParamPublishObject(rs.getString(1), rs.getString(2)) : null);
    }

    /** Writes the value of the parameter of the form (else of the app) for the org, view type and books. */
    @Override
    public void saveSystemParameter(AppParam p, String json) {
        ParamPublishObject param = p.getFormId() != null ? getParameterObjByFormId(p.getFormId())
                : getParameterObject(p.getCloudId(), p.getAppId());
        Object[] row = {json, param.getId(), p.getOrgId(), p.getViewType(), p.getActBookId(), p.getAcctingBookId()};
        int updated = DB.update(SYS, "UPDATE T_BAS_SYSPARAMETER SET FDATA = ? WHERE FPARAMID = ? AND FORGID = ?"
                + " AND FVIEWTYPEID = ? AND FACCTBOOKID = ? AND FACCTINGBOOKID = ?", row);
        if (updated == 0) {
            DB.update(SYS, "INSERT INTO T_BAS_SYSPARAMETER (ID, FDATA, FPARAMID, FORGID, FVIEWTYPEID, FACCTBOOKID, FACCTINGBOOKID)"
                    + " SELECT COALESCE(MAX(ID), 0) + 1, ?, ?, ?, ?, ?, ? FROM T_BAS_SYSPARAMETER", row);
        }
        World.record("parameter " + param.getId() + " org " + p.getOrgId() + " view " + p.getViewType()
                + " books " + p.getActBookId() + "/" + p.getAcctingBookId() + (updated == 0 ? " added " : " updated ") + json);
    }
}
