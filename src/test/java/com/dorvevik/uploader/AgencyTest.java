/*
 * Drives the agencies tab of a running program through its JavaFX nodes, against an FTP and an
 * SFTP server that both serve one temp folder, and checks what the panes show and what lands in
 * config.properties. One program stage and both servers are started once and shared by every test,
 * so agencies added by one test stay in the tab's VBox for the next; add therefore counts the
 * children just before it fires. Every node access goes through Fx.call or Fx.run on the FX
 * thread, and Fx.waitFor polls its condition every 100 ms and ends with an AssertionError once its
 * seconds run out.
 */
package com.dorvevik.uploader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorvevik.uploader.configuration.AgencyConfig;
import com.dorvevik.uploader.configuration.PixelConfig;
import com.dorvevik.uploader.configuration.encryption.ProtectedRecord;
import com.dorvevik.uploader.ui.pane.AgencyPane;

import java.io.Reader;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.apache.ftpserver.FtpServer;
import org.apache.sshd.server.SshServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 11 (agencies) and job 12 (browse agency folders) in the settings pane's agencies tab. */
class AgencyTest {

	/**
	 * Static, so JUnit creates one temp folder for the whole class and deletes it after the last
	 * test.
	 */
	@TempDir
	static Path tmp;
	static FtpServer ftp;
	static SshServer sftp;
	static Stage stage;

	/**
	 * Home is reset before the program starts, so the program starts from what freshHome leaves;
	 * the folder tree is built before the servers so both see it from the first listing.
	 */
	@BeforeAll
	static void start() throws Exception {
		TestMedia.freshHome();
		Path root = Files.createDirectories(tmp.resolve("root"));
		// Creates "in/sub" and "out" under root; the browsing test expects exactly "in" and "out"
		// at the top and "sub" inside "in".
		Files.createDirectories(root.resolve("in/sub"));
		Files.createDirectories(root.resolve("out"));
		// A one-byte plain file at the root; since the root listing is expected to be only ["in",
		// "out"], it checks that files are not shown as folders.
		Files.write(root.resolve("notes.txt"), new byte[1]);
		// Both servers serve the same root, which lets the SFTP part of the browsing test expect
		// the same names as the FTP part.
		ftp = Servers.ftp(root);
		sftp = Servers.sftp(root);
		stage = Fx.startProgram();
	}

	/**
	 * Only the servers are stopped; the stage stays open.
	 */
	@AfterAll
	static void stop() throws Exception {
		ftp.stop();
		sftp.stop();
	}

	/** Fires the tab's "add" button and returns the new agency's pane once its fields are built. */
	static AgencyPane add(Stage stage) throws Exception {
		VBox box = Fx.call(() -> (VBox) stage.getScene().lookup("#agencyVbox"));
		int n = Fx.call(() -> box.getChildren().size());
		Fx.run(() -> ((Button) stage.getScene().lookup("#addAgency")).fire());
		// The pane is added asynchronously, so this waits until exactly one more child than before
		// is present; n is then the new pane's index.
		Fx.waitFor(() -> box.getChildren().size() == n + 1, 10);
		AgencyPane pane = Fx.call(() -> (AgencyPane) box.getChildren().get(n));
		// The pane's fields are built after it joins the VBox; callers index fields 0 to 3, so all
		// four must exist before returning.
		Fx.waitFor(() -> pane.lookupAll(".text-field-agencies").size() == 4, 10);
		return pane;
	}

	/** The address, user, password and path fields, in this order. */
	static List<TextField> fields(AgencyPane pane) throws Exception {
		// The order of lookupAll's result is what fill and the asserts rely on for index 0
		// address, 1 user, 2 password, 3 path.
		return Fx.call(() -> pane.lookupAll(".text-field-agencies").stream().map(n -> (TextField) n).collect(Collectors.toList()));
	}

	static void fill(AgencyPane pane, String address, String user, String password, String path) throws Exception {
		List<TextField> f = fields(pane);
		Fx.run(() -> {
			f.get(0).setText(address);
			f.get(1).setText(user);
			f.get(2).setText(password);
			f.get(3).setText(path);
		});
	}

	static ToggleButton toggle(AgencyPane pane, String text) throws Exception {
		// findFirst().get() throws NoSuchElementException when no toggle carries exactly that
		// text.
		return Fx.call(() -> (ToggleButton) pane.lookupAll(".toggle-button").stream()
				.filter(n -> text.equals(((ToggleButton) n).getText())).findFirst().get());
	}

	static Properties stored() throws Exception {
		Properties p = new Properties();
		// Reads the file the program saves its settings to, under the home directory the JVM
		// reports, so the asserts see what was written to disk and not the in-memory config.
		try (Reader r = Files.newBufferedReader(Paths.get(System.getProperty("user.home"), ".dorvevik", "config.properties"))) {
			p.load(r);
		}
		return p;
	}

