#!/bin/sh
# Synced files cleaner's script (the daily SyncedFilesCleaner and /CleanUpDisk): cleanupSyncedFiles.sh deletes the
# files a sync left in the folders of the controller's settings (source.dir, destination.dir of ../../conf/coldb.properties
# of its script folder) that were last written over a day ago, so a sync under way keeps its files. Its exit status is
# the caller's answer.
conf="$(cd "$(dirname "$0")/../.." && pwd)/conf/coldb.properties"
prop() { sed -n "s/^$1=//p" "$conf"; }
find "$(prop source.dir)" "$(prop destination.dir)" -type f -mtime +0 -delete
