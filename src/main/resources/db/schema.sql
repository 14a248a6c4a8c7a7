-- Schema for MariaDB/MySQL, written from the SQL of the DAOs and of their callers.
-- Idempotent: every table is created only if it is missing.

-- Accounts (common.dao.UserDAO)
CREATE TABLE IF NOT EXISTS user (
	user_id INT AUTO_INCREMENT PRIMARY KEY,
	name VARCHAR(255),
	email VARCHAR(255),
	password VARCHAR(255),
	phone_num VARCHAR(64),
	enterprise VARCHAR(255),
	user_type VARCHAR(32),
	ft_user_type VARCHAR(32),
	hh_user_type VARCHAR(32),
	linkedin_id VARCHAR(255),
	twitter_user_id VARCHAR(255),
	google_user_id VARCHAR(255),
	cookie_id VARCHAR(255),
	stripe_customer_id VARCHAR(255),
	stripe_subscription_id VARCHAR(255),
	stripe_email_id VARCHAR(255),
	gc_cloud_limit INT NOT NULL DEFAULT 0,
	ft_cloud_limit INT NOT NULL DEFAULT 0,
	last_visited_org_id INT NOT NULL DEFAULT 0,
	created_date DATETIME DEFAULT CURRENT_TIMESTAMP,
	KEY (email), KEY (cookie_id)
);

-- common.dao.APIAccessDAO
CREATE TABLE IF NOT EXISTS api_access (
	user_id INT NOT NULL,
	api_key VARCHAR(255) NOT NULL PRIMARY KEY,
	max_count INT,
	time_period INT,
	ip VARCHAR(255),
	created_date DATETIME DEFAULT CURRENT_TIMESTAMP,
	KEY (user_id)
);

-- common.dao.BlockListDAO
CREATE TABLE IF NOT EXISTS block_list (
	id INT AUTO_INCREMENT PRIMARY KEY,
	bad_domain_name VARCHAR(255) NOT NULL
);

-- common.dao.ReportUploadTrackerDAO (SQL built in util.ReportSaver and framework.license.UserLimitPE)
CREATE TABLE IF NOT EXISTS report_upload_tracker (
	user_id INT NOT NULL PRIMARY KEY,
	gc_web_upload_count INT NOT NULL DEFAULT 0,
	gc_web_last_updated DATETIME,
	gc_api_upload_count INT NOT NULL DEFAULT 0,
	gc_api_last_updated DATETIME,
	ft_web_upload_count INT NOT NULL DEFAULT 0,
	ft_web_last_updated DATETIME,
	ft_api_upload_count INT NOT NULL DEFAULT 0,
	ft_api_last_updated DATETIME
);

-- common.dao.StripeSubscriptionStatusTrailDAO
CREATE TABLE IF NOT EXISTS stripe_subscription_status_trail (
	id INT AUTO_INCREMENT PRIMARY KEY,
	user_id INT NOT NULL,
	user_type VARCHAR(32),
	product VARCHAR(64),
	subscription_date DATETIME DEFAULT CURRENT_TIMESTAMP,
	KEY (user_id)
);

-- diamondgc.dao.GCBillDAO (also read by framework.license.UserLimitPE)
CREATE TABLE IF NOT EXISTS bill (
	bill_id INT AUTO_INCREMENT PRIMARY KEY,
	user_id INT NOT NULL,
	amount INT,
	status VARCHAR(32),
	failure_reason TEXT,
	product VARCHAR(64),
	invoice_number VARCHAR(255),
	plan_type VARCHAR(64),
	billing_date DATETIME,
	KEY (user_id)
);

-- common.dao.QuoteDAO: inserts into QUOTE, reads quote
CREATE TABLE IF NOT EXISTS quote (
	id INT AUTO_INCREMENT PRIMARY KEY,
	name VARCHAR(255),
	email VARCHAR(255),
	country VARCHAR(255),
	seats INT,
	api VARCHAR(64),
	comments TEXT,
	product VARCHAR(64),
	status VARCHAR(32),
	uploaded_date DATETIME,
	last_updated DATETIME,
	phone_num VARCHAR(64)
);
CREATE OR REPLACE VIEW QUOTE AS SELECT * FROM quote;

-- common.dao.UserTouchDAO
CREATE TABLE IF NOT EXISTS user_touch (
	user_id INT,
	product VARCHAR(64),
	touch_type VARCHAR(32),
	comments TEXT
);

-- common.dao.ResetPasswordKeyDAO
CREATE TABLE IF NOT EXISTS reset_password_key (
	user_id INT NOT NULL,
	reset_key VARCHAR(255),
	app VARCHAR(64),
	last_updated DATETIME DEFAULT CURRENT_TIMESTAMP,
	PRIMARY KEY (user_id, app)
);

