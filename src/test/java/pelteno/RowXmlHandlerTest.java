/*
 * Runs Atom-style XML through a SAX parser into RowXmlHandler and checks the spool lines it writes
 * through a CsvFileWriter. The first test checks how values are converted and the load time and
 * sequence number that end each line. The second test checks how each row's operation letter comes
 * from its change fields and how empty or missing values are written. In both tests the writer is
 * closed before the file is read back.
 */
package pelteno;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.junit.jupiter.api.Test;

class RowXmlHandlerTest {
	/**
	 * The first entry's NAME holds both a bar and a backslash, the SPAN values are ISO-8601
	 * durations, and the second entry's NAME is empty.
	 */
	static final String FEED = "<feed xmlns='http://www.w3.org/2005/Atom' xmlns:m='urn:m' xmlns:d='urn:d'>"
			+ "<entry><link href='next'/><content><m:properties><d:ID>1</d:ID><d:NAME>a|b\\c</d:NAME>"
			+ "<d:CREATED>2024-01-15T10:20:30</d:CREATED><d:SPAN>PT12H30M15S</d:SPAN></m:properties></content></entry>"
			+ "<entry><content><m:properties><d:ID>2</d:ID><d:NAME></d:NAME>"
			+ "<d:CREATED>2024-02-01T00:00:00</d:CREATED><d:SPAN>PT00H00M01S</d:SPAN></m:properties></content></entry></feed>";

	/** Each m:properties element of a feed becomes one spool row: op, the values, the load time */
	@Test
	void feedOfTwoRows() throws Exception {
		TestSupport.loadSampleConfig();
		String path = NameUtil.SPOOL_DIR + "/ext_xml.dat";
		CsvFileWriter writer = new CsvFileWriter("default:public.ext_xml", path);
		LoadStats stats = new LoadStats();
		LinkedList<String> columns = new LinkedList<>(List.of("ID", "NAME", "CREATED", "SPAN"));
		long before = System.currentTimeMillis();
		RowXmlHandler handler = new RowXmlHandler(null, stats, new Table("default:public.ext_xml"), false, columns, writer);
		SAXParserFactory.newInstance().newSAXParser().parse(new ByteArrayInputStream(FEED.getBytes(StandardCharsets.UTF_8)), handler);
		// Closing flushes the writer; reading the file before this could miss lines.
		writer.close();
		long after = System.currentTimeMillis();

		List<String> lines = Files.readAllLines(Paths.get(path));
		// The handler counts rows in the LoadStats it was given.
		assertEquals(2, stats.rowsLoaded);
		assertEquals(2, lines.size());
		// a|b\c becomes a b c, timestamps lose their T, and PT12H30M15S becomes 12:30:15.000 on
		// 1900-01-01. The empty NAME stays an empty field.
		String[] expected = { "I|1|a b c|2024-01-15 10:20:30|1900-01-01 12:30:15.000|", "I|2||2024-02-01 00:00:00|1900-01-01 00:00:01.000|" };
		SimpleDateFormat loadTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		for (int k = 0; k < 2; k++) {
			String line = lines.get(k);
			// The load time lies between the expected prefix and the last bar. Math.min keeps the
			// substring in range for a short line, so the assert below reports the line itself.
			String stamp = line.substring(Math.min(expected[k].length(), line.length()), line.lastIndexOf('|'));
			// The last field is the row's sequence number, 1 and then 2.
			assertEquals(expected[k] + stamp + "|" + (k + 1), line);
			long loaded = loadTime.parse(stamp).getTime();
			// The stamp must fall inside the time window measured around the parse.
			assertTrue(before <= loaded && loaded <= after, line);
		}
	}

	/** Each row is padded from the full column list and takes its operation from its own change fields */
	@Test
	void changeModesPerRow() throws Exception {
		TestSupport.loadSampleConfig();
		Table table = new Table("default:public.ext_xml");
		// The key column ID is declared before the handler is built.
		Log.getSettings().setValue(ConfigKeys.TABLE_ITEMS, table.getQualifiedName(), "pkey", "ID");
		String path = NameUtil.SPOOL_DIR + "/ext_xml_modes.dat";
		CsvFileWriter writer = new CsvFileWriter("default:public.ext_xml", path);
		RowXmlHandler handler = new RowXmlHandler(null, new LoadStats(), table, false, new LinkedList<>(List.of("ID", "NAME")), writer);
		String[][] rows = { { "<d:ODQ_CHANGEMODE>U</d:ODQ_CHANGEMODE><d:ID>1</d:ID><d:NAME>a</d:NAME>", "U|1|a" },
				{ "<d:ID></d:ID><d:NAME>b</d:NAME><d:ODQ_CHANGEMODE>U</d:ODQ_CHANGEMODE>", "I| |b" },
				{ "<d:ROCANCEL>R</d:ROCANCEL><d:ODQ_CHANGEMODE>D</d:ODQ_CHANGEMODE><d:ID>3</d:ID><d:NAME>c</d:NAME>", "I|3|c" },
				{ "<d:NAME>d</d:NAME><d:ODQ_CHANGEMODE>U</d:ODQ_CHANGEMODE>", "U| |d" } };
		StringBuilder feed = new StringBuilder("<feed xmlns:m='urn:m' xmlns:d='urn:d'>");
		for (String[] row : rows)
			feed.append("<entry><m:properties>").append(row[0]).append("</m:properties></entry>");
		SAXParserFactory.newInstance().newSAXParser().parse(new ByteArrayInputStream(feed.append("</feed>").toString().getBytes(StandardCharsets.UTF_8)), handler);
		writer.close();
		List<String> lines = Files.readAllLines(Paths.get(path));
		assertEquals(rows.length, lines.size());
		for (int k = 0; k < rows.length; k++)
			assertEquals(rows[k][1], lines.get(k).replaceFirst("\\|[^|]*\\|\\d+$", ""), lines.get(k));
	}
}
