-- Tables the engine assumes exist in its database (SQL Server dialect). Service creates each
-- one that is missing at start; DatabaseManager.init adds the other tables itself.

CREATE TABLE Messages (
	uuid VARCHAR(64) NOT NULL PRIMARY KEY,
	xml NTEXT NULL,
	created DATETIME NOT NULL DEFAULT (getdate()),
	host VARCHAR(64) NULL,
	username VARCHAR(64) NULL,
	action VARCHAR(64) NULL,
	subject VARCHAR(256) NULL,
	stripped NTEXT NULL,
	proc_host VARCHAR(64) NULL,
	priority INT NULL
);

CREATE TABLE Files (
	uuid VARCHAR(64) NOT NULL PRIMARY KEY,
	host VARCHAR(64) NULL,
	path VARCHAR(1024) NULL,
	created DATETIME NOT NULL DEFAULT (getdate()),
	[references] INT NOT NULL DEFAULT (0),
	size FLOAT(53) NULL
);

CREATE TABLE Users (
	username VARCHAR(64) NOT NULL PRIMARY KEY,
	password VARCHAR(64) NULL,
	xml NTEXT NOT NULL
);

CREATE TABLE Submit (
	uuid VARCHAR(64) NOT NULL PRIMARY KEY,
	host VARCHAR(64) NULL,
	username VARCHAR(256) NULL,
	created DATETIME NOT NULL DEFAULT (getdate())
);
