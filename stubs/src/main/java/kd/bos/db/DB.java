// Stand-in for the host platform's DB: runs the code's "update <alias> set f<name> = ... where fid ..." statements on the store.
package kd.bos.db;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.host.Store;

public class DB {
    private static final Pattern UPDATE = Pattern.compile(
            "\\s*update\\s+(\\w+)\\s+set\\s+(.+?)\\s+where\\s+fid\\s*(=\\s*\\?|in\\s*\\(([^)]*)\\))\\s*", Pattern.CASE_INSENSITIVE);

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, new Object[0]);
    }

    /**
     * Only statements of the form "update <table> set f<column> = value, ... where fid = ?" or
     * "where fid in (...)" run here, and they only set those columns on the rows the store holds
     * in memory. Any other SQL throws UnsupportedOperationException, unlike the platform's DB,
     * which sends the statement to the database.
     */
    public static boolean execute(DBRoute route, String sql, Object[] params) {
        Matcher m = UPDATE.matcher(sql);
        if (!m.matches()) {
            throw new UnsupportedOperationException("DB.execute: " + sql);
        }
        String entity = entityOf(m.group(1));
        List<Object> args = new ArrayList<>(java.util.Arrays.asList(params));
        List<Object[]> sets = new ArrayList<>();
        for (String assign : m.group(2).split(",")) {
            String[] kv = assign.split("=", 2);
            String column = kv[0].trim().substring(1);
            String v = kv[1].trim();
            Object value = "?".equals(v) ? args.remove(0) : v.startsWith("'") ? v.substring(1, v.length() - 1) : new java.math.BigDecimal(v);
            sets.add(new Object[]{column, value});
        }
        List<Object> ids = new ArrayList<>();
        if (m.group(4) != null) {
            for (String id : m.group(4).split(",")) {
                ids.add(id.trim());
            }
        } else {
            ids.add(args.remove(0));
        }
        for (Object id : ids) {
            DynamicObject row = Store.find(entity, id);
            if (row != null) {
                for (Object[] s : sets) {
                    row.set((String) s[0], s[1]);
                }
            }
        }
        return true;
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        int[] counts = new int[params.size()];
        for (int i = 0; i < counts.length; i++) {
            execute(route, sql, params.get(i));
            counts[i] = 1;
        }
        return counts;
    }

    private static String entityOf(String alias) {
        for (String name : Store.tableNames()) {
            if (alias.equalsIgnoreCase(EntityMetadataCache.getDataEntityType(name).getAlias())) {
                return name;
            }
        }
        throw new IllegalArgumentException("no entity with table " + alias);
    }
}
