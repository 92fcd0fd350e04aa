{"body": {"event": "$type", "table": "$tabName", "error": "$!{error.replace('\', '\\').replace('"', '\"')}", "generated": "$generated", "source": "$source"}}
