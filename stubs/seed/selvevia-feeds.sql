-- Seed of the public-opinion data the feed analyzer reads: company 2003 and unanalyzed feeds of it whose
-- titles and digests lead to different answers (positive, negative with insult and illegal, neutral, unrelated).
CREATE TABLE IF NOT EXISTS `legal_company` (
  `id` int(32) NOT NULL AUTO_INCREMENT,
  `name` varchar(128) DEFAULT NULL,
  `platformGroupId` int(32) DEFAULT NULL,
  `crawlDate` datetime DEFAULT NULL,
  PRIMARY KEY (`id`)
);
CREATE TABLE IF NOT EXISTS `feed` (
  `id` int(32) NOT NULL AUTO_INCREMENT,
  `newsId` varchar(128) NOT NULL,
  `newsSimHash` varchar(128) DEFAULT NULL,
  `newsTitle` varchar(300) DEFAULT NULL,
  `originNewsTitle` varchar(300) DEFAULT NULL,
  `newsPosttime` datetime DEFAULT NULL,
  `topicId` int(32) DEFAULT NULL,
  `companyId` int(32) DEFAULT NULL,
  `newsDigest` text DEFAULT NULL,
  `originNewsDigest` text DEFAULT NULL,
  `newsOCR` text DEFAULT NULL,
  `contentFetched` tinyint(1) DEFAULT NULL,
  `analyzed` tinyint(1) DEFAULT NULL,
  `cost` decimal(15,10) DEFAULT NULL,
  `aiUsage` text DEFAULT NULL,
  `aiResult` text DEFAULT NULL,
  `sentiment` varchar(20) DEFAULT NULL,
  `insult` tinyint(1) DEFAULT NULL,
  `illegal` tinyint(1) DEFAULT NULL,
  `related` tinyint(1) DEFAULT NULL,
  `reason` text DEFAULT NULL,
  PRIMARY KEY (`id`),
  UNIQUE KEY `newsId` (`newsId`)
);
INSERT IGNORE INTO `legal_company` (`id`, `name`, `platformGroupId`) VALUES (2003, '太极集团', 0);
INSERT IGNORE INTO `feed` (`id`, `newsId`, `newsTitle`, `newsPosttime`, `topicId`, `companyId`, `newsDigest`, `contentFetched`, `analyzed`, `cost`) VALUES
  (200301, 'seed-2003-1', '太极集团一季度净利润同比增长32%', '2024-04-28 09:30:00', 0, 2003, '太极集团发布一季报，营收与净利润双增长，两款创新药获批上市，业绩突破预期。', 0, 0, 0),
  (200302, 'seed-2003-2', '太极集团因虚假宣传被罚款', '2024-05-06 14:10:00', 0, 2003, '网友称太极集团是黑心企业，坑害消费者；市场监管部门认定其保健品虚假宣传，处罚款50万元。', 0, 0, 0),
  (200303, 'seed-2003-3', '太极集团召开2023年度股东大会', '2024-05-20 10:00:00', 0, 2003, '太极集团在重庆召开年度股东大会，审议通过董事会工作报告等议案。', 0, 0, 0),
  (200304, 'seed-2003-4', '太极拳进社区 市民公园晨练', '2024-05-21 07:00:00', 0, 2003, '周末清晨，数百名太极拳爱好者在人民公园一起晨练，亏损了体力也收获了健康。', 0, 0, 0);
