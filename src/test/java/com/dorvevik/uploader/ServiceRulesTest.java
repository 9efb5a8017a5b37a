/*
 * Starts a StubServer over plain http and rewrites the user's config file. The main service-links
 * address points at a port that refuses the connection, and the reserve address points at the
 * StubServer. PixelConfig is then obtained, and the tests check which URLs it ends up with. They
 * check the requests TaskPickKeywords sends, as the StubServer logs them to standard output. They
 * also check that the description and recognition clients answer over http.
 */
package com.dorvevik.uploader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorvevik.uploader.configuration.PixelConfig;
import com.dorvevik.uploader.media.MediaType;
import com.dorvevik.uploader.service.recognize.ServiceRecognizeClient;
import com.dorvevik.uploader.service.thesaurus.TaskPickKeywords;
import com.dorvevik.uploader.service.title.ServiceDescriptionClient;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.StubServer;

/**
 * The rules jobs 14-16 rest on, with the stand-in serving plain http: the service links come from
 * the reserve URL when the main one fails, TaskPickKeywords asks word by word (GET) for five words
 * or fewer and in one POST for more, and every client takes http URLs as well as https.
 */
class ServiceRulesTest {

	@TempDir
	static Path tmp;
	static StubServer stub;

	@BeforeAll
	static void start() throws Exception {
		TestMedia.freshHome();
		stub = new StubServer("1.0.0");
		// Port 0 lets the system pick a free port, and baseUrl reflects the port it chose.
		stub.startPlain(0);
		// a user-set main address that fails, kept by PixelConfig; the reserve is the stand-in
		Path config = Files.createDirectories(Paths.get(System.getProperty("user.home"), ".dorvevik")).resolve("config.properties");
		// Starts from the bundled /config.properties and replaces two lines. A replace whose text
		// does not match leaves that line as it is.
		Files.writeString(config, new String(ServiceRulesTest.class.getResourceAsStream("/config.properties").readAllBytes(), StandardCharsets.UTF_8)
				.replace("ServiceLinks=https://localhost:8443/links", "ServiceLinks=http://localhost:1/links")
				.replace("ServicesUrlReserve=https://localhost:8443/links", "ServicesUrlReserve=" + stub.baseUrl() + "links"));
		Fx.call(PixelConfig::getInstance);
		// The service links arrive after PixelConfig is created, so the test waits for the
		// thesaurus URL.
		Fx.waitFor(() -> PixelConfig.getInstance().getThesaurusServiceUrl() != null, 20);
	}

	@AfterAll
	static void stop() {
		stub.stop();
	}

	@Test
	void linksComeFromTheReserveWhenTheMainUrlFails() {
		// The failed main address stays as it was set, and only the service URLs come from the
		// reserve.
		assertEquals("http://localhost:1/links", PixelConfig.getInstance().getServiceLinksUrl());
		assertEquals(stub.baseUrl() + "thesaurus/", PixelConfig.getInstance().getThesaurusServiceUrl());
	}

	static Set<String> pick(String... words) throws Exception {
		// The LinkedHashSet keeps the words in the order given and drops duplicates.
		TaskPickKeywords task = new TaskPickKeywords(new LinkedHashSet<>(Arrays.asList(words)), MediaType.IMAGE, false);
		task.run();
		return task.get();
	}

	@Test
	void fiveWordsGoAsOneGetEachAndSixAsOnePost() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// Standard output is captured with autoflush on, so each log line of the StubServer is
		// readable at once.
		System.setOut(new PrintStream(log, true));
		Set<String> five, six;
		try {
			five = pick("red", "barn", "snow", "sky", "night");
			six = pick("red", "barn", "snow", "sky", "night", "field");
			// Waits for the POST line, which may be logged after the call has returned.
			Fx.waitFor(() -> log.toString().contains("POST"), 5);
		} finally {
			System.setOut(out);
		}
		// Each kept line begins "stub: ". The text from index 6 up to " ->" is the method and the
		// path. The five words give five GETs, and the six words give one POST and no GET.
		assertEquals(List.of("GET /thesaurus/red", "GET /thesaurus/barn", "GET /thesaurus/snow", "GET /thesaurus/sky",
				"GET /thesaurus/night", "POST /thesaurus/"), log.toString().lines().filter(l -> l.startsWith("stub: "))
						.map(l -> l.substring(6, l.indexOf(" ->"))).collect(Collectors.toList()));
		assertTrue(five.containsAll(List.of("redness", "farm building", "snowfall", "wild blue yonder", "nighttime")), five.toString());
		// The six-word result holds all five earlier results plus the one for "field".
		assertTrue(six.containsAll(five) && six.contains("piece of land"), six.toString());
	}

	@Test
	void descriptionAndRecognitionTakeHttpUrls() throws Exception {
		assertTrue(new ServiceDescriptionClient().get("Red barn", false).startsWith("Red barn: red, red color or pigment; barn, "));
		// The recognition client posts a JPEG to an http URL and gets back exactly two labels.
		assertEquals(Set.of("black", "horizontal"), Set.copyOf(new ServiceRecognizeClient().post(
				TestMedia.jpeg(tmp, "black.jpg", "", ""), false, true, false, false)));
	}
}
