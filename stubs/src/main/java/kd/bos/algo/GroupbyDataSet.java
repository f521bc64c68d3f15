// Stand-in for the host platform's algo GroupbyDataSet: groupBy(...).sum(...).finish().
package kd.bos.algo;

public interface GroupbyDataSet {
    GroupbyDataSet sum(String field);

    DataSet finish();
}
