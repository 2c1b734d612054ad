-- Example data: clouds, apps, entities and permission items; admin groups 1 (top) > 2 (finance) > 3,
-- and 4 (HR); orgs in the business unit view (15) and the administrative view (1); users.
INSERT INTO t_meta_bizcloud VALUES ('83bfebc800000bac', 'SYS', 1), ('0QLCSO6KKZC9', 'BASE', 2), ('C_FI', 'FI', 3), ('C_HR', 'HR', 4);
INSERT INTO t_meta_bizcloud_l VALUES ('83bfebc800000bac', 'zh_CN', '系统服务云'), ('0QLCSO6KKZC9', 'zh_CN', '基础服务云'),
    ('C_FI', 'zh_CN', '财务云'), ('C_HR', 'zh_CN', '人力云');
INSERT INTO t_meta_bizapp (fid, fnumber, fseq, fbizcloudid, fmasterid) VALUES ('A_PERM', 'perm', 1, '83bfebc800000bac', NULL),
    ('A_ORG', 'org', 2, '83bfebc800000bac', NULL), ('A_BASE', 'bd', 1, '0QLCSO6KKZC9', NULL), ('A_GL', 'gl', 1, 'C_FI', NULL),
    ('A_AP', 'ap', 2, 'C_FI', NULL), ('A_OLD', 'old', 4, 'C_FI', NULL), ('A_GLX', 'glx', 3, 'C_FI', 'A_GL'),
    ('A_HRPI', 'hrpi', 1, 'C_HR', NULL);
INSERT INTO t_meta_bizapp_l VALUES ('A_PERM', 'zh_CN', '权限管理'), ('A_ORG', 'zh_CN', '组织管理'), ('A_BASE', 'zh_CN', '基础资料'),
    ('A_GL', 'zh_CN', '总账'), ('A_AP', 'zh_CN', '应付'), ('A_OLD', 'zh_CN', '旧应用'), ('A_GLX', 'zh_CN', '总账扩展'),
    ('A_HRPI', 'zh_CN', '人员信息');
INSERT INTO t_meta_appruntime VALUES ('A_PERM', 'perm', 1, '83bfebc800000bac'), ('A_ORG', 'org', 2, '83bfebc800000bac'),
    ('A_BASE', 'bd', 1, '0QLCSO6KKZC9'), ('A_GL', 'gl', 1, 'C_FI'), ('A_AP', 'ap', 2, 'C_FI'), ('A_HRPI', 'hrpi', 1, 'C_HR');
INSERT INTO t_meta_entitydesign (fid, fnumber) VALUES ('E1', 'perm_user'), ('E2', 'perm_role'), ('E3', 'bos_org'),
    ('E4', 'bd_material'), ('E5', 'gl_voucher'), ('E6', 'ap_bill'), ('E7', 'hrpi_person');
INSERT INTO t_meta_entitydesign_l VALUES ('E1', 'zh_CN', '用户'), ('E2', 'zh_CN', '角色'), ('E3', 'zh_CN', '组织'),
    ('E4', 'zh_CN', '物料'), ('E5', 'zh_CN', '凭证'), ('E6', 'zh_CN', '应付单'), ('E7', 'zh_CN', '人员');
INSERT INTO t_meta_bizunitrelform VALUES ('A_PERM', 'E1'), ('A_PERM', 'E2'), ('A_ORG', 'E3');
INSERT INTO t_perm_bizobjapp VALUES ('A_BASE', 'bd_material'), ('A_GL', 'gl_voucher');
INSERT INTO t_perm_permitem VALUES ('P_VIEW', '0001', '查看'), ('P_ADD', '0002', '新增'), ('P_EDIT', '0003', '修改'),
    ('P_DEL', '0004', '删除');
INSERT INTO t_perm_permitem_l VALUES ('P_VIEW', 'zh_CN', '查看'), ('P_ADD', 'zh_CN', '新增'), ('P_EDIT', 'zh_CN', '修改'),
    ('P_DEL', 'zh_CN', '删除');
INSERT INTO t_perm_functionperm VALUES ('perm_user', 'P_VIEW'), ('perm_user', 'P_ADD'), ('perm_user', 'P_EDIT'),
    ('perm_role', 'P_VIEW'), ('perm_role', 'P_ADD'), ('bos_org', 'P_VIEW'), ('bos_org', 'P_EDIT'), ('bd_material', 'P_VIEW'),
    ('bd_material', 'P_ADD'), ('gl_voucher', 'P_VIEW'), ('gl_voucher', 'P_ADD'), ('gl_voucher', 'P_DEL'), ('ap_bill', 'P_VIEW'),
    ('hrpi_person', 'P_VIEW');

