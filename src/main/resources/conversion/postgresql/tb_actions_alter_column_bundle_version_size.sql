ALTER TABLE tb_actions ALTER COLUMN bundle_version TYPE VARCHAR(255);
