package com.dorvevik.uploader;

import com.dorvevik.uploader.meta.KeywordSet;
import com.dorvevik.uploader.meta.MetaData;
import com.dorvevik.uploader.service.container.ItemsContainer;
import com.dorvevik.uploader.service.TaskServices;
import com.dorvevik.uploader.ui.item.PixelItem;
import com.dorvevik.uploader.util.IptcUtils;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import javafx.concurrent.Task;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

import org.apache.commons.imaging.formats.jpeg.exif.ExifRewriter;
import org.apache.commons.imaging.formats.tiff.constants.ExifTagConstants;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputSet;
import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Java2DFrameConverter;

/**
 * Test helper: makes media files (no binary media is shipped) and hands them to the program the
 * way its file chooser does, then waits for the cards.
 */
public final class TestMedia {

	/** Deletes ~/.dorvevik so the program starts as on a first run. */
	public static void freshHome() throws Exception {
		Path home = Paths.get(System.getProperty("user.home"), ".dorvevik");
		if (Files.exists(home)) {
			try (Stream<Path> walk = Files.walk(home)) {
				walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			}
		}
	}

	/** Starts the program and closes the release note a first run shows, as a user does. */
	public static Stage startProgram() throws Exception {
		Stage stage = Fx.startProgram();
		Fx.run(() -> ((javafx.scene.layout.Pane) stage.getScene().lookup("#anchorCenterPane")).getChildren().stream()
				.filter(n -> n instanceof com.dorvevik.uploader.ui.ReleaseNote).findFirst()
				.ifPresent(note -> key(note, KeyCode.ESCAPE)));
		return stage;
	}

