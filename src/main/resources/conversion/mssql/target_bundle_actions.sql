CREATE TABLE tb_actions (
    action_id                 BIGINT       NOT NULL,
    bundle_name               NVARCHAR(255) NOT NULL,
    bundle_version            NVARCHAR(64)  NOT NULL,
    bundle_signature_checksum NVARCHAR(255) NOT NULL,
    source_service_id         NVARCHAR(255),
    action                    NVARCHAR(32)  NOT NULL,
    created                   BIGINT       NOT NULL,
    created_by                NVARCHAR(255) NOT NULL,
    modified                  BIGINT       NOT NULL,
    modified_by               NVARCHAR(255) NOT NULL,
    CONSTRAINT tb_actions_pk PRIMARY KEY (action_id)
);
