-- Schema of the sportsbook back end: the databases mdb, bdb, pdb and jp, with every table and
-- column the program's SQL uses. Loaded at every start (mariadb -uroot < schema.sql): it only
-- creates what is missing and keeps existing data.

CREATE USER IF NOT EXISTS 'sportsbook'@'%' IDENTIFIED BY 'sportsbook';
CREATE USER IF NOT EXISTS 'sportsbook'@'localhost' IDENTIFIED BY 'sportsbook';

CREATE DATABASE IF NOT EXISTS mdb;
CREATE DATABASE IF NOT EXISTS bdb;
CREATE DATABASE IF NOT EXISTS pdb;
CREATE DATABASE IF NOT EXISTS jp;

GRANT ALL ON mdb.* TO 'sportsbook'@'%', 'sportsbook'@'localhost';
GRANT ALL ON bdb.* TO 'sportsbook'@'%', 'sportsbook'@'localhost';
GRANT ALL ON pdb.* TO 'sportsbook'@'%', 'sportsbook'@'localhost';
GRANT ALL ON jp.* TO 'sportsbook'@'%', 'sportsbook'@'localhost';

-- ---------------------------------------------------------------------------------------------
-- mdb
-- ---------------------------------------------------------------------------------------------
USE mdb;

CREATE TABLE IF NOT EXISTS matche (
    match_id bigint NOT NULL AUTO_INCREMENT,
    parent_match_id bigint NOT NULL,
    home_team varchar(255) DEFAULT NULL,
    away_team varchar(255) DEFAULT NULL,
    start_time datetime NOT NULL,
    game_id int DEFAULT NULL,
    competition_id bigint DEFAULT NULL,
    competition_name varchar(255) DEFAULT NULL,
    c_binomen varchar(255) DEFAULT NULL,
    c_priority int DEFAULT NULL,
    category_id bigint DEFAULT NULL,
    category_name varchar(255) DEFAULT NULL,
    cat_priority int DEFAULT NULL,
    t_priority int DEFAULT NULL,
    country_id varchar(50) DEFAULT NULL,
    country_name varchar(255) DEFAULT NULL,
    t_binomen varchar(255) DEFAULT NULL,
    ct_priority int DEFAULT NULL,
    sport_id int DEFAULT NULL,
    sport_name varchar(255) DEFAULT NULL,
    s_binomen varchar(255) DEFAULT NULL,
    s_priority int DEFAULT NULL,
    sport_type_id int DEFAULT NULL,
    sport_type_name varchar(255) DEFAULT NULL,
    priority int DEFAULT NULL,
    sms_priority int DEFAULT NULL,
    prioritize int DEFAULT NULL,
    video_coverage int DEFAULT NULL,
    live_coverage int DEFAULT NULL,
    status int NOT NULL DEFAULT 0,
    b_status int DEFAULT NULL,
    status_desc varchar(255) DEFAULT NULL,
    periodic_time varchar(50) DEFAULT NULL,
    result varchar(50) DEFAULT NULL,
    side_bets int DEFAULT NULL,
    active_outcomes int DEFAULT NULL,
    markets_string text DEFAULT NULL,
    live_timestamp datetime DEFAULT NULL,
    created datetime DEFAULT NULL,
    modified timestamp NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    PRIMARY KEY (match_id),
    UNIQUE KEY (parent_match_id)
);

CREATE TABLE IF NOT EXISTS matche_selection (
    parent_match_id bigint NOT NULL,
    home_team varchar(255) DEFAULT NULL,
    away_team varchar(255) DEFAULT NULL,
    start_time datetime DEFAULT NULL,
    game_id int DEFAULT NULL,
    competition_id bigint DEFAULT NULL,
    competition_name varchar(255) DEFAULT NULL,
    sport_id int DEFAULT NULL,
    sport_name varchar(255) DEFAULT NULL,
    status int DEFAULT NULL,
    result varchar(50) DEFAULT NULL,
    extra_time varchar(50) DEFAULT NULL,
    periodic_time varchar(50) DEFAULT NULL,
    status_desc varchar(255) DEFAULT NULL,
    created datetime DEFAULT NULL,
    PRIMARY KEY (parent_match_id)
);

CREATE TABLE IF NOT EXISTS matche_ended (
    parent_match_id bigint NOT NULL,
    home_team varchar(255) DEFAULT NULL,
    away_team varchar(255) DEFAULT NULL,
    start_time datetime DEFAULT NULL,
    game_id int DEFAULT NULL,
    competition_id bigint DEFAULT NULL,
    sport_id int DEFAULT NULL,
    status int DEFAULT NULL,
    result varchar(50) DEFAULT NULL,
    is_scores int DEFAULT NULL,
    processed int DEFAULT NULL,
    bets_count int DEFAULT NULL,
    bets_count_resulted int DEFAULT NULL,
    modified timestamp NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
    PRIMARY KEY (parent_match_id)
);

