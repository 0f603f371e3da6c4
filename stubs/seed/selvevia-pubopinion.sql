-- Public-opinion seed rows (companies and their topics), as the BT site would hold them; the Qingbo stand-in
-- (stubs/data/qingbo.json) knows group 301 and topics 501 and 502. Loading again resets these rows.
CREATE TABLE IF NOT EXISTS legal_company (
  id INT AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(128),
  platformGroupId INT,
  crawlDate DATETIME
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS feed_topic (
  id INT AUTO_INCREMENT PRIMARY KEY,
  companyId INT,
  title VARCHAR(128),
  keywords VARCHAR(128),
  platformTopicId INT,
  active INT
) DEFAULT CHARSET=utf8mb4;
REPLACE INTO legal_company (id, name, platformGroupId) VALUES
  (4001, '太极集团', 0),
  (4002, '涪陵榨菜', 301);
REPLACE INTO feed_topic (id, companyId, title, keywords, platformTopicId, active) VALUES
  (4101, 4001, '太极集团舆情', '太极集团', 0, 1),
  (4102, 4002, '涪陵榨菜舆情', '涪陵榨菜', 501, 1),
  (4103, 4002, '涪陵榨菜停采', '涪陵榨菜', 502, -1);
