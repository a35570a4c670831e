package com.allerel.utils.jfx;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Rectangle2D;
import javafx.geometry.VPos;
import javafx.scene.Cursor;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.PixelReader;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.stage.StageStyle;
import javafx.stage.Window;

import javax.imageio.ImageIO;

public class FXUtils {

	/**
	 * Adapta el rectángulo "content" para que se acople al de "container" manteniendo
	 * las proporciones y en el centro
	 * 
	 * @param container Rectángulo que debe contener a otro
	 * @param content	Rectágulo por ajustar en proporción y tamaño a "container"
	 * @return	Devuelve el rectangulo "content" ajustado
	 */
	public static Rectangle2D fitRectangle(Rectangle2D container, Rectangle2D content) {
		// Content must have nonzero width and height, or the ratios become infinite or NaN.
		// Example: container 200x100 and content 400x100 give 200x50 at (0, 25).
		double fitWidth = Math.min(container.getWidth(), container.getHeight() * content.getWidth() / content.getHeight());
		double fitHeight = Math.min(container.getHeight(), container.getWidth() * content.getHeight() / content.getWidth());
		// The offsets are relative to the container's own origin; its minX and minY are not added,
		// unlike the Rectangle overload.
		double x = (container.getWidth() - fitWidth) / 2;
		double y = (container.getHeight() - fitHeight) / 2;
		return new Rectangle2D(x, y, fitWidth, fitHeight);
	}

	/**
	 * Adapta el rectángulo "content" para que se acople al de "container" manteniendo
	 * las proporciones y en el centro
	 * 
	 * @param container Rectángulo que debe contener a otro
	 * @param content	Rectágulo por ajustar en proporción y tamaño a "container"
	 * @return	Devuelve el rectangulo "content" ajustado
	 */
	public static Rectangle fitRectangle(Rectangle container, Rectangle content) {
		double fitWidth = Math.min(container.getWidth(), container.getHeight() * content.getWidth() / content.getHeight());
		double fitHeight = Math.min(container.getHeight(), container.getWidth() * content.getHeight() / content.getWidth());
		// This overload places the result in the container's coordinates by adding its x and y.
		double x = container.getX() + (container.getWidth() - fitWidth) / 2;
		double y = container.getY() + (container.getHeight() - fitHeight) / 2;
		return new Rectangle(x, y, fitWidth, fitHeight);
	}

	/**
	 * Cambia el aspecto del cursor en la ventana de un nodo
	 * 
	 * @param node	Nodo
	 * @param cursor	Tipo del cursor
	 */
	public static void changeCursor(Node node, Cursor cursor) {
		// Does nothing until the node is in a scene. The cursor is set on the whole scene, not
		// just on this node.
		if (node != null)
			if (node.getScene() != null)
				node.getScene().setCursor(cursor);
	}
	
	/**
	 * Escala la imagen recibida a las medidas indicadas
	 * 
	 * @param src				Imagen original por escalar
	 * @param dstWidth			Nuevo ancho de la imagen
	 * @param dstHeight			Nuevo ato de la imagen
	 * @param preserveRatio		Si es true mantiene el aspecto de la imagen original
	 * @param smooth			Si es true suaviza las líneas de la imagen escalada
	 * @return	Devuelve una nueva imagen (destino)
	 */
	public static Image scaleImage(Image src, int dstWidth, int dstHeight, boolean preserveRatio, boolean smooth) {
		// With preserveRatio true, the result fits inside dstWidth x dstHeight and may be smaller
		// on one side. Node snapshots must run on the FX application thread.
		ImageView imgView = new ImageView(src);
		imgView.setPreserveRatio(preserveRatio);
		imgView.setFitWidth(dstWidth);
		imgView.setFitHeight(dstHeight);
		imgView.setSmooth(smooth);
		return imgView.snapshot(null, null);
	}

	/**
	 * Escala la fuente la proporción recibida por parámetro
	 * 
	 * @param text	Texto cuya fuente se debe escalar
	 * @param scaleFactor	Factor de escalado
	 */
	public static void scaleFont(Text text, double scaleFactor) {
	    Font font = text.getFont();
        // Any style containing "bold", in any case, becomes BOLD. Every other weight collapses to
        // NORMAL.
        FontWeight weight = (font.getStyle().matches("(?i).*BOLD.*"))? FontWeight.BOLD : FontWeight.NORMAL;
        FontPosture posture = (font.getStyle().matches("(?i).*ITALIC.*"))? FontPosture.ITALIC : FontPosture.REGULAR;
        text.setFont(Font.font(font.getName(), weight, posture, font.getSize() * scaleFactor));
        // Line spacing is scaled too, so multi-line text keeps its proportions.
        text.setLineSpacing(text.getLineSpacing() * scaleFactor);
	}

