/*
 * Exercises CSV export through the running program: the Ctrl+E shortcut, the export pane's list of
 * templates, and the files written per template. It starts with nothing loaded to check the
 * notices, loads three JPEGs, selects them all, then changes the third template in the pane and
 * checks that the change reaches csv2.json on disk at once. The file writing is run by building a
 * CsvExportService directly on the pane's templates and prefix, and its output is compared byte
 * for byte. The static helpers here (start, center, all, labeled, notified) are reused by
 * CsvImportTest.
 */
package com.dorvevik.uploader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorvevik.uploader.configuration.PixelConfig;
import com.dorvevik.uploader.csv.CsvTemplate;
import com.dorvevik.uploader.csv.CsvTemplates;
import com.dorvevik.uploader.service.container.ItemsContainer;
import com.dorvevik.uploader.service.csv.export.CsvExportService;
import com.dorvevik.uploader.ui.ReleaseNote;
import com.dorvevik.uploader.ui.control.SwitchButton;
import com.dorvevik.uploader.ui.csv.CsvExportItem;
import com.dorvevik.uploader.ui.csv.CsvExportPane;
import com.dorvevik.uploader.ui.item.PixelItem;
import com.dorvevik.uploader.ui.pane.NotificationPane;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javafx.concurrent.Worker;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Labeled;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 9 (export CSV): Ctrl+E and the export pane, on a first run with the bundled csv2.json. */
class CsvExportTest {

	/**
	 * One temp folder for the class; it holds both the test JPEGs and the "out" folder.
	 */
	@TempDir
	static Path tmp;

	@BeforeAll
	static void freshHome() throws Exception {
		// Runs once before any program starts, so the program begins from what freshHome leaves.
		TestMedia.freshHome();
	}

	/** Starts the program and hides the first run's release note, as a user does. */
	static Stage start() throws Exception {
		Stage stage = Fx.startProgram();
		// The release note, if shown, sits in the center pane and would cover the controls;
		// ifPresent does nothing when there is none.
		Fx.run(() -> center(stage).getChildren().stream().filter(n -> n instanceof ReleaseNote).findFirst()
				.ifPresent(n -> ((ReleaseNote) n).closeWindow()));
		return stage;
	}

	static AnchorPane center(Stage stage) {
		return (AnchorPane) stage.getScene().lookup("#anchorCenterPane");
	}

	/** The nodes of the type under root that pass the test, in scene order. */
	static <T> List<T> all(Node root, Class<T> type, Predicate<T> test) {
		// lookupAll("*") walks every node under root, root included, so the type filter and the
		// test pick the matches.
		return root.lookupAll("*").stream().filter(type::isInstance).map(type::cast).filter(test).collect(Collectors.toList());
	}

	static <T extends Labeled> T labeled(Node root, Class<T> type, String text) {
		// get(0) throws IndexOutOfBoundsException when no node has that text, which fails the test
		// at the missing control.
		return all(root, type, l -> text.equals(l.getText())).get(0);
	}

	static boolean notified(Stage stage, String text) {
		return all(center(stage), NotificationPane.class, n -> n.getName().equals(text)).size() > 0;
	}

	/** The templates as stored in ~/.dorvevik/csv2.json. */
	static CsvTemplates stored() throws Exception {
		// Jackson maps the saved JSON back to CsvTemplates, so asserts see what was written and
		// not the live objects.
		return new ObjectMapper().readValue(Paths.get(System.getProperty("user.home"), ".dorvevik", "csv2.json").toFile(), CsvTemplates.class);
	}

	static String read(File dir, String name) throws Exception {
		return new String(Files.readAllBytes(dir.toPath().resolve(name)), StandardCharsets.UTF_8);
	}

