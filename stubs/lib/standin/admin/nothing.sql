Rem Stand-in nothing.sql (not a real one): the script that runs nothing.
