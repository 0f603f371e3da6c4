-- Seed of the EastMoney stand-in: EastMoneyCrawler starts at each real table's last page (Buyback 162,
-- InstituteHold 660, InstituteRating 108); the stand-in's tables have 2 pages, so the pages above them are
-- marked done here, as earlier passes would have left them.
CREATE TABLE IF NOT EXISTS action_log (id VARCHAR(255) NOT NULL PRIMARY KEY, created_at DATETIME);
INSERT IGNORE INTO action_log (id, created_at)
WITH RECURSIVE n AS (SELECT 3 AS p UNION ALL SELECT p + 1 FROM n WHERE p < 660)
SELECT CONCAT('east-money-', t.name, '-page-', n.p), NOW() FROM n
JOIN (SELECT 'Buyback' AS name, 162 AS last UNION ALL SELECT 'InstituteHold', 660
      UNION ALL SELECT 'InstituteRating', 108) t ON n.p <= t.last;
