-- MariaDB (mariadb -h127.0.0.1 -usecurity -psecurity security < examples/agent/tables.sql) and
-- PostgreSQL (PGPASSWORD=postgres psql -h127.0.0.1 -Upostgres postgres -f examples/agent/tables.sql)
DROP TABLE IF EXISTS agent_sales;
CREATE TABLE agent_sales (id INT PRIMARY KEY, region VARCHAR(20), amount DECIMAL(8,2), sold_on TIMESTAMP);
INSERT INTO agent_sales VALUES (1, 'East', 10.50, '2024-01-02 10:00:00'), (2, 'West', 20.00, '2024-01-03 11:30:00'), (3, 'North', 5.25, '2024-02-01 09:15:00');
