Rem Stand-in sqlsessstart.sql (not a real one): session settings at the start of a home script.
Rem The program opens PDB$SEED for upgrade between this script and sqlsessend.sql (Database,
Rem one PDB opened for upgrade); the seed opens or closes only in a session with "_oracle_script".
alter session set "_oracle_script" = true;