	/**
	 * Muestra un cuadro de diálogo con todas las opciones posibles, utilizar "null" para aquellos campos
	 * que no se desee emplear
	 * 
	 * @param alertType		Tipo del cuadro de alerta
	 * @param title			Título externo de la ventana
	 * @param headerText	Título interno de la ventana
	 * @param contentText	Texto informativo dentro del cuadro
	 * @param buttons		Botones que se mostrarán (null para aceptar y cancelar)
	 * @param css			CSS para personalizar el aspecto del cuadro de diálogo (null para valor por defecto)
	 * @param icon			Icono asociado con el cuadro de diálogo  (null para valor por defecto)
	 * @param owner			Ventana a la que debe asociarse el cuadro en caso que exista (null para ninguna)
	 * @return Devuelve el botón pulsado por el usuario, si lo hay
	 */
	public static Optional<ButtonType> showCustomAlertDialog(Alert.AlertType alertType, String title, String headerText, String contentText,
			List<ButtonType> buttons, URL css, Image icon, Window owner) {
		return createCustomAlertDialog(alertType, title, headerText, contentText, buttons, null, null, css, icon, owner).showAndWait();
	}

	/**
	 * Crea un cuadro de diálogo caracterizado por los parámetros indicados, utilizar "null" para aquellos
	 * campos que no se desee emplear
	 * 
	 * @param alertType		Tipo del cuadro de alerta
	 * @param title			Título externo de la ventana
	 * @param headerText	Título interno de la ventana
	 * @param contentText	Texto informativo dentro del cuadro
	 * @param buttons		Botones que se mostrarán (null para aceptar y cancelar)
	 * @param selectedAction	Acción ejecutada al marcar o desmarcar la casilla opcional (null para ninguna)
	 * @param detailsText	Texto de la casilla opcional (null para ninguna)
	 * @param css			CSS para personalizar el aspecto del cuadro de diálogo (null para valor por defecto)
	 * @param icon			Icono asociado con el cuadro de diálogo (null para valor por defecto)
	 * @param owner			Ventana a la que debe asociarse el cuadro en caso que exista (null para ninguna)
	 * @return Devuelve un Alert configurado según los parámetros indicados
	 */
	public static Alert createCustomAlertDialog(Alert.AlertType alertType, String title, String headerText, String contentText,
			List<ButtonType> buttons, Consumer<Boolean> selectedAction, String detailsText, URL css, Image icon, Window owner) {
		Alert alert = new Alert(alertType);
		// The alert's type graphic comes from CSS, so CSS is applied before the graphic is read.
		// Otherwise it can still be null here.
		alert.getDialogPane().applyCss();
		Node graphic = alert.getDialogPane().getGraphic();

		if (selectedAction != null && detailsText != null) {
			// Sustituye el botón de detalles por una casilla de verificación
			ButtonType[] defaultButtons = alert.getButtonTypes().toArray(new ButtonType[0]);
			alert.setDialogPane(new DialogPane() {
				@Override
				protected Node createDetailsButton() {
					CheckBox detailsCheckBox = new CheckBox();
					detailsCheckBox.setText(detailsText);
					detailsCheckBox.setOnAction(e -> selectedAction.accept(detailsCheckBox.isSelected()));
					return detailsCheckBox;
				}
			});
			// The details control is only created when expandable content is non-null. The empty
			// Group adds nothing visible.
			alert.getDialogPane().setExpandableContent(new Group());
			alert.getDialogPane().setExpanded(true);
			alert.getButtonTypes().setAll(defaultButtons);
			// The new pane has no type graphic, so the one captured above is carried over.
			alert.getDialogPane().setGraphic(graphic);
		}

		if (title != null)
			alert.setTitle(title);

		if (headerText != null)
			alert.setHeaderText(headerText);

		if (contentText != null)
			alert.setContentText(contentText);

		if (buttons != null)
			alert.getButtonTypes().setAll(buttons);

		// A given icon replaces the type graphic, including the one restored above.
		if (icon != null)
			alert.setGraphic(new ImageView(icon));
		
		if (css != null) {
			// The id lets the supplied stylesheet target this pane as #custom-dialog.
			alert.getDialogPane().setId("custom-dialog");
			alert.getDialogPane().getStylesheets().add(css.toExternalForm());
		}

		// initOwner and initStyle only take effect before the dialog is first shown.
		if (owner != null)
			alert.initOwner(owner);
		else
			alert.initStyle(StageStyle.UTILITY);

		return alert;
	}

