/*
 * Starts the program once for the whole class and checks that card edits reach the JPEG on disk.
 * Saves come from Ctrl+S, from the card's own save button and from the save-before-upload option.
 * Each result is checked by reading the file again with ImageMedia or by loading it as a new card.
 * waitTitle ties each check to the end of the save service, which shows as #saveSelected being
 * enabled again. Other tests check that a failing save gives the button back and hides its
 * indicator, and that the card's clearExif switch strips EXIF, IPTC and XMP while title,
 * description and keywords remain. The stage, the scene and the loaded cards carry over from one
 * test to the next.
 */
package com.dorvevik.uploader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorvevik.uploader.configuration.PixelConfig;
import com.dorvevik.uploader.media.ImageMedia;
import com.dorvevik.uploader.service.container.ItemsContainer;
import com.dorvevik.uploader.ui.control.DateTimePicker;
import com.dorvevik.uploader.ui.control.SwitchButton;
import com.dorvevik.uploader.ui.item.PixelItem;
import com.dorvevik.uploader.ui.pane.NotificationPane;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.collections.MapChangeListener;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;

import org.apache.commons.imaging.Imaging;
import org.apache.commons.imaging.formats.jpeg.JpegImageMetadata;
import org.apache.commons.imaging.formats.jpeg.xmp.JpegXmpRewriter;
import org.apache.commons.imaging.formats.tiff.constants.ExifTagConstants;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 7 (save metadata): what is saved into a JPEG is what the next load reads; clearing strips. */
class SaveMetadataTest {

	@TempDir
	static Path tmp;
	static Stage stage;
	static Scene scene;

	@BeforeAll
	static void start() throws Exception {
		// The home folder is reset before the program starts.
		TestMedia.freshHome();
		stage = TestMedia.startProgram();
		scene = stage.getScene();
	}

	/**
	 * Clears the selection first and waits until it is empty. Each unshifted press on a thumbnail
	 * then adds one card to a known starting point, and the final wait expects the selection size
	 * to equal the number of cards given.
	 */
	static void selectOnly(PixelItem... cards) throws Exception {
		Fx.run(() -> ItemsContainer.getInstance().selectionClear());
		Fx.waitFor(() -> ItemsContainer.getInstance().selectionIsEmpty(), 10);
		Fx.run(() -> {
			for (PixelItem card : cards)
				TestMedia.press(card.lookup("#imageView"), false);
		});
		Fx.waitFor(() -> ItemsContainer.getInstance().selectionSize() == cards.length, 10);
	}

	/** Waits for the save service (the save button is disabled while it runs), then reads the file. */
	static void waitTitle(File f, String title) throws Exception {
		Fx.waitFor(() -> !scene.lookup("#saveSelected").isDisabled(), 20);
		// A new ImageMedia reads the title from the file on disk, not from the card.
		assertEquals(title, new ImageMedia(f).getTitle());
	}

	@Test
	void ctrlSCardSaveAndSaveBeforeUploadWriteWhatTheNextLoadReads() throws Exception {
		// The file starts with an old title, an old description and the keyword "old".
		File f = TestMedia.jpeg(tmp, "save.jpg", "Old title", "Old description", "old");
		TestMedia.load(stage, f);
		PixelItem card = TestMedia.card("save.jpg");
		selectOnly(card);
		Fx.run(() -> {
			card.getFieldTitle().setText("Red barn");
			card.getAreaDesc().setText("A red barn in snow");
			((Hyperlink) card.lookup("#btnClear")).fire();
			// btnClear is fired just before this, which removes "old". Entering "barn, snow" then
			// gives exactly two keywords.
			card.getTfKeyword().setText("barn, snow");
			TestMedia.key(card.getTfKeyword(), KeyCode.ENTER);
			((DateTimePicker) card.lookup("#attrDateTimePicker")).setDateTimeValue(LocalDateTime.of(2022, 1, 2, 3, 4, 5));
		});
		// Waits until the card's media holds the new keywords and description, so the save that
		// follows writes them.
		Fx.waitFor(() -> card.getAbstractMedia().keywordsToString().equals("barn, snow")
				&& card.getAbstractMedia().getDescription().equals("A red barn in snow"), 10);
		Fx.run(() -> TestMedia.ctrl(scene, KeyCode.S, false));
		waitTitle(f, "Red barn");
		// the "saved" notice hides itself, on the FX thread
		Pane center = Fx.call(() -> (Pane) scene.lookup("#anchorCenterPane"));
		// Matches the notification panes whose name begins "Changes".
		Predicate<Node> saved = n -> n instanceof NotificationPane && ((NotificationPane) n).getName().startsWith("Changes");
		// The listener may run on any thread while the test thread reads the list, so the list is
		// a thread-safe copy-on-write list.
		List<Boolean> onFx = new CopyOnWriteArrayList<>();
		// Records, for each change to a matching pane's properties map, whether that change ran on
		// the FX thread.
		Fx.run(() -> center.getChildren().stream().filter(saved).forEach(n -> n.getProperties()
				.addListener((MapChangeListener<Object, Object>) c -> onFx.add(Platform.isFxApplicationThread()))));
		Fx.waitFor(() -> center.getChildren().stream().noneMatch(saved), 10);
		// Passes only if at least one change was recorded and every recorded change was on the FX
		// thread. An empty list fails.
		assertTrue(onFx.contains(true) && !onFx.contains(false));

		// Loads the saved file again as a new card, which shows what the next load reads.
		TestMedia.load(stage, f);
		// The newest card is the last one in getAllItems.
		PixelItem again = Fx.call(() -> ItemsContainer.getInstance().getAllItems().get(ItemsContainer.getInstance().size() - 1));
		// Waits until the keyword pane reaches the child count it has once both saved keywords are
		// shown.
		Fx.waitFor(() -> again.getFpKeywords().getChildren().size() == 3, 10);
		Fx.run(() -> {
			assertEquals("Red barn", again.getFieldTitle().getText());
			assertEquals("A red barn in snow", again.getAreaDesc().getText());
			assertEquals("barn, snow", again.getAbstractMedia().keywordsToString());
			assertEquals(LocalDateTime.of(2022, 1, 2, 3, 4, 5), ((DateTimePicker) again.lookup("#attrDateTimePicker")).getDateTimeValue());
			// The image size is unchanged by the save.
			assertEquals("400 x 300", ((TextField) again.lookup("#attrSize")).getText());
		});

		// the card's own save button
		Fx.run(() -> again.getFieldTitle().setText("Barn at dawn"));
		// Saves through the card's own button rather than the shortcut.
		Fx.run(() -> ((Button) again.lookup("#btnSave")).fire());
		waitTitle(f, "Barn at dawn");

		// "Save selected files before uploading" saves when the upload starts
		selectOnly(again);
		Fx.run(() -> again.getFieldTitle().setText("Barn at sunset"));
		Fx.run(() -> {
			// The option is set on the shared PixelConfig and stays set for any test that runs
			// later in this JVM.
			PixelConfig.getInstance().isSaveBeforeUpload().set(true);
			((Button) scene.lookup("#uploadSelected")).fire();
		});
		// Only the title written to the file is checked here, not how the upload ends.
		waitTitle(f, "Barn at sunset");
	}

