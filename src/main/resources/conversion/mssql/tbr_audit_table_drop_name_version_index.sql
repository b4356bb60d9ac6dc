DROP INDEX tbr_bundle_idx ON tb_retention_audit;
