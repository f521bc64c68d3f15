// Stand-in for the cost accounting module's report helper: required filter checks of a report query.
package kd.macc.cad.common.helper;

import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;

public class CalcRptHelper {
    /** True when every named filter field holds a value (a row, a non-empty collection or a non-blank text). */
    public static boolean verifyMustInput(ReportQueryParam queryParam, List<String> props) {
        FilterInfo filter = queryParam == null ? null : queryParam.getFilter();
        if (filter == null) {
            return props == null || props.isEmpty();
        }
        for (String prop : props) {
            Object v = filter.getValue(prop);
            if (v == null
                    || (v instanceof DynamicObject && DynamicObject.toLong(((DynamicObject) v).getPkValue()) == 0L)
                    || (v instanceof Collection && ((Collection<?>) v).isEmpty())
                    || (v instanceof String && ((String) v).trim().isEmpty())) {
                return false;
            }
        }
        return true;
    }
}
