/*
 * Contract for a closeable CSV writer: writeHeader writes the header row, and add writes one row,
 * with or without a given delimiter and quote style.
 */
package com.dorvevik.uploader.service.csv;

import com.dorvevik.uploader.csv.CsvDelimiter;
import com.dorvevik.uploader.csv.CsvQuotes;

import java.io.IOException;
import java.util.Collection;

public interface CsvFile extends AutoCloseable {

	public void writeHeader() throws IOException;

	public void add(Collection<String> fields) throws IOException;

	public void add(Collection<String> fields, CsvDelimiter delimiter, CsvQuotes quotes) throws IOException;

}
