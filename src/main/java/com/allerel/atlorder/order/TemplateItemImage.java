/*
 * Shows one image slot of an order template and lets the user fill it by double-click file dialog
 * or by dropping a file, then pan, zoom and rotate it. A file is loaded as a preview no larger
 * than PREVIEW_WIDTH by PREVIEW_HEIGHT, and m_crop, the ImageView viewport, is kept in preview
 * pixels. m_previewScaling converts between the preview and the file's own size, so getImageCrop
 * and setImageCrop use file pixels. Rotation swaps the fit box and offsets the view so it keeps
 * filling the same slot, and each rotation resets the crop. Mouse drag and wheel handlers move or
 * resize m_crop inside the image, unless a handler registered on the base class consumes the event
 * first.
 */
package com.allerel.atlorder.order;

import com.allerel.utils.imaging.ImageMetadata;
import com.allerel.utils.jfx.FXUtils;
import com.allerel.utils.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.geometry.Rectangle2D;
import javafx.scene.Cursor;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.stage.FileChooser;

public class TemplateItemImage extends TemplateItemNode {
    private static final String INFO_TEXT = "Doble clic para añadir imagen";
    private static final String INFO_TEXT_SHORT = "imagen";
    /**
     * Upper bound for the preview size; the requested-size Image constructor keeps the ratio, so a
     * 4000x3000 photo loads as 2000x1500.
     */
    private static final double PREVIEW_WIDTH = 2000.0;
    private static final double PREVIEW_HEIGHT = 2000.0;
    private static final String[] VALID_EXTENSIONS = { "png","jpg","jpeg" };

    /**
     * The slot's fit box in unrotated orientation; loadImage restores the view's fit from these
     * because rotation may have swapped the view's own fit width and height.
     */
    private double m_width, m_height;

    private Rectangle m_background;
    private Text m_infoText;
    private File m_imageFile;
    private ImageView m_imageView;
    private Image m_image;
    /**
     * Visible part of the preview image in preview pixels, used as the ImageView viewport; stays
     * null until an image has been loaded.
     */
    private Rectangle2D m_crop;
    private double m_rotation = 0;

    /**
     * Preview width divided by the file's real width, e.g. 0.5 for a 4000 pixel wide file loaded
     * at 2000.
     */
    private double m_previewScaling = 1.0;
    private File m_lastUserFolder;
    private ContextMenu m_menu;

    private String m_lastLoadError;

    private double m_mouseOldX, m_mouseOldY;
    /**
     * Time the file dialog returned, so the click that closes it is not read as a new double
     * click.
     */
    private long m_openDialogClosingTime = 0;
    private final static long DOUBLE_CLICK_INTERVAL = 500; //ms

    private ImageChangedListener m_imageChangedListener;
    private ImageRotatedListener m_imageRotatedListener;
    private ImageErrorListener m_imageErrorListener;

    /**
     * The bounding outline is created but not added to this group's children; it starts hidden and
     * is shown on hover or selection.
     */
    public TemplateItemImage(double width, double height) {
        super();
        m_width = width;
        m_height = height;
        setBoundingNode(createBoundingNode(width, height));
        showBoundingNode(false);

        m_background = new Rectangle(width, height, new Color(1, 1, 1,0));
        // Slots under 50 pixels on either side get the one-word hint so it fits.
        m_infoText = new Text(width < 50 || height < 50 ? INFO_TEXT_SHORT : INFO_TEXT);
        scaleAndCenterInfoText(1);

        m_imageView = new ImageView();
        m_imageView.setFitHeight(height);
        m_imageView.setFitWidth(width);
        m_imageView.setPreserveRatio(true);

        // Children order puts the image above the hint text, and the transparent background gives
        // the empty slot an area that receives mouse and drop events.
        getChildren().addAll(m_background,m_infoText,m_imageView);

        m_menu = createContextMenu(this);

        handleMouse(this);
        handleDragAndRotation(this);
        handleDrop(this);
    }

