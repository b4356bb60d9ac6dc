CREATE TABLE tb_retention_audit (
    bundle_name    VARCHAR2(255) NOT NULL,
    bundle_version VARCHAR2(255) NOT NULL,
    operation      VARCHAR2(32)  NOT NULL,
    created        NUMBER(19, 0) NOT NULL,
    created_by     VARCHAR2(255)
);
CREATE INDEX tbr_bundle_idx ON tb_retention_audit (bundle_name, bundle_version);
