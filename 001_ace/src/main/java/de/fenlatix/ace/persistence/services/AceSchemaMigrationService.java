/*
 * Brings the relational schema up to the shape the rest of the application expects at startup,
 * using only idempotent steps. It creates missing tables, adds missing columns, fills NULLs, drops
 * obsolete columns, resizes columns, and adds indexes and one unique constraint. It then deletes
 * empty race sessions and, on MySQL or MariaDB, truncates oversized text and turns those columns
 * into TEXT. Every step first checks existence through INFORMATION_SCHEMA or JDBC metadata. Each
 * step catches and logs its own failure, so a failed statement does not stop the steps after it.
 * Because the checks come first, running the whole sequence again on an up-to-date database
 * changes little.
 */
package de.fenlatix.ace.persistence.services;

import jakarta.annotation.PostConstruct;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

@Service
public class AceSchemaMigrationService
{
	private static final Logger LOG = LoggerFactory.getLogger(AceSchemaMigrationService.class);

	/**
	 * Character limit for JSON columns on MySQL-compatible databases: stored values longer than
	 * this are cut to 32768 characters before the column is converted to TEXT, so a
	 * 40000-character value keeps its first 32768 characters.
	 */
	private static final int MAX_SETUP_JSON_LENGTH = 32768;
	/**
	 * Same truncation limit as above, used only for ace_server_profile.info_text.
	 */
	private static final int MAX_INFO_TEXT_LENGTH = 8192;
	/**
	 * Used for every DDL, DML and metadata query here; its DataSource is also opened directly for
	 * dialect detection and index lookup.
	 */
	private final JdbcTemplate jdbcTemplate;

	public AceSchemaMigrationService(JdbcTemplate jdbcTemplate)
	{
		this.jdbcTemplate = jdbcTemplate;
	}

