-- Stand-in for the host's own tables: its target bundles, its config store and its id sequence.
CREATE TABLE artifact_bundles (
    id                 BIGINT       NOT NULL PRIMARY KEY,
    name               VARCHAR(255) NOT NULL,
    version            VARCHAR(255) NOT NULL,
    date_created       BIGINT       NOT NULL,
    date_distributed   BIGINT,
    type               VARCHAR(32)  NOT NULL,
    status             VARCHAR(32)  NOT NULL,
    storing_repo       VARCHAR(255),
    keep               SMALLINT     DEFAULT 0,
    signature_checksum VARCHAR(255),
    source_service_id  VARCHAR(255)
);
CREATE TABLE host_config (
    config_key   VARCHAR(255)  NOT NULL PRIMARY KEY,
    config_value VARCHAR(4000) NOT NULL
);
CREATE SEQUENCE host_ids;
