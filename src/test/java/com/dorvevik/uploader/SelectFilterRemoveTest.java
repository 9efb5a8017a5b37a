/*
 * Loads three JPEGs and an MP4 once into a shared program window and checks selection, filters,
 * the video hover preview and removal. Selection runs through thumbnail presses with or without
 * Shift, Ctrl+A and the all/none button. Filters are typed or picked as chips and narrow the cards
 * #vboxItemPane shows. Removal runs through Ctrl+D, the remove button and a card's delete button.
 * @BeforeEach clears the selection, and most checks poll the "total / selected" label. Cards,
 * titles and filters changed in one test remain for the next, so the tests read the total count
 * instead of assuming it.
 */
package com.dorvevik.uploader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorvevik.uploader.service.container.ItemsContainer;
import com.dorvevik.uploader.ui.control.Filter;
import com.dorvevik.uploader.ui.control.FilterListView;
import com.dorvevik.uploader.ui.item.PixelItem;
import com.dorvevik.uploader.ui.pane.ToolTipPane;
import com.dorvevik.uploader.ui.pane.ToolTipVideoPane;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javafx.event.Event;
import javafx.event.EventType;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 5 (select), 6 (filter) and 8 (remove) on four cards: three JPEGs and an MP4. */
class SelectFilterRemoveTest {

	@TempDir
	static Path tmp;
	static Stage stage;
	static Scene scene;

	@BeforeAll
	static void start() throws Exception {
		TestMedia.freshHome();
		stage = TestMedia.startProgram();
		scene = stage.getScene();
		// Only a has a title, and a and b have descriptions. The MP4 d is the only video, and
		// these differences decide which filters each card passes.
		TestMedia.load(stage, TestMedia.jpeg(tmp, "a.jpg", "Red barn", "A barn", "barn"),
				TestMedia.jpeg(tmp, "b.jpg", "", "A field"), TestMedia.jpeg(tmp, "c.jpg", "", ""),
				TestMedia.mp4(tmp, "d.mp4", "", "A clip"));
	}

	@BeforeEach
	void noneSelected() throws Exception {
		// Each test starts with no card selected.
		Fx.run(() -> ItemsContainer.getInstance().selectionClear());
		Fx.waitFor(() -> ItemsContainer.getInstance().selectionIsEmpty(), 10);
	}

	/** The file names of the cards the list shows (on the FX thread). */
	static String shown() {
		// Reads the cards in the order the list shows them. The cast assumes that every child of
		// the pane is a PixelItem.
		return ((Pane) scene.lookup("#vboxItemPane")).getChildren().stream()
				.map(n -> ((PixelItem) n).getAbstractMedia().getFileName()).collect(Collectors.joining(","));
	}

	static void click(String fileName, boolean shift) throws Exception {
		PixelItem card = TestMedia.card(fileName);
		// The press goes to the card's thumbnail, and shift decides whether it extends a range.
		Fx.run(() -> TestMedia.press(card.lookup("#imageView"), shift));
	}

	static void waitCount(String expected) throws Exception {
		Fx.waitFor(() -> expected.equals(((Label) scene.lookup("#labelCount")).getText()), 10);
	}

	@Test
	void clickShiftClickSelectAllAndNone() throws Exception {
		// The total is read rather than assumed, because other tests add and remove cards.
		int n = Fx.call(() -> ItemsContainer.getInstance().size());
		click("a.jpg", false);
		waitCount(n + " / 1");
		// Shift-clicking c after a selects the range a to c, three cards, b included.
		click("c.jpg", true);
		waitCount(n + " / 3");
		assertEquals(true, TestMedia.card("b.jpg").isSelected());
		// a Shift press on the text inside d's title field ends the range at d; one between cards does nothing
		Node dTitle = TestMedia.card("d.mp4").getFieldTitle();
		// The press goes to the text node inside d's title field, and the range grows to all four
		// cards.
		Fx.run(() -> TestMedia.press(dTitle.lookup(".text"), true));
		waitCount(n + " / 4");
		// A Shift press on the list pane itself must leave the four selected.
		Fx.run(() -> TestMedia.press(scene.lookup("#vboxItemPane"), true));
		assertEquals(4, (int) Fx.call(() -> ItemsContainer.getInstance().selectionSize()));
		// An unshifted press on a card that is already selected deselects only that card, so four
		// selected become three.
		click("a.jpg", false);
		waitCount(n + " / 3");

		// Ctrl+A selects every card, so the label reads n / n.
		Fx.run(() -> TestMedia.ctrl(scene, KeyCode.A, false));
		waitCount(n + " / " + n);
		Button all = Fx.call(() -> (Button) scene.lookup("#selectAll"));
		// With everything selected the button offers "none". Pressing it clears the selection, and
		// the button reads "all" again.
		assertEquals("none", Fx.call(all::getText));
		Fx.run(all::fire);
		waitCount(n + " / 0");
		assertEquals("all", Fx.call(all::getText));
	}

