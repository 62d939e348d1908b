# Stand-in for a home's rdbms/admin/catctl.pl (not a real upgrade driver): the homes' catctl.pl
# links here; hands on to catctl.py (python3) with the home, see there for what it does.
use strict;
use File::Basename;
use Cwd qw(abs_path);
my $lib = dirname(abs_path($0));
my $home = abs_path(dirname($0) . "/../..");
my $py = -x "/usr/bin/python3" ? "/usr/bin/python3" : "python3";
exec($py, "$lib/main.py", "catctl", $home, @ARGV) or die "stand-in catctl: $!\n";
