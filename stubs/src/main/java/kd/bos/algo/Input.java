// Stand-in for the host platform's algo Input: a source of rows for a JobSession.
package kd.bos.algo;

public interface Input {
    /** Host helper: the rows of this input. */
    DataSet read();
}
