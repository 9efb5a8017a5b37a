package com.dorvevik.uploader.service.csv;

import com.dorvevik.uploader.csv.CsvDelimiter;
import com.dorvevik.uploader.csv.CsvQuotes;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collection;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;

/**
 * A CSV file of one stock template, created at the given path; each row is written with the
 * delimiter and quote character it is given. The header row is left to the subclass.
 */
public abstract class CsvAbstractStock implements CsvFile {

	private final Writer writer;

	public CsvAbstractStock(String path) throws IOException {
		writer = Files.newBufferedWriter(Paths.get(path), StandardCharsets.UTF_8);
	}

	@Override
	public void add(Collection<String> fields) throws IOException {
		new CSVPrinter(writer, CSVFormat.DEFAULT).printRecord(fields);
	}

	/**
	 * EMPTY quotes, or none, write the values without quoting.
	 */
	@Override
	public void add(Collection<String> fields, CsvDelimiter delimiter, CsvQuotes quotes) throws IOException {
		CSVFormat format = CSVFormat.DEFAULT.builder()
				.setDelimiter(CsvDelimiter.getChar(delimiter))
				.setQuote(quotes == null || quotes == CsvQuotes.EMPTY ? null : CsvQuotes.getChar(quotes))
				.build();
		new CSVPrinter(writer, format).printRecord(fields);
	}

	@Override
	public void close() throws IOException {
		writer.flush();
		writer.close();
	}
}
