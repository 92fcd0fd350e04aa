package pelteno;

/**
 * Stands in for the main document when no ingest configuration was found; the scheduler runs no
 * task while it is in place.
 */
public class IngestService extends ConfigKeys {
}
