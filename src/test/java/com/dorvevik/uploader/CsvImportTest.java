package com.dorvevik.uploader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorvevik.uploader.configuration.PixelConfig;
import com.dorvevik.uploader.csv.CsvBind;
import com.dorvevik.uploader.csv.CsvField;
import com.dorvevik.uploader.ui.control.Keyword;
import com.dorvevik.uploader.ui.control.SwitchButton;
import com.dorvevik.uploader.ui.csv.CsvImportPane;
import com.dorvevik.uploader.ui.item.PixelItem;
import com.dorvevik.uploader.ui.pane.ProgressIndicatorPane;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.control.ComboBox;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 10 (import CSV): the pane the Ctrl+I handler opens on the chosen file. The user's csv2.json
 * (stored CsvVersion equal to the bundled one, so it is kept) has its own column names and a bind
 * name this version does not know.
 */
class CsvImportTest {

	/**
	 * Holds the test JPEGs and the CSV files written by each test.
	 */
	@TempDir
	static Path tmp;

	@BeforeAll
	static void homeWithOwnTemplate() throws Exception {
		TestMedia.freshHome();
		Path home = Files.createDirectories(Paths.get(System.getProperty("user.home"), ".dorvevik"));
		// The properties are copied before the program starts, so its first read finds them.
		Files.copy(CsvImportTest.class.getResourceAsStream("/config.properties"), home.resolve("config.properties"));
		// Version 2 matches the bundled templates, so the program keeps this file instead of
		// replacing it; Ed has type Bit, and Price has the fixed value "25".
		Files.write(home.resolve("csv2.json"), ("{\"version\":2,\"timestampInFileName\":false,\"csvTemplates\":[{\"stock\":\"Mine\","
				+ "\"csvFile\":\"mine.csv\",\"delimiter\":\"COMMA\",\"quotes\":\"\\\"\",\"enable\":true,\"firstRowHeader\":true,\"fields\":["
				+ "{\"name\":\"Name\",\"value\":\"\",\"bind\":\"FILE\",\"type\":\"String\"},"
				+ "{\"name\":\"Headline\",\"value\":\"\",\"bind\":\"TITLE\",\"type\":\"String\"},"
				+ "{\"name\":\"Caption\",\"value\":\"\",\"bind\":\"DESCRIPTION\",\"type\":\"String\"},"
				+ "{\"name\":\"Tags\",\"value\":\"\",\"bind\":\"KEYWORDS\",\"type\":\"String\"},"
				+ "{\"name\":\"Ed\",\"value\":\"\",\"bind\":\"EDITORIAL\",\"type\":\"Bit\"},"
				+ "{\"name\":\"Price\",\"value\":\"25\",\"bind\":\"PRICE\",\"type\":\"String\"}]}]}").getBytes());
	}

	static String keywords(PixelItem card) {
		// Keyword chips only, in display order, joined with "," and no space.
		return card.getFpKeywords().getChildren().stream().filter(n -> n instanceof Keyword)
				.map(n -> ((Keyword) n).getName()).collect(Collectors.joining(","));
	}

	static List<String> columns(CsvImportPane pane) {
		// The pane holds one table, whose column headers are the file's columns.
		TableView<?> table = CsvExportTest.all(pane, TableView.class, t -> true).get(0);
		return table.getColumns().stream().map(TableColumn::getText).collect(Collectors.toList());
	}

	@Test
	void aMovedMappingADraggedColumnAndAShortRowImportTheCellsShown() throws Exception {
		Stage stage = CsvExportTest.start();
		// Both cards start with title "Old" and the keyword "old", so any change is visible.
		TestMedia.load(stage, TestMedia.jpeg(tmp, "one.jpg", "Old", "", "old"), TestMedia.jpeg(tmp, "two.jpg", "Old", "", "old"));
		File csv = tmp.resolve("mapped.csv").toFile();
		// The second data row has only two cells; Tags is the fourth column, so that row has no
		// keywords cell.
		Files.write(csv.toPath(), List.of("Name,Other,Headline,Tags", "one.jpg,Chosen,Preset,new", "two.jpg,Short"));
		CsvImportPane pane = Fx.call(() -> new CsvImportPane(csv, CsvExportTest.center(stage)));
		Fx.run(() -> {
			// the title box, preset to Headline, set to Other; the Name header dragged to the end
			CsvExportTest.all(pane, ComboBox.class, c -> "Headline".equals(c.getValue())).get(0).setValue("Other");
			List<TableColumn<?, ?>> columns = (List) CsvExportTest.all(pane, TableView.class, t -> true).get(0).getColumns();
			// The first column moves to the end, so the import must find the file name by its
			// header and not by its position.
			columns.add(columns.remove(0));
			pane.getBtnAction().fire();
		});
		PixelItem one = TestMedia.card("one.jpg"), two = TestMedia.card("two.jpg");
		// the import has ended and its notice is gone, so the notice of a later import shows
		Fx.waitFor(() -> CsvExportTest.center(stage).getChildren().stream().noneMatch(n -> n instanceof ProgressIndicatorPane)
				&& !CsvExportTest.notified(stage, "The CSV Import was successfully completed."), 10);
		Fx.run(() -> {
			assertEquals("Chosen", one.getAbstractMedia().getTitle());
			assertEquals("new", keywords(one));
			// The short row still gives "Short" from Other as title, while its missing Tags cell
			// leaves the keywords at "old".
			assertEquals("Short", two.getAbstractMedia().getTitle());
			assertEquals("old", keywords(two));
		});
	}

