// Stand-in for the cost accounting module's CollectObjectEnum: the collection objects (obj code, name) of a collection report.
package kd.macc.cad.common.enums;

public enum CollectObjectEnum {
    WORKHOURS_FEE("workhoursfee", "工时费用");

    private final String obj;
    private final String name;

    CollectObjectEnum(String obj, String name) {
        this.obj = obj;
        this.name = name;
    }

    public String getObj() {
        return obj;
    }

    public String getName() {
        return name;
    }
}
