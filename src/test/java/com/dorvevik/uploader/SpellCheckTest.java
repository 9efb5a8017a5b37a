/*
 * Takes one card through spell checking: a misspelt title and chip are marked, a chip is replaced
 * from its menu, one word is learned and another barred, both lists are checked on disk and with a
 * new SpellChecker, and checking is then switched off in settings. It is a single test whose steps
 * each rely on the chips the step before left, so their order matters.
 */
package com.dorvevik.uploader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorvevik.uploader.spelling.SpellChecker;
import com.dorvevik.uploader.ui.control.Keyword;
import com.dorvevik.uploader.ui.control.SwitchButton;
import com.dorvevik.uploader.ui.item.PixelItem;

import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 4 (spell checking) on a card's title and keyword chips, with the "Spell Checking" setting. */
class SpellCheckTest {

	@TempDir
	static Path tmp;

	@BeforeAll
	static void freshHome() throws Exception {
		TestMedia.freshHome();
	}

	/**
	 * Returns null when no chip has that name, so a caller's getStyleClass then throws a
	 * NullPointerException.
	 */
	static Keyword chip(PixelItem card, String name) throws Exception {
		return Fx.call(() -> (Keyword) card.getFpKeywords().getChildren().stream()
				.filter(n -> new Keyword(name).equals(n)).findFirst().orElse(null));
	}

	static void fire(Keyword chip, String text) throws Exception {
		// get() throws if the chip's menu has no item with exactly this text.
		Fx.run(() -> chip.getContextMenu().getItems().stream().filter(i -> text.equals(i.getText())).findFirst().get().fire());
	}

	@Test
	void misspellingsAreMarkedReplacedLearnedAndSwitchedOff() throws Exception {
		Stage stage = TestMedia.startProgram();
		// Up to 60 s, until the shared checker reports qzxwv as incorrect, taken as the sign it is
		// ready.
		Fx.waitFor(() -> !SpellChecker.getInstance().isCorrect("qzxwv"), 60);
		TestMedia.load(stage, TestMedia.jpeg(tmp, "spell.jpg", "Teh red barn", "A red barn", "recieve", "dorvevik", "barn"));
		PixelItem card = TestMedia.card("spell.jpg");
		// Three keywords give four children: this counts every child of the pane, one more than
		// the chips.
		Fx.waitFor(() -> card.getFpKeywords().getChildren().size() == 4, 10);
		Fx.run(() -> {
			assertTrue(card.getFieldTitle().getStyle().contains("tomato"));
			// The description "A red barn" keeps an empty style, while "Teh" turns the title
			// tomato.
			assertEquals("", card.getAreaDesc().getStyle());
		});
		Keyword recieve = chip(card, "recieve");
		assertTrue(recieve.getStyleClass().contains("keyword-misspell"));
		assertTrue(chip(card, "barn").getStyleClass().contains("keyword"));

		fire(recieve, "receive");
		// The replacement goes to the end: "recieve", "dorvevik", "barn" becomes "dorvevik, barn,
		// receive".
		Fx.waitFor(() -> card.getAbstractMedia().keywordsToString().equals("dorvevik, barn, receive"), 10);
		assertTrue(chip(card, "receive").getStyleClass().contains("keyword"));

		Keyword dorvevik = chip(card, "dorvevik");
		fire(dorvevik, "add to my dictionary");
		fire(chip(card, "barn"), "never show");
		Fx.run(() -> {
			assertFalse(dorvevik.getStyleClass().contains("keyword-misspell"));
			// With dorvevik learned, the tomato style expected here comes from barn, which was
			// barred a step before.
			card.getFieldTitle().setText("The dorvevik barn");
		});
		Fx.waitFor(() -> card.getFieldTitle().getStyle().contains("tomato"), 10);

		// both lists persist in ~/.dorvevik and a checker made anew (as on the next start) honours them
		Path home = Paths.get(System.getProperty("user.home"), ".dorvevik");
		// Each file holds exactly one line, the one word added.
		assertEquals(List.of("dorvevik"), Files.readAllLines(home.resolve("user.dic")));
		assertEquals(List.of("barn"), Files.readAllLines(home.resolve("anti.dic")));
		Constructor<SpellChecker> make = SpellChecker.class.getDeclaredConstructor();
		make.setAccessible(true);
		// The private constructor gives a checker separate from getInstance, which must read both
		// files again.
		SpellChecker next = make.newInstance();
		// Turns checking on for this new instance only.
		next.bindIsChecking(new SimpleBooleanProperty(true));
		assertTrue(next.isCorrect("dorvevik"));
		assertFalse(next.isCorrect("barn"));
		// A barred word is also kept out of the suggestions, here for "barns".
		assertFalse(next.getSuggestion("barns").contains("barn"));

		// the "Spell Checking" switch of the settings tab
		Fx.run(() -> {
			List<Node> grid = ((Pane) stage.getScene().lookup("#gridSettings")).getChildren();
			int i = grid.indexOf(grid.stream().filter(n -> n instanceof Label && "Spell Checking".equals(((Label) n).getText())).findFirst().get());
			((SwitchButton) grid.get(i + 1)).fire();
			card.getTfKeyword().setText("xqzt");
			TestMedia.key(card.getTfKeyword(), KeyCode.ENTER);
		});
		// Four children before the new chip, five after.
		Fx.waitFor(() -> card.getFpKeywords().getChildren().size() == 5, 10);
		// With checking off, even xqzt gets the plain keyword class.
		assertTrue(chip(card, "xqzt").getStyleClass().contains("keyword"));
	}
}