	@Test
	void onlyCardsPassingEveryFilterShow() throws Exception {
		TextField field = Fx.call(() -> (TextField) scene.lookup("#filterField"));
		// The chip pane holds one child more than there are filters: 2 for one filter and 4 for
		// three.
		Pane chips = Fx.call(() -> (Pane) scene.lookup("#filterPane"));
		click("a.jpg", false);
		Fx.run(() -> {
			field.setText("images");
			TestMedia.key(field, KeyCode.ENTER);
		});
		Fx.waitFor(() -> chips.getChildren().size() == 2, 10);
		// "images" leaves the three JPEGs and hides d.
		Fx.waitFor(() -> shown().equals("a.jpg,b.jpg,c.jpg"), 10);

		// a suggestion picked from the list: images and empty title
		Fx.run(() -> ((FilterListView) scene.lookup("#filterList")).getSelectionModel().select("empty title"));
		Fx.waitFor(() -> shown().equals("b.jpg,c.jpg"), 10);
		// a is hidden by "empty title", so it is deselected as well.
		Fx.waitFor(() -> ItemsContainer.getInstance().selectionIsEmpty(), 10);
		Fx.run(() -> {
			field.setText("filled description");
			TestMedia.key(field, KeyCode.ENTER);
		});
		// Of b and c, only b has a description.
		Fx.waitFor(() -> shown().equals("b.jpg"), 10);
		// at most three filters
		Fx.run(() -> {
			field.setText("videos");
			TestMedia.key(field, KeyCode.ENTER);
		});
		// The pause gives a fourth filter time to appear. The count staying at 4 children shows
		// that it was refused.
		Thread.sleep(500);
		assertEquals(4, (int) Fx.call(() -> chips.getChildren().size()));
		// The field is emptied so that the Backspace below acts on an empty field.
		Fx.run(() -> field.setText(""));

		// a title typed in makes b fail "empty title" on refresh
		PixelItem b = TestMedia.card("b.jpg");
		Fx.run(() -> b.getFieldTitle().setText("Field"));
		// b's new title takes effect only when the filters are applied again, and then b fails
		// "empty title" and no card is shown.
		Fx.run(() -> ((Button) scene.lookup("#filterRefreshBtn")).fire());
		Fx.waitFor(() -> shown().equals(""), 10);

		// Backspace in the empty field removes the last chip, the cross the others
		Fx.run(() -> TestMedia.key(field, KeyCode.BACK_SPACE));
		// Backspace drops "filled description". With images and empty title left, only c passes,
		// since b now has a title.
		Fx.waitFor(() -> shown().equals("c.jpg"), 10);
		for (int i = 0; i < 2; i++) {
			// Closes the first chip each time, and the pause lets each removal settle before the
			// next one.
			Fx.run(() -> TestMedia.closeChip((Filter) chips.getChildren().get(0)));
			Thread.sleep(300);
		}
		Fx.waitFor(() -> shown().equals("a.jpg,b.jpg,c.jpg,d.mp4"), 10);
	}

	@Test
	void aFilterDeselectsTheCardsItHides() throws Exception {
		TextField field = Fx.call(() -> (TextField) scene.lookup("#filterField"));
		// a, then b with Shift, selects two cards.
		click("a.jpg", false);
		click("b.jpg", true);
		waitCount("4 / 2");
		Fx.run(() -> {
			field.setText("not selected");
			TestMedia.key(field, KeyCode.ENTER);
		});
		// "not selected" hides a and b and shows c and d.
		Fx.waitFor(() -> shown().equals("c.jpg,d.mp4"), 10);
		// The hidden cards are deselected, so the label drops from 4 / 2 to 4 / 0.
		waitCount("4 / 0");
		assertFalse(TestMedia.card("a.jpg").isSelected());
		Fx.run(() -> TestMedia.closeChip((Filter) ((Pane) scene.lookup("#filterPane")).getChildren().get(0)));
		// Closing the only chip shows every card again.
		Fx.waitFor(() -> shown().equals("a.jpg,b.jpg,c.jpg,d.mp4"), 10);
	}

	/** The hover preview on the list's pane, if one is shown (on the FX thread). */
	static Optional<Node> preview() {
		// Returns the first ToolTipPane on the center pane, or empty if none is shown.
		return ((Pane) scene.lookup("#anchorCenterPane")).getChildren().stream().filter(n -> n instanceof ToolTipPane).findFirst();
	}