	@Test
	void aSaveThatFailsGivesTheButtonBackAndHidesItsIndicator() throws Exception {
		// the cards are removed while their save runs, so the save fails on a removed card
		TestMedia.load(stage, TestMedia.jpeg(tmp, "a.jpg", "A", ""), TestMedia.jpeg(tmp, "b.jpg", "B", ""), TestMedia.jpeg(tmp, "c.jpg", "C", ""));
		// All three cards are selected, so both actions below work on the same cards.
		selectOnly(TestMedia.card("a.jpg"), TestMedia.card("b.jpg"), TestMedia.card("c.jpg"));
		// Save and remove are fired in one FX step, so the removal comes before the save service
		// reaches the cards.
		Fx.run(() -> {
			((Button) scene.lookup("#saveSelected")).fire();
			((Button) scene.lookup("#removeSelected")).fire();
		});
		// Both must hold: the save button is enabled again and #stackProgresses holds no overlay.
		Fx.waitFor(() -> !scene.lookup("#saveSelected").isDisabled() && ((Pane) scene.lookup("#stackProgresses")).getChildren().isEmpty(), 20);
	}

	/** A JPEG with an XMP packet as well as EXIF and IPTC (with an IPTC date). */
	static File withXmp(String name) throws Exception {
		// The file starts with title, description and keyword metadata.
		File f = TestMedia.jpeg(tmp, name, "Title", "Description", "word");
		byte[] bytes = Files.readAllBytes(f.toPath());
		try (FileOutputStream out = new FileOutputStream(f)) {
			// Adds an empty xmpmeta packet, which is enough for Imaging.getXmpXml to return a
			// value.
			new JpegXmpRewriter().updateXmpXml(bytes, out, "<x:xmpmeta xmlns:x=\"adobe:ns:meta/\"/>");
		}
		return f;
	}

	static boolean hasIptcDate(JpegImageMetadata meta) {
		// Looks for an IPTC item among the Photoshop metadata whose text begins "Date Created".
		return meta.getPhotoshop().getItems().stream().anyMatch(i -> i.toString().startsWith("Date Created"));
	}

	@Test
	void theCardSwitchStripsExifIptcAndXmpAndOtherwiseTheyStay() throws Exception {
		// Two identical files, so the switch is the only difference between them.
		File keep = withXmp("keep.jpg"), clear = withXmp("clear.jpg");
		TestMedia.load(stage, keep, clear);
		PixelItem keepCard = TestMedia.card("keep.jpg"), clearCard = TestMedia.card("clear.jpg");
		// The switch is turned on for the clear card only, before any save.
		Fx.run(() -> ((SwitchButton) clearCard.lookup("#clearExif")).fire());
		selectOnly(keepCard, clearCard);
		// Only keepCard's title is typed, but the wait below expects clearCard's media to change
		// too. An edit on one card of the selection reaches every selected card.
		Fx.run(() -> keepCard.getFieldTitle().setText("New title"));
		Fx.waitFor(() -> clearCard.getAbstractMedia().getTitle().equals("New title"), 10);
		Fx.run(() -> ((Button) scene.lookup("#saveSelected")).fire());
		waitTitle(keep, "New title");
		// The cleared file still gets the new title.
		assertEquals("New title", new ImageMedia(clear).getTitle());

		JpegImageMetadata kept = (JpegImageMetadata) Imaging.getMetadata(keep);
		// The kept file still has its EXIF width, its IPTC date and its XMP packet.
		assertNotNull(kept.findEXIFValue(ExifTagConstants.EXIF_TAG_EXIF_IMAGE_WIDTH));
		assertEquals(true, hasIptcDate(kept));
		assertNotNull(Imaging.getXmpXml(keep));

		JpegImageMetadata cleared = (JpegImageMetadata) Imaging.getMetadata(clear);
		// The cleared file has lost all three.
		assertNull(cleared.findEXIFValue(ExifTagConstants.EXIF_TAG_EXIF_IMAGE_WIDTH));
		assertEquals(false, hasIptcDate(cleared));
		assertNull(Imaging.getXmpXml(clear));
		// Description and keywords are still read back from the cleared file.
		assertEquals("Description", new ImageMedia(clear).getDescription());
		assertEquals("word", new ImageMedia(clear).keywordsToString());
	}
}
