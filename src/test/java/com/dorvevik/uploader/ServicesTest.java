/*
 * Drives the running program's keyword pick, description pick and recognition against a StubServer
 * on port 8443, in the order the Order annotations give, because all four tests share one program
 * window, one set of four loaded cards and the stub. start writes a config copied from the bundled
 * resource with owner mode on, starts the stub and the program, waits for the thesaurus URL and
 * loads the cards. Test 1 leaves barn at its keyword cap, test 3 changes recognition flags on the
 * shared PixelConfig, and test 4 stops the stub, so it must stay last.
 */
package com.dorvevik.uploader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorvevik.uploader.configuration.PixelConfig;
import com.dorvevik.uploader.service.container.ItemsContainer;
import com.dorvevik.uploader.ui.control.Keyword;
import com.dorvevik.uploader.ui.item.PixelItem;
import com.dorvevik.uploader.ui.pane.NotificationPane;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.input.KeyCode;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import stubs.StubServer;

/**
 * Jobs 14 (pick keywords), 15 (pick description) and 16 (recognize) against the stand-in services
 * on 8443, where the bundled settings point; the program runs in owner mode, so chips also offer
 * "update word in thesaurus". The last test stops the stand-in.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ServicesTest {

	/**
	 * Static, so JUnit makes one directory for the whole class; all four JPEGs live in it for
	 * every test.
	 */
	@TempDir
	static Path tmp;
	/**
	 * Stopped in stoppedStandInIsReported and again in stop after all tests.
	 */
	static StubServer stub;
	static Stage stage;

	@BeforeAll
	static void start() throws Exception {
		// Clears ~/.dorvevik so the config written next is the one the program reads on start.
		TestMedia.freshHome();
		Path config = Files.createDirectories(Paths.get(System.getProperty("user.home"), ".dorvevik")).resolve("config.properties");
		// The replace only works if the bundled file holds exactly "OwnerMode=false"; otherwise
		// owner mode stays off and the "update word in thesaurus" chip item in test 1 is missing,
		// so chipMenu throws.
		Files.writeString(config, new String(ServicesTest.class.getResourceAsStream("/config.properties").readAllBytes(),
				StandardCharsets.UTF_8).replace("OwnerMode=false", "OwnerMode=true"));
		// The stub announces 1.0.0, the same version as the bundled one.
		stub = new StubServer("1.0.0");
		stub.start(8443);
		stage = Fx.startProgram();
		// PickKeywordsClient reads the service links once, so they must be there before the first pick
		Fx.waitFor(() -> PixelConfig.getInstance().getThesaurusServiceUrl() != null, 20);
		// barn gets 45 keywords, k1 to k45, so a pick adding five reaches the cap of 50; sky
		// starts with the chip "snow"; night has no keywords; untitled has no title.
		TestMedia.load(stage,
				TestMedia.jpeg(tmp, "barn.jpg", "Red barn", "", IntStream.rangeClosed(1, 45).mapToObj(i -> "k" + i).toArray(String[]::new)),
				TestMedia.jpeg(tmp, "sky.jpg", "Blue sky", "", "snow"),
				TestMedia.jpeg(tmp, "night.jpg", "Night", ""),
				TestMedia.jpeg(tmp, "untitled.jpg", "", ""));
	}

	@AfterAll
	static void stop() {
		stub.stop();
	}

	/**
	 * Only Keyword children count as chips, in flow-pane order; any other child of the pane is
	 * skipped.
	 */
	static List<String> chips(PixelItem card) {
		return card.getFpKeywords().getChildren().stream().filter(n -> n instanceof Keyword)
				.map(n -> ((Keyword) n).getName()).collect(Collectors.toList());
	}

	static void click(PixelItem card, String id) throws Exception {
		// The cast fails if the id belongs to something other than a Hyperlink.
		Fx.run(() -> ((Hyperlink) card.lookup(id)).fire());
	}

	static void chipMenu(PixelItem card, String chip, String item) throws Exception {
		// indexOf with a fresh Keyword finds the chip only because Keyword equality matches by
		// name; get() throws if no menu item has exactly the given text.
		Fx.run(() -> ((Keyword) card.getFpKeywords().getChildren().get(card.getFpKeywords().getChildren().indexOf(new Keyword(chip))))
				.getContextMenu().getItems().stream().filter(i -> item.equals(i.getText())).findFirst().get().fire());
	}

	static boolean notified(String text) {
		// Searches every descendant of the center pane and needs an exact name match.
		return stage.getScene().lookup("#anchorCenterPane").lookupAll("*").stream()
				.anyMatch(n -> n instanceof NotificationPane && ((NotificationPane) n).getName().equals(text));
	}

	@Test
	@Order(1)
	void pickKeywordsByLinkCtrlKAndChipMenu() throws Exception {
		PixelItem barn = TestMedia.card("barn.jpg"), sky = TestMedia.card("sky.jpg"), night = TestMedia.card("night.jpg");
		click(barn, "#btnPickKeywords");
		// 45 existing keywords plus 5 picked makes 50, the count awaited.
		Fx.waitFor(() -> chips(barn).size() == 50, 20);
		Fx.run(() -> {
			// Positions 45 to 49 hold the five new words after the 45 originals, in pick order.
			assertEquals(List.of("red", "barn", "redness", "chromatic color", "chromatic colour"), chips(barn).subList(45, 50), "within the 50 cap");
			// The pick button is disabled once the card is at the cap.
			assertTrue(barn.lookup("#btnPickKeywords").isDisabled());
		});

		chipMenu(sky, "snow", "add synonyms");
		Fx.waitFor(() -> chips(sky).contains("snowfall"), 20);
		// Offered only in owner mode, which start switched on.
		chipMenu(sky, "snow", "update word in thesaurus");
		Fx.waitFor(() -> chips(sky).contains("nose candy"), 20);

		Fx.run(() -> ((Button) stage.getScene().lookup("#selectAll")).fire());
		// All four cards must be selected before Ctrl+K, so the pick runs for each.
		Fx.waitFor(() -> ItemsContainer.getInstance().selectionSize() == 4, 10);
		Fx.run(() -> TestMedia.ctrl(stage.getScene(), KeyCode.K, false));
		// Only sky and night are checked, since barn is already full.
		Fx.waitFor(() -> chips(sky).contains("wild blue yonder") && chips(night).contains("nighttime"), 20);
	}

	@Test
	@Order(2)
	void pickDescriptionFillsTheDescription() throws Exception {
		PixelItem barn = TestMedia.card("barn.jpg");
		click(barn, "#btnPickDescription");
		Fx.waitFor(() -> barn.getAreaDesc().getText().equals("Red barn: red, red color or pigment; barn, an outlying farm building "
				+ "for storing grain or animal feed and housing farm animals."), 20);
	}

	@Test
	@Order(3)
	void recognizeSendsTheKeywordsDetectSettings() throws Exception {
		PixelItem untitled = TestMedia.card("untitled.jpg");
		click(untitled, "#btnRecognize");
		// With the default settings, recognition gives exactly these two chips.
		Fx.waitFor(() -> chips(untitled).equals(List.of("black", "horizontal")), 20);
		Fx.run(() -> {
			// Flags are changed on the FX thread; the second press must append "dark" and
			// "monochrome" after the first two chips.
			PixelConfig.getInstance().isUseRecognize().set(false);
			PixelConfig.getInstance().isUseWeb().set(true);
		});
		click(untitled, "#btnRecognize");
		Fx.waitFor(() -> chips(untitled).equals(List.of("black", "horizontal", "dark", "monochrome")), 20);
	}

	@Test
	@Order(4)
	void stoppedStandInIsReported() throws Exception {
		// Stopped before either click, so both requests fail; the wait needs both notices, one per
		// action.
		stub.stop();
		PixelItem sky = TestMedia.card("sky.jpg");
		click(sky, "#btnPickKeywords");
		click(sky, "#btnPickDescription");
		Fx.waitFor(() -> notified("Failed pick keywords.") && notified("Service unavailable"), 20);
	}
}
