Rem Stand-in sqlsessstart.sql (not a real one): session settings at the start of a home script.
alter session set "_ORACLE_SCRIPT" = true;
alter session set current_schema = SYS;
