/*
 * Reads an .xlsx workbook and posts its rows as JSON records to a partner directory service.
 * Sheets are matched by name, ignoring case, to three tables, and each table has its own builder
 * that turns the sheet's rows into a list of JSON strings. Row 0 of every sheet is a heading row,
 * and cells are taken by position. insertDataIntoPartnerDirectory fetches one CSRF token per sheet
 * and hands every body to a five-thread pool of PartnerDirectoryRunnable workers, waiting for all
 * of them before the next sheet starts. Binary values come from classpath files, base64 encoded.
 */
package com.sap.partner.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.util.IOUtils;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class PartnerDirectoryProcessor {

	static final Logger logger = Logger.getLogger(PartnerDirectoryProcessor.class);

	private static String ALTERNATIVE_TABLE = "AlternativePartner";

	private static final String ALTERNATIVE_PARTNER_IDS = "AlternativePartners";

	/**
	 * The workbook tab must carry exactly this name, ignoring case, to be read as string
	 * parameters.
	 */
	private static String STRING_PARAMETER = "StringParamter";

	private static String STRING_PARAMETERS = "StringParameters";

	private static String BINARYPARAMETER = "BinaryParameter";

	private static String BINARYPARAMETERS = "BinaryParameters";

	public static final String AUTHORIZATION_HEADER = "Authorization";

	public static final String SEPARATOR = "/";

	private String userName;

	private String passWord;

	private String excelFilePath;

	private String baseURL;

	public PartnerDirectoryProcessor(String userName, String passWord, String excelFilePath, String serviceURL) {
		this.userName = userName;
		this.passWord = passWord;
		this.excelFilePath = excelFilePath;
		this.baseURL = serviceURL + SEPARATOR;
	}

	public void insertDataPartnerDirectory() throws IOException {
		logger.info("Processing Partner Directory Data");
		// Both the stream and the workbook are closed when the try block exits, even if a sheet
		// fails.
		try (FileInputStream inputStream = new FileInputStream(new File(excelFilePath));
				Workbook workbook = new XSSFWorkbook(inputStream)) {
			List<String> sheetNames = new ArrayList<>();
			for (int i = 0; i < workbook.getNumberOfSheets(); i++) {

				sheetNames.add(workbook.getSheetName(i));
			}
			processEachSheet(sheetNames, workbook);
		}

	}

	/**
	 * Sheets in workbook order; a name matching none of the three tables is skipped. Each matched
	 * sheet is fully sent before the next, since insertDataIntoPartnerDirectory waits for its
	 * pool.
	 */
	public void processEachSheet(List<String> sheetNames, Workbook workbook) throws IOException {
		for (String sheetName : sheetNames) {
			logger.info("The Process Each sheet name is :: " + sheetName);
			if (sheetName.equalsIgnoreCase(ALTERNATIVE_TABLE)) {
				String url = baseURL + ALTERNATIVE_PARTNER_IDS;
				List<String> alternativePartnerIDJSON = getAlternativePartnerData(sheetName, workbook);
				insertDataIntoPartnerDirectory(alternativePartnerIDJSON, url, userName, passWord);
			}
			if (sheetName.equalsIgnoreCase(STRING_PARAMETER)) {
				String url = baseURL + STRING_PARAMETERS;
				List<String> stringParameterJSON = getStringParameterData(sheetName, workbook);
				insertDataIntoPartnerDirectory(stringParameterJSON, url, userName, passWord);
			}
			if (sheetName.equalsIgnoreCase(BINARYPARAMETER)) {
				String url = baseURL + BINARYPARAMETERS;
				List<String> binaryParameterJson = getBinaryParameterData(sheetName, workbook);
				insertDataIntoPartnerDirectory(binaryParameterJson, url, userName, passWord);
			}
		}
	}

	/**
	 * Each pass of the inner loop consumes four cells in the order Agency, Scheme, Id, Pid, so a
	 * four-cell row gives one object. cellIterator visits only cells that exist, so fields are
	 * taken by position among the cells present, not by column letter.
	 */
	private static List<String> getAlternativePartnerData(String sheetName, Workbook workbook) {
		Sheet sheet = workbook.getSheet(sheetName);
		Iterator<Row> iterator = sheet.iterator();
		List<String> alternativePartnerIDJSON = new ArrayList<>();
		while (iterator.hasNext()) {
			Row nextRow = iterator.next();
			// getRowNum is zero-based, so this is the sheet's first row.
			if (nextRow.getRowNum() == 0) {
				// Need to ignore the heading
				continue;
			}
			Iterator<Cell> cellIterator = nextRow.cellIterator();
			while (cellIterator.hasNext()) {
				// getCellValue gives a String, Boolean or rounded Long, and escapeJson prints it
				// as text, so a numeric cell 12.0 becomes "12".
				String jsonStr = "{\"Agency\": \"" + escapeJson(getCellValue(nextCell(cellIterator))) + "\","
						+ "\"Scheme\": \"" + escapeJson(getCellValue(nextCell(cellIterator))) + "\"," + "\"Id\": \""
						+ escapeJson(getCellValue(nextCell(cellIterator))) + "\"," + "\"Pid\": \""
						+ escapeJson(getCellValue(nextCell(cellIterator))) + "\"" + "}";
				alternativePartnerIDJSON.add(jsonStr);
			}
		}
		return alternativePartnerIDJSON;
	}

	// get the Map of the headers
	private static List<String> getStringParameterData(String sheetName, Workbook workbook) {
		// The first cell is the Pid for the whole row; each later cell becomes a Value whose Id is
		// its column heading. With headings Pid, A, B and row p1, x, y, pass one reads p1 and x,
		// giving Pid p1, Id A, Value x, and pass two gives Pid p1, Id B, Value y.
		Sheet sheet = workbook.getSheet(sheetName);
		Iterator<Row> iterator = sheet.iterator();
		Map<Integer, String> rowMap = new HashMap<>();
		List<String> stringParameterJSON = new ArrayList<>();
		while (iterator.hasNext()) {
			Row nextRow = iterator.next();
			if (nextRow.getRowNum() == 0) {
				// Keep the heading names by column index
				for (int j = 0; j < nextRow.getPhysicalNumberOfCells(); j++) {
					// Headings are keyed by index 0 to the count of present cells minus one, which
					// lines up with columns only when the heading cells run unbroken from the
					// first column.
					String heading = nextRow.getCell(j).getStringCellValue();
					rowMap.put(j, heading);
				}
				continue;
			}
			Iterator<Cell> cellIterator = nextRow.cellIterator();
			int index = 0;
			String pid = null;
			while (cellIterator.hasNext()) {
				if (index == 0) {
					// The cast needs a text cell; a numeric Pid throws ClassCastException.
					pid = (String) getCellValue(nextCell(cellIterator));
				}
				// Skip the first column as it is the pid already computed.
				index += 1;
				// index was just raised, so it points at the heading of the value cell read in
				// this expression.
				String jsonStr = "{\"Pid\": \"" + escapeJson(pid) + "\"," + "\"Id\": \"" + escapeJson(rowMap.get(index))
						+ "\"," + "\"Value\": \"" + escapeJson(getCellValue(nextCell(cellIterator))) + "\"" + "}";
				stringParameterJSON.add(jsonStr);
			}
		}
		return stringParameterJSON;
	}

	// get the Map of the headers
	private List<String> getBinaryParameterData(String sheetName, Workbook workbook) {
		// Each pass reads an Id and a ContentType cell, plus the Pid on the first pass only, and
		// loads the named classpath file as Value. A row p1, key, crt loads p1_key.cer; a later
		// pair logo, PNG in the same row loads logo.png.
		Sheet sheet = workbook.getSheet(sheetName);
		Iterator<Row> iterator = sheet.iterator();
		Map<Integer, String> rowMap = new HashMap<>();
		List<String> binaryParameterJSON = new ArrayList<>();
		while (iterator.hasNext()) {
			Row nextRow = iterator.next();
			if (nextRow.getRowNum() == 0) {
				// Keep the heading names by column index
				for (int j = 0; j < nextRow.getPhysicalNumberOfCells(); j++) {
					String heading = nextRow.getCell(j).getStringCellValue();
					rowMap.put(j, heading);
				}
				continue;
			}
			Iterator<Cell> cellIterator = nextRow.cellIterator();
			int index = 0;
			String pid = null;
			while (cellIterator.hasNext()) {
				if (index == 0) {
					pid = (String) getCellValue(nextCell(cellIterator));
				}
				// Skip the first column as it is the pid already computed.
				index += 1;
				String id = (String) getCellValue(nextCell(cellIterator));
				String contentType = (String) getCellValue(nextCell(cellIterator));
				// Need to find the file name when content type is crt
				String fileName = null;
				String value = null;
				// Case sensitive: crt uses the pid_id.cer name, while CRT takes the other branch
				// and gives id.crt.
				if (contentType.equals("crt")) {
					// construct the file name
					fileName = pid + "_" + id + ".cer";
					logger.info("The File construction is :: " + fileName);
				} else {
					fileName = id + "." + contentType.toLowerCase();
				}
				value = getBase64EncodedContent(fileName);

				String jsonStr = "{\"Pid\": \"" + escapeJson(pid) + "\"," + "\"Id\": \"" + escapeJson(id) + "\","
						+ "\"ContentType\": \"" + escapeJson(contentType) + "\"," + "\"Value\": \"" + value + "\"" + "}";
				binaryParameterJSON.add(jsonStr);
			}
		}
		return binaryParameterJSON;
	}

	/**
	 * Looks fileName up from the classpath root through the class loader, not from the working
	 * directory, and returns its bytes as base64; I/O failures are logged and give null.
	 */
	private String getBase64EncodedContent(String fileName) {
		logger.info("The filename is :: " + fileName);
		ClassLoader classLoader = getClass().getClassLoader();
		String base64EncodedContent = null;
		InputStream resourceStream = null;
		try {
			// Read through the resource's stream, so a resource inside a jar or under a path with
			// spaces is read too.
			resourceStream = classLoader.getResourceAsStream(fileName);
			byte[] bytes = IOUtils.toByteArray(resourceStream);
			// Standard base64 with padding and no line breaks, e.g. the bytes of abc give YWJj.
			base64EncodedContent = Base64.getEncoder().encodeToString(bytes);
		} catch (FileNotFoundException e) {
			logger.error("The FileNotFoundException " + e.getMessage());
		} catch (IOException e) {
			logger.error("The IOException " + e.getMessage());
		} finally {
			if (resourceStream != null) {
				try {
					resourceStream.close();
				} catch (IOException e) {
					logger.error("The IOException " + e.getMessage());
				}
			}
		}
		logger.info("The base file content is :: " + base64EncodedContent);
		return base64EncodedContent;
	}

	/**
	 * Gives the value as the text of a JSON string, with quotes, backslashes and control characters
	 * escaped. A null value gives the text null, as concatenation does.
	 */
	private static String escapeJson(Object value) {
		StringBuilder escaped = new StringBuilder();
		// String.valueOf prints a Boolean as true or false and a Long as its digits.
		for (char c : String.valueOf(value).toCharArray()) {
			if (c == '"' || c == '\\') {
				escaped.append('\\').append(c);
			} else if (c < ' ') {
				escaped.append(String.format("\\u%04x", (int) c));
			} else {
				escaped.append(c);
			}
		}
		return escaped.toString();
	}

	/**
	 * Null only when the iterator itself is null; an exhausted iterator throws
	 * NoSuchElementException.
	 */
	private static Cell nextCell(Iterator<Cell> cellIterator) {
		if (cellIterator == null) {
			return null;
		}
		return cellIterator.next();
	}

	/**
	 * Text cells give the String, boolean cells a Boolean, numeric cells the value rounded to a
	 * Long (2.5 gives 3, 2.4 gives 2). A null cell and every other type, such as formula, blank or
	 * error, give null, which escapeJson prints as null.
	 */
	public static Object getCellValue(Cell cell) {
		if (cell == null) {
			return null;
		}
		switch (cell.getCellType()) {
		case Cell.CELL_TYPE_STRING:
			return cell.getStringCellValue();

		case Cell.CELL_TYPE_BOOLEAN:
			return cell.getBooleanCellValue();

		case Cell.CELL_TYPE_NUMERIC:
			return Math.round(cell.getNumericCellValue());
		}

		return null;
	}

	/**
	 * Fetches one token up front with a caller built on baseURL rather than url, storing its
	 * cookies in the shared cookie manager; every worker then reuses that token. A failed fetch
	 * throws out through processEachSheet and no body of this sheet is sent. After shutdown the
	 * loop keeps polling until all queued tasks end, so the method returns only when the sheet is
	 * fully sent.
	 */
	private void insertDataIntoPartnerDirectory(List<String> jsonBodys, String url, String username, String password) {
		ParnerDirectoryAPICaller apiCaller = new ParnerDirectoryAPICaller(baseURL, username, password);
		String token = apiCaller.getCSRFToken();
		ExecutorService executor = Executors.newFixedThreadPool(5);
		for (int i = 0; i < jsonBodys.size(); i++) {
			String jsonBody = jsonBodys.get(i);
			// All workers of this sheet share the same token.
			Runnable worker = new PartnerDirectoryRunnable(url, username, password, jsonBody, token);
			executor.execute(worker);
		}
		executor.shutdown();
		while (!executor.isTerminated()) {
		}
		logger.info("\n Finished all threads for this url :: " + url);
	}

}
