Rem Stand-in utldtchk.sql (not a real one): the stand-in keeps no dependency timestamps, so it
Rem reports the objects of the container that are still invalid.
select 'Still invalid: ' || owner || '.' || object_name || ' (' || object_type || ')' from dba_objects
 where status = 'INVALID' order by owner, object_name;
