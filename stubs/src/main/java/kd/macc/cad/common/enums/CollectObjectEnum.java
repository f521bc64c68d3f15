// Stand-in for the cost accounting module's CollectObjectEnum: the collection objects (obj code) of a collection report.
package kd.macc.cad.common.enums;

public enum CollectObjectEnum {
    WORKHOURS_FEE("workhoursfee");

    private final String obj;

    CollectObjectEnum(String obj) {
        this.obj = obj;
    }

    public String getObj() {
        return obj;
    }
}
