package com.allerel.atlmanager3d.app;

import com.allerel.atlmanager3d.ProgramRun;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import javafx.scene.Node;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.Pane;

/** Test support for the templates editor: the sample catalogue's templates product, opened as the program opens it. */
final class TemplatesRun {

	static final Path SAMPLE_TEMPLATES = Path.of("stubs/data/templates");

	private TemplatesRun() {
	}

	/** Zips a sample template folder into the data folder's templates/ (debug mode downloads none). */
	static Path installZip(Path home, String folder) throws Exception {
		Path zip = home.resolve("templates").resolve(folder + ".zip");
		Files.createDirectories(zip.getParent());
		try (OutputStream out = Files.newOutputStream(zip); ZipOutputStream zipOut = new ZipOutputStream(out);
				Stream<Path> files = Files.list(SAMPLE_TEMPLATES.resolve(folder))) {
			for (Path file : files.sorted().toList()) {
				zipOut.putNextEntry(new ZipEntry(file.getFileName().toString()));
				zipOut.write(Files.readAllBytes(file));
			}
		}
		return zip;
	}

	/** Starts the program (debug mode, user 100001) and goes to the product's templates editor through catalogue and options. */
	static TemplatesView open(ProgramRun run, String product) throws Exception {
		run.config("USER_CODE=100001\nUSER_PASS=luz2024\n").start("--debug=stubs/data");
		ProgramRun.openTile("Fotografía");
		ProgramRun.openTile(product);
		until(() -> ProgramRun.view() instanceof OptionsView);
		ProgramRun.press("SIGUIENTE");
		until(() -> ProgramRun.view() instanceof TemplatesView);
		TemplatesView view = (TemplatesView) ProgramRun.view();
		until(() -> !(Boolean) ProgramRun.field(view, "m_isTemplatesUpdating"));
		return view;
	}

	/** Waits until the condition holds, then lets the FX thread settle. */
	static void until(Callable<Boolean> condition) throws Exception {
		ProgramRun.waitFor(condition);
		ProgramRun.waitFx();
	}

	/** The view's template thumbs (templates pane) or sheet thumbs (sheets pane). */
	static List<Node> thumbs(TemplatesView view, String pane) throws Exception {
		Pane tiles = (Pane) ProgramRun.field(view, pane);
		return ProgramRun.onFx(() -> List.copyOf(tiles.getChildren()));
	}

	@SuppressWarnings("unchecked")
	static List<File> sheets(TemplatesView view) throws Exception {
		return ProgramRun.onFx(() -> List.copyOf((List<File>) ProgramRun.field(view, "m_templatesList")));
	}

	static String read(File file) throws Exception {
		return Files.readString(file.toPath(), java.nio.charset.Charset.forName("Cp1252"));
	}

	/** Presses SIGUIENTE, answers the dialog with this button and returns the dialog's texts once the editor is back. */
	static String refused(String button) throws Exception {
		ProgramRun.press("SIGUIENTE");
		String texts = ProgramRun.answer(button);
		ProgramRun.waitFx();
		return texts;
	}

	/** A black JPEG of this size in the folder. */
	static File jpeg(Path folder, String name, int width, int height) throws Exception {
		File file = folder.resolve(name).toFile();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
		return file;
	}

	/** Drag content holding these files. */
	static ClipboardContent files(File... files) {
		ClipboardContent content = new ClipboardContent();
		content.putFiles(new ArrayList<>(List.of(files)));
		return content;
	}
}