    /**
     * Four lines tracing the slot's outline from (0,0) to (width,height).
     */
    private Group createBoundingNode(double width, double height) {
        Line line1 = new Line(0, 0, width, 0);
        Line line2 = new Line(0, height, width, height);
        Line line3 = new Line(0, 0, 0, height);
        Line line4 = new Line(width, 0, width, height);
        Group boundingNode = new Group();
        boundingNode.getChildren().addAll(line1, line2, line3, line4);
        return boundingNode;
    }

    /**
     * Casts each child to Line, so the bounding group must hold only lines; endpoints are
     * multiplied because this class resizes geometry instead of using scale properties.
     */
    private void scaleBoundingNode(double scaling) {
        for (Node child : ((Group) getBoundingNode()).getChildren()) {
            Line line = (Line)child;
            line.setStartX(line.getStartX() * scaling);
            line.setStartY(line.getStartY() * scaling);
            line.setEndX(line.getEndX() * scaling);
            line.setEndY(line.getEndY() * scaling);
        }
    }


    /**
     * Resizes the geometry itself instead of using scale properties as the base class does. The
     * viewport stays in preview pixels; the fit box and its rotation offset change. The text step must come after
     * the background resize because it centers on the background size.
     */
    @Override
    public void scale(double scaling) {
        // Control image
        m_width *= scaling;
        m_height *= scaling;

        // Background
        m_background.setWidth(m_background.getWidth() * scaling);
        m_background.setHeight(m_background.getHeight() * scaling);

        // Image
        m_imageView.setFitWidth(m_imageView.getFitWidth() * scaling);
        m_imageView.setFitHeight(m_imageView.getFitHeight() * scaling);
        // The translation is the rotation offset set by setImageRotation, which depends on the fit
        // size, so it scales along with it.
        m_imageView.setTranslateX(m_imageView.getTranslateX() * scaling);
        m_imageView.setTranslateY(m_imageView.getTranslateY() * scaling);

        // Bounding node
        scaleBoundingNode(scaling);

        // The text
        scaleAndCenterInfoText(scaling);
    }


    /**
     * Reads the background size, so it must run after the background has its final size.
     */
    private void scaleAndCenterInfoText(double scaling) {
        // Scale text
        FXUtils.scaleFont(m_infoText, scaling);

        double backgroundWidth = m_background.getWidth();
        double backgroundHeight = m_background.getHeight();

        // Text centered
        m_infoText.setWrappingWidth(backgroundWidth * 0.75);
        m_infoText.setTextAlignment(TextAlignment.CENTER);

        double textWidth = m_infoText.getBoundsInLocal().getWidth();
        double textHeight = m_infoText.getBoundsInLocal().getHeight();

        // With a 200x100 background and text measuring 150x20, the text is moved to (25,40),
        // centered in the slot.
        m_infoText.setTranslateX((backgroundWidth-textWidth)/2);
        m_infoText.setTranslateY((backgroundHeight-textHeight) / 2);

    }


    private void handleMouse(Node node) {

        // Mouse enter/leave
        node.setOnMouseEntered(event -> {
            // A selected node already shows its outline in the selected color, so hover leaves it
            // alone.
            if (!isSelected()) showBoundingNode(true);
            if (m_image != null) m_imageView.requestFocus();
        });

        node.setOnMouseExited(event -> {
            if (!isSelected()) showBoundingNode(false);
        });

        // Mouse clicked
        node.setOnMouseClicked(event -> {
            // Ignore double clicks right after the choose file dialog was closed
            if (event.getButton() == MouseButton.PRIMARY && event.getClickCount() == 2
                    && System.currentTimeMillis() - m_openDialogClosingTime > DOUBLE_CLICK_INTERVAL) {
                // If the dialog closed at time t, a double click at t+300 ms is ignored and one at
                // t+600 ms opens the dialog again.
                loadImage();
                event.consume();
            }
            // The context menu only applies to a loaded image, so it is not shown on an empty
            // slot.
            if (event.getButton() == MouseButton.SECONDARY) {
                if (m_image != null) m_menu.show(node, event.getScreenX(), event.getScreenY());
            }
        });
    }