-- One row per odds line of an ended match; the primary key is the line that insert ignore
-- skips when it is copied again.
CREATE TABLE IF NOT EXISTS matche_ended_odds (
    parent_match_id bigint NOT NULL,
    sub_type_id int NOT NULL,
    specifiers varchar(255) NOT NULL DEFAULT '',
    outcome_id varchar(100) NOT NULL,
    outcome_key varchar(255) DEFAULT NULL,
    outcome_name varchar(255) DEFAULT NULL,
    outcome_def varchar(255) DEFAULT NULL,
    odd_value decimal(10,2) DEFAULT NULL,
    created datetime DEFAULT NULL,
    PRIMARY KEY (parent_match_id, sub_type_id, specifiers, outcome_id)
);

CREATE TABLE IF NOT EXISTS matche_archive (
    parent_match_id bigint NOT NULL,
    home_team varchar(255) DEFAULT NULL,
    away_team varchar(255) DEFAULT NULL,
    start_time datetime DEFAULT NULL,
    game_id int DEFAULT NULL,
    competition_id bigint DEFAULT NULL,
    sport_id int DEFAULT NULL,
    result varchar(50) DEFAULT NULL,
    status int DEFAULT NULL,
    PRIMARY KEY (parent_match_id)
);

CREATE TABLE IF NOT EXISTS matche_invalid (
    parent_match_id bigint NOT NULL,
    reference_type_id int DEFAULT NULL,
    status int DEFAULT NULL,
    created datetime DEFAULT NULL,
    PRIMARY KEY (parent_match_id)
);

CREATE TABLE IF NOT EXISTS matche_market (
    parent_match_id bigint NOT NULL
);

CREATE TABLE IF NOT EXISTS prematch_odd (
    event_odd_id bigint NOT NULL AUTO_INCREMENT,
    parent_match_id bigint NOT NULL,
    sub_type_id int DEFAULT NULL,
    specifiers varchar(255) DEFAULT NULL,
    outcome_id varchar(100) DEFAULT NULL,
    outcome_name varchar(255) DEFAULT NULL,
    outcome_alias varchar(255) DEFAULT NULL,
    outcome_def varchar(255) DEFAULT NULL,
    odd_value decimal(10,2) DEFAULT NULL,
    prev_odd_value decimal(10,2) DEFAULT NULL,
    probability_value double DEFAULT NULL,
    active int NOT NULL DEFAULT 0,
    status int NOT NULL DEFAULT 0,
    is_player int DEFAULT NULL,
    created datetime DEFAULT NULL,
    PRIMARY KEY (event_odd_id)
);

CREATE TABLE IF NOT EXISTS event_markets (
    parent_match_id bigint NOT NULL,
    markets text DEFAULT NULL,
    PRIMARY KEY (parent_match_id)
);

CREATE TABLE IF NOT EXISTS b_ticketing (
    narration varchar(100) NOT NULL,
    time_stamp datetime DEFAULT NULL,
    created datetime DEFAULT NULL,
    PRIMARY KEY (narration)
);

CREATE TABLE IF NOT EXISTS bet_cancel (
    parent_match_id bigint DEFAULT NULL,
    start_time varchar(50) DEFAULT NULL,
    end_time varchar(50) DEFAULT NULL,
    sub_type_id int DEFAULT NULL,
    specifiers varchar(255) DEFAULT NULL,
    status int DEFAULT NULL,
    created datetime DEFAULT NULL
);

CREATE TABLE IF NOT EXISTS markets (
    sub_type_id int NOT NULL,
    event_string text DEFAULT NULL,
    event_count int NOT NULL DEFAULT 0,
    priority int DEFAULT NULL,
    PRIMARY KEY (sub_type_id)
);

CREATE TABLE IF NOT EXISTS odd_type (
    sub_type_id int NOT NULL,
    name varchar(255) DEFAULT NULL,
    short_name varchar(255) DEFAULT NULL,
    priority int DEFAULT NULL,
    PRIMARY KEY (sub_type_id)
);

CREATE TABLE IF NOT EXISTS sport (
    betradar_id int NOT NULL,
    sport_name varchar(255) DEFAULT NULL,
    bi_nomen varchar(255) DEFAULT NULL,
    priority int DEFAULT NULL,
    sport_type_id int DEFAULT NULL,
    created_by varchar(100) DEFAULT NULL,
    created datetime DEFAULT NULL,
    PRIMARY KEY (betradar_id)
);

CREATE TABLE IF NOT EXISTS sport_type (
    sport_type_id int NOT NULL,
    specifier varchar(255) DEFAULT NULL,
    PRIMARY KEY (sport_type_id)
);

CREATE TABLE IF NOT EXISTS category (
    betradar_id bigint NOT NULL,
    category_name varchar(255) DEFAULT NULL,
    sport_id int DEFAULT NULL,
    flag_icon varchar(50) DEFAULT NULL,
    country_code varchar(50) DEFAULT NULL,
    created datetime DEFAULT NULL,
    PRIMARY KEY (betradar_id)
);

CREATE TABLE IF NOT EXISTS country (
    country_code varchar(50) NOT NULL,
    country_name varchar(255) DEFAULT NULL,
    bi_nomen varchar(255) DEFAULT NULL,
    priority int DEFAULT NULL,
    PRIMARY KEY (country_code)
);

