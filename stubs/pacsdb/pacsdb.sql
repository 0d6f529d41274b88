-- Stand-in for the PACS's database (Sybase) as the PACS adapter uses it (PacsUtil.dbAccess,
-- ReqClassMgr), reached through config/cpacs.properties' driver stubs/java/pacsdb/PacsDatabaseDriver.java,
-- which runs its "exec <procedure> <arguments>" as CALL. Loaded by scripts/start-db.sh after schema/.
-- get_sql_class answers a request class (RIF_COMMON, SAT, MPI, PARIS) with its requests, name and text,
-- from pacs_request; a text holds the tokens that PacsUtil.substituteRequest fills from the caller's
-- parameters (^NAME in RIF_COMMON, $NAME in SAT, MPI and PARIS; ReqClassMgr turns its double quotes into
-- single ones) and runs one of the procedures below. They keep what they are sent in the PACS tables of
-- schema/90-pacs.sql (a new order or admitted patient becomes its exam_folder_view / patient_view_cws
-- row, under the site's authority; a status request changes the exam's row; a merge moves a patient's
-- exams or an exam's images to another) and in pacs_exam_procedure, and answer the look-ups from those
-- and from the site row, pacs_site.
CREATE TABLE IF NOT EXISTS pacs_request (
  class_name VARCHAR(32) NOT NULL,
  request_name VARCHAR(64) NOT NULL,
  request_text TEXT NOT NULL,
  PRIMARY KEY (class_name, request_name)
);
INSERT IGNORE INTO pacs_request (class_name, request_name, request_text) VALUES
	('RIF_COMMON', 'RIFNewOrder', 'exec rif_order "^RIS_EXAM_ID", "^U_RIS_PAT_ID", "^P_PAT_NAME", "^I_PAT_NAME", "^EXAM_STAT", "^SCHEDULED_DTTM", "^MODALITY_TYPE", "^PROCEDURE_CODE", "^PROCEDURE_DESC", "^CLINICAL_CMNT_TEXT", "^CLINICAL_IMPR_TEXT"'),
	('RIF_COMMON', 'RIFUpdateOrder', 'exec rif_order "^RIS_EXAM_ID", "^U_RIS_PAT_ID", "^P_PAT_NAME", "^I_PAT_NAME", "^EXAM_STAT", "^SCHEDULED_DTTM", "^MODALITY_TYPE", "^PROCEDURE_CODE", "^PROCEDURE_DESC", "^CLINICAL_CMNT_TEXT", "^CLINICAL_IMPR_TEXT"'),
	('RIF_COMMON', 'RIFPatientAdmit', 'exec rif_patient "^U_RIS_PAT_ID"'),
	('RIF_COMMON', 'RIFExamStatusUpdate', 'exec rif_exam_status "^RIS_EXAM_ID", "^EXAM_STAT", "^U_RIS_PAT_ID"'),
	('RIF_COMMON', 'RIFArriveOrder', 'exec rif_exam_status "^RIS_EXAM_ID", "A", "^U_RIS_PAT_ID"'),
	('RIF_COMMON', 'RIFCancelOrder', 'exec rif_exam_status "^RIS_EXAM_ID", "C", "^U_RIS_PAT_ID"'),
	('RIF_COMMON', 'RIFReportApproved', 'exec rif_exam_status "^RIS_EXAM_ID", "F", "^U_RIS_PAT_ID"'),
	('SAT', 'GetThisSiteName', 'exec sat_site'),
	('SAT', 'GetExamProcInfo', 'exec sat_exam_proc "$SITE_QID", "$PROC_CODE"'),
	('SAT', 'AddUpdateExamProc', 'exec sat_keep_exam_proc "$PROCEDURE_CKEY", "$SITE_QID", "$PROC_CODE", "$PROC_DESC", "$MODALITY_CODE", "$PROC_WEIGHT", "$CR_PARM_CODE", "$DFT_KVP", "$DFT_MAS", "$DFT_SRC_IMG_DST", "$DFT_DSP_PROT", "$INACTIVE_FLAG", "$ACTIVE_STAT", "$EXPECTED_MPPS_CNT", "$AUTO_EXAM_VERIFY", "$SUPPORTED_WORKITEMS"'),
	('MPI', 'GetDefaultWorkstationAuthority', 'exec mpi_authority'),
	('PARIS', 'MergePatient', 'exec paris_merge_patient "$PUID", "$UID2"'),
	('PARIS', 'MergeExam', 'exec paris_merge_exam "$XUID", "$UID2", "$prm_exam_ckey", "$sec_exam_ckey"');

-- This PACS site: its qualifier (SITE_QID of the SAT requests) and the authority (workstation domain)
-- of its patients and exams, 0 as exam_folder_view's default.
CREATE TABLE IF NOT EXISTS pacs_site (
  site_qid VARCHAR(16) NOT NULL,
  site_name VARCHAR(64),
  authority_ckey INT NOT NULL,
  PRIMARY KEY (site_qid)
);
INSERT IGNORE INTO pacs_site (site_qid, site_name, authority_ckey) VALUES ('RIS1', 'RIS stand-in site', 0);

-- The RIF exam status letters (CPXExamStatusConstants) and the exam_stat each stands for (CPXExamStatusDBConstants).
CREATE TABLE IF NOT EXISTS pacs_exam_status (
  code VARCHAR(16) NOT NULL,
  exam_stat INT NOT NULL,
  exam_stat_desc VARCHAR(64),
  PRIMARY KEY (code)
);
INSERT IGNORE INTO pacs_exam_status (code, exam_stat, exam_stat_desc) VALUES ('U', 0, 'Unknown'), ('C', 10, 'Cancelled'),
	('O', 20, 'Ordered'), ('S', 30, 'Scheduled'), ('A', 40, 'Arrived'), ('V', 50, 'Verified'), ('R', 55, 'Read offline'),
	('D', 60, 'Dictated'), ('T', 70, 'Transcribed'), ('F', 90, 'Completed'), ('H', 100, 'Reference only');

-- The site's exam procedures as VO30 (GEMINI's catalog sync) writes and reads them; the columns in
-- the order GetExamProcInfo answers them (VOBase.findExamProcedure reads them by index).
CREATE TABLE IF NOT EXISTS pacs_exam_procedure (
  proc_code VARCHAR(64), proc_desc VARCHAR(255), modality_code VARCHAR(16), proc_weight VARCHAR(16), cr_parm_code VARCHAR(64),
  dft_kvp VARCHAR(16), dft_mas VARCHAR(16), dft_src_img_dst VARCHAR(16), dft_dsp_prot VARCHAR(64), inactive_flag VARCHAR(4),
  active_stat VARCHAR(16), expected_mpps_cnt VARCHAR(8), auto_exam_verify VARCHAR(4),
  procedure_ckey BIGINT NOT NULL AUTO_INCREMENT, site_qid VARCHAR(16), supported_workitems VARCHAR(64),
  PRIMARY KEY (procedure_ckey)
);

