// Stand-in for the host platform's databases: one embedded in-memory H2 database with the tables of schema.sql.
package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

public class H2Database {
    private static Connection connection;

    public static synchronized Connection connection() {
        try {
            if (connection == null || connection.isClosed()) {
                // Unlike the host's separate, lasting databases, every route here shares this one
                // in-memory H2 database. DB_CLOSE_DELAY=-1 keeps it and its data while the JVM
                // runs, even with no open connection, and it is gone when the JVM ends.
                connection = DriverManager.getConnection("jdbc:h2:mem:epa;DB_CLOSE_DELAY=-1", "sa", "");
                createTables();
            }
            return connection;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void execute(String sql) {
        try (Statement st = connection().createStatement()) {
            st.execute(sql);
        } catch (SQLException e) {
            throw new IllegalStateException(sql + ": " + e.getMessage(), e);
        }
    }

    /** Drops all tables and creates them again from schema.sql. */
    public static synchronized void reset() {
        execute("DROP ALL OBJECTS");
        createTables();
    }

    private static void createTables() {
        try (InputStream in = H2Database.class.getResourceAsStream("/schema.sql")) {
            String schema = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            for (String sql : schema.split(";")) {
                if (!sql.replaceAll("(?m)^\\s*--.*$", "").isBlank()) {
                    execute(sql);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
