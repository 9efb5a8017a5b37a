/*
 * Drives the running program through the TestMedia and Fx helpers to check how files become
 * PixelItem cards. The first test loads files through the chooser and checks the title,
 * description, keywords, size, date and thumbnail each card reads from its file. It then drops
 * files on the center pane and checks that only one new card appears. A second test builds a
 * sound-only MP4 and uses the process's open-descriptor list to check that VectorMedia and
 * VideoMedia release their files. A third loads two JPEGs whose EXIF original date cannot be
 * parsed and checks that one message appears and one press closes it.
 */
package com.dorvevik.uploader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.dorvevik.uploader.media.VectorMedia;
import com.dorvevik.uploader.media.VideoMedia;
import com.dorvevik.uploader.service.container.ItemsContainer;
import com.dorvevik.uploader.ui.control.DateTimePicker;
import com.dorvevik.uploader.ui.control.Keyword;
import com.dorvevik.uploader.ui.item.PixelItem;
import com.dorvevik.uploader.ui.pane.MessagePane;
import com.dorvevik.uploader.ui.pane.ProgressIndicatorPane;
import com.sun.javafx.scene.input.DragboardHelper;
import com.sun.javafx.tk.Toolkit;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ShortBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.event.Event;
import javafx.event.EventType;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;

import org.apache.commons.imaging.Imaging;
import org.apache.commons.imaging.formats.jpeg.JpegImageMetadata;
import org.apache.commons.imaging.formats.jpeg.exif.ExifRewriter;
import org.apache.commons.imaging.formats.tiff.constants.ExifTagConstants;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputSet;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 2 (load media): chosen JPEG, MP4 and EPS files and dropped files become cards. */
class LoadMediaTest {

	/**
	 * One folder serves the whole class, and every test writes under its own file names, so a card
	 * can be found by name without clashing with another test's file.
	 */
	@TempDir
	static Path tmp;

	/**
	 * Runs once, before any test starts the program or the FX toolkit.
	 */
	@BeforeAll
	static void freshHome() throws Exception {
		TestMedia.freshHome();
	}

	/**
	 * Looks up a child of the card by its CSS id and reads it as a TextField. Callers run it
	 * inside Fx.run, because it touches live nodes.
	 */
	static String text(PixelItem card, String id) {
		return ((TextField) card.lookup(id)).getText();
	}

	/**
	 * Joins the names of only the Keyword nodes in the card's keyword pane, in child order, and
	 * skips any other node there. A card tagged barn and snow gives "barn,snow". Fx.waitFor polls
	 * it until the keywords have been read in.
	 */
	static String keywords(PixelItem card) {
		return card.getFpKeywords().getChildren().stream().filter(n -> n instanceof Keyword)
				.map(n -> ((Keyword) n).getName()).collect(Collectors.joining(","));
	}

