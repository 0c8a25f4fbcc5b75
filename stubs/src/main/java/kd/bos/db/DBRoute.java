// Stand-in for the host platform's database route: names the database a statement goes to (all go to the one H2 here).
package kd.bos.db;

public class DBRoute {
    public static final DBRoute workflow = new DBRoute("wf");

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }
}
