/*
 * Queries cost objects matching a caller-supplied filter and returns the project id referenced by
 * each one.
 */
package kd.macc.eca.common.helper;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CostObjectHelper {

    /**
     * 取得成本对象对应的项目id列表
     */
    public static List<Long> getProjectNumberIds(QFilter filter) {
        DynamicObjectCollection ccs = QueryServiceHelper.query("cad_costobject", "id,projectnumber", new QFilter[] {filter});
        // One entry per matched row, in query order; duplicates are kept when several cost objects
        // share a project.
        List<Long> projectNumberIds = ccs.stream().map(r -> r.getLong("projectnumber")).collect(Collectors.toList());
        return projectNumberIds;
    }
}
