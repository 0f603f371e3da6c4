-- Seed of the BT site's article tables that LegalService exports from: articles whose title holds 财报深度解读
-- (published, status 3), one of them deleted, one a draft, and others with other titles.
CREATE TABLE IF NOT EXISTS `ar_article` (
  `ar_id` int(32) NOT NULL AUTO_INCREMENT,
  `ar_title` varchar(300) DEFAULT NULL,
  `ar_del` int(32) DEFAULT NULL,
  `ar_status` int(32) DEFAULT NULL,
  PRIMARY KEY (`ar_id`)
);
CREATE TABLE IF NOT EXISTS `ar_article_content` (
  `ar_id` varchar(128) NOT NULL,
  `ar_content` text DEFAULT NULL,
  PRIMARY KEY (`ar_id`)
);
INSERT IGNORE INTO `ar_article` (`ar_id`, `ar_title`, `ar_del`, `ar_status`) VALUES
  (1001, '【财报深度解读】贵州茅台2023年报：营收首破1500亿', 0, 3),
  (1002, '【财报深度解读】宁德时代一季报：毛利率回升', 0, 3),
  (1003, '【财报深度解读】比亚迪中报（已撤稿）', 1, 3),
  (1004, '【财报深度解读】腾讯控股三季报（草稿）', 0, 1),
  (1005, '早盘快讯：沪指高开0.5%', 0, 3),
  (1006, '券商晨会纪要：关注消费复苏', 0, 3);
INSERT IGNORE INTO `ar_article_content` (`ar_id`, `ar_content`) VALUES
  ('1001', '<p>贵州茅台2023年实现营业收入1505亿元，同比增长18%。</p><p>直销渠道占比提升至45%，<b>i茅台</b>贡献显著。</p>'),
  ('1002', '<p>宁德时代一季度营收797亿元。</p><p>毛利率回升至26%，海外收入占比提高。</p>'),
  ('1003', '<p>比亚迪上半年销量创新高。</p>'),
  ('1004', '<p>腾讯三季度游戏收入回暖。</p>'),
  ('1005', '<p>沪指高开0.5%，券商板块领涨。</p>'),
  ('1006', '<p>消费复苏主线明确。</p>');