    private void handleDragAndRotation(Node node) {

        // Rotation detection
        node.setOnMousePressed(event -> {
            // The pressed position is the starting point for the first drag delta.
            if (m_menu.isShowing()) m_menu.hide();
            m_mouseOldX = event.getScreenX();
            m_mouseOldY = event.getScreenY();
        });

        node.setOnMouseDragged(event -> {

            // Custom handlers
            for (EventHandler<? super MouseEvent> handler : getMouseDraggedHandlers()) {
                // Registered drag handlers run first in the order they were added; the first to
                // consume the event stops both the rest and the panning below.
                handler.handle(event);
                if (event.isConsumed()) return;
            }

            double mouseX = event.getScreenX();
            double mouseY = event.getScreenY();

            if (event.isPrimaryButtonDown() && m_crop != null && m_image != null) {

                // Module of the vector related with mouse movement...
                double r = m_crop.getWidth() / m_background.getWidth();
                // r converts screen pixels to preview pixels: crop width 1000 over background 200
                // gives 5, so a 10 pixel mouse move shifts the viewport by 50; at 90 or 270
                // degrees the crop's width spans the slot's height.
                if ((m_rotation % 180) != 0) r = m_crop.getWidth()/m_background.getHeight();

                // Vector related with mouse moving
                double dx = (mouseX - m_mouseOldX)*r; // ...dx and dy are changes for x and y
                double dy = (mouseY - m_mouseOldY)*r;

                // ...Its module keeps the same...i.e. the modulus for Xo and Xd vectors are the same...
                // ...but its angle depends on image rotation
                double a = Math.toRadians(m_rotation);
                // Rotates the mouse vector by the view's rotation so the move is expressed in the
                // unrotated image's axes.
                double xo = (dx*Math.cos(a)+dy*Math.sin(a));
                double yo = (dy*Math.cos(a)-dx*Math.sin(a));

                // New viewport position
                double xr = (m_crop.getMinX() - xo);
                // Subtracting makes the image follow the mouse: dragging right moves the viewport
                // left.
                double yr = (m_crop.getMinY() - yo);

                // ...Keep within bounds
                xr = Math.max(0, xr);
                yr = Math.max(0, yr);

                // Clamps the origin to 0..(image size - crop size) so the viewport never leaves
                // the preview image.
                double mvx = m_image.getWidth() - m_crop.getWidth();
                double mvy = m_image.getHeight() - m_crop.getHeight();
                xr = Math.min(mvx, xr);
                yr = Math.min(mvy, yr);

                // Crop!
                m_crop = new Rectangle2D(xr, yr, m_crop.getWidth(), m_crop.getHeight());
                m_imageView.setViewport(m_crop);
            }

            // The last position is updated on every drag, also with other buttons, so a later pan
            // does not jump.
            m_mouseOldX = mouseX;
            m_mouseOldY = mouseY;
        });


        // Mouse wheel crop
        node.setOnScroll(event -> {
            // Scroll handlers run only when there is an image to zoom; the first to consume the
            // event cancels the zoom.
            if (m_menu.isShowing()) m_menu.hide();

            if (m_crop != null && m_image != null) {
                // Custom handlers
                for (EventHandler<? super ScrollEvent> handler : getScrollHandlers()) {
                    handler.handle(event);
                    if (event.isConsumed()) return;
                }

                // Each wheel step changes the crop by 1/20 of its size, or 1/100 with Shift for
                // finer control.
                double nSteps = event.isShiftDown() ? 100 : 20;
                // Only the sign of the delta is used, so wheel speed does not matter; a positive
                // delta shrinks the crop, which zooms in.
                double dw = Math.signum(event.getDeltaY()) * (m_crop.getWidth() / nSteps);
                double dh = Math.signum(event.getDeltaY()) * (m_crop.getHeight() / nSteps);

                // Calculate new size
                double rv = m_imageView.getFitWidth();
                double rh = m_imageView.getFitHeight();
                // With a 1000x500 crop and a positive delta, the new size is 950x475.
                double w = m_crop.getWidth() - dw;
                double h = m_crop.getHeight() - dh;

                // Not bigger than the image
                double mw = m_image.getHeight() * rv / rh;
                // mw is the crop width whose matching height, at the fit box ratio, equals the
                // image height, and mh the height whose matching width equals the image width; the
                // crop keeps that ratio while capped.
                double mh = m_image.getWidth() * rh / rv;
                if (w > mw) {
                    w = mw;
                    h = mw * rh / rv;
                }
                if (h > mh) {
                    h = mh;
                    w = mh * rv / rh;
                }

                // Zoom...
                double cx = m_crop.getMinX() + (m_crop.getWidth() / 2) - w / 2;
                // The new origin keeps the crop's center in place, so zoom centers on the current
                // view.
                double cy = m_crop.getMinY() + (m_crop.getHeight() / 2) - h / 2;
                // ...Keep within bounds
                cx = Math.max(0, cx);
                cy = Math.max(0, cy);
                double mvx = m_image.getWidth() - w;
                double mvy = m_image.getHeight() - h;
                // After the size cap, image size minus crop size is not negative, so this clamp
                // keeps the crop inside the image.
                cx = Math.min(mvx, cx);
                cy = Math.min(mvy, cy);

                m_crop = new Rectangle2D(cx, cy, w, h);
                m_imageView.setViewport(m_crop);
            }
        });
    }

