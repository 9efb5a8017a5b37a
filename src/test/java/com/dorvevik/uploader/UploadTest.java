/*
 * Sends cards to agencies set up against local FTP and SFTP servers rooted in a temp directory,
 * and checks the bytes that arrive, the colour bands, the button text, failure notices and
 * cancelling. The tests share one program, one server pair and one ItemsContainer, and no order
 * annotation fixes their order; so each test first disables every agency there is, adds its own,
 * then drops new files and selects exactly their cards, so earlier agencies and cards stay out of
 * its upload.
 */
package com.dorvevik.uploader;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorvevik.uploader.configuration.PixelConfig;
import com.dorvevik.uploader.service.container.ItemsContainer;
import com.dorvevik.uploader.ui.ReleaseNote;
import com.dorvevik.uploader.ui.SystemMessage;
import com.dorvevik.uploader.ui.item.PixelItem;
import com.dorvevik.uploader.ui.pane.AgencyPane;
import com.sun.javafx.scene.input.DragboardHelper;
import com.sun.javafx.tk.Toolkit;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

import javafx.event.Event;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DragEvent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import org.apache.ftpserver.FtpServer;
import org.apache.sshd.server.SshServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 13 (upload): the upload button and a card's own button send cards to the enabled agencies. */
class UploadTest {

	@TempDir
	static Path tmp;
	/**
	 * Holds ftp, ftps, sftp and slow; the tests expect a file sent to the agency path /ftp to land
	 * in root/ftp, and so on.
	 */
	static Path root;
	static FtpServer ftp;
	static SshServer sftp;
	static Stage stage;
	static Button upload;
	/**
	 * The same singleton the program fills, so counts and selection here are the program's own.
	 */
	static final ItemsContainer container = ItemsContainer.getInstance();

