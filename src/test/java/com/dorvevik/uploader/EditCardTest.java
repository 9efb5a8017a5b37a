/*
 * Edits cards of the running program the way a user does: typing into the title, description and
 * keyword fields, keys, chip buttons and menus, and mouse drags. Each test loads its own JPEGs
 * into one shared stage, so earlier cards stay loaded and selection is cleared where it matters.
 * Results are checked on both the chips and labels of the card and on its media object, which
 * shows that each edit reaches the data and not only the view. The limits tested are 80 characters
 * of title, 200 of description and 50 keywords, with counters that count down to 0.
 */
package com.dorvevik.uploader;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dorvevik.uploader.service.container.ItemsContainer;
import com.dorvevik.uploader.ui.control.Keyword;
import com.dorvevik.uploader.ui.item.PixelItem;

import java.nio.file.Path;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javafx.event.Event;
import javafx.event.EventType;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.input.Clipboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 3 (edit a card) and the limits it rests on: 80, 200, 50 and unwanted keywords. */
class EditCardTest {

	/**
	 * Holds the JPEGs of every test in the class.
	 */
	@TempDir
	static Path tmp;
	/**
	 * Shared by every test, so cards and selections from earlier tests stay on the stage.
	 */
	static Stage stage;

	@BeforeAll
	static void start() throws Exception {
		TestMedia.freshHome();
		stage = TestMedia.startProgram();
	}

	static String chips(PixelItem card) {
		// Keyword chips only, in display order, joined with "," and no space.
		return card.getFpKeywords().getChildren().stream().filter(n -> n instanceof Keyword)
				.map(n -> ((Keyword) n).getName()).collect(Collectors.joining(","));
	}

	static String label(PixelItem card, String id) {
		return ((Label) card.lookup(id)).getText();
	}

	/** Types into the keyword field and ends with the key. */
	static void typeKeywords(PixelItem card, String text, KeyCode end) throws Exception {
		Fx.run(() -> {
			// Text is set first and the key sent after, so the key handler acts on the full text.
			card.getTfKeyword().setText(text);
			TestMedia.key(card.getTfKeyword(), end);
		});
	}

	static Keyword chip(PixelItem card, String name) throws Exception {
		// Finds the chip by equality with a new Keyword of that name, not by identity; with no
		// such chip indexOf gives -1 and get throws.
		return Fx.call(() -> (Keyword) card.getFpKeywords().getChildren().get(
				card.getFpKeywords().getChildren().indexOf(new Keyword(name))));
	}

	static void menu(Keyword chip, String text) throws Exception {
		// ifPresent does nothing when no menu item has that text.
		Fx.run(() -> chip.getContextMenu().getItems().stream().filter(i -> text.equals(i.getText()))
				.findFirst().ifPresent(MenuItem::fire));
	}

	@Test
	void keywordsAreAddedRemovedCopiedAndCleared() throws Exception {
		TestMedia.load(stage, TestMedia.jpeg(tmp, "edit.jpg", "Barn", "A barn", "barn"));
		PixelItem card = TestMedia.card("edit.jpg");
		Fx.waitFor(() -> chips(card).equals("barn"), 10);

		// "Sun, sea!" gives the chips sun and sea: split at the comma, lower-cased and with the
		// "!" dropped.
		typeKeywords(card, "Sun, sea!", KeyCode.ENTER);
		// The counter shows what is left of 50: three keywords give 47.
		Fx.waitFor(() -> chips(card).equals("barn,sun,sea") && label(card, "#labelNumberKeywords").equals("47"), 10);
		// A comma key adds the keyword like Enter does, and empties the field.
		typeKeywords(card, "sky", KeyCode.COMMA);
		Fx.waitFor(() -> chips(card).equals("barn,sun,sea,sky") && card.getTfKeyword().getText().isEmpty(), 10);

		// Backspace in the empty field removes the last chip, sky.
		Fx.run(() -> TestMedia.key(card.getTfKeyword(), KeyCode.BACK_SPACE));
		Fx.waitFor(() -> chips(card).equals("barn,sun,sea"), 10);
		Keyword sun = chip(card, "sun");
		Fx.run(() -> TestMedia.closeChip(sun));
		// The media keeps the chips' order, joined with ", ".
		Fx.waitFor(() -> chips(card).equals("barn,sea") && card.getAbstractMedia().keywordsToString().equals("barn, sea"), 10);

		// Copy puts the media's keyword text on the system clipboard.
		Fx.run(() -> ((Hyperlink) card.lookup("#btnCopy")).fire());
		assertEquals("barn, sea", Fx.call(() -> Clipboard.getSystemClipboard().getString()));
		Fx.run(() -> ((Hyperlink) card.lookup("#btnClear")).fire());
		// Clearing empties both chips and media, and the counter returns to 50.
		Fx.waitFor(() -> chips(card).isEmpty() && card.getAbstractMedia().getKeywordsSize() == 0
				&& label(card, "#labelNumberKeywords").equals("50"), 10);
	}

