-- Schema and seed of the database, run once by WebShare.init when the database has no tables.

CREATE TABLE LANGUAGES (
  LANGUAGEID INT PRIMARY KEY,
  SHORTNAME VARCHAR(10) NOT NULL,
  NAME_KEY VARCHAR(100) NOT NULL
);
INSERT INTO LANGUAGES VALUES (1, 'de', 'language.de'), (2, 'en', 'language.en'), (3, 'es', 'language.es');

CREATE TABLE TEMPLATES (
  TEMPLATEID INT PRIMARY KEY,
  NAME VARCHAR(50) NOT NULL
);
INSERT INTO TEMPLATES VALUES (1, 'default');

CREATE TABLE SYSPARAMETERS (
  SYSPARAMETERID INT PRIMARY KEY,
  CONTEXT VARCHAR(50) NOT NULL,
  NAME VARCHAR(100) NOT NULL,
  VALUESTRING VARCHAR(1000),
  VALUETYPE VARCHAR(20) DEFAULT 'STRING' NOT NULL,
  ALLOWNULL INT DEFAULT 1 NOT NULL,
  READONLY INT DEFAULT 0 NOT NULL,
  HIDE INT DEFAULT 0 NOT NULL,
  CONTEXTNAMEKEY VARCHAR(100)
);
INSERT INTO SYSPARAMETERS (SYSPARAMETERID, CONTEXT, NAME, VALUESTRING, VALUETYPE, ALLOWNULL) VALUES
  (1, 'LOGGING', 'EnableLogging', '1', 'INTEGER', 0),
  (2, 'LOGGING', 'LogToConsole', '0', 'INTEGER', 0),
  (3, 'LOGGING', 'ErrorLogFile', 'target/logs/error.log', 'STRING', 0),
  (4, 'LOGGING', 'AccessLogFile', 'target/logs/access.log', 'STRING', 0),
  (5, 'LOGGING', 'InfoLogFile', 'target/logs/info.log', 'STRING', 0),
  (6, 'LOGGING', 'WebdavAccessLogFile', 'target/logs/webdav_access.log', 'STRING', 0),
  (7, 'LOGGING', 'MigrationLogFile', 'target/logs/migration.log', 'STRING', 0),
  (8, 'LOGGING', 'MaxLogFileSize', '1048576', 'INTEGER', 0),
  (9, 'LOGGING', 'MaxLogFileCount', '1', 'INTEGER', 0),
  (10, 'LOGGING', 'MaxWebdavLogFileSize', '1048576', 'INTEGER', 0),
  (11, 'LOGGING', 'TimestampFormat', 'yyyy-MM-dd HH:mm:ss', 'STRING', 1),
  (12, 'LOGGING', 'enableAccessLog', '1', 'INTEGER', 0),
  (13, 'LOGGING', 'anonymizeAccessLog', '0', 'INTEGER', 0),
  (14, 'LOGGING', 'EnableWebdavAccessLog', '1', 'INTEGER', 0),
  (20, 'LOGIN', 'MaxAllowedUsers', '0', 'INTEGER', 0),
  (21, 'LOGIN', 'MaxPwdMismatchCount', '3', 'INTEGER', 0),
  (22, 'LOGIN', 'UserLockEnabled', '1', 'INTEGER', 0),
  (30, 'MAIL', 'EnableMail', '1', 'INTEGER', 0),
  (31, 'MAIL', 'MailServer', 'localhost:3025', 'STRING', 1),
  (32, 'MAIL', 'MailUsername', '', 'STRING', 1),
  (33, 'MAIL', 'MailPassword', '', 'PASSWORD', 1),
  (34, 'MAIL', 'AdminEmail', 'admin@localhost', 'STRING', 1),
  (35, 'MAIL', 'NotificationCheckPeriod', '10', 'INTEGER', 0),
  (36, 'MAIL', 'DeleteDocumentPeriod', '30', 'INTEGER', 0),
  (40, 'INDEX', 'OptimizationPeriod', '60', 'INTEGER', 0),
  (50, 'LDAP', 'EnableLdapSupport', '0', 'INTEGER', 0);

