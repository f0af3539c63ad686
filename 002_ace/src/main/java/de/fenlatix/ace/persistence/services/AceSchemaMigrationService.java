/*
 * Widens three text columns of the ace_server_profile table to LONGTEXT at application startup,
 * but only when the connected database reports itself as MySQL or MariaDB. migrate runs once after
 * the bean is built, and each column is altered in its own statement so that one failure does not
 * stop the others.
 */
package de.fenlatix.ace.persistence.services;

import jakarta.annotation.PostConstruct;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

@Service
public class AceSchemaMigrationService {

    private static final Logger LOG = LoggerFactory.getLogger(AceSchemaMigrationService.class);

    private final JdbcTemplate jdbcTemplate;

    public AceSchemaMigrationService(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    @PostConstruct
    public void migrate() {
        if (!isMysqlCompatibleDatabase()) {
            return;
        }

        alterLongTextColumn("selected_cars_json");
        alterLongTextColumn("excluded_cars_json");
        alterLongTextColumn("info_text");
    }

    /**
     * Reads the product name from the connection metadata and closes the connection right after. A
     * missing data source or product name surfaces as a NullPointerException and, like a SQL
     * error, turns the migration off.
     */
    private boolean isMysqlCompatibleDatabase() {
        try (Connection connection = jdbcTemplate.getDataSource().getConnection()) {
            DatabaseMetaData metaData = connection.getMetaData();
            String productName = metaData.getDatabaseProductName().toLowerCase(Locale.ROOT);
            return productName.contains("mysql") || productName.contains("mariadb");
        } catch (SQLException | NullPointerException ex) {
            LOG.warn("Datenbanktyp konnte nicht fuer ACEvo Schema Migration erkannt werden", ex);
            return false;
        }
    }

    /**
     * Failures are logged and swallowed so that startup continues.
     */
    private void alterLongTextColumn(String columnName) {
        try {
            jdbcTemplate.execute("ALTER TABLE ace_server_profile MODIFY " + columnName + " LONGTEXT");
            LOG.info("ACEvo Schema Migration: ace_server_profile.{} ist LONGTEXT", columnName);
        } catch (RuntimeException ex) {
            LOG.warn("ACEvo Schema Migration fuer ace_server_profile.{} fehlgeschlagen", columnName, ex);
        }
    }
}
