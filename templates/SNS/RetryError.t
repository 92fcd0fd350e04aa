{"body": {"event": "$type", "table": "$tabName", "error": "$error", "generated": "$generated", "source": "$source"}}