CREATE TABLE USERREGSEARCHQUERIES (
  URSQID INT PRIMARY KEY,
  QUERYID INT NOT NULL,
  USERID INT NOT NULL,
  QUERYFIELD VARCHAR(1000) NOT NULL,
  SUBJECTFORNOTIFICATION VARCHAR(255)
);

CREATE TABLE USERS (
  USERID INT PRIMARY KEY,
  USERNAME VARCHAR(100) NOT NULL UNIQUE,
  PASSWORD VARCHAR(100) NOT NULL,
  FIRSTNAME VARCHAR(100),
  LASTNAME VARCHAR(100),
  TITLE VARCHAR(100),
  EMAIL VARCHAR(255),
  COMPANY VARCHAR(255),
  DEPARTMENT VARCHAR(255),
  STREET VARCHAR(255),
  ZIP VARCHAR(20),
  CITY VARCHAR(100),
  PHONE VARCHAR(50),
  MOBILE VARCHAR(50),
  FAX VARCHAR(50),
  HOMEPAGEURL VARCHAR(255),
  CONTACTURL VARCHAR(255),
  LANGUAGEID INT DEFAULT 2 NOT NULL,
  TEMPLATEID INT DEFAULT 1 NOT NULL,
  VALIDFROM TIMESTAMP,
  VALIDUNTIL TIMESTAMP,
  ACCOUNTVALID INT DEFAULT 1 NOT NULL,
  PWDMISMATCHCOUNT INT DEFAULT 0 NOT NULL,
  ADMINPRIVILEGES INT DEFAULT 0 NOT NULL,
  ENABLEHTMLNOTIFICATION INT DEFAULT 0 NOT NULL,
  CREATORID INT,
  CREATED TIMESTAMP
);
INSERT INTO USERS (USERID, USERNAME, PASSWORD, FIRSTNAME, LASTNAME, EMAIL, ADMINPRIVILEGES, CREATED) VALUES
  (1, 'admin', '9v3/5IyQjesPTDvTbAMucg==', 'Ada', 'Admin', 'admin@localhost', 1, CURRENT_TIMESTAMP),
  (2, 'user', 'XMMuNmyHxMtJ5DCbdfV9ZA==', 'Otto', 'User', 'user@localhost', 0, CURRENT_TIMESTAMP);

CREATE TABLE CATEGORIES (
  CATEGORYID INT PRIMARY KEY,
  NAME VARCHAR(255) NOT NULL,
  CREATORID INT,
  FLAG INT DEFAULT 0 NOT NULL
);
INSERT INTO CATEGORIES (CATEGORYID, NAME, CREATORID, FLAG) VALUES (1, 'root', 1, 1);

CREATE TABLE DOCUMENTS (
  DOCUMENTID INT PRIMARY KEY,
  NAME VARCHAR(255) NOT NULL,
  CATEGORYID INT,
  PUBLISHERID INT,
  FLAG INT DEFAULT 0 NOT NULL
);

-- licences
CREATE TABLE LICENSES (
  LICENSEID INT PRIMARY KEY,
  VALIDFROM TIMESTAMP,
  VALIDUNTIL TIMESTAMP,
  CREATORID INT,
  CREATED TIMESTAMP,
  ACTIVE INT DEFAULT 0 NOT NULL
);
CREATE TABLE LICENSETEXTS (
  LICENSEID INT NOT NULL,
  LANGUAGEID INT NOT NULL,
  LICENSETEXT CLOB,
  PRIMARY KEY (LICENSEID, LANGUAGEID)
);
INSERT INTO LICENSES (LICENSEID, CREATORID, CREATED, ACTIVE) VALUES (1, 1, CURRENT_TIMESTAMP, 1);
INSERT INTO LICENSETEXTS VALUES
  (1, 1, 'Die Dokumente dieses Archivs sind nur für den internen Gebrauch bestimmt.'),
  (1, 2, 'The documents of this archive are for internal use only.');

