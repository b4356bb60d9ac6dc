ALTER TABLE tb_retention_audit ADD CONSTRAINT tb_retention_audit_pk PRIMARY KEY (bundle_name, bundle_version, operation, created);
