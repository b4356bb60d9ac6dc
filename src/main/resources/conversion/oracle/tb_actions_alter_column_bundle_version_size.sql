ALTER TABLE tb_actions MODIFY bundle_version VARCHAR2(255);