-- Admin scheme 1 (admin type 1) and the domains: 1 finance, 2 HR.
INSERT INTO t_perm_adminschemeentry VALUES (1, 10, 1);
INSERT INTO t_perm_adminschemedetail VALUES (10, 'A_PERM', 'perm_user', 'P_VIEW'), (10, 'A_PERM', 'perm_user', 'P_ADD'),
    (10, 'A_ORG', 'bos_org', 'P_VIEW'), (10, 'A_BASE', 'bd_material', 'P_VIEW');
INSERT INTO t_perm_admindomainrange VALUES (1, 'A_GL', 'gl_voucher', 'P_VIEW'), (1, 'A_GL', 'gl_voucher', 'P_ADD'),
    (1, 'A_AP', 'ap_bill', 'P_VIEW'), (2, 'A_HRPI', 'hrpi_person', 'P_VIEW');

INSERT INTO t_perm_admingroup VALUES (1, 'G01', '顶级管理员组', 0, 1, 1, 1, 0), (2, 'G02', '财务管理员组', 1, 2, 1, 1, 1),
    (3, 'G03', '财务分组', 2, 3, 1, 1, 1), (4, 'G04', '人力管理员组', 1, 2, 1, 1, 2);
INSERT INTO t_perm_admingroupfunperm VALUES (2, 'A_PERM', 'perm_user', 'P_VIEW'), (2, 'A_PERM', 'perm_user', 'P_ADD'),
    (2, 'A_ORG', 'bos_org', 'P_VIEW'), (2, 'A_GL', 'gl_voucher', 'P_VIEW'), (2, 'A_GL', 'gl_voucher', 'P_ADD'),
    (3, 'A_PERM', 'perm_user', 'P_VIEW'), (3, 'A_GL', 'gl_voucher', 'P_VIEW');
INSERT INTO t_perm_admingroupapp VALUES (2, 'A_GL'), (2, 'A_AP'), (2, 'A_PERM'), (3, 'A_GL');

INSERT INTO t_org_org VALUES (100, 'Root', '1', '1'), (101, '01', '1', '1'), (102, '0101', '1', '0'), (103, '0102', '1', '0'),
    (104, '02', '1', '1'), (105, '0201', '1', '0'), (106, '03', '1', '0');
INSERT INTO t_org_org_l VALUES (100, 'zh_CN', '集团'), (101, 'zh_CN', '华东公司'), (102, 'zh_CN', '上海分公司'),
    (103, 'zh_CN', '杭州分公司'), (104, 'zh_CN', '华南公司'), (105, 'zh_CN', '广州分公司'), (106, 'zh_CN', '冻结公司');
INSERT INTO t_org_view VALUES (15, '1'), (1, '1');
INSERT INTO t_org_structure VALUES (100, 15, 0, 'Root', '0', '0'), (101, 15, 100, 'Root!01', '0', '0'),
    (102, 15, 101, 'Root!01!0101', '1', '0'), (103, 15, 101, 'Root!01!0102', '1', '0'), (104, 15, 100, 'Root!02', '0', '0'),
    (105, 15, 104, 'Root!02!0201', '1', '0'), (106, 15, 100, 'Root!03', '1', '1'),
    (100, 1, 0, 'Root', '0', '0'), (101, 1, 100, 'Root!01', '0', '0'), (102, 1, 101, 'Root!01!0101', '1', '0'),
    (104, 1, 100, 'Root!02', '1', '0');
INSERT INTO t_perm_admingroupbizunit VALUES (2, 101), (2, 102), (2, 103), (3, 102);
INSERT INTO t_perm_admingrouporg VALUES (2, 101), (2, 102);

INSERT INTO t_sec_user VALUES (1, 'admin', '管理员'), (11, 'u11', '张三'), (12, 'u12', '李四'), (13, 'u13', '王五');
INSERT INTO t_perm_groupadmin VALUES (1, 1);
INSERT INTO t_perm_admingroupadduser VALUES (3, 11);

INSERT INTO t_perm_blacklist VALUES ('disabledapp', 'A_OLD');
INSERT INTO t_perm_param VALUES ('superadminstrategy', '1'), ('singleorg', '0'), ('hrdomain', '2');
