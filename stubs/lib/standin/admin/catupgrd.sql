Rem Stand-in catupgrd.sql (not a real upgrade script). The stand-in catctl.pl runs it phase by
Rem phase (a phase starts at each --CATCTL line) through the stand-in client, in each container.
Rem In a container open in UPGRADE mode it moves the dictionary (dba_registry) to this home's
Rem release and invalidates the code of the other schemas, as an upgrade does. A row of x_faults
Rem for 'catupgrd' (seed-db --fault) is printed instead and the dictionary stays where it was.
--CATCTL -S
Rem phase: the container must be open for upgrade
select 'ORA-' || '39700: the database must be opened with startup upgrade' from v$instance where status <> 'OPEN MIGRATE';
--CATCTL -S
Rem phase: faults seeded for this script
select message from x_faults where con_id = sys_context('USERENV','CON_ID') and script = 'catupgrd';
--CATCTL -M
Rem phase: dictionary tables
select 'Dictionary of ' || sys_context('USERENV','CON_NAME') || ' at ' || version from dba_registry where comp_id = 'CATPROC';
--CATCTL -M
Rem phase: packages and types
select 'Components: ' || count(*) from dba_registry;
--CATCTL -M
Rem phase: dependent code of the other schemas
update x_objects set status = 'INVALID'
 where con_id = sys_context('USERENV','CON_ID') and owner not in ('SYS', 'SYSTEM', 'PUBLIC')
   and object_type in ('PACKAGE', 'PACKAGE BODY', 'VIEW', 'PROCEDURE', 'FUNCTION', 'TRIGGER', 'TYPE', 'TYPE BODY', 'SYNONYM')
   and (select status from v$instance) = 'OPEN MIGRATE';
--CATCTL -M
Rem phase: components
select comp_id || ' ' || status from dba_registry order by comp_id;
--CATCTL -S
Rem phase: the dictionary moves to this home's release
update x_registry set version = home_release(), version_full = home_version_full(), status = 'UPGRADED', modified = sysdate
 where con_id = sys_context('USERENV','CON_ID')
   and (select status from v$instance) = 'OPEN MIGRATE'
   and not exists (select 1 from x_faults f where f.con_id = x_registry.con_id and f.script = 'catupgrd');
--CATCTL -S
Rem phase: summary
select comp_id || ' ' || version || ' ' || status from dba_registry order by comp_id;