DELIMITER //
CREATE OR REPLACE PROCEDURE get_sql_class(IN class_of VARCHAR(32))
	SELECT request_name, request_text FROM pacs_request WHERE class_name = class_of //

CREATE OR REPLACE PROCEDURE sat_site()
	SELECT site_qid, site_name FROM pacs_site //

CREATE OR REPLACE PROCEDURE mpi_authority()
	SELECT authority_ckey FROM pacs_site //

-- A patient admitted under the site's authority, given the next pat_ckey and a new pat_uid unless held already.
CREATE OR REPLACE PROCEDURE rif_patient(IN pat_id VARCHAR(64))
	INSERT INTO patient_view_cws (pat_ckey, authority_ckey, pat_uid, ris_pat_id)
	SELECT (SELECT COALESCE(MAX(pat_ckey), 0) + 1 FROM patient_view_cws), s.authority_ckey, UUID(), pat_id FROM pacs_site s
	WHERE NOT EXISTS (SELECT 1 FROM patient_view_cws p WHERE p.ris_pat_id = pat_id AND p.authority_ckey = s.authority_ckey) //

CREATE OR REPLACE PROCEDURE rif_exam_status(IN exam_id VARCHAR(64), IN stat VARCHAR(16), IN pat_id VARCHAR(64))
	UPDATE exam_folder_view e JOIN pacs_site s ON s.authority_ckey = e.authority_ckey JOIN pacs_exam_status t ON t.code = stat
	SET e.exam_stat = t.exam_stat, e.exam_stat_desc = t.exam_stat_desc WHERE e.ris_exam_id = exam_id AND e.ris_pat_id = pat_id //

-- A new or updated order: its patient admitted, its exam kept (a new one with the next exam_ckey and a
-- new exam_uid) with what was sent; the scheduled date and time stand as the exam's study date and time.
CREATE OR REPLACE PROCEDURE rif_order(IN exam_id VARCHAR(64), IN pat_id VARCHAR(64), IN p_name VARCHAR(128),
		IN i_name VARCHAR(128), IN stat VARCHAR(16), IN scheduled VARCHAR(32), IN modality VARCHAR(16),
		IN proc_code VARCHAR(64), IN proc_desc VARCHAR(255), IN cmnt TEXT, IN impr TEXT)
BEGIN
	CALL rif_patient(pat_id);
	INSERT INTO exam_folder_view (exam_uid, exam_ckey, authority_ckey, ris_exam_id)
	SELECT UUID(), (SELECT COALESCE(MAX(exam_ckey), 0) + 1 FROM exam_folder_view), s.authority_ckey, exam_id FROM pacs_site s
	WHERE NOT EXISTS (SELECT 1 FROM exam_folder_view e WHERE e.ris_exam_id = exam_id AND e.authority_ckey = s.authority_ckey);
	UPDATE exam_folder_view e JOIN pacs_site s ON s.authority_ckey = e.authority_ckey
		JOIN patient_view_cws p ON p.authority_ckey = s.authority_ckey AND p.ris_pat_id = pat_id
	SET e.pat_uid = p.pat_uid, e.ris_pat_id = pat_id, e.patient_id = pat_id, e.p_pat_name = p_name, e.i_pat_name = i_name,
		e.study_dttm = scheduled, e.modality_code = modality, e.procedure_code = proc_code, e.procedure_desc = proc_desc,
		e.clinical_cmnt_text = cmnt, e.clinical_impr_text = impr
	WHERE e.ris_exam_id = exam_id;
	CALL rif_exam_status(exam_id, stat, pat_id);
