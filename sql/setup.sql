-- Prepares MariaDB on 127.0.0.1 for the sample and the tests: two databases with the undo-log
-- table and the sample's tables, and the user the Spring contexts and tests connect with.
-- Run from the project root: mariadb < sql/setup.sql
CREATE DATABASE IF NOT EXISTS txc_sample1;
CREATE DATABASE IF NOT EXISTS txc_sample2;
CREATE USER IF NOT EXISTS 'txc'@'localhost' IDENTIFIED BY 'txc';
CREATE USER IF NOT EXISTS 'txc'@'127.0.0.1' IDENTIFIED BY 'txc';
GRANT ALL ON txc_sample1.* TO 'txc'@'localhost', 'txc'@'127.0.0.1';
GRANT ALL ON txc_sample2.* TO 'txc'@'localhost', 'txc'@'127.0.0.1';
USE txc_sample1;
source 001_com/src/main/resources/sql/txc_undo_log.sql
source 005_txc/src/main/resources/sql/sample.sql
USE txc_sample2;
source 001_com/src/main/resources/sql/txc_undo_log.sql
source 005_txc/src/main/resources/sql/sample.sql
