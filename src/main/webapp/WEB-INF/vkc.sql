-- Schema and seed of the database, run once by WebShare.init when the database has no tables.

CREATE TABLE LANGUAGES (
  LANGUAGEID INT PRIMARY KEY,
  SHORTNAME VARCHAR(10) NOT NULL
);
INSERT INTO LANGUAGES VALUES (1, 'de'), (2, 'en'), (3, 'es');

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
