// Stand-in for the cost accounting module's MatBaseDataFilterHelper: materials an org may use (bd_material createorg in the orgs, or shared with no createorg).
package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class MatBaseDataFilterHelper {
    public static QFilter getBaseFilter(List<Long> orgIds) {
        List<Long> ids = orgIds == null ? new ArrayList<>() : new ArrayList<>(orgIds);
        ids.add(0L);
        return new QFilter("createorg", "in", ids);
    }
}