	@Test
	void chosenFilesBecomeCardsWithTheirMetadata() throws Exception {
		// Returns the program's stage, whose scene the lookups below search.
		Stage stage = TestMedia.startProgram();
		// a folder typed into the chooser makes no card and leaves the others whole
		TestMedia.load(stage, Files.createDirectory(tmp.resolve("folder")).toFile(), TestMedia.jpeg(tmp, "barn.jpg", "Red barn", "A red barn in snow", "barn", "snow"),
				TestMedia.mp4(tmp, "clip.mp4", "Red clip", "A red square", "red", "square"),
				TestMedia.eps(tmp, "box.eps"));
		// The cards exist right after load, but their metadata is filled in later, so the checks
		// below wait before reading it.
		PixelItem jpeg = TestMedia.card("barn.jpg"), mp4 = TestMedia.card("clip.mp4"), eps = TestMedia.card("box.eps");
		// Waits until both the JPEG's and the MP4's keywords are shown, so the asynchronous
		// metadata read has finished before anything is asserted.
		Fx.waitFor(() -> keywords(jpeg).equals("barn,snow") && keywords(mp4).equals("red,square"), 20);
		Pane overlays = Fx.call(() -> (Pane) stage.getScene().lookup("#stackProgresses"));
		// #stackProgresses holds the progress overlays. Waiting until none of them is a
		// ProgressIndicatorPane makes sure the background work on the cards is done.
		Fx.waitFor(() -> overlays.getChildren().stream().noneMatch(n -> n instanceof ProgressIndicatorPane), 10);
		Fx.run(() -> {
			// Every card gets an upload handler, the EPS card included.
			for (PixelItem card : ItemsContainer.getInstance().getAllItems())
				assertNotNull(card.getBtnUpload().getOnAction());
			// The label reads "total / selected". Three cards with none selected shows that the
			// folder added no card.
			assertEquals("3 / 0", ((Label) stage.getScene().lookup("#labelCount")).getText());
			assertEquals("barn.jpg", text(jpeg, "#attrName"));
			assertEquals("Red barn", jpeg.getFieldTitle().getText());
			assertEquals("A red barn in snow", jpeg.getAreaDesc().getText());
			assertEquals("400 x 300", text(jpeg, "#attrSize"));
			assertEquals(LocalDateTime.of(2021, 5, 6, 7, 8, 9), ((DateTimePicker) jpeg.lookup("#attrDateTimePicker")).getDateTimeValue());
			assertNotNull(((ImageView) jpeg.lookup("#imageView")).getImage());

			assertEquals("Red clip", mp4.getFieldTitle().getText());
			assertEquals("A red square", mp4.getAreaDesc().getText());
			assertEquals("64x48@10.0", text(mp4, "#attrSize"));
			assertNotNull(((ImageView) mp4.lookup("#imageView")).getImage(), "first frame as thumbnail");

			assertEquals("box.eps", text(eps, "#attrName"));
			assertEquals("200 x 100", text(eps, "#attrSize"), "pixel size from %%BoundingBox");
		});

		// a drop takes jpg, mov and mp4 only
		File dropped = TestMedia.jpeg(tmp, "dropped.jpg", "", "");
		Fx.run(() -> {
			// A Dragboard has no public constructor, so one is built over a local clipboard
			// through JavaFX's internal helpers.
			Dragboard db = DragboardHelper.createDragboard(Toolkit.getToolkit().createLocalClipboard());
			ClipboardContent content = new ClipboardContent();
			// The board holds one JPEG and one EPS. The EPS must be refused, so the count goes
			// from 3 to 4.
			content.putFiles(Arrays.asList(dropped, TestMedia.eps(tmp, "other.eps")));
			db.setContent(content);
			// a drag over the cards that leaves again leaves no highlight behind
			Node pane = stage.getScene().lookup("#anchorCenterPane");
			// A board without files is used for the hover events, so those events carry nothing to
			// add.
			Dragboard empty = DragboardHelper.createDragboard(Toolkit.getToolkit().createLocalClipboard());
			// The pane gets two DRAG_OVER events and then DRAG_EXITED. The check that follows
			// shows that the exit clears the "tile-pane" style even after repeated overs.
			for (EventType<DragEvent> type : Arrays.asList(DragEvent.DRAG_OVER, DragEvent.DRAG_OVER, DragEvent.DRAG_EXITED))
				Event.fireEvent(pane, new DragEvent(type, empty, 0, 0, 0, 0, TransferMode.COPY, null, null, null));
			assertFalse(pane.getStyleClass().contains("tile-pane"));
			Event.fireEvent(pane, new DragEvent(DragEvent.DRAG_DROPPED, db, 0, 0, 0, 0, TransferMode.COPY, null, null, null));
		});
		// The card count reaching 4 shows that the dropped JPEG was added.
		Fx.waitFor(() -> "4 / 0".equals(((Label) stage.getScene().lookup("#labelCount")).getText()), 20);
		// The short pause lets any late card appear. The size check would then catch the EPS if it
		// had been added after the JPEG.
		Thread.sleep(500);
		assertEquals(4, (int) Fx.call(() -> ItemsContainer.getInstance().size()));
	}