	/**
	 * A 400 x 300 JPEG written by ImageIO, given IPTC title, description and keywords and the EXIF
	 * date 2021:05:06 07:08:09 by the program's IptcUtils, then the EXIF pixel size.
	 */
	public static File jpeg(Path dir, String name, String title, String desc, String... keywords) throws Exception {
		File f = dir.resolve(name).toFile();
		ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "jpg", f);
		MetaData md = new MetaData(name, title, desc, new KeywordSet<>(50, Arrays.asList(keywords)));
		md.setIsChangedCreationDateTime(true);
		md.setChangedCreationDateTime("2021:05:06 07:08:09");
		md.setUpdateModificationDateTime("2021:05:06 07:08:09");
		IptcUtils.writeMetaData(f, null, null, md, false, false, false);
		TiffOutputSet exif = ((org.apache.commons.imaging.formats.jpeg.JpegImageMetadata)
				org.apache.commons.imaging.Imaging.getMetadata(f)).getExif().getOutputSet();
		exif.getOrCreateExifDirectory().add(ExifTagConstants.EXIF_TAG_EXIF_IMAGE_WIDTH, (short) 400);
		exif.getOrCreateExifDirectory().add(ExifTagConstants.EXIF_TAG_EXIF_IMAGE_LENGTH, (short) 300);
		byte[] bytes = Files.readAllBytes(f.toPath());
		try (FileOutputStream out = new FileOutputStream(f)) {
			new ExifRewriter().updateExifMetadataLossless(bytes, out, exif);
		}
		return f;
	}

	/**
	 * A short red MP4 recorded by javacv, with an XMP packet (headline, description, subjects) in
	 * a top-level uuid box appended after the movie box.
	 */
	public static File mp4(Path dir, String name, String title, String desc, String... keywords) throws Exception {
		File f = dir.resolve(name).toFile();
		FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(f, 64, 48);
		recorder.setFormat("mp4");
		recorder.setVideoCodec(avcodec.AV_CODEC_ID_MPEG4);
		recorder.setFrameRate(10);
		recorder.start();
		BufferedImage frame = new BufferedImage(64, 48, BufferedImage.TYPE_3BYTE_BGR);
		Graphics2D g = frame.createGraphics();
		g.setColor(Color.RED);
		g.fillRect(0, 0, 64, 48);
		g.dispose();
		Java2DFrameConverter converter = new Java2DFrameConverter();
		for (int i = 0; i < 10; i++)
			recorder.record(converter.convert(frame));
		recorder.stop();
		recorder.release();
		StringBuilder subjects = new StringBuilder();
		for (String k : keywords)
			subjects.append("<rdf:li>").append(k).append("</rdf:li>");
		byte[] xmp = ("<x:xmpmeta xmlns:x=\"adobe:ns:meta/\"><rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">"
				+ "<rdf:Description rdf:about=\"\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:photoshop=\"http://ns.adobe.com/photoshop/1.0/\">"
				+ "<photoshop:Headline>" + title + "</photoshop:Headline>"
				+ "<dc:description><rdf:Alt><rdf:li xml:lang=\"x-default\">" + desc + "</rdf:li></rdf:Alt></dc:description>"
				+ "<dc:subject><rdf:Bag>" + subjects + "</rdf:Bag></dc:subject>"
				+ "</rdf:Description></rdf:RDF></x:xmpmeta>").getBytes(StandardCharsets.UTF_8);
		UUID uuid = UUID.fromString("be7acfcb-97a9-42e8-9c71-999491e3afac");
		ByteBuffer box = ByteBuffer.allocate(24 + xmp.length);
		box.putInt(box.capacity()).put("uuid".getBytes(StandardCharsets.US_ASCII))
				.putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).put(xmp);
		try (FileOutputStream out = new FileOutputStream(f, true)) {
			out.write(box.array());
		}
		return f;
	}

	/** An EPS file of DSC comments only, 200 x 100 points. */
	public static File eps(Path dir, String name) throws Exception {
		File f = dir.resolve(name).toFile();
		Files.write(f.toPath(), ("%!PS-Adobe-3.0 EPSF-3.0\n%%BoundingBox: 0 0 200 100\n%%Title: box\n"
				+ "%%EndComments\nnewpath 10 10 moveto 190 90 lineto stroke\n%%EOF\n").getBytes(StandardCharsets.US_ASCII));
		return f;
	}

	/**
	 * Hands the files to the main view's load path as its chooser handler does: the controller's
	 * load task, submitted to a single-thread executor. Waits for one card per file.
	 */
	public static void load(Stage stage, File... files) throws Exception {
		int before = ItemsContainer.getInstance().size();
		Fx.run(() -> {
			// The controller is reached through a handler it set on the select-all button.
			Object handler = ((javafx.scene.control.Button) stage.getScene().lookup("#selectAll")).getOnAction();
			Field captured = handler.getClass().getDeclaredFields()[0];
			captured.setAccessible(true);
			Method load = PixelController.class.getDeclaredMethod("loadPixelItems", List.class);
			load.setAccessible(true);
			Task<?> task = (Task<?>) load.invoke(captured.get(handler), Arrays.asList(files));
			TaskServices.newSingleThreadExecutor().submit(task);
		});
		Fx.waitFor(() -> ItemsContainer.getInstance().size() == before + Arrays.stream(files).filter(File::isFile).count(), 60);
	}

	public static PixelItem card(String fileName) throws Exception {
		return Fx.call(() -> ItemsContainer.getInstance().getAllItems().stream()
				.filter(pi -> pi.getAbstractMedia().getFileName().equals(fileName)).findFirst().get());
	}

	/** A key pressed with Ctrl (and Shift if asked) on the scene. */
	public static void ctrl(Scene scene, KeyCode code, boolean shift) {
		Event.fireEvent(scene.getRoot(), new KeyEvent(KeyEvent.KEY_PRESSED, "", "", code, shift, true, false, false));
	}

	public static void key(Node target, KeyCode code) {
		Event.fireEvent(target, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", code, false, false, false, false));
	}

	/** A click's release on the cross of a chip (keyword or filter). */
	public static void closeChip(com.dorvevik.uploader.ui.control.Span chip) {
		Event.fireEvent(chip.getGraphic(), new MouseEvent(MouseEvent.MOUSE_RELEASED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
				false, false, false, false, false, false, false, false, false, false, null));
	}

	public static void press(Node node, boolean shift) {
		Event.fireEvent(node, new MouseEvent(MouseEvent.MOUSE_PRESSED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
				shift, false, false, false, true, false, false, false, false, false, null));
	}
}
