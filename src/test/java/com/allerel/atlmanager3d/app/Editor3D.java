package com.allerel.atlmanager3d.app;

import com.allerel.atlmanager3d.ProgramRun;
import com.allerel.atlmanager3d.manager.ATLmanager;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.SubScene;
import javafx.scene.control.Labeled;
import javafx.scene.paint.PhongMaterial;
import javafx.scene.shape.Shape3D;
import javafx.stage.Window;

/**
 * Test support for the 3D editor: the sample's CAJA_MADERA opened from the catalogue as a customer
 * opens it (REGALOS, the product, SIGUIENTE), and what the editor shows.
 */
final class Editor3D {

	private Editor3D() {
	}

	/** From the catalogue to the 3D editor of CAJA_MADERA, once its option lines are shown. */
	static EditorView open() throws Exception {
		clickText("REGALOS");
		clickText("Caja de madera personalizada");
		assertWait(() -> ProgramRun.view() instanceof OptionsView);
		button("SIGUIENTE");
		assertWait(() -> ProgramRun.view() instanceof EditorView && ProgramRun.lookup("#main-options-box") != null);
		return (EditorView) ProgramRun.view();
	}

	/** Fires the main window's button with this text (the wizard's SIGUIENTE, ATRÁS...). */
	static void button(String text) throws Exception {
		ProgramRun.press(ProgramRun.onFx(() -> ProgramRun.find(ATLmanager.s_primaryStage.getScene().getRoot(), Node.class,
				n -> n instanceof javafx.scene.control.ButtonBase && n.isVisible() && text.equalsIgnoreCase(((Labeled) n).getText()))));
		ProgramRun.waitFx();
	}

	/** Back to the main option lines from a part's panel (its wide bottom button). */
	static void accept() throws Exception {
		Node button = ProgramRun.lookup("#right-options-box .accept-custom-button");
		ProgramRun.press(button);
		assertWait(() -> ProgramRun.lookup("#right-options-box #main-options-box") != null);
	}

	/** The templates editor's window, once shown: modal over the program's window. */
	static javafx.stage.Stage templatesEditor() throws Exception {
		javafx.stage.Stage[] stage = new javafx.stage.Stage[1];
		assertWait(() -> (stage[0] = ProgramRun.onFx(() -> (javafx.stage.Stage) Window.getWindows().stream().filter(w -> w != ATLmanager.s_primaryStage
				&& w instanceof javafx.stage.Stage && w.isShowing() && ((javafx.stage.Stage) w).getModality() == javafx.stage.Modality.WINDOW_MODAL)
				.findFirst().orElse(null))) != null && ProgramRun.dialogTexts().contains("EDITOR DE PLANTILLAS"));
		if (stage[0].getOwner() != ATLmanager.s_primaryStage) throw new AssertionError("the templates editor is not over the program's window");
		return stage[0];
	}

	/** The templates editor's ACEPTAR, waiting until its window has closed. */
	static void acceptTemplate(javafx.stage.Stage editor, String option) throws Exception {
		ProgramRun.answer("ACEPTAR");
		assertWait(() -> !editor.isShowing() && ((java.util.Map<?, ?>) field("m_newProductOptions")).containsKey(option));
		ProgramRun.waitFx();
	}

	/** An image on the box's front: its line, "Añadir imagen", the photo dropped on the template's image, ACEPTAR. */
	static void addImage(File photo) throws Exception {
		clickText("Imagen frontal");
		clickText("Añadir imagen");
		javafx.stage.Stage editor = templatesEditor();
		Node[] image = new Node[1];
		assertWait(() -> (image[0] = ProgramRun.find(Node.class, n -> n instanceof com.allerel.atlorder.order.TemplateItemImage)) != null);
		ProgramRun.waitFx();
		if (!ProgramRun.onFx(() -> ((com.allerel.atlorder.order.TemplateItemImage) image[0]).loadImage(photo))) throw new AssertionError("photo not loaded");
		acceptTemplate(editor, "IMAGE_FRENTE");
	}

	/** An engraving on the lid: its line, "Añadir diseño", the text typed, ACEPTAR. */
	static void addEngraving(String text) throws Exception {
		clickText("Grabado de la tapa");
		clickText("Añadir diseño");
		javafx.stage.Stage editor = templatesEditor();
		Node[] area = new Node[1];
		assertWait(() -> (area[0] = ProgramRun.find(Node.class, n -> n instanceof javafx.scene.control.TextArea
				&& "Escribe aquí el texto".equals(((javafx.scene.control.TextArea) n).getText()))) != null); // the template's text, selected
		ProgramRun.waitFx();
		ProgramRun.onFx(() -> {
			((javafx.scene.control.TextArea) area[0]).setText(text);
			return null;
		});
		acceptTemplate(editor, "TEXT_CUERPO");
	}

	static void assertWait(java.util.concurrent.Callable<Boolean> condition) throws Exception {
		ProgramRun.waitFor(condition);
	}

	/** Whether the editor runs the 3D path (a SubScene) rather than the no-3D warning. */
	static boolean is3D() throws Exception {
		return ProgramRun.onFx(() -> ProgramRun.find(ATLmanager.s_primaryStage.getScene().getRoot(), Node.class, n -> n instanceof SubScene)) != null;
	}

	static SubScene subScene() throws Exception {
		return (SubScene) ProgramRun.onFx(() -> ProgramRun.find(ATLmanager.s_primaryStage.getScene().getRoot(), Node.class, n -> n instanceof SubScene));
	}

	/** A part of the loaded model by its id. */
	static Shape3D part(String id) throws Exception {
		Group model = (Group) field("m_modelGroup");
		return ProgramRun.onFx(() -> (Shape3D) model.lookup("#" + id));
	}

	/** The file name of the part's diffuse map, when it comes from a file ("P1_IMAGE_FRENTE__PREVIEW.png"), else null. */
	static String map(String id) throws Exception {
		Shape3D part = part(id);
		return ProgramRun.onFx(() -> {
			PhongMaterial m = (PhongMaterial) part.getMaterial();
			String url = m == null || m.getDiffuseMap() == null ? null : m.getDiffuseMap().getUrl();
			return url == null ? null : url.substring(url.lastIndexOf('/') + 1);
		});
	}

	/** The editor's temporary working folder. */
	static File workingFolder() throws Exception {
		return (File) field("m_workingFolder");
	}

	static Object field(String name) throws Exception {
		Field field = EditorView.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(ProgramRun.view());
	}

	/** The texts of the options panel on the right, upper case. */
	static String panel() throws Exception {
		return ProgramRun.onFx(() -> {
			List<String> texts = new ArrayList<>();
			ProgramRun.collect(ATLmanager.s_primaryStage.getScene().lookup("#right-options-box"), texts);
			return String.join("|", texts);
		});
	}

	/** Clicks (later, not waiting) the clickable box around the text shown in the main window; waits until it is shown. */
	static void clickText(String text) throws Exception {
		Node[] found = new Node[1];
		assertWait(() -> (found[0] = ProgramRun.onFx(() -> {
			Node label = ProgramRun.find(ATLmanager.s_primaryStage.getScene().getRoot(), Node.class, n -> n instanceof Labeled && text.equalsIgnoreCase(((Labeled) n).getText()) && clickable(n) != null);
			return label == null ? null : clickable(label);
		})) != null);
		ProgramRun.press(found[0]);
		ProgramRun.waitFx();
	}

	private static Node clickable(Node node) {
		while (node != null && node.getOnMouseClicked() == null) node = node.getParent();
		return node;
	}
}
