package vkc.administration;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.LinkedHashMap;
import java.util.Map;

import vkc.WebClient;

/**
 * Database and form helpers of the administration tests.
 */
class Sql {

    /**
     * @return the first column of the first row, "" without a row.
     */
    static String query(String sql) throws Exception {
        Connection db = WebClient.database();
        try {
            ResultSet rs = db.createStatement().executeQuery(sql);
            return rs.next() ? rs.getString(1) : "";
        } finally {
            db.close();
        }
    }

    static void exec(String sql) throws Exception {
        Connection db = WebClient.database();
        try {
            db.createStatement().execute(sql);
        } finally {
            db.close();
        }
    }

    /**
     * @return the name/value pairs of base, those named in changes replaced or added.
     */
    static String[] form(String[] base, String... changes) {
        Map params = new LinkedHashMap();
        for (int i = 0; i < base.length; i += 2) params.put(base[i], base[i + 1]);
        for (int i = 0; i < changes.length; i += 2) params.put(changes[i], changes[i + 1]);
        String[] result = new String[params.size() * 2];
        int i = 0;
        for (Object key : params.keySet()) {
            result[i++] = (String) key;
            result[i++] = (String) params.get(key);
        }
        return result;
    }
}
