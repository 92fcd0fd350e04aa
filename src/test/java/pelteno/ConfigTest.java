/*
 * Checks the settings document that TestSupport.loadSampleConfig installs: it reads values by
 * category, group and key with fallbacks, and records a change that moves the document's timestamp
 * forward. The change shows through Log.getSourceDate, and after save a fresh ConfigKeys reading
 * target/test-config/settings.json sees it. Further tests load files that do not exist, run the
 * licence check with a product id set, and read a class-path resource.
 */
package pelteno;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import org.junit.jupiter.api.Test;

class ConfigTest {

	@Test
	void documentReadsUnderEverySectionNameAndSavesChanges() throws Exception {
		TestSupport.loadSampleConfig();
		ConfigKeys doc = Log.getSettings();
		assertEquals("rds.pgres", doc.getString(ConfigKeys.CREDENTIALS_CATEGORY, ConfigKeys.TARGET_GROUP, ConfigKeys.TYPE_KEY, null));
		assertEquals("rds.pgres", doc.getEntry(ConfigKeys.CREDENTIALS_CATEGORY, ConfigKeys.TARGET_CREDENTIALS).get(ConfigKeys.ENGINE));
		assertEquals("id", doc.getEntry(ConfigKeys.TABLE_SECTION, "default:public.items").get("pkey"));
		// The value found is Y, so the N fallback given as the last argument is not used.
		assertEquals("Y", doc.getString(ConfigKeys.LOADER_SECTION, ConfigKeys.DELETE_KEY, ConfigDefaults.SYNC_DELETES, "N"));
		assertNull(doc.getStringOrNull(ConfigKeys.SECTION, ConfigKeys.SUBSECTION, "hist_end"));
		assertTrue(ConfigKeys.getBoolean(ConfigKeys.NAME_CASE_KEY, false));

		// The timestamp is read before the change so the next assertion shows that setValue moved
		// it forward.
		long before = doc.getTimestamp();
		doc.setValue(ConfigKeys.MAIN_GROUP, ConfigKeys.MAIN_SECTION, "src_date", "Load_Date");
		assertTrue(doc.getTimestamp() > before);
		// The source date is stored as Load_Date but read back in lower case.
		assertEquals("load_date", Log.getSourceDate());
		doc.save();
		// A new ConfigKeys over the saved path reads the file again, so these values come from
		// disk; the fetch size is held as the string 5000.
		Map reread = new ConfigKeys("target/test-config/settings.json").getEntry(ConfigKeys.SETTINGS_CATEGORY, ConfigKeys.SETTINGS_NAME);
		assertEquals("Load_Date", reread.get("src_date"));
		assertEquals("5000", reread.get(ConfigKeys.FETCH_SIZE));
	}

	@Test
	void missingMainDocumentLeavesNoIngestConfiguration() {
		// None of the three paths exist; the settings still come back as an IngestService, and the
		// second document has no table section.
		Settings.load("target/none.json", "target/none-xl.json", "target/none.properties");
		assertTrue(Log.getSettings() instanceof IngestService);
		assertNull(Settings.getXlConfig().getSection(ConfigKeys.TABLE_SECTION));
	}

	@Test
	void licenceCheckRefuses() throws Exception {
		TestSupport.loadSampleConfig();
		Settings.getProperties().setProperty("prod_id", "P1");
		Object[] licence = CsvFileWriter.checkLicense();
		assertEquals(Boolean.FALSE, licence[0]);
		assertEquals("P1", licence[1]);
		assertEquals(Boolean.FALSE, licence[3]);
	}

	@Test
	void resourceReadsFromTheClassPath() {
		assertTrue(DataUtils.readResource("/META-INF/MANIFEST.MF").contains("Manifest-Version"));
	}
}