	@Test
	void mediaLeaveNoFileOpenAndASoundOnlyVideoIsNoHdVideo() throws Exception {
		// Starts only the FX toolkit, without the program's window.
		Fx.start();
		File eps = TestMedia.eps(tmp, "closed.eps"), sound = tmp.resolve("sound.mp4").toFile();
		// This constructor takes a file and an audio channel count, so the recording has one sound
		// channel and no video stream.
		FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(sound, 1);
		recorder.setFormat("mp4");
		recorder.setSampleRate(44100);
		recorder.start();
		// Writes 4410 zero samples at 44100 Hz, which is 0.1 s of silence.
		recorder.recordSamples(ShortBuffer.allocate(4410));
		recorder.stop();
		// The recording is stopped and released before it is read, so this test holds no
		// descriptor of its own on the file.
		recorder.release();
		// Building the media reads the EPS header. The next line checks that the file was closed
		// afterwards.
		new VectorMedia(eps);
		assertFalse(open(eps), "EPS file closed after reading its header");
		VideoMedia video = new VideoMedia(sound);
		// Asks for a thumbnail from a file with no frame to grab. The decoder must still let go of
		// the file.
		video.image();
		assertFalse(open(sound), "no frame to grab: the decoder is released");
		// With no video stream, the media is neither HD nor 4K.
		assertFalse(video.isHD() || video.is4K(), "no video directory");
	}

	/** Whether this process holds the file open. */
	static boolean open(File f) throws Exception {
		// On Linux, /proc/self/fd lists this process's open descriptors as symbolic links. Each
		// link target is compared with the file's absolute path, and try-with-resources closes the
		// directory listing afterwards.
		try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
			return fds.anyMatch(fd -> {
				try {
					return Files.readSymbolicLink(fd).equals(f.toPath().toAbsolutePath());
				} catch (Exception e) {
					// A descriptor that closes between the listing and the read, or that cannot be
					// read, counts as no match.
					return false;
				}
			});
		}
	}

	/** A JPEG whose EXIF date is blank-filled, the form EXIF gives an unknown date. */
	static File blankDate(String name) throws Exception {
		// Starts from a JPEG with an empty title and description.
		File f = TestMedia.jpeg(tmp, name, "", "");
		// Turns the file's EXIF into a writable output set.
		TiffOutputSet exif = ((JpegImageMetadata) Imaging.getMetadata(f)).getExif().getOutputSet();
		// The old field is removed before the new one is added, so the directory ends up with a
		// single original-date field.
		exif.getOrCreateExifDirectory().removeField(ExifTagConstants.EXIF_TAG_DATE_TIME_ORIGINAL);
		exif.getOrCreateExifDirectory().add(ExifTagConstants.EXIF_TAG_DATE_TIME_ORIGINAL, "    :  :     :  :  ");
		// The whole file is read into memory first, because opening the output stream truncates
		// that same file.
		byte[] bytes = Files.readAllBytes(f.toPath());
		try (FileOutputStream out = new FileOutputStream(f)) {
			// Rewrites only the EXIF block and leaves the image data as it is.
			new ExifRewriter().updateExifMetadataLossless(bytes, out, exif);
		}
		return f;
	}

	@Test
	void twoDatesThatDoNotParseGiveOneMessageThatCloses() throws Exception {
		Stage stage = TestMedia.startProgram();
		// Both files fail to parse their date, so each one could raise its own message.
		TestMedia.load(stage, blankDate("blank1.jpg"), blankDate("blank2.jpg"));
		Pane center = Fx.call(() -> (Pane) stage.getScene().lookup("#anchorCenterPane"));
		// Waits until a MessagePane is shown on the center pane.
		Fx.waitFor(() -> center.getChildren().stream().anyMatch(n -> n instanceof MessagePane), 10);
		// Presses the message's button, found by its style class.
		Fx.run(() -> ((Button) center.lookup(".button-message")).fire());
		// One press must leave no MessagePane and no disabled child. A second stacked message, or
		// a pane still disabled behind the message, would keep this wait from finishing.
		Fx.waitFor(() -> center.getChildren().stream().noneMatch(n -> n instanceof MessagePane || n.isDisabled()), 10);
	}
}
