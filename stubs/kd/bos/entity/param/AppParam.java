// Stand-in for the platform's parameter address: cloud, app, parameter form, view type, org and books.
package kd.bos.entity.param;

public class AppParam {
    private final String cloudId;
    private final String appId;
    private final String viewType;
    private final long orgId;
    private final long actBookId;
    private final long acctingBookId;
    private String formId;

    public AppParam(String cloudId, String appId, String viewType, long orgId, long actBookId, long acctingBookId) {
        this.cloudId = cloudId;
        this.appId = appId;
        this.viewType = viewType;
        this.orgId = orgId;
        this.actBookId = actBookId;
        this.acctingBookId = acctingBookId;
    }

    public String getCloudId() {
        return cloudId;
    }

    public String getAppId() {
        return appId;
    }

    public String getViewType() {
        return viewType;
    }

    public long getOrgId() {
        return orgId;
    }

    public long getActBookId() {
        return actBookId;
    }

    public long getAcctingBookId() {
        return acctingBookId;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }
}