	@Test
	void importReplacesTheMetadataOfTheCardsWhoseFileNameMatchesARow() throws Exception {
		Stage stage = CsvExportTest.start();
		TestMedia.load(stage, TestMedia.jpeg(tmp, "a.jpg", "Old title", "Old, desc", "old"), TestMedia.jpeg(tmp, "b.jpg", "Keep", "Kept", "keep"));
		File csv = tmp.resolve("in.csv").toFile();
		// c.jpg has no card, so its row matches nothing; Ed 1 marks a.jpg editorial.
		Files.write(csv.toPath(), List.of("Name,Headline,Caption,Tags,Ed,Price",
				"a.jpg,New title,\"New, desc\",\"one, two\",1,9", "c.jpg,Nobody,x,y,1,9"));
		// the chooser of Ctrl+I returned this file; the handler opens the pane on it
		CsvImportPane pane = Fx.call(() -> new CsvImportPane(csv, CsvExportTest.center(stage)));
		Fx.run(() -> {
			// With a header row, the columns are the header names in file order.
			assertEquals(List.of("Name", "Headline", "Caption", "Tags", "Ed", "Price"), columns(pane));
			pane.getBtnAction().fire();
		});
		PixelItem a = TestMedia.card("a.jpg"), b = TestMedia.card("b.jpg");
		// "one, two" is split at the comma into two chips; the wait also needs the success notice.
		Fx.waitFor(() -> keywords(a).equals("one,two") && CsvExportTest.notified(stage, "The CSV Import was successfully completed."), 10);
		Fx.run(() -> {
			assertEquals("New title", a.getAbstractMedia().getTitle());
			// same lengths as before: the texts still reach the media
			assertEquals("New, desc", a.getAbstractMedia().getDescription());
			assertTrue(a.getAbstractMedia().isEditorial());
			// b.jpg has no row, so its title field and keywords stay as loaded.
			assertEquals("Keep", b.getFieldTitle().getText());
			assertEquals("keep", keywords(b));
			assertFalse(CsvExportTest.center(stage).getChildren().contains(pane));
		});
		// the unknown bind is read as none: the column keeps its fixed value
		CsvField price = PixelConfig.getInstance().getCsvTemplatesCollection().get(0).getFields().get(5);
		// With no bind, the field gives its fixed value "25" whatever the media holds.
		assertEquals("25", CsvBind.getBoundValue(price, a.getAbstractMedia()));
	}

	@Test
	void delimiterAndHeaderSwitchesReparseAndAnEmptyMappingOnlySaysSo() throws Exception {
		Stage stage = CsvExportTest.start();
		File txt = tmp.resolve("in.txt").toFile();
		// Tab-separated lines in a .txt file; before any switch the tab is not a delimiter, so
		// each line is one column.
		Files.write(txt.toPath(), List.of("x\ty", "a.jpg\tT"));
		CsvImportPane pane = Fx.call(() -> new CsvImportPane(txt, CsvExportTest.center(stage)));
		Fx.run(() -> {
			assertEquals(List.of("x\ty"), columns(pane));
			// The Tab switch reparses the file at once: the header splits into x and y.
			CsvExportTest.labeled(pane, SwitchButton.class, "Tab").fire();
			assertEquals(List.of("x", "y"), columns(pane));
			CsvExportTest.labeled(pane, SwitchButton.class, "First row is a header").fire();
			// Without a header row, columns are numbered from 1 and both lines become data rows.
			assertEquals(List.of("1", "2"), columns(pane));
			assertEquals(2, CsvExportTest.all(pane, TableView.class, t -> true).get(0).getItems().size());
			// None of the column names x, y, 1 or 2 matches a template field, so nothing is mapped
			// and only a notice is expected.
			pane.getBtnAction().fire();
		});
		Fx.waitFor(() -> CsvExportTest.notified(stage, "Add fields mapping."), 10);
	}
}
