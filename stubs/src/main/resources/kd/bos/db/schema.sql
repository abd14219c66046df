-- Stand-in for the Kingdee Cosmic platform, not the platform: the tables and columns the project's SQL names.
CREATE TABLE t_tk_task (fid BIGINT PRIMARY KEY, ftasktypeid BIGINT, fbilltypeid BIGINT, fsubject VARCHAR(255),
    ftasklevelid BIGINT, fqualitysamplelibraryid BIGINT DEFAULT 0, fstate VARCHAR(10));
CREATE TABLE t_tk_tasklevel (fid BIGINT PRIMARY KEY, fpriority INT);
CREATE TABLE t_tk_taskrulebill (fid BIGINT, ftasktype BIGINT, fchildpkid BIGINT);
CREATE TABLE t_tk_levelentry (fid BIGINT, fpriorityid BIGINT);
CREATE TABLE t_tk_taskbillchild (fid BIGINT PRIMARY KEY, ftasktypeid BIGINT, ftaskoriginal VARCHAR(10), fdownadjust VARCHAR(50));
CREATE TABLE t_tk_taskhistory (fid BIGINT PRIMARY KEY, fsourcetaskid BIGINT, fsubject VARCHAR(255), fstate VARCHAR(10),
    fassignid VARCHAR(50));
CREATE TABLE t_tk_crebreakrulerecord (fhistaskid BIGINT, fsubscorerule BIGINT);
CREATE TABLE t_tk_withdrawal_unpass (ftask BIGINT, fwithdrawal BIGINT);
CREATE TABLE t_tk_withdrawal (fid BIGINT PRIMARY KEY, fsubscorerule BIGINT);