	/**
	 * Runs once after the bean is constructed, during application context startup, so the schema
	 * is adjusted before normal use of these tables. The order matters: tables are created first
	 * so the column, backfill and index steps that follow find them, and columns are added before
	 * any index or constraint that names them.
	 */
	@PostConstruct
	public void migrate()
	{
		// On a fresh database these six calls create tables holding only their base columns; the
		// addColumnIfMissing calls further down then add whatever each table still lacks. For
		// example, ace_community_event_proposal gets weather_behaviour through event_name and the
		// other extra columns right after it is created.
		createCarImageTableIfMissing();
		createUnclaimedDriverAliasTableIfMissing();
		createDriverProfileUploadTableIfMissing();
		createDriverSectorTableIfMissing();
		createCommunityEventProposalTableIfMissing();
		createCommunityEventVoteTableIfMissing();

		// Each add is skipped when the table is missing or the column already exists, so the
		// definition only takes effect the first time the column is added. Changing a definition
		// here does not alter a column that already exists.
		addColumnIfMissing("ace_server_instance", "description", "VARCHAR(1000)");
		addColumnIfMissing("ace_server_instance", "server_name_suffix", "VARCHAR(255)");
		addColumnIfMissing("ace_server_instance", "append_track_to_server_name", "BOOLEAN DEFAULT TRUE");
		addColumnIfMissing("ace_server_instance", "public_server_page", "BOOLEAN NOT NULL DEFAULT FALSE");
		addColumnIfMissing("ace_server_instance", "public_page_slug", "VARCHAR(180)");
		addColumnIfMissing("ace_server_instance", "auto_restart_on_crash", "BOOLEAN NOT NULL DEFAULT FALSE");
		addColumnIfMissing("ace_server_instance", "restart_required", "BOOLEAN NOT NULL DEFAULT FALSE");
		addColumnIfMissing("ace_server_instance", "wine_esync_enabled", "BOOLEAN NOT NULL DEFAULT TRUE");
		addColumnIfMissing("ace_server_instance", "wine_fsync_enabled", "BOOLEAN NOT NULL DEFAULT FALSE");
		addColumnIfMissing("ace_server_instance", "cpu_affinity_enabled", "BOOLEAN NOT NULL DEFAULT FALSE");
		addColumnIfMissing("ace_server_instance", "cpu_affinity_cores", "VARCHAR(100)");
		addColumnIfMissing("ace_server_instance", "restart_schedule_enabled", "BOOLEAN NOT NULL DEFAULT FALSE");
		addColumnIfMissing("ace_server_instance", "restart_schedule_timezone", "VARCHAR(100) DEFAULT 'Europe/Berlin'");
		addColumnIfMissing("ace_server_instance", "restart_schedule_grace_seconds", "INTEGER DEFAULT 30");
		addColumnIfMissing("ace_server_instance", "restart_schedule_days", "VARCHAR(50) DEFAULT '1,2,3,4,5,6,7'");
		addColumnIfMissing("ace_server_instance", "restart_schedule_time", "VARCHAR(5) DEFAULT '19:00'");
		addColumnIfMissing("ace_server_instance", "restart_schedule_preset_name", "VARCHAR(255)");
		addColumnIfMissing("ace_server_instance", "restart_schedule_mode", "VARCHAR(50) DEFAULT 'applyPresetAndRestartIfRunning'");
		addColumnIfMissing("ace_server_instance", "restart_schedule_last_run_minute", "VARCHAR(32)");
		addColumnIfMissing("ace_server_instance", "restart_schedule_items_json", "TEXT");
		addColumnIfMissing("ace_server_instance", "community_voting_enabled", "BOOLEAN NOT NULL DEFAULT FALSE");
		addColumnIfMissing("ace_server_instance", "community_voting_target_votes", "INTEGER DEFAULT 5");
		addColumnIfMissing("ace_server_instance", "community_voting_duration_minutes", "INTEGER DEFAULT 120");
		addColumnIfMissing("ace_server_instance", "community_voting_max_active_per_user", "INTEGER DEFAULT 1");
		addColumnIfMissing("ace_server_instance", "community_voting_max_players", "INTEGER DEFAULT 24");
		addColumnIfMissing("ace_server_instance", "community_voting_max_qualify_minutes", "INTEGER DEFAULT 30");
		addColumnIfMissing("ace_server_instance", "community_voting_max_race_minutes", "INTEGER DEFAULT 60");
		addColumnIfMissing("ace_server_instance", "community_voting_max_race_laps", "INTEGER DEFAULT 40");
		addColumnIfMissing("ace_server_instance", "community_voting_restart_mode", "VARCHAR(50) DEFAULT 'applyPresetRestartAfterRace'");
		// Backfills set NULL cells to the same value as the column default, which covers rows from
		// before a column had a default. The expression is pasted verbatim into SQL, so string
		// values carry their own quotes: 'Europe/Berlin' becomes SET restart_schedule_timezone =
		// 'Europe/Berlin' WHERE restart_schedule_timezone IS NULL.
		backfillColumnIfNull("ace_server_instance", "append_track_to_server_name", "TRUE");
		backfillColumnIfNull("ace_server_instance", "public_server_page", "FALSE");
		backfillColumnIfNull("ace_server_instance", "wine_esync_enabled", "TRUE");
		backfillColumnIfNull("ace_server_instance", "wine_fsync_enabled", "FALSE");
		backfillColumnIfNull("ace_server_instance", "cpu_affinity_enabled", "FALSE");
		backfillColumnIfNull("ace_server_instance", "restart_schedule_enabled", "FALSE");
		backfillColumnIfNull("ace_server_instance", "restart_schedule_timezone", "'Europe/Berlin'");
		backfillColumnIfNull("ace_server_instance", "restart_schedule_grace_seconds", "30");
		backfillColumnIfNull("ace_server_instance", "restart_schedule_days", "'1,2,3,4,5,6,7'");
		backfillColumnIfNull("ace_server_instance", "restart_schedule_time", "'19:00'");
		backfillColumnIfNull("ace_server_instance", "restart_schedule_mode", "'applyPresetAndRestartIfRunning'");
		backfillColumnIfNull("ace_server_instance", "community_voting_enabled", "FALSE");
		backfillColumnIfNull("ace_server_instance", "community_voting_target_votes", "5");
		backfillColumnIfNull("ace_server_instance", "community_voting_duration_minutes", "120");
		backfillColumnIfNull("ace_server_instance", "community_voting_max_active_per_user", "1");
		backfillColumnIfNull("ace_server_instance", "community_voting_max_players", "24");
		backfillColumnIfNull("ace_server_instance", "community_voting_max_qualify_minutes", "30");
		backfillColumnIfNull("ace_server_instance", "community_voting_max_race_minutes", "60");
		backfillColumnIfNull("ace_server_instance", "community_voting_max_race_laps", "40");
		backfillColumnIfNull("ace_server_instance", "community_voting_restart_mode", "'applyPresetRestartAfterRace'");

		// Server profile flags and start time; the backfills below mirror the defaults declared in
		// the definitions.
		addColumnIfMissing("ace_server_profile", "public_visible", "BOOLEAN NOT NULL DEFAULT FALSE");
		addColumnIfMissing("ace_server_profile", "voting_enabled", "BOOLEAN NOT NULL DEFAULT FALSE");
		addColumnIfMissing("ace_server_profile", "archived", "BOOLEAN NOT NULL DEFAULT FALSE");
		addColumnIfMissing("ace_server_profile", "category", "VARCHAR(100)");
		addColumnIfMissing("ace_server_profile", "driver_password", "VARCHAR(255)");
		addColumnIfMissing("ace_server_profile", "spectator_password", "VARCHAR(255)");
		addColumnIfMissing("ace_server_profile", "admin_password", "VARCHAR(255)");
		addColumnIfMissing("ace_server_profile", "session_start_hour", "INTEGER DEFAULT 16");
		addColumnIfMissing("ace_server_profile", "session_start_minute", "INTEGER DEFAULT 0");
		backfillColumnIfNull("ace_server_profile", "public_visible", "FALSE");
		backfillColumnIfNull("ace_server_profile", "voting_enabled", "FALSE");
		backfillColumnIfNull("ace_server_profile", "archived", "FALSE");
		backfillColumnIfNull("ace_server_profile", "session_start_hour", "16");
		backfillColumnIfNull("ace_server_profile", "session_start_minute", "0");

		// These columns are absent from the CREATE TABLE for proposals, so even a freshly created
		// proposal table reaches its full shape only through these adds.
		addColumnIfMissing("ace_community_event_proposal", "weather_behaviour", "VARCHAR(120)");
		addColumnIfMissing("ace_community_event_proposal", "target_server_instance_id", "BIGINT");
		addColumnIfMissing("ace_community_event_proposal", "target_server_name", "VARCHAR(255)");
		addColumnIfMissing("ace_community_event_proposal", "event_name", "VARCHAR(255)");
		addColumnIfMissing("ace_community_event_proposal", "max_players", "INTEGER");
		addColumnIfMissing("ace_community_event_proposal", "qualify_minutes", "INTEGER");
		addColumnIfMissing("ace_community_event_proposal", "race_by_laps", "BOOLEAN");
		addColumnIfMissing("ace_community_event_proposal", "race_minutes", "INTEGER");
		addColumnIfMissing("ace_community_event_proposal", "race_laps", "INTEGER");
		addColumnIfMissing("ace_community_event_proposal", "car_selection_type", "VARCHAR(40)");
		addColumnIfMissing("ace_community_event_proposal", "selected_cars_json", "TEXT");
		addColumnIfMissing("ace_community_event_proposal", "car_class", "VARCHAR(40)");
		addColumnIfMissing("ace_community_event_proposal", "session_start_hour", "INTEGER DEFAULT 16");
		addColumnIfMissing("ace_community_event_proposal", "session_start_minute", "INTEGER DEFAULT 0");
		addColumnIfMissing("ace_community_event_proposal", "time_multiplier_index", "INTEGER DEFAULT 0");
		addColumnIfMissing("ace_community_event_proposal", "expires_at", "TIMESTAMP");
		addColumnIfMissing("ace_community_event_proposal", "accepted_at", "TIMESTAMP");
		addColumnIfMissing("ace_community_event_proposal", "completed_at", "TIMESTAMP");
		addColumnIfMissing("ace_community_event_proposal", "generated_profile_id", "BIGINT");
		addColumnIfMissing("ace_community_event_proposal", "generated_profile_name", "VARCHAR(255)");
		addColumnIfMissing("ace_community_event_proposal", "scheduled_rule_id", "VARCHAR(100)");
		backfillColumnIfNull("ace_community_event_proposal", "session_start_hour", "16");
		backfillColumnIfNull("ace_community_event_proposal", "session_start_minute", "0");
		backfillColumnIfNull("ace_community_event_proposal", "time_multiplier_index", "0");

		// Only these five columns are added before the resize step, which checks that each column
		// exists. URL and text columns already present from earlier schemas are truncated and
		// narrowed there. Columns still missing are skipped by the resize and then added at the
		// target size by the calls after it.
		addColumnIfMissing("ace_driver_profile", "first_name", "VARCHAR(255)");
		addColumnIfMissing("ace_driver_profile", "last_name", "VARCHAR(255)");
		addColumnIfMissing("ace_driver_profile", "nickname", "VARCHAR(255)");
		addColumnIfMissing("ace_driver_profile", "nation", "VARCHAR(10)");
		addColumnIfMissing("ace_driver_profile", "year_of_birth", "INTEGER");
		normalizeDriverProfileColumnSizes();
		addColumnIfMissing("ace_driver_profile", "steam_persona_name", "VARCHAR(255)");
		addColumnIfMissing("ace_driver_profile", "steam_avatar_url", "VARCHAR(512)");
		addColumnIfMissing("ace_driver_profile", "steam_profile_url", "VARCHAR(512)");
		addColumnIfMissing("ace_driver_profile", "profile_image_url", "VARCHAR(512)");
		addColumnIfMissing("ace_driver_profile", "profile_banner_url", "VARCHAR(512)");
		addColumnIfMissing("ace_driver_profile", "steam_last_synced_at", "TIMESTAMP");
		addColumnIfMissing("ace_driver_profile", "team", "VARCHAR(255)");
		addColumnIfMissing("ace_driver_profile", "sponsor", "VARCHAR(255)");
		addColumnIfMissing("ace_driver_profile", "profile_bio", "VARCHAR(2000)");
		addColumnIfMissing("ace_driver_profile", "favorite_car", "VARCHAR(255)");
		addColumnIfMissing("ace_driver_profile", "favorite_track", "VARCHAR(255)");
		addColumnIfMissing("ace_driver_profile", "rig", "VARCHAR(512)");
		addColumnIfMissing("ace_driver_profile", "wheelbase", "VARCHAR(255)");
		addColumnIfMissing("ace_driver_profile", "wheel", "VARCHAR(255)");
		addColumnIfMissing("ace_driver_profile", "pedals", "VARCHAR(255)");
		addColumnIfMissing("ace_driver_profile", "display_setup", "VARCHAR(255)");
		addColumnIfMissing("ace_driver_profile", "hardware", "VARCHAR(1000)");
		addColumnIfMissing("ace_driver_profile", "twitch_url", "VARCHAR(512)");
		addColumnIfMissing("ace_driver_profile", "youtube_url", "VARCHAR(512)");
		addColumnIfMissing("ace_driver_profile", "tiktok_url", "VARCHAR(512)");
		addColumnIfMissing("ace_driver_profile", "instagram_url", "VARCHAR(512)");
		addColumnIfMissing("ace_driver_profile", "x_url", "VARCHAR(512)");
		addColumnIfMissing("ace_driver_profile", "facebook_url", "VARCHAR(512)");
		addColumnIfMissing("ace_driver_profile", "discord_name", "VARCHAR(255)");
		addColumnIfMissing("ace_driver_profile", "website_url", "VARCHAR(512)");
		// Dropping a column discards its stored data; this runs only while the column still
		// exists.
		dropColumnIfExists("ace_driver_profile", "profile_uploads_json");
		// A freshly created upload table already has display_name NOT NULL, so this add is skipped
		// there. Older tables get a nullable column, and the next line fills it.
		addColumnIfMissing("ace_driver_profile_upload", "display_name", "VARCHAR(255)");
		// The value expression is a column reference, not a literal, so each row with a NULL
		// display_name copies its own original_file_name. For example, a row with
		// original_file_name setup.json gets display_name setup.json.
		backfillColumnIfNull("ace_driver_profile_upload", "display_name", "original_file_name");
		// Works on ace_driver_alias, which this class never creates; the step does nothing when
		// that table is absent.
		removeGenericDriverAliases();
		addColumnIfMissing("ace_race_session", "server_instance_id", "BIGINT");
		addColumnIfMissing("ace_race_session", "server_setup_id", "BIGINT");
		addColumnIfMissing("ace_race_session", "session_key", "VARCHAR(255)");
		addColumnIfMissing("ace_race_session", "status", "VARCHAR(40)");
		addColumnIfMissing("ace_race_session", "data_source", "VARCHAR(40)");
		addColumnIfMissing("ace_race_session", "session_started_at", "TIMESTAMP");
		addColumnIfMissing("ace_race_session", "session_finished_at", "TIMESTAMP");
		addColumnIfMissing("ace_race_session", "last_event_at", "TIMESTAMP");
		addColumnIfMissing("ace_race_session", "result_json_imported_at", "TIMESTAMP");
		addColumnIfMissing("ace_race_session", "result_file_size_bytes", "BIGINT");
		addColumnIfMissing("ace_race_session", "planned_duration_ms", "BIGINT");
		dropColumnIfExists("ace_race_session", "raw_result_json");
		dropColumnIfExists("ace_race_session", "raw_json");
		addColumnIfMissing("ace_session_participant", "car_preset", "VARCHAR(255)");
		addColumnIfMissing("ace_session_participant", "current_sector_1_ms", "INTEGER");
		addColumnIfMissing("ace_session_participant", "current_sector_2_ms", "INTEGER");
		addColumnIfMissing("ace_session_participant", "current_sector_3_ms", "INTEGER");
		addColumnIfMissing("ace_session_participant", "total_fuel_liters", "DOUBLE");
		addColumnIfMissing("ace_session_participant", "energy_consumed", "DOUBLE");
		addColumnIfMissing("ace_session_participant", "energy_type", "VARCHAR(50)");
		addColumnIfMissing("ace_session_participant", "pending_penalty_count", "INTEGER NOT NULL DEFAULT 0");
		addColumnIfMissing("ace_session_participant", "cleared_penalty_count", "INTEGER NOT NULL DEFAULT 0");
		addColumnIfMissing("ace_session_participant", "penalty_time_ms", "INTEGER NOT NULL DEFAULT 0");
		addColumnIfMissing("ace_driver_lap", "performance_indicator", "INTEGER");
		addColumnIfMissing("ace_driver_lap", "performance_class", "VARCHAR(20)");
		addColumnIfMissing("ace_driver_lap", "lap_source", "VARCHAR(20)");
		addColumnIfMissing("ace_driver_lap", "lap_timestamp", "TIMESTAMP");
		// Only existence is checked, not the current type, so this ALTER is issued again on every
		// start while the column exists.
		alterColumnIfExists("ace_driver_session_event", "damage", "VARCHAR(100)");
		// Sessions stored before status and data_source existed are marked COMPLETED and RESULT;
		// laps get lap_source RESULT the same way.
		backfillColumnIfNull("ace_race_session", "status", "'COMPLETED'");
		backfillColumnIfNull("ace_race_session", "data_source", "'RESULT'");
		backfillColumnIfNull("ace_session_participant", "pending_penalty_count", "0");
		backfillColumnIfNull("ace_session_participant", "cleared_penalty_count", "0");
		backfillColumnIfNull("ace_session_participant", "penalty_time_ms", "0");
		backfillColumnIfNull("ace_driver_lap", "lap_source", "'RESULT'");

		// Adding the unique constraint fails and is only logged if existing rows hold duplicate
		// session_key values. Multiple NULLs are usually allowed by unique constraints.
		addUniqueConstraintIfMissing("ace_race_session", "uk_race_session_session_key", "session_key");
		// Column lists are inserted as written into CREATE INDEX, so every listed column must
		// exist by this point, which is why all column additions above come first. For example,
		// lap_timestamp is added earlier for idx_driver_lap_session_source_time.
		addIndexIfMissing("ace_race_session", "idx_race_session_started_imported", "session_started_at, imported_at");
		addIndexIfMissing("ace_race_session", "idx_race_session_server_status_started", "server_instance_id, status, session_started_at");
		addIndexIfMissing("ace_race_session", "idx_race_session_status_started", "status, session_started_at");
		addIndexIfMissing("ace_race_session", "idx_race_session_status_last_event", "status, last_event_at");
		addIndexIfMissing("ace_driver_lap", "idx_driver_lap_profile_imported", "driver_profile_id, imported_at");
		addIndexIfMissing("ace_driver_lap", "idx_driver_lap_session_source_time", "race_session_id, steam_id64, lap_timestamp, lap_time_ms, lap_source");
		addIndexIfMissing("ace_driver_lap", "idx_driver_lap_session_result_lap", "race_session_id, result_lap_number");
		addIndexIfMissing("ace_driver_sector", "idx_driver_sector_session", "race_session_id, sector_timestamp");
		addIndexIfMissing("ace_driver_sector", "idx_driver_sector_profile", "driver_profile_id, sector_timestamp");
		addIndexIfMissing("ace_driver_sector", "idx_driver_sector_lookup", "race_session_id, steam_id64, car_id, driver_lap_number, sector_index");
		addIndexIfMissing("ace_server_instance", "idx_server_instance_public_slug", "public_server_page, public_page_slug");
		addIndexIfMissing("ace_session_participant", "idx_session_participant_session", "race_session_id");
		addIndexIfMissing("ace_session_participant", "idx_session_participant_profile", "driver_profile_id");
		addIndexIfMissing("ace_session_participant", "idx_session_participant_performance", "performance_indicator");
		addIndexIfMissing("ace_live_event", "idx_live_event_session_time", "race_session_id, event_time");
		addIndexIfMissing("ace_live_event", "idx_live_event_server_time", "server_instance_id, event_time");
		addIndexIfMissing("ace_driver_session_event", "idx_driver_session_event_server_time", "server_instance_id, event_time");
		addIndexIfMissing("ace_car_image", "idx_car_image_enabled_key", "enabled, car_key");
		addIndexIfMissing("ace_car_image", "idx_car_image_match", "enabled, brand, model_family, car_class");
		addIndexIfMissing("ace_unclaimed_driver_alias", "idx_unclaimed_alias_name_claimed", "driver_name, claimed_at");
		addIndexIfMissing("ace_unclaimed_driver_alias", "idx_unclaimed_alias_profile", "claimed_by_profile_id");
		addIndexIfMissing("ace_driver_profile_upload", "idx_driver_upload_profile_time", "driver_profile_id, uploaded_at");
		addIndexIfMissing("ace_driver_profile_upload", "idx_driver_upload_category", "driver_profile_id, category");
		addIndexIfMissing("ace_community_event_proposal", "idx_community_event_status_created", "status, created_at");
		addIndexIfMissing("ace_community_event_proposal", "idx_community_event_creator", "created_by_profile_id");
		addIndexIfMissing("ace_community_event_proposal", "idx_community_event_server_status", "target_server_instance_id, status");
		addIndexIfMissing("ace_community_event_vote", "idx_community_vote_proposal", "proposal_id");
		addIndexIfMissing("ace_community_event_vote", "idx_community_vote_driver", "driver_profile_id");

		// Runs after the status backfill and the index creation, so the subqueries it uses see
		// filled status values and can use the status and participant indexes.
		removeEmptyFinishedRaceSessions();

		// This block uses LEFT, CHAR_LENGTH and MODIFY ... TEXT, so it is limited to databases
		// whose product name identifies MySQL or MariaDB. Each column is truncated before it is
		// converted, so the conversion only sees values within the character limits above.
		if (isMysqlCompatibleDatabase())
		{
			capTextColumn("ace_server_profile", "selected_cars_json", MAX_SETUP_JSON_LENGTH);
			capTextColumn("ace_server_profile", "excluded_cars_json", MAX_SETUP_JSON_LENGTH);
			capTextColumn("ace_server_profile", "info_text", MAX_INFO_TEXT_LENGTH);
			capTextColumn("ace_server_instance", "restart_schedule_items_json", MAX_SETUP_JSON_LENGTH);
			alterTextColumn("ace_server_profile", "selected_cars_json");
			alterTextColumn("ace_server_profile", "excluded_cars_json");
			alterTextColumn("ace_server_profile", "info_text");
			alterTextColumn("ace_server_instance", "restart_schedule_items_json");
		}
	}

