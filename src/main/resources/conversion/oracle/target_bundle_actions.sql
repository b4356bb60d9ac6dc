CREATE TABLE tb_actions (
    action_id                 NUMBER(19, 0) NOT NULL,
    bundle_name               VARCHAR2(255) NOT NULL,
    bundle_version            VARCHAR2(64)  NOT NULL,
    bundle_signature_checksum VARCHAR2(255) NOT NULL,
    source_service_id         VARCHAR2(255),
    action                    VARCHAR2(32)  NOT NULL,
    created                   NUMBER(19, 0) NOT NULL,
    created_by                VARCHAR2(255) NOT NULL,
    modified                  NUMBER(19, 0) NOT NULL,
    modified_by               VARCHAR2(255) NOT NULL,
    CONSTRAINT tb_actions_pk PRIMARY KEY (action_id)
);