END //

CREATE OR REPLACE PROCEDURE sat_exam_proc(IN site VARCHAR(16), IN code VARCHAR(64))
	SELECT proc_code, proc_desc, modality_code, proc_weight, cr_parm_code, dft_kvp, dft_mas, dft_src_img_dst, dft_dsp_prot,
		inactive_flag, active_stat, expected_mpps_cnt, auto_exam_verify, procedure_ckey
	FROM pacs_exam_procedure WHERE site_qid = site AND proc_code = code //

-- An exam procedure of the site: a new one without a procedure ckey, else the one of that ckey rewritten.
CREATE OR REPLACE PROCEDURE sat_keep_exam_proc(IN ckey BIGINT, IN site VARCHAR(16), IN code VARCHAR(64),
		IN descr VARCHAR(255), IN modality VARCHAR(16), IN weight VARCHAR(16), IN cr_parm VARCHAR(64), IN kvp VARCHAR(16),
		IN mas VARCHAR(16), IN src_img_dst VARCHAR(16), IN dsp_prot VARCHAR(64), IN inactive VARCHAR(4),
		IN active VARCHAR(16), IN mpps_cnt VARCHAR(8), IN exam_verify VARCHAR(4), IN workitems VARCHAR(64))
	REPLACE INTO pacs_exam_procedure (procedure_ckey, site_qid, proc_code, proc_desc, modality_code, proc_weight, cr_parm_code,
		dft_kvp, dft_mas, dft_src_img_dst, dft_dsp_prot, inactive_flag, active_stat, expected_mpps_cnt, auto_exam_verify,
		supported_workitems)
	VALUES (ckey, site, code, descr, modality, weight, cr_parm, kvp, mas, src_img_dst, dsp_prot, inactive, active, mpps_cnt,
		exam_verify, workitems) //

-- MergePatient: the exams of the source patient (pat_uid $UID2) become the destination patient's ($PUID).
CREATE OR REPLACE PROCEDURE paris_merge_patient(IN dest_uid VARCHAR(64), IN src_uid VARCHAR(64))
	UPDATE exam_folder_view e JOIN patient_view_cws p ON p.pat_uid = dest_uid
	SET e.pat_uid = p.pat_uid, e.ris_pat_id = p.ris_pat_id, e.patient_id = p.ris_pat_id WHERE e.pat_uid = src_uid //

-- MergeExam: the source exam's images and series go to the destination exam, which takes their
-- acquisition and exam status where these are further on, and the source exam is gone. CPACS 2.1
-- names the exams by exam_uid (destination $XUID, source $UID2), GEMINI by exam_ckey ($prm_exam_ckey,
-- $sec_exam_ckey); a token the caller does not send stays as it is and names no exam.
CREATE OR REPLACE PROCEDURE paris_merge_exam(IN dest_uid VARCHAR(64), IN src_uid VARCHAR(64), IN dest_ckey VARCHAR(32),
		IN src_ckey VARCHAR(32))
BEGIN
	SELECT exam_uid INTO dest_uid FROM exam_folder_view WHERE exam_uid = dest_uid OR CAST(exam_ckey AS CHAR) = dest_ckey LIMIT 1;
	SELECT exam_uid INTO src_uid FROM exam_folder_view WHERE exam_uid = src_uid OR CAST(exam_ckey AS CHAR) = src_ckey LIMIT 1;
	UPDATE exam_pps_series x JOIN exam_folder_view s ON s.exam_ckey = x.exam_ckey JOIN exam_folder_view d ON d.exam_uid = dest_uid
	SET x.exam_ckey = d.exam_ckey WHERE s.exam_uid = src_uid;
	UPDATE exam_folder_view d JOIN exam_folder_view s ON s.exam_uid = src_uid
	SET d.image_cnt = d.image_cnt + s.image_cnt, d.rejected_image_cnt = d.rejected_image_cnt + s.rejected_image_cnt,
		d.acq_stat = GREATEST(d.acq_stat, s.acq_stat), d.acq_dttm = COALESCE(d.acq_dttm, s.acq_dttm),
		d.exam_stat_desc = (SELECT t.exam_stat_desc FROM pacs_exam_status t WHERE t.exam_stat = GREATEST(d.exam_stat, s.exam_stat)),
		d.exam_stat = GREATEST(d.exam_stat, s.exam_stat)
	WHERE d.exam_uid = dest_uid AND d.exam_uid <> src_uid;
	DELETE s FROM exam_folder_view s JOIN exam_folder_view d ON d.exam_uid = dest_uid AND d.exam_uid <> s.exam_uid
	WHERE s.exam_uid = src_uid;
END //
DELIMITER ;
