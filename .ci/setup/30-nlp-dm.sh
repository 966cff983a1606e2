#!/usr/bin/env bash
# Database of the NLP data model test: nlp_dm_test, whose Orders refer to their Customers by a foreign key
# (one cluster of two tables) beside an unrelated Notes table (a cluster of its own). Needs the MariaDB of
# 10-databases.sh. Safe to run more than once.
set -euo pipefail
mariadb -uroot <<'SQL'
CREATE DATABASE IF NOT EXISTS nlp_dm_test;
CREATE TABLE IF NOT EXISTS nlp_dm_test.Customers(id INT PRIMARY KEY, name VARCHAR(30), region VARCHAR(20)) ENGINE=InnoDB;
CREATE TABLE IF NOT EXISTS nlp_dm_test.Orders(id INT PRIMARY KEY, customer_id INT, amount DECIMAL(10,2), ordered_on DATE,
  FOREIGN KEY (customer_id) REFERENCES nlp_dm_test.Customers(id)) ENGINE=InnoDB;
CREATE TABLE IF NOT EXISTS nlp_dm_test.Notes(id INT PRIMARY KEY, body TEXT) ENGINE=InnoDB;
SQL
echo "nlp_dm_test ready"
