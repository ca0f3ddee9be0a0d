/*
 * Exercises PartnerDirectoryProcessor end to end against a PartnerDirectoryStandIn started fresh
 * before each test and closed after it. Each test builds a one-sheet workbook through upload, runs
 * the processor's insertDataPartnerDirectory against the server's port, then reads back what the
 * server stored per collection. Results are compared as sets of maps, because the server returns
 * entries in no order. Logging is captured only around the duplicate-row upload, so the 409 the
 * processor logs can be checked.
 */
package com.sap.partner.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Appender;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import partnerdirectory.PartnerDirectoryStandIn;

/**
 * Uploads workbooks as PartnerDirectoryClient does, to the Partner Directory stand-in in stubs/.
 */
public class PartnerDirectoryProcessorTest {

	private static final String USER_NAME = "tester";

	private static final String PASSWORD = "secret";

	private static final String[] PARTNER_HEADING = { "Agency", "Scheme", "Id", "Pid" };

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private PartnerDirectoryStandIn standIn;

	@Before
	public void startStandIn() throws Exception {
		// Port 0 lets the system pick a free port, and a new instance per test means stored
		// entries never carry over between tests.
		standIn = new PartnerDirectoryStandIn(0, USER_NAME, PASSWORD);
	}

	@After
	public void stopStandIn() throws IOException {
		// Closing the server socket ends its accept loop, so no listener outlives the test.
		standIn.close();
	}

	@Test
	public void alternativePartnerRowsReachAlternativePartners() throws IOException {
		upload(PASSWORD, "AlternativePartner", PARTNER_HEADING, new String[] { "Sender", "GLN", "4012345", "P1" },
				new String[] { "Sender \"EU\"", "GLN\\DE", "4099999", "P2" });

		assertEquals(set(entry("Agency", "Sender", "Scheme", "GLN", "Id", "4012345", "Pid", "P1"),
				entry("Agency", "Sender \"EU\"", "Scheme", "GLN\\DE", "Id", "4099999", "Pid", "P2")),
				new HashSet<>(standIn.entries("AlternativePartners")));
	}

	@Test
	public void stringParameterRowsGiveOneEntryPerValueColumn() throws IOException {
		// Each column after Pid yields its own entry, with the heading as Id and the cell as
		// Value: the Url and Mode columns here give two StringParameters entries for P1.
		upload(PASSWORD, "StringParamter", new String[] { "Pid", "Url", "Mode" },
				new String[] { "P1", "https://example.com/in", "test" });

		assertEquals(set(entry("Pid", "P1", "Id", "Url", "Value", "https://example.com/in"),
				entry("Pid", "P1", "Id", "Mode", "Value", "test")), new HashSet<>(standIn.entries("StringParameters")));
	}

	@Test
	public void binaryParameterRowsCarryTheBase64OfTheirFile() throws IOException {
		// P1_signing.cer holds "certificate" and "company logo.png" holds "picture".
		upload(PASSWORD, "BinaryParameter", new String[] { "Pid", "Id", "ContentType" },
				new String[] { "P1", "signing", "crt" }, new String[] { "P1", "company logo", "PNG" });

		assertEquals(set(entry("Pid", "P1", "Id", "signing", "ContentType", "crt", "Value", "Y2VydGlmaWNhdGU="),
				entry("Pid", "P1", "Id", "company logo", "ContentType", "PNG", "Value", "cGljdHVyZQ==")),
				new HashSet<>(standIn.entries("BinaryParameters")));
	}

	@Test
	public void sheetWithAnotherNamePostsNothing() throws IOException {
		upload(PASSWORD, "Partners", PARTNER_HEADING, new String[] { "Sender", "GLN", "4012345", "P1" });

		// A sheet named Partners is not one the processor acts on, so every collection must stay
		// empty.
		assertTrue(standIn.entries("AlternativePartners").isEmpty());
		assertTrue(standIn.entries("StringParameters").isEmpty());
		assertTrue(standIn.entries("BinaryParameters").isEmpty());
	}

	@Test
	public void duplicateRowIsRefusedWhileTheOthersLand() throws IOException {
		StringWriter log = new StringWriter();
		Appender appender = new WriterAppender(new SimpleLayout(), log);
		// The appender is attached to the root logger so that whatever logger the processor uses,
		// its messages reach this writer.
		Logger.getRootLogger().addAppender(appender);
		try {
			String[] row = { "Sender", "GLN", "4012345", "P1" };
			// The same row is passed twice; the server keys AlternativePartners by Agency, Scheme
			// and Id, so the second copy draws a 409 while the P2 row is still stored.
			upload(PASSWORD, "AlternativePartner", PARTNER_HEADING, row, row,
					new String[] { "Sender", "GLN", "4099999", "P2" });
		} finally {
			// Removing the appender in finally keeps later tests from writing into this test's
			// writer, even if the upload throws.
			Logger.getRootLogger().removeAppender(appender);
		}

		assertEquals(set(entry("Agency", "Sender", "Scheme", "GLN", "Id", "4012345", "Pid", "P1"),
				entry("Agency", "Sender", "Scheme", "GLN", "Id", "4099999", "Pid", "P2")),
				new HashSet<>(standIn.entries("AlternativePartners")));
		assertTrue(log.toString().contains("The Response code :: 409"));
	}

	@Test
	public void wrongPasswordEndsWithoutToken() {
		// The server answers the token request with 401 and no X-CSRF-Token header, so the
		// processor is expected to throw before posting anything.
		RuntimeException thrown = assertThrows(RuntimeException.class, () -> upload("wrong", "AlternativePartner",
				PARTNER_HEADING, new String[] { "Sender", "GLN", "4012345", "P1" }));

		assertTrue(thrown.getMessage().contains("did not return a X-CSRF-TOKEN"));
		assertTrue(standIn.entries("AlternativePartners").isEmpty());
	}

	/**
	 * Writes the rows, the heading first, to one sheet of a new workbook and uploads it.
	 */
	private void upload(String password, String sheetName, String[]... rows) throws IOException {
		// TemporaryFolder.newFile throws if the name already exists, so each test may call upload
		// only once.
		File file = folder.newFile("partners.xlsx");
		try (Workbook workbook = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
			Sheet sheet = workbook.createSheet(sheetName);
			for (int r = 0; r < rows.length; r++) {
				Row row = sheet.createRow(r);
				for (int c = 0; c < rows[r].length; c++) {
					row.createCell(c).setCellValue(rows[r][c]);
				}
			}
			workbook.write(out);
		}
		// The base URL carries the server's chosen port.
		new PartnerDirectoryProcessor(USER_NAME, password, file.getPath(), "https://localhost:" + standIn.getPort())
				.insertDataPartnerDirectory();
	}

	private static Map<String, Object> entry(String... namesAndValues) {
		Map<String, Object> entry = new LinkedHashMap<>();
		// Arguments are read as name, value pairs: entry("Pid", "P1", "Id", "Url") gives {Pid=P1,
		// Id=Url}. An odd count would throw on the missing last value.
		for (int i = 0; i < namesAndValues.length; i += 2) {
			entry.put(namesAndValues[i], namesAndValues[i + 1]);
		}
		return entry;
	}

	@SafeVarargs
	private static <T> Set<T> set(T... items) {
		// Map equality ignores insertion order, so these sets match the server's entries whatever
		// order their fields were posted in.
		return new HashSet<>(Arrays.asList(items));
	}
}
