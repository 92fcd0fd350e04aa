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
		writer.close();
		long after = System.currentTimeMillis();

		List<String> lines = Files.readAllLines(Paths.get(path));
		assertEquals(2, stats.rowsLoaded);
		assertEquals(2, lines.size());
		String[] expected = { "I|1|a b c|2024-01-15 10:20:30|1900-01-01 12:30:15.000|", "I|2||2024-02-01 00:00:00|1900-01-01 00:00:01.000|" };
		SimpleDateFormat loadTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		for (int k = 0; k < 2; k++) {
			String line = lines.get(k);
			String stamp = line.substring(Math.min(expected[k].length(), line.length()), line.lastIndexOf('|'));
			assertEquals(expected[k] + stamp + "|" + (k + 1), line);
			long loaded = loadTime.parse(stamp).getTime();
			assertTrue(before <= loaded && loaded <= after, line);
		}
	}
}
