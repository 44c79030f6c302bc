/*
 * Exercises SqlUtil against an in-memory H2 database that is registered, created and seeded with
 * three fruit rows once before all tests. Every test shares that table with ids 1 to 3. The tests
 * check parameterised queries returning maps or beans and single-row lookups. They also check that
 * failing statements come back as false or empty results instead of throwing, and what table names
 * are accepted.
 */
package com.taldenex.pangu.dev.sdk.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.taldenex.pangu.dev.sdk.api.memory.config.ServerInfoSql;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import lombok.Data;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SqlUtilTest {
    @Data
    public static class Fruit {
        private Integer id;

        private String name;

        private Double price;
    }

    @BeforeAll
    static void createTable() {
        // DB_CLOSE_DELAY=-1 keeps the in-memory H2 database alive after its last connection
        // closes, so the table created here is still there for every pooled connection the later
        // tests use.
        SqlUtil.addSqlServer(ServerInfoSql.builder().url("jdbc:h2:mem:sdk;DB_CLOSE_DELAY=-1").user("sa")
            .password("").jdbcDriver("org.h2.Driver").poolSize(2).build());
        // The statement has no placeholders, so null is passed as the parameter list.
        SqlUtil.execute("CREATE TABLE fruit (id INT PRIMARY KEY, name VARCHAR(20), price DOUBLE)", null);
        SqlUtil.execute("INSERT INTO fruit VALUES (?, ?, ?)", Arrays.asList(1, "apple", 1.5));
        SqlUtil.execute("INSERT INTO fruit VALUES (?, ?, ?)", Arrays.asList(2, "melon", 3.0));
        SqlUtil.execute("INSERT INTO fruit VALUES (?, ?, ?)", Arrays.asList(3, "plum", 0.5));
    }

    @Test
    void executesAndQueriesWithParameters() {
        // price > 1.0 matches apple (1.5) and melon (3.0) but not plum (0.5); ordering by id puts
        // apple first.
        List<Map<String, Object>> rows = SqlUtil.query("SELECT * FROM fruit WHERE price > ? ORDER BY id",
            Collections.singletonList(1.0));
        assertEquals(2, rows.size());
        // Map keys are upper case because H2 reports unquoted column names that way, so "name"
        // would not be found.
        assertEquals("apple", rows.get(0).get("NAME"));
        assertEquals(3.0, rows.get(1).get("PRICE"));

        // With ORDER BY price, the rows come back as plum 0.5, apple 1.5, melon 3.0, mapped onto
        // Fruit by column name.
        List<Fruit> fruits = SqlUtil.query("SELECT * FROM fruit ORDER BY price", null, Fruit.class);
        assertEquals(Arrays.asList("plum", "apple", "melon"), Arrays.asList(fruits.get(0).getName(),
            fruits.get(1).getName(), fruits.get(2).getName()));

        assertEquals(2, SqlUtil.get("SELECT id FROM fruit WHERE name = ?", Collections.singletonList("melon"))
            .get("ID"));
        assertEquals(0.5, SqlUtil.get("SELECT * FROM fruit WHERE id = ?", Collections.singletonList(3), Fruit.class)
            .getPrice());
        // No row has id 9, so get returns null rather than throwing.
        assertNull(SqlUtil.get("SELECT * FROM fruit WHERE id = ?", Collections.singletonList(9)));
        // an aliased column is keyed by its alias
        assertEquals("melon", SqlUtil.get("SELECT name AS item FROM fruit WHERE id = ?",
            Collections.singletonList(2)).get("ITEM"));
    }

    @Test
    void failingStatementsAreLoggedNotThrown() {
        assertTrue(SqlUtil.query("SELECT * FROM missing_table", null).isEmpty());
        // Id 1 already exists, so the primary key rejects this insert and execute reports false;
        // the count that follows shows the table still holds three rows.
        assertFalse(SqlUtil.execute("INSERT INTO fruit VALUES (?, ?, ?)", Arrays.asList(1, "apple", 1.5)));
        assertEquals(3, SqlUtil.query("SELECT * FROM fruit", null).size());
    }

    @Test
    void validatesTableNames() {
        assertTrue(SqlUtil.validateTableName("fruit"));
        // An underscore is accepted as the first character, and '@', '$' and '#' are accepted in
        // later positions.
        assertTrue(SqlUtil.validateTableName("_tmp@2024$#"));
        // 1 + 127 = 128 characters pass, while the next case has 129 and fails, so 128 is the
        // longest accepted name.
        assertTrue(SqlUtil.validateTableName("a" + String.join("", Collections.nCopies(127, "b"))));
        assertFalse(SqlUtil.validateTableName("a" + String.join("", Collections.nCopies(128, "b"))));
        assertFalse(SqlUtil.validateTableName(""));
        // '@' is refused as a first character, though it passes later in a name.
        assertFalse(SqlUtil.validateTableName("@fruit"));
        // Spaces and semicolons make the name invalid, so a statement cannot ride along in it.
        assertFalse(SqlUtil.validateTableName("fruit; DROP TABLE fruit"));
    }
}