	/** A pointer event at (x, 100) in the scene, fired on the node. */
	static void pointer(Node node, EventType<MouseEvent> type, int x) {
		// Scene and screen coordinates are both (x, 100). There is no button, the click count is
		// 0, every modifier is off and there is no pick result.
		Event.fireEvent(node, new MouseEvent(type, x, 100, x, 100, MouseButton.NONE, 0,
				false, false, false, false, false, false, false, false, false, false, null));
	}

	/** The threads that play a video preview. */
	static long players() {
		// Counts the live threads with any frame from ToolTipVideoPane or a nested class of it,
		// since the names of nested classes begin with the outer name.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> Arrays.stream(t.getStackTrace())
				.anyMatch(e -> e.getClassName().startsWith(ToolTipVideoPane.class.getName()))).count();
	}

	@Test
	void theVideoPreviewPlaysAtTheClipsRateAndAgainAfterAQuickHideAndShow() throws Exception {
		PixelItem d = TestMedia.card("d.mp4");
		Node thumb = Fx.call(() -> d.lookup("#imageView"));
		// the preview exists once the clip's metadata is read
		Fx.waitFor(() -> {
			// Each poll fires a new move, because one move sent before the preview exists shows
			// nothing.
			pointer(thumb, MouseEvent.MOUSE_MOVED, 40);
			return preview().isPresent();
		}, 10);
		AtomicInteger frames = new AtomicInteger();
		// Counts each change of the preview's first ImageView image, one for each frame shown.
		Fx.run(() -> ((ImageView) ((Pane) preview().get()).getChildren().get(0)).imageProperty().addListener(o -> frames.incrementAndGet()));
		Thread.sleep(2000);
		// At 10 frames a second, 2 s is about 20 frames. The limit of 40 leaves room for timing
		// and still catches playback at double speed or more.
		assertTrue(frames.get() < 40, frames + " frames in 2 s of a clip of 10 frames a second");
		// An exit and a move in the same FX step hide the preview and show it again at once.
		Fx.run(() -> {
			pointer(thumb, MouseEvent.MOUSE_EXITED, 40);
			pointer(thumb, MouseEvent.MOUSE_MOVED, 40);
		});
		// Exactly one player thread must be running after the quick hide and show.
		Fx.waitFor(() -> players() == 1, 10);
		Fx.run(() -> pointer(thumb, MouseEvent.MOUSE_EXITED, 40));
		// After the final exit, no player thread and no preview remain.
		Fx.waitFor(() -> players() == 0 && preview().isEmpty(), 10);
	}

	@Test
	void ctrlDTheRemoveButtonAndTheCardButtonRemoveCards() throws Exception {
		TestMedia.load(stage, TestMedia.jpeg(tmp, "x.jpg", "", ""), TestMedia.jpeg(tmp, "y.jpg", "", ""),
				TestMedia.jpeg(tmp, "z.jpg", "", ""));
		// The total includes x, y and z.
		int n = Fx.call(() -> ItemsContainer.getInstance().size());
		click("x.jpg", false);
		waitCount(n + " / 1");
		// the hover preview follows the pointer and goes with its card
		PixelItem x = TestMedia.card("x.jpg");
		Node thumb = Fx.call(() -> x.lookup("#imageView"));
		// The pointer moves to 40 and then to 60 within the same card.
		for (int sceneX : new int[] { 40, 60 })
			Fx.run(() -> pointer(thumb, MouseEvent.MOUSE_MOVED, sceneX));
		assertTrue(Fx.call(() -> preview().isPresent()));
		// The preview sits at layoutX 90, placed from the last move to 60 rather than the first to
		// 40.
		assertEquals(90, Fx.call(() -> preview().get().getLayoutX()));
		// Ctrl+D removes the selected x, and its preview goes with it.
		Fx.run(() -> TestMedia.ctrl(scene, KeyCode.D, false));
		waitCount((n - 1) + " / 0");
		Fx.waitFor(() -> preview().isEmpty(), 10);
		click("y.jpg", false);
		waitCount((n - 1) + " / 1");
		// The remove button removes the selected y.
		Fx.run(() -> ((Button) scene.lookup("#removeSelected")).fire());
		waitCount((n - 2) + " / 0");
		PixelItem z = TestMedia.card("z.jpg");
		// z is not selected, and its own delete button still removes it.
		Fx.run(() -> ((Button) z.lookup("#btnDelete")).fire());
		waitCount((n - 3) + " / 0");
		// Only the four cards from @BeforeAll remain, in their original order.
		assertEquals("a.jpg,b.jpg,c.jpg,d.mp4", Fx.call(SelectFilterRemoveTest::shown));
	}
}
