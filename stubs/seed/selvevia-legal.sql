-- Legal check jobs as the BT site hands them over (a job, its detail row and its searches; status and searchStatus
-- hold Enums.JobStatus keys: 0 Pending, 1 Running, 2 Summary, 3 Done, 4 Stop, 5 Fail), and search results whose
-- clean titles LegalMonitor fills. Reloading resets them.
CREATE TABLE IF NOT EXISTS `legal_check_job` (
  `id` varchar(32) NOT NULL,
  `status` int(32) DEFAULT NULL,
  `searchStatus` int(32) DEFAULT NULL,
  PRIMARY KEY (`id`)
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `legal_check_job_detail` (
  `id` varchar(32) NOT NULL,
  `cost` float DEFAULT NULL,
  `result` text DEFAULT NULL,
  `aiResult` text DEFAULT NULL,
  `aiUsage` text DEFAULT NULL,
  PRIMARY KEY (`id`)
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `legal_search` (
  `id` int(32) NOT NULL AUTO_INCREMENT,
  `jobId` varchar(32) DEFAULT NULL,
  `problem` text DEFAULT NULL,
  `status` int(32) DEFAULT NULL,
  `memo` varchar(128) DEFAULT NULL,
  `searchDate` datetime DEFAULT NULL,
  `searchResult` text DEFAULT NULL,
  `model` varchar(128) DEFAULT NULL,
  `result` text DEFAULT NULL,
  `illegal` tinyint(1) DEFAULT NULL,
  `cost` float DEFAULT NULL,
  `aiResult` text DEFAULT NULL,
  `resultDate` datetime DEFAULT NULL,
  PRIMARY KEY (`id`)
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS `legal_search_result` (
  `link` varchar(500) NOT NULL,
  `name` varchar(128) DEFAULT NULL,
  `source` varchar(128) DEFAULT NULL,
  `companyId` int(32) DEFAULT NULL,
  `title` varchar(500) DEFAULT NULL,
  `cleanTitle` varchar(500) DEFAULT NULL,
  `description` varchar(1000) DEFAULT NULL,
  `publishDate` datetime DEFAULT NULL,
  PRIMARY KEY (`link`)
) DEFAULT CHARSET=utf8mb4;

REPLACE INTO `legal_check_job` (`id`, `status`, `searchStatus`) VALUES
  ('LC-1000', 3, 3),
  ('LC-1001', 0, 0),
  ('LC-1002', 0, 0);
REPLACE INTO `legal_check_job_detail` (`id`, `cost`, `result`, `aiResult`, `aiUsage`) VALUES
  ('LC-1000', 0.002, '```json\n{"rate": 0, "summary": "经查，涉案内容不构成侵权。"}\n```', NULL, NULL),
  ('LC-1001', 0, NULL, NULL, NULL),
  ('LC-1002', 0, NULL, NULL, NULL);
REPLACE INTO `legal_search` (`id`, `jobId`, `problem`, `status`, `memo`, `searchDate`, `searchResult`, `model`, `result`, `illegal`, `cost`, `aiResult`, `resultDate`) VALUES
  (1000, 'LC-1000', '{"target": "星河科技", "content": "星河科技获评示范企业", "reason": "初审认为不构成侵权", "keywords": ["星河科技 示范企业"]}', 3, NULL, NULL, NULL, NULL, '经查，不构成侵权。', 0, 0, NULL, '2023-11-05 10:00:00'),
  (1001, 'LC-1001', '{"target": "星河科技", "content": "星河科技发生大规模用户数据泄露，千万用户信息在暗网被贩卖，公司至今隐瞒不报。", "reason": "初审认为该内容涉嫌捏造事实，可能侵害星河科技的名誉权，但缺少事实佐证。", "keywords": ["星河科技 数据泄露", "星河科技 数据安全"]}', 0, NULL, NULL, NULL, NULL, NULL, 0, 0, NULL, NULL),
  (1002, 'LC-1001', '{"target": "星河科技", "content": "星河科技董事长已被有关部门带走调查，公司经营陷入混乱。", "reason": "初审认为该内容涉嫌散布谣言，可能侵害星河科技的名誉权，但缺少事实佐证。", "keywords": ["星河科技 董事长 调查"]}', 0, NULL, NULL, NULL, NULL, NULL, 0, 0, NULL, NULL),
  (1003, 'LC-1002', '{"target": "蓝海食品", "content": "蓝海食品产品有毒，吃了会致癌，还因虚假宣传被罚。", "reason": "初审认为“产品有毒”的说法缺少事实依据，可能侵害蓝海食品的名誉权。", "keywords": ["蓝海食品 虚假宣传", "蓝海食品 抽检"]}', 0, NULL, NULL, NULL, NULL, NULL, 0, 0, NULL, NULL),
  (1004, 'LC-1002', '{"target": "蓝海食品", "content": "蓝海食品即将破产重组。", "reason": "初审认为该内容缺少事实依据。", "keywords": ["蓝海食品 破产重组"]}', 0, NULL, NULL, NULL, NULL, NULL, 0, 0, NULL, NULL);
REPLACE INTO `legal_search_result` (`link`, `name`, `source`, `companyId`, `title`, `cleanTitle`, `description`, `publishDate`) VALUES
  ('https://www.news.cn/fortune/20231012/xinghe-data.html', '新华网', '新华网', 1, '星河科技回应用户数据泄露传闻：经核查未发现数据泄露_新华网', NULL, '针对网传星河科技用户数据泄露一事，星河科技发布声明称未发现用户数据泄露。', '2023-10-12 00:00:00'),
  ('http://finance.people.com.cn/n1/2023/1015/xinghe.html', '人民网', '人民网', 1, '网信部门：星河科技数据安全检查未发现违法违规问题 - 人民网', NULL, '网信部门对星河科技开展数据安全专项检查，未发现违法违规问题。', NULL),
  ('https://www.sohu.com/a/7123001', '搜狐号', '搜狐号', 1, '深扒星河科技：数据泄露背后的管理混乱|搜狐财经', NULL, '自媒体文章称星河科技数据泄露源于内部管理混乱。', NULL),
  ('https://www.163.com/dy/article/XH001.html', '网易号', '网易号', 1, '星河科技董事长被调查？知情人士这样说', NULL, '网传星河科技董事长被调查，知情人士称消息不实。', NULL),
  ('https://www.toutiao.com/article/7300001/', '今日头条', '今日头条', 2, '蓝海食品被罚！虚假宣传坑了多少消费者...', NULL, '蓝海食品虚假宣传被罚，网友称其产品有毒。', NULL);
