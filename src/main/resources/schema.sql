CREATE TABLE IF NOT EXISTS chat_messages (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  corp_id VARCHAR(64),
  chat_id VARCHAR(64),
  sender_type VARCHAR(16),
  content TEXT,
  msg_time DATETIME
);

CREATE TABLE IF NOT EXISTS chat_mine_candidates (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  corp_id VARCHAR(64),
  chat_id VARCHAR(64),
  question_msg_id BIGINT,
  answer_msg_id BIGINT,
  title TEXT,
  content_text TEXT,
  score INT,
  target_type VARCHAR(16),
  status VARCHAR(16),
  reviewed_by VARCHAR(64),
  review_remark VARCHAR(255),
  reviewed_at DATETIME,
  created_at DATETIME
);

CREATE TABLE IF NOT EXISTS utterances (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  corp_id VARCHAR(64),
  title TEXT,
  content TEXT,
  source_candidate_id BIGINT,
  created_by VARCHAR(64),
  created_at DATETIME
);

CREATE TABLE IF NOT EXISTS knowledge_items (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  corp_id VARCHAR(64),
  title TEXT,
  content TEXT,
  source_candidate_id BIGINT,
  created_by VARCHAR(64),
  created_at DATETIME
);
