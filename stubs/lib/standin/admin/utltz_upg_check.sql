Rem Stand-in utltz_upg_check.sql (not a real one): the container's time zone version and the
Rem newest one this home ships (its oracore/zoneinfo files).
select 'Current time zone version: ' || version from v$timezone_file;
select 'Newest time zone version of this home: ' || home_tz_latest() from dual;