	@BeforeAll
	static void start() throws Exception {
		TestMedia.freshHome();
		root = Files.createDirectories(tmp.resolve("root"));
		for (String dir : new String[] {"ftp", "ftps", "sftp", "slow"}) {
			Files.createDirectories(root.resolve(dir));
		}
		ftp = Servers.ftp(root);
		sftp = Servers.sftp(root);
		stage = Fx.startProgram();
		upload = Fx.call(() -> (Button) stage.getScene().lookup("#uploadSelected"));
		// a first run: Escape closes the release note, which holds the top bar disabled
		Fx.run(() -> ((AnchorPane) stage.getScene().lookup("#anchorCenterPane")).getChildren().stream()
				.filter(n -> n instanceof ReleaseNote).findFirst().ifPresent(note -> Event.fireEvent(note,
						new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ESCAPE, false, false, false, false))));
	}

	@AfterAll
	static void stop() throws Exception {
		ftp.stop();
		sftp.stop();
	}

	/** A small JPEG of noise made with ImageIO, followed by extra bytes of noise when asked. */
	static File jpeg(String name, int extraBytes) throws Exception {
		// Seeded from the name, so a given name gives the same bytes on each run.
		Random random = new Random(name.hashCode());
		BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 64; x++) {
			for (int y = 0; y < 48; y++) {
				image.setRGB(x, y, random.nextInt());
			}
		}
		File f = tmp.resolve(name).toFile();
		ImageIO.write(image, "jpg", f);
		// For big.jpg, 12 << 20 is 12,582,912 extra bytes, so its transfer lasts long enough to be
		// cancelled.
		byte[] extra = new byte[extraBytes];
		random.nextBytes(extra);
		Files.write(f.toPath(), extra, StandardOpenOption.APPEND);
		return f;
	}

	/** Drops the files on the main view and selects exactly their cards, by clicks on their select strips. */
	static List<PixelItem> cards(File... files) throws Exception {
		// The subList below takes the new cards as the last ones, so this counts on dropped files
		// being appended at the end.
		int before = container.size();
		Fx.run(() -> {
			// A dragboard over a local clipboard, made through JavaFX internals, lets a
			// DRAG_DROPPED be fired without a real drag.
			Dragboard db = DragboardHelper.createDragboard(Toolkit.getToolkit().createLocalClipboard());
			ClipboardContent content = new ClipboardContent();
			content.putFiles(Arrays.asList(files));
			db.setContent(content);
			Event.fireEvent(stage.getScene().lookup("#anchorCenterPane"),
					new DragEvent(DragEvent.DRAG_DROPPED, db, 0, 0, 0, 0, TransferMode.COPY, null, null, null));
		});
		Fx.waitFor(() -> container.size() == before + files.length, 30);
		List<PixelItem> cards = Fx.call(() -> container.getAllItems().subList(before, before + files.length));
		Fx.run(() -> container.getAllItems().forEach(pi -> {
			// A press on the strip toggles selection, so only cards whose state differs from the
			// wanted one are pressed, leaving exactly the new cards selected.
			if (pi.isSelected() != cards.contains(pi)) {
				Event.fireEvent(pi.lookup("#selectPane"), new MouseEvent(MouseEvent.MOUSE_PRESSED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
						false, false, false, false, true, false, false, false, false, false, null));
			}
		}));
		Fx.waitFor(() -> container.selectionSize() == files.length, 10);
		return cards;
	}

	/** A new agency on the local servers, made with the tab's "add" button and the pane's fields. */
	static AgencyPane agency(String user, String password, String path, String... switches) throws Exception {
		AgencyPane pane = AgencyTest.add(stage);
		AgencyTest.fill(pane, "127.0.0.1", user, password, path);
		// Each text names a toggle of the new pane, which is fired once.
		for (String text : switches) {
			ToggleButton toggle = AgencyTest.toggle(pane, text);
			Fx.run(toggle::fire);
		}
		return pane;
	}

	static void otherAgenciesOff() throws Exception {
		Fx.run(() -> PixelConfig.getInstance().getAgencies().forEach(a -> a.setEnable(false)));
	}

	static int bands(PixelItem card) {
		// One child of the select strip per agency the card reached.
		return ((Pane) card.lookup("#selectPane")).getChildren().size();
	}

	static void assertArrived(File local, Path remote) throws Exception {
		// Waits for the full length first, then compares every byte.
		Fx.waitFor(() -> Files.exists(remote) && remote.toFile().length() == local.length(), 20);
		assertArrayEquals(Files.readAllBytes(local.toPath()), Files.readAllBytes(remote));
	}

	static File file(PixelItem card) {
		return new File(card.getAbstractMedia().getFilePath());
	}

	@Test
	void uploadButtonSendsEverySelectedCardToEveryEnabledAgency() throws Exception {
		otherAgenciesOff();
		agency("user", "secret", "/ftp");
		// Two agencies, one over FTP and one over SFTP, each must get both files.
		agency("user", "secret", "/sftp", "SFTP");
		List<PixelItem> cards = cards(jpeg("a.jpg", 0), jpeg("b.jpg", 0));
		Fx.run(upload::fire);
		for (PixelItem card : cards) {
			String name = card.getAbstractMedia().getFileName();
			assertArrived(file(card), root.resolve("ftp").resolve(name));
			assertArrived(file(card), root.resolve("sftp").resolve(name));
		}
		// Bands and button text are read only after all uploads end.
		Fx.waitFor(() -> container.countInUploading() == 0, 20);
		// each SFTP upload closes its SSH session, not only its channel
		Fx.waitFor(() -> sftp.getActiveSessions().isEmpty(), 10);
		// Two agencies, so two bands on each card.
		assertEquals(2, (int) Fx.call(() -> bands(cards.get(0))), "a colour band per agency");
		assertEquals(2, (int) Fx.call(() -> bands(cards.get(1))));
		assertEquals("upload", Fx.call(upload::getText));
	}

	@Test
	void cardUploadButtonSendsItOverFtps() throws Exception {
		otherAgenciesOff();
		// The TLS switch sends over FTPS to root/ftps.
		agency("user", "secret", "/ftps", "TLS connection");
		PixelItem card = cards(jpeg("c.jpg", 0)).get(0);
		Fx.run(() -> ((Button) card.lookup("#btnUpload")).fire());
		assertArrived(file(card), root.resolve("ftps/c.jpg"));
		Fx.waitFor(() -> bands(card) == 1, 20);
	}

	@Test
	void refusedLoginGivesAFailureNotice() throws Exception {
		otherAgenciesOff();
		AgencyPane refused = agency("user", "wrong", "/ftp");
		PixelItem card = cards(jpeg("d.jpg", 0)).get(0);
		Fx.run(upload::fire);
		// The agency pane's title is part of the failure notice text.
		String title = Fx.call(() -> refused.getTitledPane().getText());
		Fx.waitFor(() -> stage.getScene().lookup("#anchorCenterPane").lookupAll(".label-notification").stream()
				.anyMatch(l -> ((Label) l).getText().equals("d.jpg: failed upload to " + title + "\nLogin failed! Host: 127.0.0.1")), 20);
		// A failed upload adds no band, and the button goes back to "upload".
		assertEquals(0, (int) Fx.call(() -> bands(card)));
		assertEquals("upload", Fx.call(upload::getText));
	}

	@Test
	void cancelStopsTheRunningTransferAndClosingIsRefusedMeanwhile() throws Exception {
		otherAgenciesOff();
		agency("slow", "secret", "/slow");
		PixelItem card = cards(jpeg("big.jpg", 12 << 20)).get(0);
		Path remote = root.resolve("slow/big.jpg");
		Fx.run(upload::fire);
		Fx.waitFor(() -> remote.toFile().length() > 0, 20);
		// Some bytes have landed and the percentage shows, so the transfer is under way before the
		// close request.
		Fx.waitFor(() -> ((Label) card.lookup(".label-percentage-ftp")).getText().endsWith("% "), 10);
		Fx.run(() -> {
			assertEquals("cancel", upload.getText());
			// Closing while a file uploads must be refused with a message window and leave the
			// stage open.
			Event.fireEvent(stage, new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST));
		});
		Fx.waitFor(() -> Window.getWindows().stream().anyMatch(w -> w instanceof SystemMessage
				&& w.getScene().getRoot().lookupAll(".label").stream()
						.anyMatch(l -> "Some files are uploading.".equals(((Label) l).getText()))), 10);
		// The button reads "cancel" during the upload, so firing it again cancels.
		Fx.run(upload::fire);
		Fx.waitFor(() -> !card.isUploading() && upload.getText().equals("upload"), 20);
		// what was already on its way lands, then nothing more
		long landed;
		do {
			// Polls every 1.5 s until the remote length stops changing, so bytes still in flight
			// are counted.
			landed = remote.toFile().length();
			Thread.sleep(1500);
		} while (landed != remote.toFile().length());
		assertTrue(landed < file(card).length(), "the rest of the file is not sent");
		assertTrue(stage.isShowing());
		// A cancelled upload adds no band.
		assertEquals(0, (int) Fx.call(() -> bands(card)));
	}
}
