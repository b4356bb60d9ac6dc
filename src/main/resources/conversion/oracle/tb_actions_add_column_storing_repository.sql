ALTER TABLE tb_actions ADD storing_repository VARCHAR2(255);
