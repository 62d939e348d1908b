Rem Stand-in sqlsessend.sql (not a real one): the end of a home script's session settings. It
Rem changes nothing: "_oracle_script" stays as sqlsessstart.sql set it, as the callers close and
Rem reopen the seed after it.