	/**
	 * Toda ejecución del método runnable se hace a través del thread de la interfaz de usuario,
	 * esperando a que termine la ejecución.
	 * 
	 * @param runnable	Tarea a ser ejecutada por FX
	 */
	public static void runAndWait(Runnable runnable) {
		// On the FX thread the task runs directly. Queuing it and waiting would block the same
		// thread the task needs.
		if (Platform.isFxApplicationThread()) {
			runnable.run();
		} else {
			final CountDownLatch doneLatch = new CountDownLatch(1);
			Platform.runLater(() -> {
				try {
					runnable.run();
				} finally {
					doneLatch.countDown();
				}
			});
			try {
				// An interrupt ends the wait early, and the task may still be pending or running.
				doneLatch.await();
			} catch (InterruptedException e) {
			}
		}
	}
	
	/**
	 * Cambia un texto en una imagen con los parámetros de texto indicados
	 * 
	 * @param str		Texto por escribir en el bitmap
	 * @param style		Estilo de CSS del texto
	 * @param cajaWidth	Ancho de la caja por escribir en la imagen
	 * @param cajaHeight	Alto de la caja por escribir en la imagen
	 * @return	Devuelve una imagen con el texto en su interior
	 */
	public static Image textToImage(String str, String style, int cajaWidth, int cajaHeight) {
		Label labText = new Label(str);		
		// Equal min, max and pref sizes fix the label to the box, so wrapping happens within
		// cajaWidth.
		labText.setMinSize(cajaWidth, cajaHeight);
		labText.setMaxSize(cajaWidth, cajaHeight);
		labText.setPrefSize(cajaWidth, cajaHeight);
		labText.setStyle(style);		
		labText.setWrapText(true);			
		Group tmpLabGroup = new Group(labText);
		// The label needs a scene for its CSS style to be applied before the snapshot.
		Scene tmpLabText = new Scene(tmpLabGroup);	
		return tmpLabText.snapshot(null);
	}
	
	/**
	 * Obtiene el bounding box de texto con una determinada fuente (ancho y alto mínimo)
	 * 
	 * @param text		Texto por analizar
	 * @param font		Fuente de la letra
	 * @return	Devuelve el rectángulo que ocupa el texto dibujado
	 */
	public static Rectangle getBoundingBox(String text, Font font) {
		FontMetricss fontMetricss = new FontMetricss(font);
		Canvas canvas = new Canvas(fontMetricss.computeStringWidth(text), fontMetricss.ascent + fontMetricss.descent);
		
		Color bgColor = Color.DIMGRAY;
		GraphicsContext gc = canvas.getGraphicsContext2D();
		gc.setFont(font);
    	gc.setFill(bgColor);
		gc.setTextBaseline(VPos.TOP);
		// The TOP baseline puts the text's top at y = 0, inside the canvas sized from the font's
		// ascent and descent.
		gc.fillText(text, 0, 0);
	
	    //Pasar el canvas como imagen
	    WritableImage snapshotImage = canvas.snapshot(null, null);
	    PixelReader pixelReader = snapshotImage.getPixelReader();
		
		int y, x;
		int height = (int)canvas.getHeight();
		int width = (int)canvas.getWidth();
		boolean finded = false;
		for (y = 0; (y < height) && (!finded); y++)
			for (x = 0; (x < width) && (!finded); x++) {
				Color pixelColor = pixelReader.getColor(x,  y);
				// Only pixels exactly equal to the fill colour count. Antialiased edge pixels
				// differ and are skipped.
				finded = pixelColor.equals(bgColor);
			}
		// After the loops, y is one past the first inked row. Subtracting 2 leaves one pixel of
		// margin above it.
		y -= 2;
		
		finded = false;
		for (x = width - 1; (x > 0) && (!finded); x--)
			for (y = 0; (y < height) && !finded; y++) {
				Color pixelColor = pixelReader.getColor(x, y);
				finded = pixelColor.equals(bgColor);
			}
		// After the loops, x is one left of the rightmost inked column. Adding 3 gives its width
		// plus one pixel of margin.
		x += 3;
		Rectangle rect = new Rectangle(0, y, x, height - y);
		System.out.println("The width of the string bounding box is " + x);
		System.out.println("The height of the string bounding box is " + (height - y));
	
		return rect;
	}
	
