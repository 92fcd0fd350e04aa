package pelteno;

/** Counts kept while a feed is loaded */
public class LoadStats {
	public long rowsLoaded = 0;
}
