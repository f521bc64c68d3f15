// Stand-in for the host platform's ListShowParameter: show parameter of a list (or an F7 picker) of an entity.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private boolean lookUp;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();
    private LinkQueryPkIdCollection linkQueryPkIdCollection;

    public ListShowParameter() {
        setFormId("bos_list");
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public boolean isLookUp() {
        return lookUp;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public LinkQueryPkIdCollection getLinkQueryPkIdCollection() {
        return linkQueryPkIdCollection;
    }

    public void addLinkQueryPkId(Object pkId) {
        if (linkQueryPkIdCollection == null) {
            linkQueryPkIdCollection = new LinkQueryPkIdCollection();
        }
        linkQueryPkIdCollection.add(pkId);
    }

    public String toString() {
        return super.toString().replaceFirst("\\{", "{billFormId=" + billFormId + (lookUp ? ", lookUp" : "")
                + (linkQueryPkIdCollection == null ? "" : ", linkQueryPkIds=" + linkQueryPkIdCollection) + ", ");
    }
}