	/**
	 * Creates the car image table with its full column set when the lookup finds no table of that
	 * name.
	 */
	private void createCarImageTableIfMissing()
	{
		if (tableExists("ace_car_image"))
		{
			return;
		}
		try
		{
			// MySQL and MariaDB need AUTO_INCREMENT for the key; any other product, including the
			// case where detection fails and returns false, gets the SQL-standard identity clause.
			String idColumn = isMysqlCompatibleDatabase()
				? "id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY"
				: "id BIGINT GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY";
			// formatted replaces the single %s with the id column definition; the text block has
			// no other format specifiers.
			jdbcTemplate.execute("""
				CREATE TABLE ace_car_image (
				    %s,
				    version BIGINT,
				    enabled BOOLEAN NOT NULL DEFAULT TRUE,
				    primary_image BOOLEAN NOT NULL DEFAULT FALSE,
				    display_name VARCHAR(255),
				    car_key VARCHAR(180),
				    car_name_pattern VARCHAR(255),
				    brand VARCHAR(100),
				    model_family VARCHAR(120),
				    car_class VARCHAR(50),
				    variant VARCHAR(120),
				    image_path VARCHAR(500) NOT NULL,
				    object_position VARCHAR(50),
				    usage_context VARCHAR(50),
				    rotation_group VARCHAR(180),
				    priority INTEGER NOT NULL DEFAULT 100,
				    weight INTEGER NOT NULL DEFAULT 1,
				    admin_note VARCHAR(1000)
				)
				""".formatted(idColumn));
			LOG.info("ACEvo Schema Migration: Tabelle ace_car_image angelegt");
		}
		catch (RuntimeException ex)
		{
			// A failed CREATE is only logged. Later steps for this table then find no table and
			// skip, and the next start tries again.
			LOG.warn("ACEvo Schema Migration fuer ace_car_image fehlgeschlagen", ex);
		}
	}


