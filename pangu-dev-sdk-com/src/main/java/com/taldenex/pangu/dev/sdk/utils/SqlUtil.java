package com.taldenex.pangu.dev.sdk.utils;

import com.alibaba.fastjson.JSON;
import com.taldenex.pangu.dev.sdk.api.memory.config.ServerInfoSql;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 用于管理和操作与数据库SQL相关的工具类。
 */
public class SqlUtil {
    private static final Logger log = LoggerFactory.getLogger(SqlUtil.class);

    /**
     * Single pool for the process. addSqlServer must run before query or execute, otherwise
     * getConnection is called on null and throws NullPointerException.
     */
    private static volatile HikariDataSource dataSource = null;

    /**
     * 设置链接信息
     *
     * @param serverInfo 链接信息
     */
    public static synchronized void addSqlServer(ServerInfoSql serverInfo) {
        // Only the first server info takes effect; later calls are ignored even with a different
        // URL.
        if (dataSource != null) {
            return;
        }
        dataSource = getDataSource(serverInfo);
    }

    private static HikariDataSource getDataSource(ServerInfoSql serverInfo) {
        HikariConfig config = new HikariConfig();
        config.setJdbcUrl(serverInfo.getUrl());
        config.setUsername(serverInfo.getUser());
        config.setPassword(serverInfo.getPassword());
        if (StringUtils.isNotEmpty(serverInfo.getJdbcDriver())) {
            config.setDriverClassName(serverInfo.getJdbcDriver());
        }
        // Pool size is applied only when above 1; null or smaller values leave the Hikari default.
        if (serverInfo.getPoolSize() != null && serverInfo.getPoolSize() > 1) {
            config.setMaximumPoolSize(serverInfo.getPoolSize());
        }
        return new HikariDataSource(config);
    }

    /**
     * Query sql data
     *
     * @param sql    SQL语句
     * @param params 参数列表
     * @return list Map<String, Object> 查询结果
     */
    public static List<Map<String, Object>> query(String sql, List<Object> params) {
        // SQL errors are logged, never thrown, and the rows read so far are returned, so an empty
        // list can also mean failure.
        List<Map<String, Object>> results = new ArrayList<>();
        try (Connection connection = dataSource.getConnection()) {
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                setStatementParams(statement, params);
                try (ResultSet resultSet = statement.executeQuery()) {
                    while (resultSet.next()) {
                        Map<String, Object> rowData = new HashMap<>();
                        ResultSetMetaData metaData = resultSet.getMetaData();

                        for (int col = 1; col <= metaData.getColumnCount(); col++) {
                            // Keyed by column label in a HashMap, so column order is lost and
                            // columns sharing a label collapse to one entry.
                            rowData.put(metaData.getColumnLabel(col), resultSet.getObject(col));
                        }
                        results.add(rowData);
                    }
                } catch (SQLException e) {
                    log.error("sql query failed: {}", CommonUtil.cleanMessage(e.getLocalizedMessage()));
                }
            } catch (SQLException e) {
                log.error("sql prepared failed: {}", CommonUtil.cleanMessage(e.getLocalizedMessage()));
            }
        } catch (SQLException e) {
            log.error("get connection failed: {}", CommonUtil.cleanMessage(e.getLocalizedMessage()));
        }
        return results;
    }

    /**
     * Query sql data
     *
     * @param sql    SQL语句
     * @param params 参数列表
     * @param clazz  结果类型
     * @param <T>    泛型结果类型
     * @return list 查询结果
     */
    public static <T> List<T> query(String sql, List<Object> params, Class<T> clazz) {
        List<Map<String, Object>> results = query(sql, params);
        List<T> entries = new ArrayList<>();
        // Each row map goes through JSON so column names bind to matching properties of clazz.
        results.forEach(s -> entries.add(JSON.parseObject(JSON.toJSONString(s), clazz)));
        return entries;
    }

    /**
     * Get the first matched data
     *
     * @param sql    SQL语句
     * @param params 参数列表
     * @return 单个Map<String, Object> 查询结果
     */
    public static Map<String, Object> get(String sql, List<Object> params) {
        List<Map<String, Object>> entries = query(sql, params);
        // Null both when no row matches and when the query failed.
        return entries.stream().findFirst().orElse(null);
    }

    /**
     * Get the first matched data
     *
     * @param sql    SQL语句
     * @param params 参数列表
     * @param clazz  结果类型
     * @param <T>    泛型结果类型
     * @return 单个查询结果
     */
    public static <T> T get(String sql, List<Object> params, Class<T> clazz) {
        List<T> entries = query(sql, params, clazz);
        return entries.stream().findFirst().orElse(null);
    }

    /**
     * Execute sql data
     *
     * @param sql    SQL语句
     * @param params 参数列表
     */
    public static boolean execute(String sql, List<Object> params) {
        try (Connection connection = dataSource.getConnection()) {
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                setStatementParams(statement, params);
                // True only when the statement yields a ResultSet; updates also return false, so
                // false alone does not signal an error.
                return statement.execute();
            } catch (SQLException e) {
                log.error("sql prepared failed: {}", CommonUtil.cleanMessage(e.getLocalizedMessage()));
            }
        } catch (SQLException e) {
            log.error("get connection failed: {}", CommonUtil.cleanMessage(e.getLocalizedMessage()));
        }
        return false;
    }

    private static void setStatementParams(PreparedStatement statement, List<Object> params) throws SQLException {
        if (params == null) {
            return;
        }

        for (int paramIndex = 0; paramIndex < params.size(); paramIndex++) {
            // JDBC parameter indexes start at 1.
            statement.setObject(paramIndex + 1, params.get(paramIndex));
        }
    }

    /**
     * check table name whether if valid
     * @param tableName table name
     * @return valid or not
     */
    public static boolean validateTableName(String tableName) {
        // check table name
        // start with word || _
        // size [1, 128]
        // only contains word || @ || $ || #
        return Pattern.matches("^[\\w][\\w@$#]{0,127}$", tableName);
    }

}
