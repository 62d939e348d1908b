Rem Stand-in utltz_upg_apply.sql (not a real one): moves the container's time zone version to the
Rem newest one this home ships. A row of x_faults for 'utltz_upg_apply' is printed instead.
select message from x_faults where con_id = sys_context('USERENV','CON_ID') and script = 'utltz_upg_apply';
update x_timezone set version = home_tz_latest(), filename = 'timezlrg_' || home_tz_latest() || '.dat'
 where con_id = sys_context('USERENV','CON_ID') and version < home_tz_latest()
   and not exists (select 1 from x_faults f where f.con_id = x_timezone.con_id and f.script = 'utltz_upg_apply');
update x_props set property_value = (select version from x_timezone t where t.con_id = x_props.con_id)
 where con_id = sys_context('USERENV','CON_ID') and property_name = 'DST_PRIMARY_TT_VERSION';
select 'Time zone version is now: ' || version from v$timezone_file;
