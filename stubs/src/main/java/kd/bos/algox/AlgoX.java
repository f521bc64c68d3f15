// Stand-in for the host platform's AlgoX: creates job sessions for DataSetX work.
package kd.bos.algox;

public final class AlgoX {
    private AlgoX() {
    }

    public static JobSession createSession(String name) {
        return new JobSession(name);
    }
}