-- Document types; DOCTYPEID values are DocConverter's type constants.
CREATE TABLE DOCUMENTTYPES (
  DOCTYPEID INT PRIMARY KEY,
  EXTENSION_KEY VARCHAR(50),
  EXTENSION VARCHAR(20) NOT NULL,
  DESCRIPTION VARCHAR(100),
  DESCR_KEY VARCHAR(100),
  DESCRIPTION_SHORT VARCHAR(50),
  INTERNAL INT DEFAULT 0 NOT NULL,
  MIMETYPE VARCHAR(100),
  IMGPATH VARCHAR(255),
  ICON_EXTENSION VARCHAR(20),
  CONVERTIBLE INT DEFAULT 0 NOT NULL,
  EDITABLE INT DEFAULT 0 NOT NULL
);
INSERT INTO DOCUMENTTYPES (DOCTYPEID, EXTENSION, DESCRIPTION, DESCRIPTION_SHORT, INTERNAL, MIMETYPE, CONVERTIBLE, EDITABLE) VALUES
  (1, 'txt', 'Text', 'TXT', 0, 'text/plain', 1, 1),
  (2, 'pdf', 'Portable Document Format', 'PDF', 0, 'application/pdf', 1, 0),
  (3, 'doc', 'Microsoft Word', 'DOC', 0, 'application/msword', 1, 0),
  (4, 'html', 'HTML', 'HTML', 0, 'text/html', 1, 1),
  (5, 'ps', 'PostScript', 'PS', 0, 'application/postscript', 1, 0),
  (6, 'ppt', 'Microsoft PowerPoint', 'PPT', 0, 'application/vnd.ms-powerpoint', 1, 0),
  (7, 'xls', 'Microsoft Excel', 'XLS', 0, 'application/vnd.ms-excel', 1, 0),
  (8, 'rtf', 'Rich Text Format', 'RTF', 0, 'application/rtf', 1, 0),
  (9, 'wpd', 'WordPerfect', 'WPD', 0, 'application/vnd.wordperfect', 1, 0),
  (10, 'tdf', 'Text Distribution Format', 'TDF', 1, 'text/x-tdf', 1, 0),
  (11, 'note', 'Note', 'NOTE', 0, NULL, 0, 1),
  (12, 'link', 'Link', 'LINK', 0, NULL, 0, 0),
  (20, 'eml', 'E-Mail', 'EML', 0, 'message/rfc822', 1, 0),
  (21, 'msg', 'Outlook Message', 'MSG', 0, 'application/vnd.ms-outlook', 1, 0),
  (22, 'htm', 'HTML', 'HTM', 0, 'text/html', 1, 1),
  (23, 'tex', 'TeX', 'TEX', 0, 'application/x-tex', 1, 1),
  (25, 'sxw', 'OpenOffice.org Writer', 'SXW', 0, 'application/vnd.sun.xml.writer', 1, 0),
  (30, 'docx', 'Microsoft Word 2007', 'DOCX', 0, 'application/vnd.openxmlformats-officedocument.wordprocessingml.document', 1, 0),
  (31, 'pptx', 'Microsoft PowerPoint 2007', 'PPTX', 0, 'application/vnd.openxmlformats-officedocument.presentationml.presentation', 1, 0),
  (32, 'xlsx', 'Microsoft Excel 2007', 'XLSX', 0, 'application/vnd.openxmlformats-officedocument.spreadsheetml.sheet', 1, 0);

-- system parameters
INSERT INTO SYSPARAMETERS (SYSPARAMETERID, CONTEXT, NAME, VALUESTRING, VALUETYPE, ALLOWNULL) VALUES
  (60, 'WORKFLOW', 'TaskReminderPeriod', '7', 'INTEGER', 0);
UPDATE SYSPARAMETERS SET VALUETYPE = 'STRING' WHERE CONTEXT = 'MAIL' AND NAME = 'MailPassword';
UPDATE SYSPARAMETERS SET READONLY = 1 WHERE CONTEXT = 'LOGIN' AND NAME = 'MaxAllowedUsers';
UPDATE SYSPARAMETERS SET HIDE = 1 WHERE CONTEXT = 'LDAP';
UPDATE SYSPARAMETERS SET CONTEXTNAMEKEY = 'sysparam.context.' || LOWER(CONTEXT);
