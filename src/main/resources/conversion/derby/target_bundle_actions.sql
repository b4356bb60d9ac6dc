CREATE TABLE tb_actions (
    action_id                 BIGINT       NOT NULL,
    bundle_name               VARCHAR(255) NOT NULL,
    bundle_version            VARCHAR(64)  NOT NULL,
    bundle_signature_checksum VARCHAR(255) NOT NULL,
    source_service_id         VARCHAR(255),
    action                    VARCHAR(32)  NOT NULL,
    created                   BIGINT       NOT NULL,
    created_by                VARCHAR(255) NOT NULL,
    modified                  BIGINT       NOT NULL,
    modified_by               VARCHAR(255) NOT NULL,
    CONSTRAINT tb_actions_pk PRIMARY KEY (action_id)
);
