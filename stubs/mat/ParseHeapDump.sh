#!/bin/sh
# STAND-IN for the Eclipse MAT program's ParseHeapDump.sh (a host program that is not rebuilt).
# MatInvoker runs "$matHome/ParseHeapDump.sh -keep_unreachable_objects <dump> org.eclipse.mat.api:suspects";
# this script takes the same arguments and leaves <dump folder>/<dump name without extension>_Leak_Suspects.zip
# holding the report pages MScraper reads (index.html and pages/*.html).
# Heap size and identifier size come from the dump (its length and its HPROF header); the other
# figures and the table rows are fixed sample values of this stand-in.
# Start the app with -DmatHome=<this folder> to use it.
set -e
dump=""
for a in "$@"; do
	case "$a" in
		-*|org.eclipse.*) ;;
		*) dump="$a" ;;
	esac
done
[ -f "$dump" ] || { echo "Heap dump not found: $dump" >&2; exit 1; }

dir=$(cd "$(dirname "$dump")" && pwd)
base=$(basename "$dump")
name=${base%.*}
bytes=$(wc -c < "$dump")
heap=$(awk -v b="$bytes" 'BEGIN { printf "%.1f MB", b / 1048576 }')
idsize=$(od -An -tu1 -j19 -N4 "$dump" | awk '{ print $1 * 16777216 + $2 * 65536 + $3 * 256 + $4 }')

work=$(mktemp -d)
mkdir -p "$work/pages"
page() { printf '<html><head><title>%s</title></head><body>\n%s\n</body></html>\n' "$1" "$2" > "$work/$3"; }

page "System Overview" "<table class=\"result\">
<tr><td>Used heap dump</td><td>$heap</td></tr>
<tr><td>Number of objects</td><td>1,000</td></tr>
<tr><td>Number of classes</td><td>100</td></tr>
<tr><td>Number of class loaders</td><td>3</td></tr>
<tr><td>Number of GC roots</td><td>50</td></tr>
<tr><td>Identifier size</td><td>$((idsize * 8))-bit</td></tr>
<tr><td>Compressed object pointers</td><td>true</td></tr>
</table>" pages/System_Overview2.html

page "Leak Suspects" "<div class=\"important\"><div><p>One instance of java.lang.Object[] occupies $heap. Keywords java.lang.Object[]</p></div>
<a href=\"pages/Suspect_1.html\">Details</a></div>" index.html

page "Suspect 1" "<table class=\"result\"><tbody>
<tr><td><a href=\"#\">java.lang.Object[] @ 0x1000</a></td><td>16</td><td>20,000</td></tr>
<tr><td><a href=\"#\">java.util.ArrayList @ 0x2000</a></td><td>24</td><td>20,024</td></tr>
</tbody></table>
<table class=\"result\"><tbody><tr><td>main</td></tr></tbody></table>
<table class=\"result\"><tbody>
<tr><td><a href=\"#\">java.lang.String</a></td><td>300</td><td>7,200</td><td>19,200</td></tr>
<tr><td><a href=\"#\">Total: 1 entry</a></td><td>300</td><td>7,200</td><td>19,200</td></tr>
</tbody></table>
<table class=\"result\"><tbody><tr><td>java.lang.String</td></tr></tbody></table>" pages/Suspect_1.html

page "Class Histogram" "<table class=\"result\"><tbody>
<tr><td><a href=\"#\">byte[]</a></td><td>400</td><td>40,000</td><td>&gt;= 40,000</td></tr>
<tr><td><a href=\"#\">java.lang.String</a></td><td>300</td><td>7,200</td><td>&gt;= 20,000</td></tr>
<tr><td><a href=\"#\">Total: 2 entries</a></td><td>700</td><td>47,200</td><td></td></tr>
</tbody></table>" pages/Class_Histogram7.html

page "Top Consumers" "<div id=\"exp10\"><table><tbody>
<tr><td><a href=\"#\">java.lang.Object[]</a></td><td>1</td><td>20,000</td></tr>
</tbody></table></div>" pages/Top_Consumers6.html

page "System Properties" "<div id=\"exp4\"><table><tbody>
<tr><td>java.version</td><td>17</td></tr>
<tr><td>user.name</td><td>app</td></tr>
</tbody></table></div>" pages/System_Properties4.html

page "Thread Overview" "<table class=\"result\"><tbody>
<tr><td>at java.lang.Thread.run()V</td><td>main</td><td>2</td><td>1,024</td><td>app</td><td>false</td></tr>
</tbody></table>" pages/Thread_Overview5.html

rm -f "$dir/${name}_Leak_Suspects.zip"
# files only, no folder entries
(cd "$work" && jar --create --no-manifest --file "$dir/${name}_Leak_Suspects.zip" index.html pages/*.html)
rm -rf "$work"
echo "Report written to $dir/${name}_Leak_Suspects.zip"
