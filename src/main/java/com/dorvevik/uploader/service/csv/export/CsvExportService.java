/*
 * Exports media metadata to CSV files, one per enabled template, inside the directory fileCsv.
 * Each file is named from the prefix, the template and the timestamp setting. It gets an optional
 * header row of field names, then one row per media, each cell bound from a template field.
 * Nothing is written when the directory is null.
 */
package com.dorvevik.uploader.service.csv.export;

import com.dorvevik.uploader.configuration.PixelConfig;
import com.dorvevik.uploader.csv.CsvBind;
import com.dorvevik.uploader.csv.CsvField;
import com.dorvevik.uploader.csv.CsvTemplate;
import com.dorvevik.uploader.media.Media;
import com.dorvevik.uploader.service.csv.CsvAbstractStock;
import com.dorvevik.uploader.util.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.stream.Collectors;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class CsvExportService extends Service<Void> {

	private File fileCsv;
	private List<CsvTemplate> csvTemplates;
	private List<Media> medias;
	private String fileNamePrefix;

	public CsvExportService(File fileCsv, List<CsvTemplate> csvTemplates, List<Media> medias, String fileNamePrefix) {
		this.fileCsv = fileCsv;
		this.csvTemplates = csvTemplates;
		this.medias = medias;
		this.fileNamePrefix = fileNamePrefix;
	}

	@Override
	protected Task createTask() {
		return new Task() {
			@Override
			protected Object call() throws Exception {
				if (fileCsv != null) {
						// An AtomicInteger is used because the lambda below can capture only
						// effectively final variables, yet the counter must change.
						final AtomicInteger i = new AtomicInteger(0);
						csvTemplates.stream().filter(CsvTemplate::isEnable).forEach(t -> {
						try (final CsvAbstractStock csvStock = new CsvAbstractStock(
								fileCsv + File.separator + Utils.getCsvExportFilename(fileNamePrefix, t, PixelConfig.getInstance().timestampInFileNameProperty().get())) {
							@Override
							public void writeHeader() throws IOException {
								// If is first header is set, the column name will be
								// export with the name given in the element of the
								// template.
								if (t.isFirstRowHeader()) {
									// The header repeats the template's own delimiter and quotes,
									// so it matches the data rows.
									add(t.getFields().stream().map(CsvField::getName).collect(Collectors.toList()), t.getDelimiter(), t.getQuotes());
								}
							}
						}) {

							csvStock.writeHeader();
							for (Media m : medias) {
								List<String> row = new ArrayList<>();
								t.getFields().forEach(f -> {
									// Cells follow the template's field order, so each column
									// lines up with the header.
									row.add(CsvBind.getBoundValue(f, m));
								});
								csvStock.add(row, t.getDelimiter(), t.getQuotes());
							}

						} catch (IOException e) {
							// A failure for one template is logged, and the loop goes on to the
							// next template; progress still moves forward.
							PixelConfig.logger.log(Level.INFO, e.getMessage(), e);
						}
						updateProgress(i.incrementAndGet(), csvTemplates.size());
					});
				}
				return true;
			}

		};
	}

}