	/**
	 * Creates the alias table; the UNIQUE constraint on driver_name allows only one row per exact
	 * name, so code that records aliases must update an existing row rather than insert a second
	 * one.
	 */
	private void createUnclaimedDriverAliasTableIfMissing()
	{
		if (tableExists("ace_unclaimed_driver_alias"))
		{
			return;
		}
		try
		{
			// Same dialect switch for the primary key as in the other create methods.
			String idColumn = isMysqlCompatibleDatabase()
				? "id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY"
				: "id BIGINT GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY";
			jdbcTemplate.execute("""
				CREATE TABLE ace_unclaimed_driver_alias (
				    %s,
				    version BIGINT,
				    create_date TIMESTAMP NOT NULL,
				    save_date TIMESTAMP NOT NULL,
				    driver_name VARCHAR(255) NOT NULL,
				    first_seen_at TIMESTAMP NOT NULL,
				    last_seen_at TIMESTAMP NOT NULL,
				    source VARCHAR(80),
				    claimed_at TIMESTAMP,
				    claimed_by_profile_id BIGINT,
				    CONSTRAINT uk_unclaimed_driver_alias_name UNIQUE (driver_name)
				)
				""".formatted(idColumn));
			LOG.info("ACEvo Schema Migration: Tabelle ace_unclaimed_driver_alias angelegt");
		}
		catch (RuntimeException ex)
		{
			LOG.warn("ACEvo Schema Migration fuer ace_unclaimed_driver_alias fehlgeschlagen", ex);
		}
	}