    private void handleDrop(Node node) {
        // Dropping a valid image file
        node.setOnDragOver(event -> {
            Dragboard db = event.getDragboard();
            List<File> dbFiles = db.getFiles();
            // Drops are offered only for exactly one file with a png, jpg or jpeg extension,
            // compared without case.
            if (dbFiles != null && dbFiles.size() == 1) {
                String extension = FileUtils.getExtension(dbFiles.get(0).getName());
                for (String validExt : VALID_EXTENSIONS) {
                    if (extension.equalsIgnoreCase(validExt)) {
                        event.acceptTransferModes(TransferMode.COPY);
                        break;
                    }
                }
            }
            // Consumed even when refused, so no other node is offered the drag.
            event.consume();
        });

        node.setOnDragDropped(event -> {
            Dragboard db = event.getDragboard();
            boolean ok = false;
            // Reports completion from the load result; unlike the dialog path, a failed drop does
            // not call the error listener.
            if (db.hasFiles()) ok = loadImage(db.getFiles().get(0));
            event.setDropCompleted(ok);
            event.consume();
        });
    }

    private ContextMenu createContextMenu(Node node) {
        MenuItem mRotateLeft = new MenuItem("Rotar a la izquierda");
        // Rotations are relative to the current angle; setImageRotation reduces the sum modulo
        // 360.
        mRotateLeft.setOnAction(e -> setImageRotation(m_rotation - 90));

        MenuItem mRotateRight = new MenuItem("Rotar a la derecha");
        mRotateRight.setOnAction(e -> setImageRotation(m_rotation + 90));

        MenuItem mRotate180 = new MenuItem("Rotar 180º");
        mRotate180.setOnAction(e -> setImageRotation(m_rotation + 180));

        MenuItem mRemoveImage = new MenuItem("Quitar imagen");
        mRemoveImage.setOnAction(e -> {
                // Rotation is reset before the image is cleared, so the fit box returns to its
                // unrotated size.
                setImageRotation(0);
                m_imageView.setImage(null);
                m_image = null;
                m_imageFile = null;
                m_previewScaling = 1.0;
                m_infoText.setVisible(true);
        });

        ContextMenu menu = new ContextMenu(mRotateLeft, mRotateRight, mRotate180, new SeparatorMenuItem(), mRemoveImage);
        menu.setAutoHide(true);
        return menu;
    }

    /**
     * Bounds in the parent include the rotation and its translation offset.
     */
    public Bounds getLimitBounds() {
        return m_imageView.getBoundsInParent();
    }

