Rem Stand-in sqlsessend.sql (not a real one): session settings at the end of a home script.
Rem "_oracle_script" stays as sqlsessstart.sql set it: callers close and reopen the seed after it.
alter session set current_schema = SYS;