	/**
	 * Creates the upload table; create_date, save_date, size_bytes and uploaded_at are NOT NULL
	 * without defaults, so inserts must supply them.
	 */
	private void createDriverProfileUploadTableIfMissing()
	{
		if (tableExists("ace_driver_profile_upload"))
		{
			return;
		}
		try
		{
			// Same dialect switch for the primary key as in the other create methods.
			String idColumn = isMysqlCompatibleDatabase()
				? "id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY"
				: "id BIGINT GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY";
			jdbcTemplate.execute("""
				CREATE TABLE ace_driver_profile_upload (
				    %s,
				    version BIGINT,
				    create_date TIMESTAMP NOT NULL,
				    save_date TIMESTAMP NOT NULL,
				    driver_profile_id BIGINT NOT NULL,
				    original_file_name VARCHAR(500) NOT NULL,
				    display_name VARCHAR(255) NOT NULL,
				    stored_file_name VARCHAR(500) NOT NULL,
				    stored_path VARCHAR(1000) NOT NULL,
				    content_type VARCHAR(255),
				    size_bytes BIGINT NOT NULL,
				    category VARCHAR(80),
				    description VARCHAR(1000),
				    public_visible BOOLEAN NOT NULL DEFAULT FALSE,
				    uploaded_at TIMESTAMP NOT NULL
				)
				""".formatted(idColumn));
			LOG.info("ACEvo Schema Migration: Tabelle ace_driver_profile_upload angelegt");
		}
		catch (RuntimeException ex)
		{
			LOG.warn("ACEvo Schema Migration fuer ace_driver_profile_upload fehlgeschlagen", ex);
		}
	}


	/**
	 * Creates the per-sector timing table; each row identifies a sector by session, steam_id64,
	 * car, lap number and sector_index, the same columns later grouped in
	 * idx_driver_sector_lookup.
	 */
	private void createDriverSectorTableIfMissing()
	{
		if (tableExists("ace_driver_sector"))
		{
			return;
		}
		try
		{
			// Same dialect switch for the primary key as in the other create methods.
			String idColumn = isMysqlCompatibleDatabase()
				? "id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY"
				: "id BIGINT GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY";
			jdbcTemplate.execute("""
				CREATE TABLE ace_driver_sector (
				    %s,
				    version BIGINT,
				    create_date TIMESTAMP NOT NULL,
				    save_date TIMESTAMP NOT NULL,
				    driver_profile_id BIGINT,
				    race_session_id BIGINT NOT NULL,
				    steam_id64 VARCHAR(32) NOT NULL,
				    driver_name VARCHAR(255) NOT NULL,
				    car_id VARCHAR(80),
				    car_name VARCHAR(255),
				    race_number VARCHAR(50),
				    track_name VARCHAR(255),
				    track_layout_name VARCHAR(255),
				    performance_indicator INTEGER,
				    performance_class VARCHAR(20),
				    driver_lap_number INTEGER NOT NULL,
				    sector_index INTEGER NOT NULL,
				    sector_time_ms INTEGER NOT NULL,
				    complete_lap BOOLEAN DEFAULT FALSE,
				    sector_source VARCHAR(30),
				    sector_timestamp TIMESTAMP,
				    imported_at TIMESTAMP NOT NULL
				)
				""".formatted(idColumn));
			LOG.info("ACEvo Schema Migration: Tabelle ace_driver_sector angelegt");
		}
		catch (RuntimeException ex)
		{
			LOG.warn("ACEvo Schema Migration fuer ace_driver_sector fehlgeschlagen", ex);
		}
	}


	/**
	 * Creates the proposal table with base columns only; status defaults to VOTING_OPEN and
	 * target_votes to 5 when an insert omits them.
	 */
	private void createCommunityEventProposalTableIfMissing()
	{
		if (tableExists("ace_community_event_proposal"))
		{
			return;
		}
		try
		{
			// Same dialect switch for the primary key as in the other create methods.
			String idColumn = isMysqlCompatibleDatabase()
				? "id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY"
				: "id BIGINT GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY";
			jdbcTemplate.execute("""
				CREATE TABLE ace_community_event_proposal (
				    %s,
				    version BIGINT,
				    create_date TIMESTAMP NOT NULL,
				    save_date TIMESTAMP NOT NULL,
				    created_by_profile_id BIGINT NOT NULL,
				    title VARCHAR(180) NOT NULL,
				    description VARCHAR(1000),
				    track VARCHAR(180),
				    layout VARCHAR(180),
				    car VARCHAR(180),
				    weather VARCHAR(120),
				    status VARCHAR(40) NOT NULL DEFAULT 'VOTING_OPEN',
				    target_votes INTEGER NOT NULL DEFAULT 5,
				    scheduled_at TIMESTAMP,
				    created_at TIMESTAMP NOT NULL
				)
				""".formatted(idColumn));
			LOG.info("ACEvo Schema Migration: Tabelle ace_community_event_proposal angelegt");
		}
		catch (RuntimeException ex)
		{
			LOG.warn("ACEvo Schema Migration fuer ace_community_event_proposal fehlgeschlagen", ex);
		}
	}

