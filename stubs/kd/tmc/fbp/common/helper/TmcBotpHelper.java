package kd.tmc.fbp.common.helper;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stand-in for the treasury base layer, not its real code: a target bill made from a source bill
 * carries the source's entity name and id as sourcebilltype and sourcebillid.
 */
public class TmcBotpHelper {

    public static Long[] getTargetBillIds(String sourceEntityName, Long sourceBillId, String targetEntityName) {
        QFilter filter = new QFilter("sourcebilltype", "=", sourceEntityName).and("sourcebillid", "=", sourceBillId);
        return QueryServiceHelper.query(targetEntityName, "id", filter.toArray()).stream()
                .map(row -> (Long) row.getPkValue()).toArray(Long[]::new);
    }
}
