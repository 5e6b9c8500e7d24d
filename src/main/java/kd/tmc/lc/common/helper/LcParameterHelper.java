package kd.tmc.lc.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 信用证应用参数：每个组织一行 lc_parameter，每个参数一个属性
 */
public class LcParameterHelper {

    /**
     * The org's stored value of that parameter, or null when the org has none.
     */
    public static String getAppStringParameter(long orgId, String key) {
        DynamicObject parameter = QueryServiceHelper.queryOne("lc_parameter", key,
                new QFilter[]{new QFilter("org", "=", orgId)});
        return parameter == null ? null : parameter.getString(key);
    }
}