    /**
     * Returns true when the dialog is cancelled; false only when a chosen file fails to load,
     * after the error listener is called.
     */
    private boolean loadImage() {
        FileChooser fileChooser = new FileChooser();

        fileChooser.setTitle("Elige una imagen");

        List<String> exts = new ArrayList<>();
        for (String ext : VALID_EXTENSIONS) {
            exts.add("*."+ext);
            // Each extension is listed in both cases, e.g. "*.png" and "*.PNG".
            exts.add("*."+ext.toUpperCase());
        }
        fileChooser.getExtensionFilters().addAll(
            new FileChooser.ExtensionFilter("Imágenes", exts)
        );

        // The remembered folder is used only if it is still a directory.
        if (m_lastUserFolder != null && m_lastUserFolder.isDirectory())
            fileChooser.setInitialDirectory(m_lastUserFolder);

        Scene scene = m_imageView.getScene();
        // With no scene the dialog opens without an owner window.
        File imageFile = fileChooser.showOpenDialog(scene != null ? scene.getWindow() : null);

        // Recorded whether or not a file was chosen, for the double-click filter.
        m_openDialogClosingTime = System.currentTimeMillis();
        if (imageFile != null) {
            m_lastUserFolder = imageFile.getParentFile();
            // The folder is remembered even if loading then fails.
            if (!loadImage(imageFile)) {
                emitImageError();
                return false;
            }
        }
        return true;
    }

    /**
     * Returns false on failure with the reason in getLastLoadError; changeEvent controls only the
     * image-changed listener, as setImageRotation always calls the rotated listener.
     */
    public boolean loadImage(File imageFile, boolean changeEvent) {
        m_lastLoadError = null;
        Scene scene = m_imageView.getScene();
        try {
            if (scene != null) scene.setCursor(Cursor.WAIT);
            // This constructor loads synchronously, so the size checks below see the finished
            // image.
            Image image = new Image(imageFile.toURI().toURL().toExternalForm(),PREVIEW_WIDTH,PREVIEW_HEIGHT,true,true);
            // A zero width or height from the loaded Image is treated as a failed load.
            if (image.getWidth() == 0 || image.getHeight() == 0) {
                m_lastLoadError = "No se puede cargar la imagen.\nPor favor, compruebe la ruta : "+imageFile.getAbsolutePath();
                if (scene != null) scene.setCursor(null);
                return false;
            }
            m_image = image;
            m_imageView.setImage(m_image);
            ImageMetadata metadata = ImageMetadata.getInstance(imageFile);
            int imageWidth = metadata.getWidth();
            // Restores the unrotated fit box before the rotation from the file's metadata is
            // applied.
            m_imageView.setFitWidth(m_width);
            m_imageView.setFitHeight(m_height);
            // Zeroed first so setImageRotation counts quarter turns from an unrotated view when
            // deciding whether to swap the fit box.
            m_rotation = 0;
            setImageRotation(metadata.getRotationDegreesCW());
            m_previewScaling = 1.0;
            // If the metadata gives no width the scaling stays 1.0 and a message is set, but the
            // load still returns true.
            if (imageWidth != 0) m_previewScaling = m_image.getWidth() / imageWidth;
            else m_lastLoadError = "No se puede obtener el tamaño de la imagen: " + imageFile.getAbsolutePath();
            m_imageFile = imageFile;
            if(changeEvent) emitImageChanged(m_imageFile);
            m_infoText.setVisible(false);
        }
        catch (Throwable e) {
            // Any failure, including errors thrown by the metadata read, is reported as false with
            // the text kept in m_lastLoadError.
            e.printStackTrace();
            m_lastLoadError = e.toString();
            return false;
        }
        finally {
            // Runs on every exit, so the cursor is left at the default even after the early
            // return.
            if (scene != null) scene.setCursor(Cursor.DEFAULT);
        }
        return true;
    }

    /**
     * Loads and notifies the image-changed listener.
     */
    public boolean loadImage(File imageFile) {
        return loadImage(imageFile, true);
    }

    /**
     * Needs m_image set; the crop is computed from the whole preview image and the current fit
     * box.
     */
    private void setDefaultCrop() {
        m_crop = FXUtils.fitRectangle(
                new Rectangle2D(0,0, m_image.getWidth(), m_image.getHeight()),
                new Rectangle2D(0,0, m_imageView.getFitWidth(), m_imageView.getFitHeight())
        );
        m_imageView.setViewport(m_crop);
    }