	/**
	 * Creates the vote table; the composite UNIQUE (proposal_id, driver_profile_id) rejects a
	 * second vote by the same driver on the same proposal at the database level.
	 */
	private void createCommunityEventVoteTableIfMissing()
	{
		if (tableExists("ace_community_event_vote"))
		{
			return;
		}
		try
		{
			// Same dialect switch for the primary key as in the other create methods.
			String idColumn = isMysqlCompatibleDatabase()
				? "id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY"
				: "id BIGINT GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY";
			jdbcTemplate.execute("""
				CREATE TABLE ace_community_event_vote (
				    %s,
				    version BIGINT,
				    create_date TIMESTAMP NOT NULL,
				    save_date TIMESTAMP NOT NULL,
				    proposal_id BIGINT NOT NULL,
				    driver_profile_id BIGINT NOT NULL,
				    created_at TIMESTAMP NOT NULL,
				    CONSTRAINT uk_community_vote_driver UNIQUE (proposal_id, driver_profile_id)
				)
				""".formatted(idColumn));
			LOG.info("ACEvo Schema Migration: Tabelle ace_community_event_vote angelegt");
		}
		catch (RuntimeException ex)
		{
			LOG.warn("ACEvo Schema Migration fuer ace_community_event_vote fehlgeschlagen", ex);
		}
	}

	/**
	 * Truncates and then narrows each listed driver profile column to the size used in its
	 * addColumnIfMissing definition; columns that do not exist yet are skipped by both steps.
	 */
	private void normalizeDriverProfileColumnSizes()
	{
		capAndAlter("ace_driver_profile", "steam_avatar_url", 512);
		capAndAlter("ace_driver_profile", "steam_profile_url", 512);
		capAndAlter("ace_driver_profile", "profile_image_url", 512);
		capAndAlter("ace_driver_profile", "profile_banner_url", 512);
		capAndAlter("ace_driver_profile", "profile_bio", 2000);
		capAndAlter("ace_driver_profile", "rig", 512);
		capAndAlter("ace_driver_profile", "twitch_url", 512);
		capAndAlter("ace_driver_profile", "youtube_url", 512);
		capAndAlter("ace_driver_profile", "tiktok_url", 512);
		capAndAlter("ace_driver_profile", "instagram_url", 512);
		capAndAlter("ace_driver_profile", "x_url", 512);
		capAndAlter("ace_driver_profile", "facebook_url", 512);
		capAndAlter("ace_driver_profile", "website_url", 512);
	}

	/**
	 * Truncation comes before the ALTER so that narrowing does not meet longer values. For
	 * example, a 600-character URL is cut to 512 characters, and then the column is set to
	 * VARCHAR(512). Each step checks existence on its own and logs its own failure.
	 */
	private void capAndAlter(String tableName, String columnName, int maxLength)
	{
		capTextColumn(tableName, columnName, maxLength);
		alterColumnIfExists(tableName, columnName, "VARCHAR(" + maxLength + ")");
	}

	/**
	 * Deletes alias rows whose name is a placeholder rather than a real driver name.
	 */
	private void removeGenericDriverAliases()
	{
		if (!tableExists("ace_driver_alias")) return;
		try
		{
			// Names are trimmed and lower-cased before matching, so "  Unknown Driver " matches
			// LIKE 'unknown%%' and " - " matches the '-' entry. The text block is never formatted,
			// so %% reaches the database as two wildcards, which match the same names as one.
			int deleted = jdbcTemplate.update("""
				DELETE FROM ace_driver_alias
				WHERE LOWER(TRIM(driver_name)) IN ('unbekannt', 'unknown', 'unkown', '-')
				   OR LOWER(TRIM(driver_name)) LIKE 'unknown%%'
				   OR LOWER(TRIM(driver_name)) LIKE 'unbekannt%%'
				""");
			// The count is logged only when rows were removed, which keeps repeat starts quiet.
			if (deleted > 0)
			{
				LOG.info("ACEvo Schema Migration: {} generische Fahrer-Aliase entfernt", deleted);
			}
		}
		catch (RuntimeException ex)
		{
			LOG.warn("ACEvo Schema Migration: generische Fahrer-Aliase konnten nicht entfernt werden", ex);
		}
	}

	/**
	 * Deletes race sessions that are not running and have neither participants nor laps. The
	 * tables holding participants and laps must exist for the emptiness test to make sense, so the
	 * step is skipped otherwise.
	 */
	private void removeEmptyFinishedRaceSessions()
	{
		if (!tableExists("ace_race_session") || !tableExists("ace_session_participant") || !tableExists("ace_driver_lap"))
		{
			return;
		}
		// The same subquery is spliced into each statement below and evaluated again each time. A
		// NULL status goes through COALESCE to an empty string, so it counts as not RUNNING. For
		// example, a session with status NULL, no participant rows and no lap rows is selected.
		final String emptyFinishedSessions = """
			SELECT id
			FROM ace_race_session session
			WHERE COALESCE(session.status, '') <> 'RUNNING'
			AND NOT EXISTS (
			    SELECT 1 FROM ace_session_participant participant
			    WHERE participant.race_session_id = session.id
			)
			AND NOT EXISTS (
			    SELECT 1 FROM ace_driver_lap lap
			    WHERE lap.race_session_id = session.id
			)
			""";
		try
		{
			// Live events and driver session events are detached first by setting race_session_id
			// to NULL, so no rows in those tables keep pointing at sessions deleted below. The
			// rows themselves are kept.
			if (tableExists("ace_live_event"))
			{
				jdbcTemplate.execute("UPDATE ace_live_event SET race_session_id = NULL WHERE race_session_id IN (" + emptyFinishedSessions + ")");
			}
			if (tableExists("ace_driver_session_event"))
			{
				jdbcTemplate.execute("UPDATE ace_driver_session_event SET race_session_id = NULL WHERE race_session_id IN (" + emptyFinishedSessions + ")");
			}
			// The delete reuses the subquery; if it fails, the updates above have already run and
			// are not rolled back by this method.
			int deleted = jdbcTemplate.update("DELETE FROM ace_race_session WHERE id IN (" + emptyFinishedSessions + ")");
			if (deleted > 0)
			{
				LOG.info("ACEvo Schema Migration: {} leere abgeschlossene/abgebrochene Sessions entfernt", deleted);
			}
		}
		catch (RuntimeException ex)
		{
			LOG.warn("ACEvo Schema Migration: leere Sessions konnten nicht bereinigt werden", ex);
		}
	}

