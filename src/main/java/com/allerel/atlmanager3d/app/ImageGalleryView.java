/*
 * Shows a window of image thumbnails built from a list of file paths, laid out in a tile grid
 * inside a vertical scroll area, under a header warning that thumbnail colours ignore colour
 * profiles. The caller sets the file list and thumbnail width before calling open, because
 * createPane reads them when open builds the window. open creates and configures the Stage through
 * FXUtils.runAndWait, sizes it to the central 80% of the primary screen, makes it modal to the
 * given owner and queues show on the FX thread. imageClicked opens a separate full-height view of
 * one file in its own window sized like the gallery.
 */
package com.allerel.atlmanager3d.app;

import com.allerel.utils.jfx.FXUtils;
import com.allerel.utils.utils.XMLDocument;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import javafx.application.Platform;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.TilePane;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.Window;

public class ImageGalleryView extends View {

    /**
     * Thumbnail width in pixels, used both as the decode width and as the view's fit width.
     */
    static final double DEFAULT_THUMB_WIDTH = 300.;

    private Stage m_stage = null;

    /**
     * When this is null, the gallery shows only the header and an empty grid.
     */
    private ArrayList<String> m_imageFiles = null;
    private double m_thumbWidth = DEFAULT_THUMB_WIDTH;

    public ImageGalleryView(XMLDocument xmlDocument) { super(xmlDocument); }

    @Override
    public String getCssName() { return "ImageGalleryView"; }

    @Override
    public void onLoad() {

    }

    @Override
    public Pane createPane() {

        Label header = new Label("ATENCIÓN: estas miniaturas sirven sólo de referencia y no contienen información sobre el perfil de tus imágenes,\n" +
                                 "por lo que no debes preocuparte si el color que ves no se corresponde con el color real de tus imágenes.");
        header.setId("gallery-info");

        ScrollPane scrollPane = new ScrollPane();
        scrollPane.setId("gallery-root-scroll");
        scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        // With no horizontal bar and fit-to-width, the tile pane wraps its thumbnails to the
        // viewport width and scrolls only vertically.
        scrollPane.setFitToWidth(true);


        TilePane tilePane = new TilePane();
        tilePane.setId("gallery-tile-pane");

        scrollPane.setContent(tilePane);

        if (m_imageFiles != null) {

            for (String pathName : m_imageFiles) {

                File imageFile = new File(pathName);
                // Paths that do not exist are skipped silently. A file that fails to open or
                // decode prints its stack trace and is skipped, and the rest still load.
                if (imageFile.exists()) {

                    try (InputStream is = new FileInputStream(imageFile)) {

                        ImageView imageView = new ImageView();
                        imageView.setFitWidth(m_thumbWidth);
                        // The image is decoded already scaled to the thumbnail width, with height
                        // 0 and preserveRatio true so the height follows the aspect ratio. For
                        // example, a 1200x800 file becomes 300x200 at the default width.
                        imageView.setImage(new Image(is, m_thumbWidth, 0., true, true));

                        BorderPane pane = new BorderPane();
                        pane.getStyleClass().add("gallery-image-thumb");

                        pane.setCenter(imageView);

                        Tooltip.install(pane, new Tooltip(imageFile.getName()));

                        tilePane.getChildren().addAll(pane);
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

        }

        BorderPane borderPane = new BorderPane();

        borderPane.setTop(header);
        borderPane.setCenter(scrollPane);

        return borderPane;
    }

    public void setImageFiles(ArrayList<String> imageFiles) { m_imageFiles = imageFiles; }

    public void setThumbWidth(double thumbWidth) { m_thumbWidth = thumbWidth; }

    public void open(Window owner) {

        // The stage must exist before the later runAndWait blocks, which all dereference m_stage.
        // The pane and scene are then built on the calling thread.
        FXUtils.runAndWait(() -> m_stage = new Stage());

        Pane pane = createPane();
        Scene scene = new Scene(pane);

        // The stylesheet is looked up next to this class as "ImageGalleryView.css"; if it is
        // absent, the window just uses default styling.
        URL cssURL = this.getClass().getResource(getCssName() + ".css");
        if (cssURL != null)
            scene.getStylesheets().add(cssURL.toExternalForm());

        FXUtils.runAndWait(() -> m_stage.setScene(scene));

        Rectangle2D primScreenBounds = Screen.getPrimary().getVisualBounds();

        // For example, visual bounds of 1920x1040 at the origin give x=192, y=104, width 1536 and
        // height 832. JavaFX requires owner and modality to be set before the stage is first
        // shown, which is why this block runs ahead of show.
        FXUtils.runAndWait(() -> {
            m_stage.setX(primScreenBounds.getMinX() + primScreenBounds.getWidth() * 0.1);
            m_stage.setY(primScreenBounds.getMinY() + primScreenBounds.getHeight() * 0.1);
            m_stage.setWidth(primScreenBounds.getWidth() * 0.8);
            m_stage.setHeight(primScreenBounds.getHeight() * 0.8);

            m_stage.initOwner(owner);
            m_stage.initModality(Modality.WINDOW_MODAL);
            m_stage.setTitle("Vista previa de imágenes");
        });

        // show is queued rather than waited on, so open returns without blocking until the window
        // appears.
        Platform.runLater(() -> m_stage.show());
    }

    /**
     * Fits the full image to the gallery's current height minus 10 pixels with its aspect ratio
     * kept, on a black background. It opens in a new, non-modal stage given the gallery's size. A
     * missing file only prints its stack trace.
     */
    private void imageClicked(File imageFile) {

        try {
            BorderPane pane = new BorderPane();

            ImageView imageView = new ImageView();

            FileInputStream input = new FileInputStream(imageFile);
            Image image = new Image(input);
            imageView.setImage(image);
            imageView.setStyle("-fx-background-color: BLACK");
            imageView.setFitHeight(m_stage.getHeight() - 10);
            imageView.setPreserveRatio(true);
            imageView.setSmooth(true);
            imageView.setCache(true);

            pane.setCenter(imageView);
            pane.setStyle("-fx-background-color: BLACK");

            Stage stage = new Stage();
            stage.setWidth(m_stage.getWidth());
            stage.setHeight(m_stage.getHeight());
            stage.setTitle(imageFile.getName());
            Scene scene = new Scene(pane, Color.BLACK);
            stage.setScene(scene);
            stage.show();

        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }
}
