-- Stand-in dictionary (not a real database): the tables and views of one stand-in database file
-- (<data folder>/<SID>/database.db). seed.py runs this file once, then fills the x_ tables.
-- The views read the session through functions the stand-in client registers:
-- sys_context('USERENV','CON_ID') is the session's container (0 in a non-CDB, 1 for CDB$ROOT),
-- con_visible(con_id) tells whether a row of that container shows in the session's container,
-- size_bytes(text) turns '10G' into bytes.

-- instance and database (one row each)
create table x_instance (instance_number integer, instance_name text, host_name text,
  status text,            -- DOWN | STARTED | MOUNTED | OPEN | OPEN MIGRATE
  logins text, startup_time text, spfile_in_use text);
create table x_database (dbid integer, name text, db_unique_name text, cdb text, log_mode text,
  edition text, platform_name text, created text);
-- containers: con_id 0 is the non-CDB itself; 1 CDB$ROOT, 2 PDB$SEED, 3... the PDBs
create table x_containers (con_id integer primary key, name text, open_mode text, restricted text,
  dbid integer, guid text, pdb_status text, application_root text, application_pdb text,
  application_seed text, application_root_con_id integer, application_root_clone text);
-- parameters in memory (one row per value of a list parameter) and in the spfile
create table x_parameter (name text, ordinal integer, value text, type integer, isdefault text, ismodified text);
create table x_spparameter (sid text, name text, ordinal integer, value text);
create table x_fra (space_used integer, space_reclaimable integer, number_of_files integer);
create table x_restore_point (name text, scn integer, time text, guarantee text);
-- per container rows (con_id as above)
create table x_registry (con_id integer, comp_id text, comp_name text, version text, version_full text,
  status text, modified text, schema text);
create table x_objects (con_id integer, owner text, object_name text, object_type text, status text);
create table x_timezone (con_id integer, filename text, version integer);
create table x_props (con_id integer, property_name text, property_value text, description text);
create table x_sqlpatch (con_id integer, patch_id integer, patch_uid integer, action text, status text,
  action_time text, description text, source_version text, target_version text);
create table x_faults (con_id integer, script text, message text);  -- lines a home script prints

create table dual (dummy text);
insert into dual values ('X');
-- instance views that hold no rows in the stand-in
create table "v$process" (addr text, pid integer, spid text, program text, con_id integer);
create table "v$session" (sid integer, paddr text, process text, module text, program text,
  username text, status text, con_id integer);
create table "v$asm_diskgroup" (group_number integer, name text, type text, state text,
  total_mb integer, free_mb integer, usable_file_mb integer);
create table "v$asm_quotagroup" (group_number integer, quotagroup_number integer, name text,
  used_quota_mb integer, quota_limit_mb integer);
create table "v$asm_filegroup" (group_number integer, filegroup_number integer, name text,
  client_name text, client_type integer, quotagroup_number integer);

create view "v$instance" as select i.instance_number, i.instance_name, i.host_name,
  r.version, r.version_full, i.startup_time,
  case when sys_context('USERENV','CON_ID') > 1 then
    (select case c.open_mode when 'MOUNTED' then 'MOUNTED' when 'MIGRATE' then 'OPEN MIGRATE' else 'OPEN' end
       from x_containers c where c.con_id = sys_context('USERENV','CON_ID'))
  else i.status end status,
  i.logins, 'NO' shutdown_pending, 'ACTIVE' database_status, 'PRIMARY_INSTANCE' instance_role,
  (select case value when 'TRUE' then 'YES' else 'NO' end from x_parameter where name = 'cluster_database') parallel,
  d.edition, sys_context('USERENV','CON_ID') con_id
  from x_instance i, x_database d
  left join x_registry r on r.con_id in (0, 1) and r.comp_id = 'CATPROC';
create view "gv$instance" as select 1 inst_id, v.* from "v$instance" v;
create view "v$database" as select d.dbid, d.name, d.db_unique_name, d.created, d.log_mode,
  (select open_mode from x_containers where con_id = sys_context('USERENV','CON_ID')) open_mode,
  'PRIMARY' database_role, 'CURRENT' controlfile_type, d.platform_name, d.cdb,
  sys_context('USERENV','CON_ID') con_id
  from x_database d;