	@Test
	void unwantedKeywordStaysAwayAndAtMostFiftyAreKept() throws Exception {
		TestMedia.load(stage, TestMedia.jpeg(tmp, "cap.jpg", "Barn", "A barn", "barn", "hay"));
		PixelItem card = TestMedia.card("cap.jpg");
		Fx.waitFor(() -> chips(card).equals("barn,hay"), 10);

		// The menu item removes hay here and keeps it from coming back to this card.
		menu(chip(card, "hay"), "don't show here");
		Fx.waitFor(() -> chips(card).equals("barn"), 10);
		// Typing hay again is ignored, while farm is added.
		typeKeywords(card, "hay, farm", KeyCode.ENTER);
		Fx.waitFor(() -> chips(card).equals("barn,farm"), 10);

		// Sixty keywords k0 to k59 on top of barn and farm: 2 + 48 = 50, so k0 to k47 are kept and
		// k48 on are dropped.
		typeKeywords(card, IntStream.range(0, 60).mapToObj(i -> "k" + i).collect(Collectors.joining(",")), KeyCode.ENTER);
		Fx.waitFor(() -> card.getAbstractMedia().getKeywordsSize() == 50 && chips(card).endsWith(",k47")
				&& label(card, "#labelNumberKeywords").equals("0"), 10);
	}

	@Test
	void titleAndDescriptionAreCutToTheirLimitsAndCountedDown() throws Exception {
		// Empty title and description, so the counters start at 80 and 200.
		TestMedia.load(stage, TestMedia.jpeg(tmp, "limits.jpg", "", ""));
		PixelItem card = TestMedia.card("limits.jpg");
		String long85 = "a".repeat(85), long205 = "b".repeat(205);
		Fx.run(() -> card.getFieldTitle().setText("Red barn"));
		// "Red barn" is 8 characters, leaving 80 - 8 = 72.
		Fx.waitFor(() -> label(card, "#labelNumberTitle").equals("72"), 10);
		Fx.run(() -> {
			card.getFieldTitle().setText(long85);
			card.getAreaDesc().setText(long205);
		});
		// Text over the limit is cut to its first 80 or 200 characters, and both counters reach 0.
		Fx.waitFor(() -> card.getFieldTitle().getText().equals(long85.substring(0, 80))
				&& card.getAreaDesc().getText().equals(long205.substring(0, 200))
				&& label(card, "#labelNumberTitle").equals("0") && label(card, "#labelNumberDesc").equals("0"), 10);
		// The cut text, not the typed one, reaches the media.
		assertEquals(long85.substring(0, 80), Fx.call(() -> card.getAbstractMedia().getTitle()));
		assertEquals(long205.substring(0, 200), Fx.call(() -> card.getAbstractMedia().getDescription()));
	}

	@Test
	void typingIntoOneSelectedCardEditsEverySelectedCard() throws Exception {
		TestMedia.load(stage, TestMedia.jpeg(tmp, "one.jpg", "", ""), TestMedia.jpeg(tmp, "two.jpg", "", ""));
		PixelItem one = TestMedia.card("one.jpg"), two = TestMedia.card("two.jpg");
		// Cards of earlier tests may still be selected; clearing first makes the selection exactly
		// these two.
		Fx.run(() -> ItemsContainer.getInstance().selectionClear());
		Fx.run(() -> {
			TestMedia.press(one.lookup("#imageView"), false);
			TestMedia.press(two.lookup("#imageView"), false);
		});
		Fx.waitFor(() -> ItemsContainer.getInstance().selectionSize() == 2, 10);
		Fx.run(() -> {
			one.getFieldTitle().setText("Snowy field");
			one.getAreaDesc().setText("Snow on a field");
		});
		// Keywords typed into one go to every selected card, like the title and description above.
		typeKeywords(one, "snow, field", KeyCode.ENTER);
		Fx.waitFor(() -> two.getAbstractMedia().getTitle().equals("Snowy field")
				&& two.getAbstractMedia().getDescription().equals("Snow on a field")
				&& chips(two).equals("snow,field"), 10);
	}

	/**
	 * Same event as in AgencyTest, but with sceneX set so a drag can be placed.
	 */
	static void mouse(Keyword chip, EventType<MouseEvent> type, double sceneX) {
		Event.fireEvent(chip, new MouseEvent(type, sceneX, 0, 0, 0, MouseButton.PRIMARY, 1,
				false, false, false, false, true, false, false, false, false, false, null));
	}

	@Test
	void aChipAddedThroughAnotherSelectedCardIsDraggedWithinItsOwnCard() throws Exception {
		// via starts with a, b and c, own with no keywords, so own ends with only x and y.
		TestMedia.load(stage, TestMedia.jpeg(tmp, "via.jpg", "", "", "a", "b", "c"), TestMedia.jpeg(tmp, "own.jpg", "", ""));
		PixelItem via = TestMedia.card("via.jpg"), own = TestMedia.card("own.jpg");
		Fx.run(() -> ItemsContainer.getInstance().selectionClear());
		Fx.run(() -> {
			// setSelected marks both cards selected without any mouse event.
			via.setSelected(true);
			own.setSelected(true);
		});
		Fx.waitFor(() -> ItemsContainer.getInstance().selectionSize() == 2, 10);
		// Typed into via; own gets x and y through the selection.
		typeKeywords(via, "x, y", KeyCode.ENTER);
		Fx.waitFor(() -> chips(own).equals("x,y"), 10);
		Keyword x = chip(own, "x"), y = chip(own, "y");
		// y pressed, dragged onto x and released
		Fx.run(() -> {
			// The horizontal distance from y to x, so the drag ends where x lies.
			double dx = x.getLayoutX() - y.getLayoutX();
			mouse(y, MouseEvent.MOUSE_PRESSED, 0);
			mouse(y, MouseEvent.MOUSE_DRAGGED, dx);
			mouse(y, MouseEvent.MOUSE_RELEASED, dx);
		});
		// y moved in front of x both in own's chips and in its media, without via's keywords being
		// involved.
		Fx.waitFor(() -> chips(own).equals("y,x") && own.getAbstractMedia().keywordsToString().equals("y, x"), 10);
	}
}