	/**
	 * Changes the type of an existing column, using the MySQL MODIFY form or the ALTER COLUMN form
	 * used by other databases. The step is skipped when the table or column is absent.
	 */
	private void alterColumnIfExists(String tableName, String columnName, String columnDefinition)
	{
		if (!tableExists(tableName) || !columnExists(tableName, columnName))
		{
			return;
		}
		try
		{
			// For example, on MySQL this builds ALTER TABLE ace_driver_profile MODIFY rig
			// VARCHAR(512).
			final String statement = isMysqlCompatibleDatabase()
				? "ALTER TABLE " + tableName + " MODIFY " + columnName + " " + columnDefinition
				: "ALTER TABLE " + tableName + " ALTER COLUMN " + columnName + " " + columnDefinition;
			jdbcTemplate.execute(statement);
			LOG.info("ACEvo Schema Migration: {}.{} wurde auf {} gesetzt", tableName, columnName, columnDefinition);
		}
		catch (RuntimeException ex)
		{
			LOG.warn("ACEvo Schema Migration fuer {}.{} fehlgeschlagen", tableName, columnName, ex);
		}
	}

	/**
	 * Issues ALTER TABLE ... ADD COLUMN only after both existence checks pass. A failed check
	 * returns false, which means skipping when the table lookup fails but attempting the add when
	 * only the column lookup fails; that attempt is then logged if it errors.
	 */
	private void addColumnIfMissing(String tableName, String columnName, String columnDefinition)
	{
		if (!tableExists(tableName))
		{
			return;
		}
		if (columnExists(tableName, columnName))
		{
			return;
		}
		try
		{
			// For example, this builds ALTER TABLE ace_race_session ADD COLUMN status VARCHAR(40).
			jdbcTemplate.execute("ALTER TABLE " + tableName + " ADD COLUMN " + columnName + " " + columnDefinition);
			LOG.info("ACEvo Schema Migration: {}.{} wurde ergänzt", tableName, columnName);
		}
		catch (RuntimeException ex)
		{
			LOG.warn("ACEvo Schema Migration fuer {}.{} fehlgeschlagen", tableName, columnName, ex);
		}
	}

	/**
	 * Drops the column only when both the table and the column are found; the column's data is
	 * gone once the statement succeeds.
	 */
	private void dropColumnIfExists(String tableName, String columnName)
	{
		if (!tableExists(tableName) || !columnExists(tableName, columnName))
		{
			return;
		}
		try
		{
			jdbcTemplate.execute("ALTER TABLE " + tableName + " DROP COLUMN " + columnName);
			LOG.info("ACEvo Schema Migration: {}.{} wurde entfernt", tableName, columnName);
		}
		catch (RuntimeException ex)
		{
			LOG.warn("ACEvo Schema Migration Drop fuer {}.{} fehlgeschlagen", tableName, columnName, ex);
		}
	}

	/**
	 * The constraint is looked up by name alone across all tables, so a constraint with the same
	 * name on another table also counts as present and the add is skipped.
	 */
	private void addUniqueConstraintIfMissing(String tableName, String constraintName, String columnName)
	{
		if (!tableExists(tableName) || constraintExists(constraintName))
		{
			return;
		}
		try
		{
			jdbcTemplate.execute("ALTER TABLE " + tableName + " ADD CONSTRAINT " + constraintName + " UNIQUE (" + columnName + ")");
			LOG.info("ACEvo Schema Migration: Unique Constraint {} auf {}.{} angelegt", constraintName, tableName, columnName);
		}
		catch (RuntimeException ex)
		{
			LOG.warn("ACEvo Schema Migration Unique Constraint {} fehlgeschlagen", constraintName, ex);
		}
	}

	/**
	 * Creates a plain, non-unique index when no index with this name is found for the table.
	 */
	private void addIndexIfMissing(String tableName, String indexName, String columnList)
	{
		if (!tableExists(tableName) || indexExists(tableName, indexName))
		{
			return;
		}
		try
		{
			jdbcTemplate.execute("CREATE INDEX " + indexName + " ON " + tableName + " (" + columnList + ")");
			LOG.info("ACEvo Schema Migration: Index {} auf {}({}) angelegt", indexName, tableName, columnList);
		}
		catch (RuntimeException ex)
		{
			LOG.warn("ACEvo Schema Migration Index {} auf {} fehlgeschlagen", indexName, tableName, ex);
		}
	}

	/**
	 * Sets the column to valueExpression in rows where it is NULL. The expression is pasted
	 * verbatim, so it may be a quoted literal, a number, TRUE or FALSE, or another column's name.
	 * Nothing is logged on success.
	 */
	private void backfillColumnIfNull(String tableName, String columnName, String valueExpression)
	{
		if (!tableExists(tableName) || !columnExists(tableName, columnName))
		{
			return;
		}
		try
		{
			// For example, this builds UPDATE ace_race_session SET status = 'COMPLETED' WHERE
			// status IS NULL.
			jdbcTemplate.execute("UPDATE " + tableName + " SET " + columnName + " = " + valueExpression + " WHERE " + columnName + " IS NULL");
		}
		catch (RuntimeException ex)
		{
			LOG.warn("ACEvo Schema Migration Backfill fuer {}.{} fehlgeschlagen", tableName, columnName, ex);
		}
	}

	/**
	 * Returns true when INFORMATION_SCHEMA lists at least one table with this name. The query has
	 * no schema filter, so a table of that name in any visible schema counts. If the lookup fails,
	 * the method returns false, and most callers then skip their step.
	 */
	private boolean tableExists(String tableName)
	{
		// Tabellenpruefung ueber INFORMATION_SCHEMA, Gross-/Kleinschreibung wird ignoriert.
		try
		{
			final Integer count = jdbcTemplate.queryForObject("""
				SELECT COUNT(*)
				FROM INFORMATION_SCHEMA.TABLES
				WHERE LOWER(TABLE_NAME) = LOWER(?)
				""", Integer.class, tableName);
			// COUNT(*) always returns a row, but the null check keeps unboxing safe if the driver
			// maps the result to null.
			return count != null && count.intValue() > 0;
		}
		catch (RuntimeException ex)
		{
			LOG.warn("ACEvo Schema Migration: Tabelle [{}] konnte nicht geprüft werden", tableName, ex);
			return false;
		}
	}