-- dao.OrgDAO, dao.UserOrgDAO
CREATE TABLE IF NOT EXISTS org (
	org_id INT AUTO_INCREMENT PRIMARY KEY,
	org_name VARCHAR(255)
);
CREATE TABLE IF NOT EXISTS user_org (
	user_id INT NOT NULL,
	org_id INT NOT NULL,
	is_admin VARCHAR(8),
	invitation_status VARCHAR(32),
	PRIMARY KEY (user_id, org_id)
);

-- dao.YCThresholdDAO
CREATE TABLE IF NOT EXISTS yc_threshold (
	org_id INT NOT NULL,
	app_name VARCHAR(255),
	cpu_percentage_limit FLOAT,
	disk_percentage_limit FLOAT,
	gc_pause_time_limit FLOAT,
	gc_throughput_limit FLOAT,
	memory_percentage_limit FLOAT,
	KEY (org_id)
);

-- diamondgc.dao.GCThresholdDAO
CREATE TABLE IF NOT EXISTS gc_threshold (
	user_id INT,
	pause_time FLOAT,
	throughput FLOAT,
	last_updated DATETIME,
	KEY (user_id)
);

-- diamondgc.dao.GCReportDAO (columns: diamondgc.entity.GCReport)
CREATE TABLE IF NOT EXISTS gc_report (
	id INT AUTO_INCREMENT PRIMARY KEY,
	user_id INT NOT NULL,
	o_file_name VARCHAR(1024),
	file_path VARCHAR(1024),
	report_type VARCHAR(32),
	status VARCHAR(32),
	gc_log_type VARCHAR(64),
	problems TEXT,
	throughput FLOAT,
	avg_pause_time FLOAT,
	max_pause_time FLOAT,
	origin VARCHAR(255),
	uploaded_date DATETIME DEFAULT CURRENT_TIMESTAMP,
	last_updated TIMESTAMP DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
	report_active BOOLEAN DEFAULT TRUE,
	KEY (user_id)
);

-- fastthread.dao.FTReportDAO (columns: its insert arguments)
CREATE TABLE IF NOT EXISTS ft_report (
	id INT AUTO_INCREMENT PRIMARY KEY,
	user_id INT NOT NULL,
	o_file_name VARCHAR(1024),
	file_path VARCHAR(1024),
	report_type VARCHAR(32),
	status INT,
	problems INT,
	threads INT,
	thread_groups INT,
	dumps INT,
	origin VARCHAR(255),
	uploaded_date DATETIME DEFAULT CURRENT_TIMESTAMP,
	last_updated TIMESTAMP DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
	report_active BOOLEAN DEFAULT TRUE,
	KEY (user_id)
);

-- Reviews: fastthread.dao.FTReviewDAO, heaphero.dao.HHReviewDAO, runmetrics.dao.RunReviewDAO, diamondgc.dao.ReviewDAO
CREATE TABLE IF NOT EXISTS ft_review (
	id BIGINT AUTO_INCREMENT PRIMARY KEY,
	txn_id VARCHAR(255),
	rating INT,
	email VARCHAR(255),
	comment TEXT,
	file_path VARCHAR(1024),
	last_updated TIMESTAMP DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
	KEY (txn_id)
);
CREATE TABLE IF NOT EXISTS hh_review LIKE ft_review;
CREATE TABLE IF NOT EXISTS run_review LIKE ft_review;
CREATE TABLE IF NOT EXISTS gc_review LIKE ft_review;

-- academy.dao.AcademyContentDAO, academy.dao.AcademyPaymentDAO
CREATE TABLE IF NOT EXISTS ac_content (
	ac_content_id INT AUTO_INCREMENT PRIMARY KEY,
	user_id INT,
	content_type VARCHAR(64),
	content MEDIUMTEXT,
	last_updated TIMESTAMP DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP
);
CREATE TABLE IF NOT EXISTS academy_payment (
	id INT AUTO_INCREMENT PRIMARY KEY,
	user_id INT NOT NULL,
	active BOOLEAN DEFAULT FALSE,
	payment_date DATETIME DEFAULT CURRENT_TIMESTAMP,
	KEY (user_id)
);

-- yccloud.dao.YCAppSettingsDAO, YCAppSettingsHistoryDAO, YCReportDAO
CREATE TABLE IF NOT EXISTS ycc_app_settings (
	app_settings_id INT AUTO_INCREMENT PRIMARY KEY,
	org_id INT,
	mask_heap_data_status BOOLEAN,
	mask_heap_percentage VARCHAR(64),
	headline_status BOOLEAN,
	headline_status_text VARCHAR(1024),
	download_dump_status BOOLEAN,
	delete_report_status BOOLEAN,
	delete_report_access VARCHAR(64),
	KEY (org_id)
);
CREATE TABLE IF NOT EXISTS ycc_app_settings_history (
	app_settings_id INT,
	last_updated_user INT,
	last_updated_timestamp DATETIME
);
CREATE TABLE IF NOT EXISTS yc_report (
	yc_report_id INT AUTO_INCREMENT PRIMARY KEY,
	user_id INT,
	org_id INT,
	ou VARCHAR(255),
	de VARCHAR(255),
	ts VARCHAR(64),
	KEY (org_id)
);