CREATE TABLE IF NOT EXISTS competition (
    betradar_id bigint NOT NULL,
    competition_name varchar(255) DEFAULT NULL,
    bi_nomen varchar(255) DEFAULT NULL,
    country_code varchar(50) DEFAULT NULL,
    category varchar(255) DEFAULT NULL,
    category_id bigint DEFAULT NULL,
    sport_id int DEFAULT NULL,
    priority int DEFAULT NULL,
    created_by varchar(100) DEFAULT NULL,
    created datetime DEFAULT NULL,
    PRIMARY KEY (betradar_id)
);

CREATE TABLE IF NOT EXISTS game_ids (
    number int NOT NULL,
    active int NOT NULL DEFAULT 1,
    PRIMARY KEY (number)
);

CREATE TABLE IF NOT EXISTS game_ids_5 (
    number int NOT NULL,
    active int NOT NULL DEFAULT 1,
    PRIMARY KEY (number)
);

INSERT IGNORE INTO game_ids (number) SELECT seq FROM seq_1000_to_9999;
INSERT IGNORE INTO game_ids_5 (number) SELECT seq FROM seq_10000_to_99999;

CREATE TABLE IF NOT EXISTS world_cup_matche (
    match_id bigint NOT NULL AUTO_INCREMENT,
    parent_match_id bigint NOT NULL,
    home_team varchar(255) DEFAULT NULL,
    away_team varchar(255) DEFAULT NULL,
    start_time datetime DEFAULT NULL,
    round_name varchar(255) DEFAULT NULL,
    round_type varchar(100) DEFAULT NULL,
    status int DEFAULT NULL,
    result varchar(50) DEFAULT NULL,
    full_time varchar(50) DEFAULT NULL,
    over_time varchar(50) DEFAULT NULL,
    penalties varchar(50) DEFAULT NULL,
    created datetime DEFAULT NULL,
    PRIMARY KEY (match_id),
    UNIQUE KEY (parent_match_id)
);

-- ---------------------------------------------------------------------------------------------
-- bdb
-- ---------------------------------------------------------------------------------------------
USE bdb;

CREATE TABLE IF NOT EXISTS winning_outcome_tmp (
    winning_outcome_id bigint NOT NULL AUTO_INCREMENT,
    parent_match_id bigint NOT NULL,
    sub_type_id int DEFAULT NULL,
    specifiers varchar(255) DEFAULT NULL,
    outcomes text DEFAULT NULL,
    void_outcomes text DEFAULT NULL,
    status int DEFAULT NULL,
    created datetime DEFAULT NULL,
    PRIMARY KEY (winning_outcome_id)
);

CREATE TABLE IF NOT EXISTS bet_slip (
    bet_slip_id bigint NOT NULL AUTO_INCREMENT,
    parent_match_id bigint NOT NULL,
    sub_type_id int DEFAULT NULL,
    specifiers varchar(255) DEFAULT NULL,
    outcome_id varchar(100) DEFAULT NULL,
    status int DEFAULT NULL,
    created datetime DEFAULT NULL,
    PRIMARY KEY (bet_slip_id)
);

CREATE TABLE IF NOT EXISTS bet_selection (
    parent_match_id bigint NOT NULL,
    sub_type_id int DEFAULT NULL,
    specifiers varchar(255) DEFAULT NULL,
    b_count int DEFAULT NULL
);

-- ---------------------------------------------------------------------------------------------
-- pdb
-- ---------------------------------------------------------------------------------------------
USE pdb;

CREATE TABLE IF NOT EXISTS profile (
    profile_id bigint NOT NULL,
    msisdn varchar(20) DEFAULT NULL,
    first_name varchar(255) DEFAULT NULL,
    last_name varchar(255) DEFAULT NULL,
    PRIMARY KEY (profile_id)
);

-- ---------------------------------------------------------------------------------------------
-- jp (read and written as jp.xxx through the mdb connection)
-- ---------------------------------------------------------------------------------------------
USE jp;

CREATE TABLE IF NOT EXISTS jp (
    jp_id int NOT NULL,
    jp_name varchar(255) DEFAULT NULL,
    jp_status int DEFAULT NULL,
    no_of_events int DEFAULT NULL,
    PRIMARY KEY (jp_id)
);

CREATE TABLE IF NOT EXISTS jp_week (
    jp_week_id int NOT NULL,
    jp_id int NOT NULL,
    jp_status int DEFAULT NULL,
    jp_expiry datetime DEFAULT NULL,
    status int DEFAULT NULL,
    PRIMARY KEY (jp_week_id)
);

CREATE TABLE IF NOT EXISTS jp_event (
    jp_week_id int NOT NULL,
    parent_match_id bigint NOT NULL
);

CREATE TABLE IF NOT EXISTS winner (
    profile_id bigint NOT NULL,
    msisdn varchar(20) DEFAULT NULL,
    first_name varchar(255) DEFAULT NULL,
    last_name varchar(255) DEFAULT NULL
);
