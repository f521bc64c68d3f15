// Stand-in for the host platform's DataSetInput: a DataSet as the input of a JobSession.
package kd.bos.algo.input;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;

public class DataSetInput implements Input {
    private final DataSet dataSet;

    public DataSetInput(DataSet dataSet) {
        this.dataSet = dataSet;
    }

    public DataSet read() {
        return dataSet;
    }
}
