/*
 * Checks the SQLite season-points upsert on an in-memory database built from the shipped schema:
 * two upserts for the same season and player must merge into one row whose points add up.
 */
package de.tormetia.database;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

class DatabaseTypeTest {

    @Test
    void seasonPointsUpsertAddsOnSecondInsertOnSqlite() throws Exception {
        DatabaseType type = DatabaseType.fromConfig("sqlite");
        try (Connection conn = DriverManager.getConnection("jdbc:sqlite::memory:");
             Statement st = conn.createStatement()) {
            for (String ddl : DatabaseSchema.createTableStatements(type)) st.execute(ddl);
            st.execute("INSERT INTO seasons (season_name) VALUES ('S1')");
            for (int points : new int[] {5, 7}) {
                // The first season row gets id 1, bound as parameter 1, and the same points value
                // is bound to parameters 3 and 4. So 5 and then 7 must give one row holding 12.
                try (PreparedStatement ps = conn.prepareStatement(type.upsertSeasonPointsSql())) {
                    ps.setInt(1, 1);
                    ps.setString(2, "u1");
                    ps.setInt(3, points);
                    ps.setInt(4, points);
                    ps.executeUpdate();
                }
            }
            try (ResultSet rs = st.executeQuery("SELECT COUNT(*), SUM(points) FROM season_points")) {
                rs.next();
                assertEquals(1, rs.getInt(1));
                assertEquals(12, rs.getInt(2));
            }
        }
    }
}
