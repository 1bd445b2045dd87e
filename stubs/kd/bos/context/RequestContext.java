// Stand-in for the platform's request context: the account, the current user and the language,
// taken from the loaded world ("accountId", "user.id", "lang").
package kd.bos.context;

import kd.bos.lang.Lang;
import kd.bos.world.World;

public class RequestContext {
    private static final RequestContext CONTEXT = new RequestContext();

    public static RequestContext get() {
        return CONTEXT;
    }

    public String getAccountId() {
        String accountId = World.get().getString("accountId");
        return accountId == null ? "0" : accountId;
    }

    public long getCurrUserId() {
        return World.user().getLongValue("id");
    }

    public Lang getLang() {
        String lang = World.get().getString("lang");
        return lang == null ? Lang.zh_CN : Lang.valueOf(lang);
    }
}
