#!/bin/sh
# Stand-in for the printer's transform script and the printer behind it, which can't be had here.
# Called as: dsiXfrmPrinter.sh -f SPOOLFILE -t TYPE -o QUEUE
# Queues a copy of SPOOLFILE in the folder QUEUE, named after it with TYPE as its extension.
while getopts f:t:o: opt; do
	case $opt in
		f) file=$OPTARG ;;
		t) type=$OPTARG ;;
		o) queue=$OPTARG ;;
	esac
done
if [ ! -f "$file" ]; then
	echo "dsiXfrmPrinter.sh: no spool file $file" >&2
	exit 1
fi
queued="$queue/$(basename "$file").$type"
mkdir -p "$queue"
cp "$file" "$queued"
echo "dsiXfrmPrinter.sh: queued $file as $queued"