create view "v$version" as select 'Database Release ' || r.version || ' - ' || d.edition || ' - Production' banner,
  sys_context('USERENV','CON_ID') con_id
  from x_database d left join x_registry r on r.con_id in (0, 1) and r.comp_id = 'CATPROC';

create view "v$parameter2" as select name, type, value, value display_value, isdefault, ismodified,
  'TRUE' isses_modifiable, 'IMMEDIATE' issys_modifiable, ordinal, sys_context('USERENV','CON_ID') con_id
  from x_parameter;
create view "v$parameter" as select name, type, group_concat(value, ', ') value, group_concat(value, ', ') display_value,
  isdefault, ismodified, 'TRUE' isses_modifiable, 'IMMEDIATE' issys_modifiable, '' description,
  sys_context('USERENV','CON_ID') con_id
  from (select * from x_parameter order by name, ordinal) group by name;
create view "gv$parameter" as select 1 inst_id, v.* from "v$parameter" v;
create view "v$spparameter" as
  select s.sid, s.name, (select max(type) from x_parameter p where p.name = s.name) type, s.value,
    s.value display_value, 'TRUE' isspecified, s.ordinal, 0 con_id
    from x_spparameter s where (select spfile_in_use from x_instance) = 'YES'
  union all
  select '*', p.name, max(p.type), null, null, 'FALSE', 1, 0 from x_parameter p
    where (select spfile_in_use from x_instance) <> 'YES'
       or not exists (select 1 from x_spparameter s where s.name = p.name)
    group by p.name;

create view "v$recovery_file_dest" as select
  (select value from x_parameter where name = 'db_recovery_file_dest') name,
  size_bytes((select value from x_parameter where name = 'db_recovery_file_dest_size')) space_limit,
  f.space_used, f.space_reclaimable, f.number_of_files, 0 con_id
  from x_fra f;
create view "v$timezone_file" as select filename, version, con_id from x_timezone
  where con_id = sys_context('USERENV','CON_ID');
create view "v$restore_point" as select name, scn, time, guarantee guarantee_flashback_database
  from x_restore_point;

create view "v$containers" as select con_id, dbid, dbid con_uid, guid, name, open_mode, restricted,
  null open_time, 0 total_size, 'ENABLED' recovery_status, application_root, application_pdb,
  application_seed, application_root_con_id, application_root_clone, 'NO' proxy_pdb
  from x_containers where con_visible(con_id);
create view "v$pdbs" as select * from "v$containers" where con_id > 1;
create view cdb_pdbs as select con_id pdb_id, name pdb_name, dbid, dbid con_uid, guid, pdb_status status,
  application_root, application_pdb, application_seed, application_root_con_id,
  application_root_clone application_clone, 'NO' is_proxy_pdb, con_id
  from x_containers where con_id > 1 and con_visible(con_id);
create view dba_pdbs as select * from cdb_pdbs;

create view cdb_objects as select owner, object_name, null subobject_name, rowid object_id, object_type,
  status, 'N' temporary, 'N' generated, con_id from x_objects where con_visible(con_id);
create view dba_objects as select * from cdb_objects where con_id = sys_context('USERENV','CON_ID');
-- tables a session created in this container are stored as "<con_id>:<OWNER>.<NAME>"
create view dba_tables as select substr(name, instr(name, ':') + 1, instr(name, '.') - instr(name, ':') - 1) owner,
  substr(name, instr(name, '.') + 1) table_name, 'SYSTEM' tablespace_name, 'VALID' status
  from sqlite_master where type = 'table' and name like sys_context('USERENV','CON_ID') || ':%';
create view cdb_registry as select comp_id, comp_name, version, version_full, status, modified,
  'SERVER' namespace, 'SYS' control, schema, null procedure, con_id from x_registry where con_visible(con_id);
create view dba_registry as select * from cdb_registry where con_id = sys_context('USERENV','CON_ID');
create view cdb_registry_sqlpatch as select * from x_sqlpatch where con_visible(con_id);
create view dba_registry_sqlpatch as select * from cdb_registry_sqlpatch where con_id = sys_context('USERENV','CON_ID');
create view database_properties as select property_name, property_value, description from x_props
  where con_id = sys_context('USERENV','CON_ID');