	static void mouse(Node node, javafx.event.EventType<MouseEvent> type, int clicks) {
		// Builds a primary-button event with the given click count and primaryButtonDown set;
		// Event.fireEvent dispatches it straight to node, skipping hit testing, so no coordinates
		// are needed.
		Event.fireEvent(node, new MouseEvent(type, 0, 0, 0, 0, MouseButton.PRIMARY, clicks,
				false, false, false, false, true, false, false, false, false, false, null));
	}

	/** Clicks "..." and returns the folder tree once the listing has filled it. */
	static TreeView<String> browse(AgencyPane pane) throws Exception {
		TreeView<String> tree = Fx.call(() -> (TreeView<String>) pane.lookup(".tree-view"));
		Fx.run(() -> ((Button) pane.lookup(".button-select")).fire());
		// Both a listing and an error message show up as root children, so this returns either
		// way; the wrong-settings test relies on that.
		Fx.waitFor(() -> !tree.getRoot().getChildren().isEmpty(), 20);
		return tree;
	}

	static List<String> names(TreeItem<String> item) {
		// Sorted so comparisons don't depend on the order in which the server lists entries.
		return item.getChildren().stream().map(TreeItem::getValue).sorted().collect(Collectors.toList());
	}

	@Test
	void agenciesAreAddedEditedAndDeletedThroughThePaneAndPersist() throws Exception {
		AgencyPane a = add(stage);
		AgencyPane b = add(stage);
		String id = a.getAgencyConfig().getId();
		// Ids are numeric strings handed out one after another: if a gets "4", b gets "5".
		assertEquals(Integer.parseInt(id) + 1, Integer.parseInt(b.getAgencyConfig().getId()));
		assertEquals("Untitled Agency", Fx.call(() -> a.getTitledPane().getText()));

		// rename: double click on the title, type, Enter
		Fx.run(() -> {
			// A double press on the title shows the name field; it is checked visible before
			// typing, and Enter commits the name.
			mouse(a.getTitledPane().lookup(".title"), MouseEvent.MOUSE_PRESSED, 2);
			TextField name = (TextField) a.lookup(".text-field-agency");
			assertTrue(name.isVisible());
			name.setText("Stock One");
			Event.fireEvent(name, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
		});
		fill(a, "127.0.0.1", "user", "secret", "/in");
		ToggleButton tls = toggle(a, "TLS connection");
		ToggleButton sftpSwitch = toggle(a, "SFTP");
		Fx.run(() -> {
			tls.fire();
			sftpSwitch.fire();
			((ComboBox<String>) a.lookup(".combo-box")).getSelectionModel().select("3");
			Button enable = (Button) stage.getScene().lookup("#allEnable");
			// The button's text names the next action, so after two fires from all-enabled it
			// reads "enable" again and b is disabled.
			enable.fire(); // all enabled (new ones already are)
			enable.fire(); // all disabled
			assertEquals("enable", enable.getText());
			assertFalse(b.getAgencyConfig().isEnable());
			((Button) stage.getScene().lookup("#allExpand")).fire();
			assertTrue(a.getTitledPane().isExpanded() && b.getTitledPane().isExpanded());
			// b is deleted so its keys can be checked to be gone from the file.
			b.getButtonDelete().fire();
		});
		VBox box = (VBox) a.getParent();
		// Removal is asynchronous; the stored file is read only once b has left the VBox.
		Fx.waitFor(() -> !box.getChildren().contains(b), 10);

		Properties p = stored();
		assertEquals("Stock One", p.getProperty("AgencyName_" + id));
		assertEquals("127.0.0.1", p.getProperty("AgencyAddress_" + id));
		assertEquals("user", p.getProperty("AgencyUserName_" + id));
		assertEquals("/in", p.getProperty("AgencyFtpPath_" + id));
		assertEquals("3", p.getProperty("AgencyFtpConnections_" + id));
		assertEquals("true", p.getProperty("AgencySecure_" + id));
		assertEquals("true", p.getProperty("AgencySFTP_" + id));
		assertEquals("false", p.getProperty("AgencyEnable_" + id));
		// the password is stored encrypted under the agency id
		String password = p.getProperty("AgencyFtpPassword_" + id);
		// Stored value differs from the plain text but decrypts with the agency id, so an id
		// change would make the password unreadable.
		assertNotEquals("secret", password);
		assertEquals("secret", ProtectedRecord.decrypt(password, id));
		// Nothing is left under the deleted agency's id.
		assertNull(p.getProperty("AgencyName_" + b.getAgencyConfig().getId()));
	}

	@Test
	void agenciesKeepTheirIdsAcrossReloadsAndComeBackAfterARestart() throws Exception {
		AgencyPane a = add(stage);
		// The password has a space and a non-ASCII letter, which must survive encryption and the
		// properties file unchanged.
		fill(a, "ftp.example.com", "me", "pa55 wörd", "/up");
		AgencyPane gone = add(stage);
		// The deleted pane is the last one added, so it holds the highest id; e.g. a gets 7 and
		// gone 8, then the next add gets 8 again.
		Fx.run(() -> gone.getButtonDelete().fire());
		Fx.waitFor(() -> gone.getParent() == null, 10);
		// the freed highest id is given again
		assertEquals(gone.getAgencyConfig().getId(), add(stage).getAgencyConfig().getId());

		PixelConfig config = PixelConfig.getInstance();
		// Copied first, so the comparison after the reload is not made against the same changing
		// list.
		List<AgencyConfig> before = new ArrayList<>(config.getAgencies());
		Fx.run(() -> config.isGridView().set(!config.isGridView().get())); // saves and reloads
		assertEquals(before, new ArrayList<>(config.getAgencies()));

		// a restart reads the file anew: same agencies, passwords decrypted
		Constructor<PixelConfig> c = PixelConfig.class.getDeclaredConstructor();
		c.setAccessible(true);
		PixelConfig restarted = Fx.call(c::newInstance);
		assertEquals(before, new ArrayList<>(restarted.getAgencies()));
		// Equality with a's config picks the reloaded record of the agency filled above.
		AgencyConfig back = restarted.getAgencies().stream().filter(a.getAgencyConfig()::equals).findFirst().get();
		assertEquals("pa55 wörd", back.getPassword());
		assertEquals("/up", back.getFtpPath());
		// and the program shows each once
		Stage second = Fx.startProgram();
		VBox box = Fx.call(() -> (VBox) second.getScene().lookup("#agencyVbox"));
		// The count must equal the saved list exactly, so an agency shown twice, or one missing,
		// fails.
		Fx.waitFor(() -> box.getChildren().size() == before.size(), 10);
		// Closing the second window leaves the shared stage for the other tests.
		Fx.run(second::close);
	}

	@Test
	void browsingListsTheServersFoldersAndTheChosenOneBecomesThePath() throws Exception {
		AgencyPane a = add(stage);
		// Browsing starts from the path field, here the server root.
		fill(a, "127.0.0.1", "user", "secret", "/");
		TreeView<String> tree = browse(a);
		assertEquals(List.of("in", "out"), names(tree.getRoot()));
		TreeItem<String> in = tree.getRoot().getChildren().stream().filter(i -> i.getValue().equals("in")).findFirst().get();
		Fx.run(() -> {
			tree.getSelectionModel().select(in);
			// A double click on the selected item lists its subfolders into it.
			mouse(tree, MouseEvent.MOUSE_CLICKED, 2);
		});
		Fx.waitFor(() -> names(in).equals(List.of("sub")), 20);
		// Selecting "sub" writes the full path, built from the root down, into the path field.
		Fx.run(() -> tree.getSelectionModel().select(in.getChildren().get(0)));
		assertEquals("/in/sub", fields(a).get(3).getText());
		// The chosen path is saved to disk at once, without a separate save step.
		assertEquals("/in/sub", stored().getProperty("AgencyFtpPath_" + a.getAgencyConfig().getId()));

		// the same folders over SFTP
		AgencyPane s = add(stage);
		fill(s, "127.0.0.1", "user", "secret", "/");
		ToggleButton sftpSwitch = toggle(s, "SFTP");
		// Same address and account over SFTP; both servers serve one root, so the same two folders
		// are expected.
		Fx.run(sftpSwitch::fire);
		assertEquals(List.of("in", "out"), names(browse(s).getRoot()));
	}

	@Test
	void browsingWithWrongSettingsSaysSoAndNeverSetsThePath() throws Exception {
		// A fresh agency with no address or user; its path field already reads "/", as asserted
		// below.
		AgencyPane empty = add(stage);
		TreeView<String> tree = browse(empty);
		// The failure shows as the tree's only item, with this message as its text.
		assertEquals(List.of("Wrong ftp settings."), names(tree.getRoot()));
		Fx.run(() -> {
			tree.getSelectionModel().select(tree.getRoot().getChildren().get(0));
			mouse(tree, MouseEvent.MOUSE_CLICKED, 2);
		});
		// There is no event to wait for when nothing should happen, so a fixed second lets any
		// listing the double click may start finish first.
		Thread.sleep(1000);
		assertTrue(Fx.call(() -> tree.getRoot().getChildren().get(0).getChildren().isEmpty()), "an error is no folder");
		assertEquals("/", fields(empty).get(3).getText());

		AgencyPane refused = add(stage);
		// The right user with the wrong password reaches the server but is refused, which gives a
		// message of its own.
		fill(refused, "127.0.0.1", "user", "wrong", "/");
		TreeView<String> refusedTree = browse(refused);
		assertEquals(List.of("Can't log on server."), names(refusedTree.getRoot()));
		// Selecting the error item must not write its text as a path.
		Fx.run(() -> refusedTree.getSelectionModel().select(refusedTree.getRoot().getChildren().get(0)));
		assertEquals("/", fields(refused).get(3).getText());
	}
}
