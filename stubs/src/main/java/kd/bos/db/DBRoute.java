// Stand-in for the host platform's DBRoute: names a database; the stand-in has one store.
package kd.bos.db;

public class DBRoute {
    private DBRoute() {
    }

    public static DBRoute of(String name) {
        return new DBRoute();
    }
}
