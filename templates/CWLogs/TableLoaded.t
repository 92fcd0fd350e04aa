{"body": {"event": "$type", "table": "$tabName", "records": $recCount, "generated": "$generated", "source": "$source"}}
