-- Stand-in for the host platform's database tables that the project's SQL reads and writes (H2).
CREATE TABLE t_epa_customconfentry_l (fentryid BIGINT, flocaleid VARCHAR(10), ffieldcustname VARCHAR(255));
CREATE TABLE t_epa_sumconfentry_l (fentryid BIGINT, flocaleid VARCHAR(10), ffieldcustname VARCHAR(255));
CREATE TABLE t_epa_attachconfentry_l (fentryid BIGINT, flocaleid VARCHAR(10), ffieldcustname VARCHAR(255));
CREATE TABLE t_epa_plusmnsconfentry_l (fentryid BIGINT, flocaleid VARCHAR(10), ffieldcustname VARCHAR(255));
CREATE TABLE t_epa_norconfentry_l (fentryid BIGINT, flocaleid VARCHAR(10), ffieldcustname VARCHAR(255));
CREATE TABLE t_epa_areafieldreg_l (fid BIGINT, flocaleid VARCHAR(10), fname VARCHAR(255));
CREATE TABLE t_wf_execution (fprocinstid BIGINT, fbusinesskey VARCHAR(64), fprocessstatus VARCHAR(8));
CREATE TABLE t_wf_task (fprocinstid BIGINT, fbusinesskey VARCHAR(64), fassigneeid BIGINT);
CREATE TABLE t_pbs_workflowentry (fid BIGINT, fentryid BIGINT);