	/**
	 * Returns true when INFORMATION_SCHEMA lists the column for a table of that name, matching
	 * both names without regard to case. If the lookup fails, it returns false.
	 */
	private boolean columnExists(String tableName, String columnName)
	{
		try
		{
			final Integer count = jdbcTemplate.queryForObject("""
				SELECT COUNT(*)
				FROM INFORMATION_SCHEMA.COLUMNS
				WHERE LOWER(TABLE_NAME) = LOWER(?)
				AND LOWER(COLUMN_NAME) = LOWER(?)
				""", Integer.class, tableName, columnName);
			return count != null && count.intValue() > 0;
		}
		catch (RuntimeException ex)
		{
			LOG.warn("ACEvo Schema Migration: Spalte [{}.{}] konnte nicht geprüft werden", tableName, columnName, ex);
			return false;
		}
	}

	/**
	 * Returns true when INFORMATION_SCHEMA lists a constraint with this name on any table,
	 * matching without regard to case. If the lookup fails, it returns false.
	 */
	private boolean constraintExists(String constraintName)
	{
		try
		{
			final Integer count = jdbcTemplate.queryForObject("""
				SELECT COUNT(*)
				FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS
				WHERE LOWER(CONSTRAINT_NAME) = LOWER(?)
				""", Integer.class, constraintName);
			return count != null && count.intValue() > 0;
		}
		catch (RuntimeException ex)
		{
			LOG.warn("ACEvo Schema Migration: Constraint [{}] konnte nicht geprueft werden", constraintName, ex);
			return false;
		}
	}

	/**
	 * Checks the index in two stages. It first reads JDBC index metadata and returns true on a
	 * name match. If that finds nothing or throws SQLException or NullPointerException, it queries
	 * INFORMATION_SCHEMA.STATISTICS. If both fail, the result is false, so CREATE INDEX is
	 * attempted, and an error there is logged.
	 */
	private boolean indexExists(String tableName, String indexName)
	{
		// A separate connection is taken from the DataSource and closed by try-with-resources,
		// along with the metadata result set; a null DataSource surfaces as the
		// NullPointerException caught below.
		try (Connection connection = jdbcTemplate.getDataSource().getConnection())
		{
			final DatabaseMetaData metaData = connection.getMetaData();
			// unique=false asks for all indexes rather than only unique ones, and
			// approximate=false requests accurate statistics rows. The table name is passed
			// exactly as given.
			try (ResultSet indexes = metaData.getIndexInfo(null, null, tableName, false, false))
			{
				while (indexes.next())
				{
					final String found = indexes.getString("INDEX_NAME");
					// Statistic rows can have a null INDEX_NAME, which the null check skips; the
					// comparison ignores case, so IDX_RACE_SESSION_STATUS_STARTED matches the
					// lower-case name.
					if (found != null && found.equalsIgnoreCase(indexName))
					{
						return true;
					}
				}
			}
		}
		catch (SQLException | NullPointerException ex)
		{
			LOG.warn("ACEvo Schema Migration: Index [{}] auf [{}] konnte nicht geprueft werden", indexName, tableName, ex);
		}
		// Fallback ueber INFORMATION_SCHEMA.STATISTICS.
		try
		{
			final Integer count = jdbcTemplate.queryForObject("""
				SELECT COUNT(*)
				FROM INFORMATION_SCHEMA.STATISTICS
				WHERE LOWER(TABLE_NAME) = LOWER(?)
				AND LOWER(INDEX_NAME) = LOWER(?)
				""", Integer.class, tableName, indexName);
			return count != null && count.intValue() > 0;
		}
		catch (RuntimeException ex)
		{
			// This failure is not logged; returning false leads to a CREATE INDEX attempt, whose
			// own error would be logged.
			return false;
		}
	}

	/**
	 * Opens a connection and reads the product name from the database metadata each time it is
	 * called; it is called repeatedly during one migration. If detection fails, it returns false,
	 * and callers fall back to the non-MySQL SQL forms.
	 */
	private boolean isMysqlCompatibleDatabase()
	{
		try (Connection connection = jdbcTemplate.getDataSource().getConnection())
		{
			final DatabaseMetaData metaData = connection.getMetaData();
			// Locale.ROOT keeps lower-casing independent of the default locale; "MariaDB" becomes
			// "mariadb" and matches the second check.
			final String productName = metaData.getDatabaseProductName().toLowerCase(Locale.ROOT);
			return productName.contains("mysql") || productName.contains("mariadb");
		}
		catch (SQLException | NullPointerException ex)
		{
			LOG.warn("Datenbanktyp konnte nicht fuer ACEvo Schema Migration erkannt werden", ex);
			return false;
		}
	}

	/**
	 * Shortens every value in the column that is longer than maxLength to its first maxLength
	 * characters. The step is skipped when the table or column is missing.
	 */
	private void capTextColumn(String tableName, String columnName, int maxLength)
	{
		if (!tableExists(tableName) || !columnExists(tableName, columnName))
		{
			return;
		}
		try
		{
			// CHAR_LENGTH and LEFT count characters, not bytes. For example, with maxLength 512
			// this builds UPDATE t SET c = LEFT(c, 512) WHERE CHAR_LENGTH(c) > 512, and NULL
			// values are left unchanged.
			jdbcTemplate.execute("UPDATE " + tableName
				+ " SET " + columnName + " = LEFT(" + columnName + ", " + maxLength + ")"
				+ " WHERE CHAR_LENGTH(" + columnName + ") > " + maxLength);
			// This is logged after every successful run, even when no row was longer than the
			// limit.
			LOG.info("ACEvo Schema Migration: {}.{} ist auf {} Zeichen begrenzt", tableName, columnName, maxLength);
		}
		catch (RuntimeException ex)
		{
			LOG.warn("ACEvo Schema Migration Begrenzung fuer {}.{} fehlgeschlagen", tableName, columnName, ex);
		}
	}

	/**
	 * Converts the column to TEXT with the MySQL MODIFY form, which is why it is called only
	 * inside the MySQL-compatible branch of migrate. Because only existence is checked, the
	 * conversion runs again on every start.
	 */
	private void alterTextColumn(String tableName, String columnName)
	{
		if (!tableExists(tableName) || !columnExists(tableName, columnName))
		{
			return;
		}
		try
		{
			jdbcTemplate.execute("ALTER TABLE " + tableName + " MODIFY " + columnName + " TEXT");
			LOG.info("ACEvo Schema Migration: {}.{} ist TEXT", tableName, columnName);
		}
		catch (RuntimeException ex)
		{
			LOG.warn("ACEvo Schema Migration fuer {}.{} fehlgeschlagen", tableName, columnName, ex);
		}
	}
}
