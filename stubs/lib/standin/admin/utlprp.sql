Rem Stand-in utlprp.sql (not a real one), run as "@utlprp.sql <degree>": recompiles the invalid
Rem objects of the container and marks upgraded components valid; a row of x_faults for 'utlprp'
Rem is printed.
select message from x_faults where con_id = sys_context('USERENV','CON_ID') and script = 'utlprp';
select 'Invalid objects before recompile: ' || count(*) from dba_objects where status = 'INVALID';
update x_objects set status = 'VALID' where con_id = sys_context('USERENV','CON_ID') and status = 'INVALID';
update x_registry set status = 'VALID' where con_id = sys_context('USERENV','CON_ID') and status = 'UPGRADED';
select 'Invalid objects after recompile: ' || count(*) from dba_objects where status = 'INVALID';
