ALTER TABLE tb_actions ADD COLUMN storing_repository VARCHAR(255);
