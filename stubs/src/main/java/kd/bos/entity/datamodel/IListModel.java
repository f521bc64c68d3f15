// Stand-in for the host platform's IListModel: the model of a list form (its entity).
package kd.bos.entity.datamodel;

import kd.bos.entity.MainEntityType;

public interface IListModel {
    MainEntityType getDataEntityType();
}
