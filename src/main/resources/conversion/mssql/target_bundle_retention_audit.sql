CREATE TABLE tb_retention_audit (
    bundle_name    NVARCHAR(255) NOT NULL,
    bundle_version NVARCHAR(255) NOT NULL,
    operation      NVARCHAR(32)  NOT NULL,
    created        BIGINT       NOT NULL,
    created_by     NVARCHAR(255)
);
CREATE INDEX tbr_bundle_idx ON tb_retention_audit (bundle_name, bundle_version);