	/**
	 * Escribe a fichero una imagen
	 * 
	 * @param image		Imagen por guardar
	 * @param file		Fichero a salvar la imagen
	 * @return	Devuelve true si la imagen se ha escrito
	 */
	public static boolean saveImageToFile(Image image, File file) throws IOException, IllegalArgumentException {		
		if ((image == null) || (file == null))
			throw new IllegalArgumentException(((image == null)? "La imagen" : "El fichero")  + " no puede ser NULL");
		int width = (int) (Math.round(image.getWidth())); 
		int height = (int) (Math.round(image.getHeight())); 
		
		 //Create a BufferedImage object to hold the image
		 BufferedImage bufferedImage = SwingFXUtils.fromFXImage(image, null);
		 
		 // The format is chosen only by a case-insensitive .png extension; every other name is
		 // written as JPEG.
		 boolean isPng = file.getName().matches("(?i).*\\.png");
		 // JPEG gets an RGB image with no alpha. Transparent areas of the source end up black,
		 // since a new TYPE_INT_RGB buffer starts black.
		 BufferedImage biDst = new BufferedImage(width, height, (isPng) ? BufferedImage.TYPE_4BYTE_ABGR : BufferedImage.TYPE_INT_RGB);
		 Graphics2D g2d = biDst.createGraphics();
		 g2d.drawImage(bufferedImage, 0, 0, null);
		 ImageIO.write(biDst, (isPng)? "png" : "jpg", file);
		 g2d.dispose();
		 
		 return true;
	}		
		
	/**
	 * Adapta el nodo recibido para su uso sobre un ScrollPane
	 * 
	 * @param node	Nodo de una aplicación FX
	 * @return	Devuelve un panel scroll para el desplazamiento del texto
	 */
	public static ScrollPane makeScrollable(Node node) {
		ScrollPane panel = new ScrollPane();
		panel.setContent(node);
		return panel;
	}
	
	/**
	 * Permite que en un spinner campo de texto sea editable y esté conectado con el 
	 * proveedor de datos de modo automático (no hace falta llamar a commitValue())
	 * 
	 * @param spinner	Spinner de actuación
	 * @param valueFactory	Factoría de valores para el Spinner
	 */
	public static <T>void setEditableValues(Spinner<T> spinner, SpinnerValueFactory<T> valueFactory) {
		spinner.setValueFactory(valueFactory);
	    
		spinner.setEditable(true);
		// The formatter parses typed text with the factory's converter and starts from its current
		// value.
		TextFormatter<T> formatter = new TextFormatter<>(valueFactory.getConverter(), valueFactory.getValue());
	    spinner.getEditor().setTextFormatter(formatter);
	    // The bidirectional binding pushes each committed editor value into the factory, and
	    // factory changes back to the editor.
	    valueFactory.valueProperty().bindBidirectional(formatter.valueProperty());
	}
	
	/**
	 * Limita el número de caracteres en un campo de texto. Si el tamaño supera el máximo,
	 * el fragmento sobrante se descarta
	 * 
	 * @param tf	Campo de texto por limitar
	 * @param maxLength	Número máximo de caracteres
	 */
	public static void addTextLimiter(final TextField tf, final int maxLength) {
	    tf.textProperty().addListener(new ChangeListener<String>() {
	        @Override
	        public void changed(final ObservableValue<? extends String> ov, final String oldValue, final String newValue) {
	            // maxLength must not be negative, or substring throws.
	            if (tf.getText().length() > maxLength) {
	                String s = tf.getText().substring(0, maxLength);
	                // setText fires this listener again. The new text is within the limit, so it
	                // stops after one more call.
	                tf.setText(s);
	            }
	        }
	    });
	}
}
