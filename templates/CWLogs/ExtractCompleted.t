{"body": {"event": "$type", "job": "$jobType", "table": "$tabName", "records": $recCount, "duration": $duration, "generated": "$generated", "source": "$source"}}
