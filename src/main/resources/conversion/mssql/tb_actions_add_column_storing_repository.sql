ALTER TABLE tb_actions ADD storing_repository NVARCHAR(255);