	@Test
	void ctrlEOpensThePaneThatWritesOneFilePerEnabledTemplate() throws Exception {
		Stage stage = start();
		Fx.run(() -> TestMedia.ctrl(stage.getScene(), KeyCode.E, false));
		Fx.run(() -> TestMedia.ctrl(stage.getScene(), KeyCode.I, false));
		// Both shortcuts with no media loaded must post their notices; the wait ends only once
		// both names are present.
		Fx.waitFor(() -> notified(stage, "There are not selected media.") && notified(stage, "There are not media."), 10);

		TestMedia.load(stage, TestMedia.jpeg(tmp, "a.jpg", "Red barn", "A red barn, in snow", "barn", "snow"),
				TestMedia.jpeg(tmp, "b.jpg", "Blue sea", "Waves", "sea"), TestMedia.jpeg(tmp, "c.jpg", "Fog", "Grey", "fog"));
		PixelItem b = TestMedia.card("b.jpg");
		Fx.run(() -> {
			// b becomes editorial, which shows up as "yes" in the photo file and "1" in the video
			// file.
			b.setEditorial(true);
			((Button) stage.getScene().lookup("#selectAll")).fire();
		});
		// Select-all is applied asynchronously; the pane is opened only once all three cards count
		// as selected.
		Fx.waitFor(() -> ItemsContainer.getInstance().selectionSize() == 3, 10);
		Fx.run(() -> TestMedia.ctrl(stage.getScene(), KeyCode.E, false));
		CsvExportPane pane = Fx.call(() -> all(center(stage), CsvExportPane.class, p -> true).get(0));
		List<CsvExportItem> items = Fx.call(() -> all(pane, CsvExportItem.class, i -> true));
		assertEquals(3, items.size(), "one item per template of csv2.json");

		// the disabled third template: preview it, enable it, add the date and a prefix
		Fx.run(() -> TestMedia.press(items.get(2), false));
		TableView<?> table = Fx.call(() -> all(pane, TableView.class, t -> true).get(0));
		Fx.waitFor(() -> table.getItems().size() == 3 && table.getColumns().size() == 2, 10);
		// The prefix field is found by its prompt text, as it has no label.
		TextField prefix = Fx.call(() -> all(pane, TextField.class, f -> "File name prefix".equals(f.getPromptText())).get(0));
		Fx.run(() -> {
			labeled(pane, Button.class, "enable").fire();
			labeled(pane, SwitchButton.class, "Add date to file name").fire();
			prefix.setText("x_");
		});
		// Enabling and the date switch are saved straight away.
		assertTrue(stored().isTimestampInFileName());
		assertTrue(stored().getCsvTemplates().get(2).isEnable());

		// Export asks for the folder; what follows the chooser, on the pane's templates and prefix:
		File out = tmp.resolve("out").toFile();
		out.mkdir();
		// The service is built and started on the FX thread, as JavaFX requires for Service.start;
		// it gets the same folder, templates, selection and prefix the chooser step would hand it.
		Worker<?> export = Fx.call(() -> {
			CsvExportService s = new CsvExportService(out, PixelConfig.getInstance().getCsvTemplatesCollection(),
					ItemsContainer.getInstance().getSelectedMedia(), prefix.getText());
			s.start();
			return s;
		});
		Fx.waitFor(() -> export.getState() == Worker.State.SUCCEEDED, 10);
		// The date switch appends "_", the current day as eight digits and ".csv" to each file
		// name.
		String day = "_" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".csv";
		// Rows end in CRLF; a value holding a comma is quoted with double quotes, and keywords are
		// joined with ", ".
		assertEquals("Filename,Title,Description,Keywords,Editorial,Model released\r\n"
				+ "a.jpg,Red barn,\"A red barn, in snow\",\"barn, snow\",no,no\r\n"
				+ "b.jpg,Blue sea,Waves,sea,yes,no\r\n"
				+ "c.jpg,Fog,Grey,fog,no,no\r\n", read(out, "x_photo_stock" + day));
		// Tab-separated with no quoting, editorial as 0 or 1, and price the template's fixed value
		// 25 on every row.
		assertEquals("originalfilename\ttitle\tdescription\tkeywords\teditorial\tcreated\tprice\r\n"
				+ "a.jpg\tRed barn\tA red barn, in snow\tbarn, snow\t0\t2021:05:06 07:08:09\t25\r\n"
				+ "b.jpg\tBlue sea\tWaves\tsea\t1\t2021:05:06 07:08:09\t25\r\n"
				+ "c.jpg\tFog\tGrey\tfog\t0\t2021:05:06 07:08:09\t25\r\n", read(out, "x_video_stock" + day));
		// This template quotes with single quotes and has no header row.
		assertEquals("a.jpg,'barn, snow'\r\nb.jpg,sea\r\nc.jpg,fog\r\n", read(out, "x_keywords" + day), "no header row");

		// delete drops the template from the stored csv2.json
		Fx.run(() -> TestMedia.press(items.get(0), false));
		Fx.run(() -> labeled(pane, Button.class, "delete").fire());
		// Deleting is applied asynchronously; once two templates remain, the saved order must be
		// the remaining ones in their old order.
		Fx.waitFor(() -> PixelConfig.getInstance().getCsvTemplatesCollection().size() == 2, 10);
		assertEquals(List.of("Video stock", "Keyword list"), stored().getCsvTemplates().stream().map(CsvTemplate::getStock).collect(Collectors.toList()));
	}
}
