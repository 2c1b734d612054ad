-- Schema of the admin group permission page: the tables its SQL and its module's classes read and
-- write, in their plainest form. The last tables hold values that the code names no source for.

-- Metadata: clouds, apps (fmasterid: the original app of an extension app), app runtimes, entities.
CREATE TABLE t_meta_bizcloud (fid VARCHAR(36) PRIMARY KEY, fnumber VARCHAR(100), fseq INT);
CREATE TABLE t_meta_bizcloud_l (fid VARCHAR(36), flocaleid VARCHAR(10), fname VARCHAR(200));
CREATE TABLE t_meta_bizapp (fid VARCHAR(36) PRIMARY KEY, fnumber VARCHAR(100), fseq INT,
    fbizcloudid VARCHAR(36), fdeploystatus CHAR(1) DEFAULT '2', fmasterid VARCHAR(36), finheritpath VARCHAR(500));
CREATE TABLE t_meta_bizapp_l (fid VARCHAR(36), flocaleid VARCHAR(10), fname VARCHAR(200));
CREATE TABLE t_meta_appruntime (fid VARCHAR(36) PRIMARY KEY, fappid VARCHAR(100), fseq INT, fcloudid VARCHAR(36));
CREATE TABLE t_meta_appruntime_l (fappid VARCHAR(100), flocaleid VARCHAR(10), fname VARCHAR(200));
CREATE TABLE t_meta_entitydesign (fid VARCHAR(36) PRIMARY KEY, fnumber VARCHAR(100),
    fistemplate CHAR(1) DEFAULT '0', ftype CHAR(1) DEFAULT '0');
CREATE TABLE t_meta_entitydesign_l (fid VARCHAR(36), flocaleid VARCHAR(10), fname VARCHAR(200));
CREATE TABLE t_meta_bizunitrelform (fbizappid VARCHAR(36), fformid VARCHAR(36));

-- Permission items and the entities and apps they belong to.
CREATE TABLE t_perm_bizobjapp (fbizappid VARCHAR(36), fbizobjid VARCHAR(100));
CREATE TABLE t_perm_functionperm (fentitytypeid VARCHAR(100), fpermitemid VARCHAR(36));
CREATE TABLE t_perm_permitem (fid VARCHAR(36) PRIMARY KEY, fnumber VARCHAR(100), fname VARCHAR(200));
CREATE TABLE t_perm_permitem_l (fid VARCHAR(36), flocaleid VARCHAR(10), fname VARCHAR(200));

-- Admin schemes (fid: scheme id) and domains (fid: domain id) with the permissions they range over.
CREATE TABLE t_perm_adminschemeentry (fid BIGINT, fentryid BIGINT, fadmintype BIGINT);
CREATE TABLE t_perm_adminschemedetail (fentryid BIGINT, fbizappid VARCHAR(36), fentitynum VARCHAR(100),
    fpermitemid VARCHAR(36));
CREATE TABLE t_perm_admindomainrange (fid BIGINT, fappid VARCHAR(36), fentitynum VARCHAR(100), fpermitemid VARCHAR(36));

-- Admin groups (level 1 is the top) and what each holds.
CREATE TABLE t_perm_admingroup (fid BIGINT PRIMARY KEY, fnumber VARCHAR(100), fname VARCHAR(200),
    fparentid BIGINT DEFAULT 0, flevel INT, fadminschemeid BIGINT DEFAULT 0, fadmintypeid BIGINT DEFAULT 0,
    fdomainid BIGINT DEFAULT 0);
CREATE TABLE t_perm_admingroupfunperm (fusergroupid BIGINT, fappid VARCHAR(36), fentitynum VARCHAR(100),
    fpermitemid VARCHAR(36));
CREATE TABLE t_perm_admingroupapp (fusergroupid BIGINT, fappid VARCHAR(36));
CREATE TABLE t_perm_admingrouporg (fusergroupid BIGINT, forgid BIGINT);
CREATE TABLE t_perm_admingroupbizunit (fusergroupid BIGINT, forgid BIGINT);
CREATE TABLE t_perm_admingroupadduser (fusergroupid BIGINT, fuserid BIGINT);

-- Orgs and their place in each org view (flongnumber: numbers from the root, separated by '!').
CREATE TABLE t_org_org (fid BIGINT PRIMARY KEY, fnumber VARCHAR(100), fenable CHAR(1) DEFAULT '1',
    fiscorporateorg CHAR(1) DEFAULT '0');
CREATE TABLE t_org_org_l (fid BIGINT, flocaleid VARCHAR(10), fname VARCHAR(200));
CREATE TABLE t_org_view (fid BIGINT PRIMARY KEY, fisdefault CHAR(1) DEFAULT '1');
CREATE TABLE t_org_structure (forgid BIGINT, fviewid BIGINT, fparentid BIGINT DEFAULT 0, flongnumber VARCHAR(500),
    fisleaf CHAR(1) DEFAULT '0', fisfreeze CHAR(1) DEFAULT '0');
CREATE TABLE t_org_pattern (fid BIGINT PRIMARY KEY, ftype VARCHAR(50));
CREATE TABLE t_sec_user (fid BIGINT PRIMARY KEY, fnumber VARCHAR(100), fname VARCHAR(200));

-- The users who administer each admin group.
CREATE TABLE t_perm_groupadmin (fusergroupid BIGINT, fuserid BIGINT);
-- The "all users" apps, with the entities of each that stay shown (an app with no entity row shows none).
CREATE TABLE t_perm_alluserappent (fappid VARCHAR(36), fentitynum VARCHAR(100));
-- Whether a form shows on the permission tree of a dimension such as DIM_ORG ('1' shows, '0' hides).
CREATE TABLE t_perm_formshowontree (fformnum VARCHAR(100), fdimension VARCHAR(50), fshowontree CHAR(1));
-- Disabled and blacklisted ids, by kind: disabledcloud, disabledapp, runmodecloud, runmodeapp, stdcloud, stdapp.
CREATE TABLE t_perm_blacklist (fkind VARCHAR(20), fid VARCHAR(36));
-- Single values: superadminstrategy ('1' for the super-admin strategy), singleorg ('1' for single-org
-- mode), hrdomain (the id of the HR domain).
CREATE TABLE t_perm_param (fkey VARCHAR(50) PRIMARY KEY, fvalue VARCHAR(200));
