-- Stand-in for the Kingdee Cosmic platform, not the platform: the tables and columns the project's SQL names.
-- A line "-- entity <entity>[.<entry>]: <column>=<property>, ..." names the entity (or its entry, one row a entry row)
-- that fills the table below it before each statement. A table without one is written by SQL only.
-- entity task_task: fid=id, ftasktypeid=tasktypeid, fbilltypeid=billtype, fsubject=subject, ftasklevelid=tasklevelid, fqualitysamplelibraryid=qualitysamplelibrary, fstate=state
CREATE TABLE t_tk_task (fid BIGINT PRIMARY KEY, ftasktypeid BIGINT, fbilltypeid BIGINT, fsubject VARCHAR(255),
    ftasklevelid BIGINT, fqualitysamplelibraryid BIGINT DEFAULT 0, fstate VARCHAR(10));
-- entity task_tasklevel: fid=id, fpriority=priority
CREATE TABLE t_tk_tasklevel (fid BIGINT PRIMARY KEY, fpriority INT);
-- entity task_taskbill.entryentity: fid=id, ftasktype=entryentity.tasktype, fchildpkid=entryentity.childpkid
CREATE TABLE t_tk_taskrulebill (fid BIGINT, ftasktype BIGINT, fchildpkid BIGINT);
-- entity task_taskbill_child.entryentitylevel: fid=id, fpriorityid=entryentitylevel.priority
CREATE TABLE t_tk_levelentry (fid BIGINT, fpriorityid BIGINT);
-- entity task_taskbill_child: fid=id, ftasktypeid=tasktypeid, ftaskoriginal=taskoriginal, fdownadjust=downadjust
CREATE TABLE t_tk_taskbillchild (fid BIGINT PRIMARY KEY, ftasktypeid BIGINT, ftaskoriginal VARCHAR(10), fdownadjust VARCHAR(50));
-- entity task_taskhistory: fid=id, fsourcetaskid=sourcetaskid, fsubject=subject, fstate=state, fassignid=assignid
CREATE TABLE t_tk_taskhistory (fid BIGINT PRIMARY KEY, fsourcetaskid BIGINT, fsubject VARCHAR(255), fstate VARCHAR(10),
    fassignid VARCHAR(50));
-- entity task_crebreakrulerecord: fhistaskid=histaskid, fsubscorerule=subscorerule
CREATE TABLE t_tk_crebreakrulerecord (fhistaskid BIGINT, fsubscorerule BIGINT);
CREATE TABLE t_tk_withdrawal_unpass (ftask BIGINT, fwithdrawal BIGINT);
-- entity task_withdrawal: fid=id, fsubscorerule=subscorerule
CREATE TABLE t_tk_withdrawal (fid BIGINT PRIMARY KEY, fsubscorerule BIGINT);
