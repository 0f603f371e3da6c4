-- Report requirements (in real use they come from the BT site): requirement 209 watches the Sina yuqing topic
-- (scheme) 太极集团 from 2026-11-29 to 2026-12-01; POFeedCrawler crawls it.
CREATE TABLE IF NOT EXISTS report_requirement (
  id INT AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(200),
  topicKeyword TEXT,
  fromDate DATE,
  toDate DATE
) DEFAULT CHARSET = utf8mb4;
REPLACE INTO report_requirement (id, name, topicKeyword, fromDate, toDate) VALUES
  (209, '太极集团舆情周报', '{"name": "太极集团", "keywords": "太极集团 桐君阁"}', '2026-11-29', '2026-12-01');
