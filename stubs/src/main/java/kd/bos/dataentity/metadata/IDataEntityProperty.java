// Stand-in for the host platform's property description of a data entity.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();
}
