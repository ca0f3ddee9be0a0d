package com.sap.partner.client;

import java.io.IOException;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Class to insert partner directory table's excel data into partner directory
 */
public class PartnerDirectoryClient {

	static final Logger logger = Logger.getLogger(PartnerDirectoryClient.class);

	/**
	 * The main method to process and insert data into partner directory.
	 * 
	 * @param args
	 * @throws IOException
	 */
	public static void main(String[] args) throws IOException {
		// Start point for the total run time logged at the end.
		long startTime = System.nanoTime();
		Scanner scanner = new Scanner(System.in);
		if (null == scanner) {
			System.err.println("Noole!");
			return;
		}
		String filepath;
		String userName;
		String password;

		// Take the userName and password as input
		System.out.println("Enter your Partner Directory Excel sheet file path :: ");
		// next() reads one whitespace-delimited token, so a path, name or password containing a
		// space is cut at the first space.
		filepath = scanner.next();

		System.out.println("Enter your User name :: ");
		userName = scanner.next();

		System.out.println("Enter your Password :: ");
		password = scanner.next();

		System.out.println("Enter your PartnerDirectory Base url :: ");
		String baseURL = scanner.next();

		PartnerDirectoryProcessor partnerDirectoryProcessor = new PartnerDirectoryProcessor(userName, password,
				filepath, baseURL);

		// Get the partner directory TAbles and upload the data in them
		partnerDirectoryProcessor.insertDataPartnerDirectory();

		// Benchmark the insertion process time.
		long difference = (System.nanoTime() - startTime);
		// Whole minutes plus the leftover seconds; for example 125 s logs "2 min, 5 sec".
		logger.info("Total execution time :: " + String.format("%d min, %d sec",
				TimeUnit.NANOSECONDS.toMinutes(difference),
				TimeUnit.NANOSECONDS.toSeconds(difference) - TimeUnit.MINUTES
						.toSeconds(TimeUnit.NANOSECONDS.toMinutes(difference))));
	}

}
