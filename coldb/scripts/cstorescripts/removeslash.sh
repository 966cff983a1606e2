#!/bin/sh
# Loader's script: removeslash.sh <file> <temp file> [<date rewrite type>] readies a dump (SELECT ... INTO OUTFILE of
# the row store, or CopyToFile of the column store: values enclosed by ", \ escaping, NULL as \N) for the column
# store's COPY (CopyFromFile: CSV with \ as its escape): the \ before a line break inside a value goes, the other
# escapes stay for COPY. The file is rewritten in place through the temp file; running it again leaves it as it is.
# The date rewrite type is not used.
perl -pe 's/\\(.)/$1 eq "\n" ? "\n" : "\\$1"/ges' "$1" > "$2" && mv "$2" "$1"
