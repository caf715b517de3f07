-- Tables for rules profiles kept in a database (DbUsedForPersistence true in config/SpamMarshallConfig.xml).
-- Names, columns and keys as db/Dao*, db/Ex*, db/query/* and util/RulesProfileAdapterForDb use them.
-- Flags hold '1' or '0'. The *Tmpl tables hold the rows of profile 0, the template for new profiles.

CREATE TABLE profile (
	profileid         INT NOT NULL,
	createdOn         DATETIME,
	lastmodified      DATETIME,
	contentweight     INT,
	domainweight      INT,
	ipweight          INT,
	scorethreshold    INT,
	possiblethreshold INT,
	profileVersion    INT,
	PRIMARY KEY (profileid)
);

CREATE TABLE bodyfilter (
	value        VARCHAR(255) NOT NULL,
	profileid    INT NOT NULL,
	weight       INT,
	matchCase    CHAR(1),
	preprocessor CHAR(1),
	operator     INT,
	lastUpdated  DATETIME,
	origin       INT,
	PRIMARY KEY (value, profileid)
);

CREATE TABLE headerfilter (
	value       VARCHAR(255) NOT NULL,
	profileid   INT NOT NULL,
	weight      INT,
	matchCase   CHAR(1),
	headerPart  INT,
	operator    INT,
	lastUpdated DATETIME,
	origin      INT,
	PRIMARY KEY (value, profileid)
);

CREATE TABLE senderfilter (
	value       VARCHAR(255) NOT NULL,
	profileid   INT NOT NULL,
	weight      INT,
	matchCase   CHAR(1),
	operator    INT,
	lastUpdated DATETIME,
	origin      INT,
	PRIMARY KEY (value, profileid)
);

CREATE TABLE subjectfilter (
	value       VARCHAR(255) NOT NULL,
	profileid   INT NOT NULL,
	weight      INT,
	matchCase   CHAR(1),
	operator    INT,
	lastUpdated DATETIME,
	origin      INT,
	PRIMARY KEY (value, profileid)
);

CREATE TABLE attachmentfilter (
	value       VARCHAR(255) NOT NULL,
	profileid   INT NOT NULL,
	weight      INT,
	matchCase   CHAR(1),
	operator    INT,
	lastUpdated DATETIME,
	origin      INT,
	PRIMARY KEY (value, profileid)
);

CREATE TABLE customfilter (
	className   VARCHAR(255) NOT NULL,
	profileid   INT NOT NULL,
	weight      INT,
	enabled     CHAR(1),
	lastUpdated DATETIME,
	origin      INT,
	PRIMARY KEY (className, profileid)
);

CREATE TABLE rblserver (
	shortName           VARCHAR(100) NOT NULL,
	profileid           INT NOT NULL,
	fullName            VARCHAR(255),
	description         TEXT,
	domain              VARCHAR(255),
	ipReversed          CHAR(1),
	resultIfBlackListed VARCHAR(255),
	siteURL             VARCHAR(255),
	lookupUrl           VARCHAR(255),
	msgIfFound          TEXT,
	score               INT,
	firstIPOnly         CHAR(1),
	enabled             CHAR(1),
	lastUpdated         DATETIME,
	origin              INT,
	PRIMARY KEY (shortName, profileid)
);

CREATE TABLE blacklistedip (
	ipaddress   VARCHAR(64) NOT NULL,
	profileid   INT NOT NULL,
	lastUpdated DATETIME,
	origin      INT,
	PRIMARY KEY (ipaddress, profileid)
);

CREATE TABLE whitelistedip (
	ipaddress   VARCHAR(64) NOT NULL,
	profileid   INT NOT NULL,
	lastUpdated DATETIME,
	origin      INT,
	PRIMARY KEY (ipaddress, profileid)
);

CREATE TABLE bodyfilterTmpl LIKE bodyfilter;
CREATE TABLE headerfilterTmpl LIKE headerfilter;
CREATE TABLE senderfilterTmpl LIKE senderfilter;
CREATE TABLE subjectfilterTmpl LIKE subjectfilter;
CREATE TABLE attachmentfilterTmpl LIKE attachmentfilter;
CREATE TABLE customfilterTmpl LIKE customfilter;
CREATE TABLE rblserverTmpl LIKE rblserver;
