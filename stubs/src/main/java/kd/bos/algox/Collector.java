// Stand-in for the host platform's algox Collector: receives the rows a GroupReduceFunction gives.
package kd.bos.algox;

public interface Collector {
    void collect(RowX row);
}