    public double getImageRotation() { return m_rotation; }

    public void setImageRotation(double rotation) {
        // Java's remainder keeps the sign: 450 becomes 90, -90 stays -90.
        rotation = rotation % 360;

        m_imageView.setRotate(rotation);
        double fh = m_imageView.getFitWidth();
        double fv = m_imageView.getFitHeight();
        // Counts quarter turns between the old and new angle; m_rotation must still hold the old
        // angle here.
        int nTurns = (int) Math.round(Math.abs(m_rotation - rotation)) / 90;

        // An odd count swaps fit width and height: a 300x200 box becomes 200x300 when rotating 0
        // to 90, so it covers 300x200 on screen.
        if (nTurns % 2 != 0) {
            fh = m_imageView.getFitHeight();
            fv = m_imageView.getFitWidth();
        }
        m_imageView.setFitWidth(fh);
        m_imageView.setFitHeight(fv);

        if (rotation % 180 == 0) {
            m_imageView.setTranslateX(0);
            m_imageView.setTranslateY(0);
        }
        else {
            // Rotation turns the view about its center; for a 200 wide, 300 tall view dt is 50,
            // and moving by (+50,-50) puts the rotated 300x200 box back at the origin.
            double dt = (fv-fh)/2;
            m_imageView.setTranslateX(dt);
            m_imageView.setTranslateY(-dt);
        }
        m_rotation = rotation;

        // Each rotation replaces the crop with the default one, dropping any pan or zoom.
        if (m_image != null && m_image.getWidth() != 0) setDefaultCrop();

        emitImageRotated();
    }

    /**
     * Converts to file pixels: with scaling 0.5 a preview origin of 100 becomes 200; requires an
     * image to have been loaded, since m_crop is null before.
     */
    public Rectangle2D getImageCrop() {
        return new Rectangle2D(
                m_crop.getMinX() / m_previewScaling,
                m_crop.getMinY() / m_previewScaling,
                m_crop.getWidth() / m_previewScaling,
                m_crop.getHeight() / m_previewScaling
        );
    }

    /**
     * Converts file pixels to preview pixels, so call it after loadImage has set m_previewScaling.
     */
    public void setImageCrop(Rectangle2D crop) {
        // A crop with zero width or height is ignored and the current viewport kept.
        if (crop.getWidth() != 0 && crop.getHeight() != 0) {
            m_crop = new Rectangle2D(
                    crop.getMinX() * m_previewScaling,
                    crop.getMinY() * m_previewScaling,
                    crop.getWidth() * m_previewScaling,
                    crop.getHeight() * m_previewScaling
            );
            m_imageView.setViewport(m_crop);
        }
    }

    public File getImageFile() { return m_imageFile; }

    public File getLastUserFolder() { return m_lastUserFolder; }

    public void setLastUserFolder(File userFolder) { m_lastUserFolder = userFolder; }

    public String getLastLoadError() { return m_lastLoadError; }

    public interface ImageChangedListener {
        void onImageChanged(File imageFile);
    }

    /**
     * One listener per event; setting another replaces it and null removes it.
     */
    public void setOnImageChanged(ImageChangedListener listener) { m_imageChangedListener = listener; }

    private void emitImageChanged(File imageFile) {
        if (m_imageChangedListener != null) m_imageChangedListener.onImageChanged(imageFile);
    }


    public interface ImageRotatedListener {
        void onImageRotated();
    }

    public void  setOnImageRotated(ImageRotatedListener listener) { m_imageRotatedListener = listener; }

    private void emitImageRotated() {
        if (m_imageRotatedListener != null) m_imageRotatedListener.onImageRotated();
    }


    public interface ImageErrorListener {
        void onImageError();
    }

    public void setOnImageError(ImageErrorListener listener) { m_imageErrorListener = listener; }

    private void emitImageError() {
        if (m_imageErrorListener != null) m_imageErrorListener.onImageError();
    }
}
