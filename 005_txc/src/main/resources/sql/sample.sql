-- Tables of the sample program com.taobao.txc.sample.StandardModeClient2 (run in each of its two databases).
CREATE TABLE IF NOT EXISTS students (
    id BIGINT NOT NULL PRIMARY KEY,
    name VARCHAR(64),
    value INT
) ENGINE=InnoDB;
CREATE TABLE IF NOT EXISTS students_0001 LIKE students;
CREATE TABLE IF NOT EXISTS students_0002 LIKE students;
CREATE TABLE IF NOT EXISTS `order` LIKE students;
CREATE TABLE IF NOT EXISTS persons (
    id BIGINT NOT NULL PRIMARY KEY,
    score INT NOT NULL DEFAULT 0
) ENGINE=InnoDB;
INSERT IGNORE INTO persons (id, score)
    WITH RECURSIVE seq (n) AS (SELECT 0 UNION ALL SELECT n + 1 FROM seq WHERE n < 999)
    SELECT n, 0 FROM seq;
