// Stand-in for the host platform's algo JoinDataSet: join(...).on(...).select(left, right).finish().
package kd.bos.algo;

public interface JoinDataSet {
    JoinDataSet on(String leftField, String rightField);

    JoinDataSet select(String[] leftFields, String[] rightFields);

    DataSet finish();
}
