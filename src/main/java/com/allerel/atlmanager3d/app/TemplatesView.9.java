package com.allerel.atlmanager3d.app;

import com.allerel.atlmanager3d.manager.ATLmanager;
import com.allerel.atlmanager3d.utils.FontManager;
import com.allerel.atlorder.order.Template;
import com.allerel.atlorder.order.TemplateItem;
import com.allerel.atlorder.order.TemplateItemImage;
import com.allerel.atlorder.order.TemplateItemText;
import com.allerel.atlorder.swt.FontData;
import com.allerel.atlorder.swt.RGB;
import com.allerel.utils.jfx.FXUtils;
import com.allerel.utils.utils.FileUtils;
import com.allerel.ziputils.ZIPUtils;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Bounds;
import javafx.geometry.Rectangle2D;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.Button;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Text;
import javafx.scene.transform.Scale;

import javax.imageio.ImageIO;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;

public class TemplatesView extends View {
    private Template m_currentTemplate;
    private File m_currentTemplateFile;
    private Image m_mask;
    private ImageView m_maskView;

    /**
     * Template width in mm, used to turn dpi into the snapshot scale.
     */
    private double m_templateWidth = 0;
    /**
     * Target thumbnail height in pixels.
     */
    private int SHEETS_THUMB_DEFAULT_HEIGHT = 300;

    // Interfaz de usuario
    private Pane m_paneTemplateArea;
    private Rectangle m_rectWorkArea;
    private Group m_groupImages;
    private Group m_groupBounds;
    private Text m_textHintsInfo;
    private Text m_textDownloadInfo;
    private Button m_buttonSaveTemplate;
    private FontManager m_fontManager;
    private Button m_buttonRemoveSheets;

    private ArrayList<TemplateItem> m_items;
    private ArrayList<File> m_templatesList;
    private File m_workingFolder;
    private File m_unzipFolder;

    // Flag para la detección de cambios hechos en la plantilla actual
    private boolean m_unsavedChanges = false;
    /**
     * Both flags are cleared together after a full save.
     */
    private boolean m_unsavedTemplateChange = false;

    // Parámetros configurables de las plantillas
    private boolean m_savePreview = false;
    private boolean m_transparentBackground = true;
    private String m_fixedTemplates;

    // Listeners
    private CloseListener m_closeListener;
    private ShowListener m_showListener;

    // Último error en al guardar plantilla, diseño, etc.
    private String m_saveError = null;

    // Descompresión de plantillas ZIP
    private class ZippedTemplate {
        private String templateId;
        private File templateZip;

        public ZippedTemplate(String id, File file) {
            templateId = id;
            templateZip = file;
        }

        public String getTemplateId() {
            return templateId;
        }

        public File getTemplateZip() {
            return templateZip;
        }

        @Override
        public String toString() {
            return FileUtils.removeExtension(templateZip.getName()) + "[" + templateId + "]";
        }
    }

    /** -----------------------------------------------------------------------------------------
     * Guardado de cambios en la plantilla.<br>
     * @param bForPrint Si es <code>true</code> se guarda también la versión para impresión
     * de la plantilla
     * @return Si la operación ha sido correcta
     */
    private boolean saveTemplateFiles(boolean bForPrint) {
        if (m_workingFolder == null) {
            System.err.println("[TemplatesView.saveTemplateFiles()] No se ha definido dónde guardar la plantilla editada.");
            return false;
        }

        // Primero se genera el directorio de salida de la plantilla, si es necesario
        if (m_currentTemplateFile == null || !m_currentTemplateFile.exists()) {
            if (!m_workingFolder.isDirectory() && !m_workingFolder.mkdirs()) {
                System.err.println("[TemplatesView.saveTemplateFiles()] No se puede generar la carpeta de salida: " +
                        m_workingFolder.getAbsolutePath());
                return false;
            }
            m_currentTemplateFile = new File(m_workingFolder, getBaseName() + ".template");
        }

        // Se asegura de que la plantilla aparece en el listado de plantillas
        int i = m_templatesList.indexOf(m_currentTemplateFile);
        if (i < 0) {
            System.err.println("[TemplatesView.saveTemplateFiles()] Plantilla no encontrada en la lista de plantillas: " +
                    m_templatesList.toString());
            return false;
        }

        // Se eliminan todos los archivos asociados a la plantilla si estaba en un .ZIP
        String sFileName = FileUtils.removeExtension(m_currentTemplateFile.getName());
        if (isCurrentTemplateUnzziped()) {
            // Every file in the working folder whose name begins with the template's base name is
            // deleted, so images, thumbnails and layers are rewritten from scratch. This matches
            // by prefix, so any other file whose name starts with the same text is deleted too.
            File[] arFiles = m_workingFolder.listFiles(f -> f.isFile() && f.getName().startsWith(sFileName));
            for (File f : arFiles) {
                f.delete();
            }
        }

        // Se guarda la información de la plantilla y los objetos de imagen
        if (!saveTemplateAndItems(m_workingFolder, sFileName)) {
            System.err.println("ERROR: " + m_saveError);
            return false;
        }

        // Se guarda la imagen de la máscara de la plantilla, o se elimina si no se usa ninguna
        File fTemplateMask = new File(m_workingFolder, sFileName + ".png");
        String sTplMaskPath = m_currentTemplate.getMaskPath();
        // An empty mask path means the template has no mask, and any previous <name>.png is
        // removed. The mask path must not be null.
        if (sTplMaskPath.isEmpty()) {
            fTemplateMask.delete();
        } else {
            File fMaskSource = new File(sTplMaskPath);
            // Copying is skipped when the mask is already the target file, so a file is never
            // copied onto itself.
            if (!fMaskSource.getAbsolutePath().equals(fTemplateMask.getAbsolutePath()) &&
                    !FileUtils.copyFile(fMaskSource, fTemplateMask)) {
                System.err.println("[TemplatesView.saveTemplateFiles] No se puede copiar el fichero de la máscara de plantilla.");
                return false;
            }
        }

        // Se guarda la vista previa (instantánea de todo)
        if (m_savePreview) {
            File fPreview = new File(m_workingFolder, sFileName + "__PREVIEW.png");
            // The preview is rendered at 72 dpi.
            if (!saveTemplateSnapshot(fPreview, false, 72)) {
                return false;
            }
        }

        // Se guarda la miniatura de la vista de la plantilla (JPG)
        File fThumb = new File(m_workingFolder, sFileName + ".jpg");
        // This dpi makes the thumbnail 300 px tall for the mask's height in mm. For example, a 254
        // mm (10 inch) tall mask gives 30 dpi, and 10 in x 30 dpi = 300 px. A mask height of 0
        // gives an infinite dpi.
        if (!saveTemplateSnapshot(fThumb, false, SHEETS_THUMB_DEFAULT_HEIGHT / (m_currentTemplate.getMaskHeight() / 25.4))) {
            return false;
        }

        // Se genera una vista previa para los textos de la plantilla
        File fTemplateTexts = new File(m_workingFolder, sFileName + "__TEXTS-LAYER.png");
        boolean isGenerateTextPreview = false;
        for (TemplateItem ti : m_items) {
            // Type 1 is a text item. The text layer is only produced when at least one exists;
            // otherwise a stale layer file is deleted.
            if (ti.getType() == 1) {    // Item de texto
                isGenerateTextPreview = true;
                break;
            }
        }
        if (isGenerateTextPreview) {
            // The text layer and the print image are both rendered at 254 dpi.
            if (!saveTemplateSnapshot(fTemplateTexts, true, 254)) {
                return false;
            }
        } else if (fTemplateTexts.exists()) {
            FileUtils.deleteFile(fTemplateTexts);
        }

        // Se guarda la versión para imprimir de la plantilla
        if (bForPrint) {
            File fTemplatePrint = new File(m_workingFolder, sFileName + "__PRINT.png");
            if (!saveTemplateSnapshot(fTemplatePrint, false, 254)) {
                return false;
            }
        }

        // The list entry is replaced with the final path, and the change flags are cleared only
        // once every file has been written. Any earlier failure leaves both flags set.
        m_currentTemplateFile = new File(m_workingFolder, sFileName + ".template");
        m_templatesList.set(i, m_currentTemplateFile);
        m_unsavedChanges = false;
        m_unsavedTemplateChange = false;
        return true;
    }

    /** -----------------------------------------------------------------------------------------
     * Guardado de la información de la plantilla y de sus items.<br>
     * @param saveFolder Carpeta donde se va a guardar
     * @param fileName   Nombre del fichero de plantilla, sin extensión
     * @return Si se ha podido guardar correctamente
     */
    private boolean saveTemplateAndItems(File saveFolder, String fileName) {
        if (m_currentTemplate == null) {
            System.err.println("[TemplatesView.saveTemplateAndItems()] Plantilla actual desconocida");
            return false;
        }
        m_saveError = null;
        Vector<TemplateItem> textItems = new Vector<>();
        Vector<TemplateItem> imageItems = new Vector<>();

        // Actualización de la información de la plantilla con los datos de sus items
        for (TemplateItem item: m_items) {
            // The mm values are written to a clone, so the items in m_items keep their on-screen
            // values.
            TemplateItem clonedItem = item.clone();

            if (clonedItem.getType() == 1) {    // Item de texto
                TemplateItemText itemNode = clonedItem.getTextNode();

                // Coordenadas y tamaño usados en el programa (en mm)
                Bounds bounds = itemNode.getLimitBounds();
                // Position in mm is (minX / work width + translate) x mask width. The translate is
                // already a fraction of the work area. For example, minX 150 px, width 600 px,
                // translate 0.1 and a 480 mm mask give (0.25 + 0.1) x 480 = 168 mm.
                clonedItem.setX((float)(bounds.getMinX() / m_rectWorkArea.getWidth() + clonedItem.getNodeTranslateX()) * m_currentTemplate.getMaskWidth());
                clonedItem.setY((float)(bounds.getMinY() / m_rectWorkArea.getHeight() + clonedItem.getNodeTranslateY()) * m_currentTemplate.getMaskHeight());
                // Sizes scale the same way without the translate: 120 px of 600 px on a 480 mm
                // mask is 96 mm.
                clonedItem.setWidth((float)(bounds.getWidth()/ m_rectWorkArea.getWidth()* m_currentTemplate.getMaskWidth()));
                clonedItem.setHeight((float)(bounds.getHeight()/ m_rectWorkArea.getHeight()* m_currentTemplate.getMaskHeight()));
                clonedItem.setRotation((float)itemNode.getRotate());

                // Características de la fuente
                String sFontFamily = m_fontManager.getTemplateFontName(itemNode.getFont().getFamily());
                // The on-screen font scaling is removed so the stored size is independent of the
                // view zoom. The size is kept as a decimal string.
                String sFontSize = String.valueOf(itemNode.getFont().getSize() / getFontScaling());
                // Underline is not part of the JavaFX font style, so it is appended as an extra
                // word.
                String sFontStyle = itemNode.getFont().getStyle() + (itemNode.isUnderline() ? " " + "Underline" : "");
                clonedItem.setFontData(sFontFamily, sFontSize, sFontStyle);
                try {
                    // The FontData size is an integer, so "12.6" becomes 13. If parsing fails,
                    // only the text font is left unset and the rest of the item is still saved.
                    int iFontSize = (int)Math.round(Double.parseDouble(sFontSize));
                    int iStyle = Template.parseFontStyle(sFontStyle);
                    clonedItem.setTextFont(new FontData(sFontFamily, iFontSize, iStyle));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                clonedItem.setTextAlign(itemNode.getTextAlignment().ordinal());

                // Propiedades de texto curvado
                clonedItem.setCurvedText(itemNode.isCurved());
                if (itemNode.isCurved()) {
                    // The curve radius is scaled like widths, from work-area pixels to mask mm.
                    clonedItem.setCurvedRadius((itemNode.getRadius() / m_rectWorkArea.getWidth())* m_currentTemplate.getMaskWidth());
                    clonedItem.setCurvedClockwise(itemNode.isClockwise());
                }

                // Propiedades del color del texto en la plantilla
                Color cTextFill = (Color)itemNode.getFill();
                // JavaFX components run from 0 to 1 and are stored as 0 to 255. For example, 0.5
                // becomes 128. The fill must be a Color; any other Paint fails at the cast.
                int iRed = (int)Math.round(cTextFill.getRed()* 255);
                int iGreen = (int)Math.round(cTextFill.getGreen()* 255);
                int iBlue = (int)Math.round(cTextFill.getBlue()* 255);

                RGB rgb = new RGB(iRed, iGreen, iBlue);
                clonedItem.setTextColor(rgb);
                clonedItem.setFixedColor(itemNode.isFixedColor());

                // Texto introducido
                clonedItem.setText(itemNode.getText());
                textItems.add(clonedItem);

            } else if (clonedItem.getType() == 0) {    // Item de imagen
                TemplateItemImage itemNode = clonedItem.getImageNode();
                itemNode.setEffect(null);

                // Coordenadas y tamaño usados en el programa (en mm)
                Bounds bounds = itemNode.getLimitBounds();
                clonedItem.setX((float)(bounds.getMinX() / m_rectWorkArea.getWidth() + clonedItem.getNodeTranslateX()) * m_currentTemplate.getMaskWidth());
                clonedItem.setY((float)(bounds.getMinY() / m_rectWorkArea.getHeight() + clonedItem.getNodeTranslateY()) * m_currentTemplate.getMaskHeight());
                clonedItem.setWidth((float)(bounds.getWidth()/ m_rectWorkArea.getWidth()* m_currentTemplate.getMaskWidth()));
                clonedItem.setHeight((float)(bounds.getHeight()/ m_rectWorkArea.getHeight()* m_currentTemplate.getMaskHeight()));

                // Características de la imagen editada
                File imageFile = itemNode.getImageFile();
                // Image items without a file are still saved, with no crop and no image path.
                if (imageFile != null) {
                    Rectangle2D crop = itemNode.getImageCrop();
                    clonedItem.setItemRotationAndCrop(itemNode.getImageRotation(),
                            (int)Math.round(crop.getMinX()), (int)Math.round(crop.getMinY()),
                            (int)Math.round(crop.getWidth()), (int)Math.round(crop.getHeight()));

                    // La imagen se copia a la carpeta de la plantilla, según convenga
                    File fItemImage = new File(saveFolder, fileName + "_" + clonedItem.getName()
                            + "." + FileUtils.getExtension(imageFile.getName()));
                    // Nothing is copied when the image already sits at its target path. A missing
                    // or uncopyable source returns before the .template file is written, but
                    // images copied for earlier items stay on disk.
                    if (!imageFile.getAbsolutePath().equals(fItemImage.getAbsolutePath())) {
                        if (!imageFile.exists()) {
                            m_saveError = "El fichero de imagen ya no existe en " + imageFile.getAbsolutePath();
                            return false;
                        }
                        if (!FileUtils.copyFile(imageFile, fItemImage)) {
                            m_saveError = "No se puede guardar el fichero " + imageFile.getAbsolutePath() +
                                    " en " + fItemImage.getAbsolutePath();
                            return false;
                        }
                    }
                    clonedItem.setImagePath(fItemImage.getAbsolutePath());
                }
                imageItems.add(clonedItem);
            }
        }

        // La plantilla se guarda en la carpeta definida
        m_currentTemplate.setTemplateItems(1, textItems);
        m_currentTemplate.setTemplateItems(0, imageItems);
        File saveTemplateFile = new File(saveFolder, fileName + ".template");
        return m_currentTemplate.save(saveTemplateFile);
    }

    /** -----------------------------------------------------------------------------------------
     * Guardado de una vista relativa a la plantilla, con o sin los elementos que la componen.<br>
     * @param target      Fichero donde se va a guardar la imagen (.png para incluir transparencia)
     * @param bOnlyShapes Si es <code>true</code> se ocultan el fondo, la máscara y las imágenes,
     *                    de modo que solo quedan los textos
     * @param dpi         Resolución en puntos por pulgada
     * @return Si la instantánea se ha guardado correctamente
     */
    private boolean saveTemplateSnapshot(File target, boolean bOnlyShapes, double dpi) {
        // A null target counts as success because there is nothing to write.
        if (target == null) {
            return true;     // Nada que guardar.
        }

        File targetFolder = target.getParentFile();
        if (targetFolder != null && (targetFolder.isDirectory() || targetFolder.mkdirs())) {
            // Se parte de la anchura de la máscara para generar la instantánea (podría variar)
            // Por ejemplo si la máscara es de un modelo de camiseta de 48cm de ancho y queremos la
            // instantánea a 254dpi:
            //     480mm / 25.4 mm/pulgada * 254 puntos/pulgada = 4800 px de ancho
            double WIDTH = m_rectWorkArea.getWidth();
            // dScale converts on-screen pixels to output pixels. With the 4800 px example above
            // and a 600 px wide work area it is 8. If m_templateWidth is still 0 the scale is 0.
            double dScale = m_templateWidth / 25.4 * dpi / WIDTH;
            Bounds b = m_paneTemplateArea.getBoundsInParent();
            // The origin is the area pane's position in its parent plus the rectangle's offset
            // inside it, so the viewport frames only the work rectangle. It is multiplied by
            // dScale because a snapshot viewport is measured after the transform.
            double dMinX = b.getMinX() + m_rectWorkArea.getX();
            double dMinY = b.getMinY() + m_rectWorkArea.getY();
            Rectangle2D viewport = new Rectangle2D(dMinX* dScale, dMinY* dScale,
                    m_rectWorkArea.getWidth()* dScale, m_rectWorkArea.getHeight()* dScale);

            Scale scale = new Scale(dScale, dScale);

            // Se ocultan todos los elementos que no deben salir en la vista actual
            m_groupBounds.setVisible(false);
            // The work-area rectangle is the background. It is hidden for the text layer and
            // whenever a transparent background is configured.
            if (bOnlyShapes || m_transparentBackground) {
                m_rectWorkArea.setVisible(false);
            }
            if (bOnlyShapes) {
                m_maskView.setVisible(false);
                m_groupImages.setVisible(false);
            }
            // The snapshot is taken of the rectangle's parent, which must be a Pane.
            boolean result = saveSnapshot(target, (Pane)m_rectWorkArea.getParent(), viewport, scale);

            // Se restaura la visibilidad de los elementos ocultos para estas vistas
            m_groupBounds.setVisible(true);
            m_rectWorkArea.setVisible(true);
            if (m_mask != null) {
                m_maskView.setVisible(true);
            }
            m_groupImages.setVisible(true);

            return result;

        } else {
            System.err.println("[TemplatesView.saveTemplateSnapshot()] No se puede generar la carpeta " +
                    "para las imágenes de plantillas: " + targetFolder.getAbsolutePath());
            return false;
        }
    }

    /** -----------------------------------------------------------------------------------------
     * Tratamiento del error 'Image is too large' de JavaFX al generar instantáneas.<br>
     * Si no se puede generar la instantánea se divide el área en más secciones, comenzando por
     * añadir una fila y alternando después con una columna, hasta un máximo de intentos.
     * @param target   Objeto File donde se quiere guardar la imagen
     * @param node     Nodo del que obtener la imagen
     * @param viewport Área a obtener del nodo
     * @param scale    Transformación de escala
     * @return <code>false</code> si no se ha podido escribir la imagen
     */
    private boolean saveSnapshot(File target, Node node, Rectangle2D viewport, Scale scale) {
        int hor = 1, ver = 1;
        int i = 0, MAX_TRIES = 10;
        try {
            // Grid growth on each failure: 1x1, then 2 rows x 1 column, then 2x2, 3x2, 3x3 and so
            // on. That allows at most 10 attempts, the last one on a 6-row by 5-column grid. Rows
            // always grow first, so ver is never less than hor.
            while (i < MAX_TRIES && !saveTiledSnapshot(target, node, viewport, scale, ver, hor)) {
                i++;
                if (ver > hor) {
                    hor++;
                } else {
                    ver++;
                }
            }
            if (i >= MAX_TRIES) {
                System.err.println("[TemplatesView.saveSnapshot()] No se puede generar la instantánea " +
                        "después de " + MAX_TRIES + " intentos.");
            }
            return true;

        } catch(IOException e) {
            System.err.println("[TemplatesView.saveSnapshot()] No se puede escribir la instantánea: " +
                    e.getMessage());
            return false;
        }
    }

    /** -----------------------------------------------------------------------------------------
     * Subproceso usado por el método anterior (saveSnapshot).<br>
     * Guarda instantáneas de todo el nodo con el dibujo, dividido en secciones más pequeñas.
     * @param target   Objeto File donde se quiere guardar la imagen
     * @param node     Nodo del que obtener la imagen
     * @param viewport Área a obtener del nodo
     * @param scale    Transformación de escala
     * @param ver      Número de secciones verticales (filas)
     * @param hor      Número de secciones horizontales (columnas)
     * @return Si se ha podido generar y guardar la imagen
     * @throws IOException Si no se puede escribir el fichero de imagen
     */
    private boolean saveTiledSnapshot(File target, Node node, Rectangle2D viewport, Scale scale, int ver, int hor) throws IOException {
        int xInit = (int)Math.round(viewport.getMinX());
        int yInit = (int)Math.round(viewport.getMinY());
        // Tile sizes are rounded, so the stitched image can differ from the viewport by a few
        // pixels. A 4801 px width split in 2 gives 2401 px tiles and a 4802 px image.
        int tileWidth = (int)Math.round(viewport.getWidth()/ hor);
        int tileHeight = (int)Math.round(viewport.getHeight()/ ver);
        // Only names ending in .png, in any case, keep alpha. Everything else is written as JPEG,
        // which has no alpha channel, hence the 3-byte type and the white fill.
        boolean bWithTransparency = target.getName().matches("(?i).*\\.png");

        int imageType = (bWithTransparency) ? BufferedImage.TYPE_4BYTE_ABGR : BufferedImage.TYPE_3BYTE_BGR;
        BufferedImage stitchedImage = new BufferedImage(hor* tileWidth, ver* tileHeight, imageType);
        Graphics2D graphics = stitchedImage.createGraphics();

        for(int j = 0; j < ver; j++) {
            for(int i = 0; i < hor; i++) {
                Rectangle2D area = new Rectangle2D(xInit + i * tileWidth, yInit + j * tileHeight, tileWidth, tileHeight);
                SnapshotParameters param = new SnapshotParameters();
                param.setFill((bWithTransparency) ? Color.TRANSPARENT : Color.WHITE);
                param.setViewport(area);
                param.setTransform(scale);

                WritableImage image = null;
                try {
                    // Passing a null image makes JavaFX allocate a new one for every tile. The
                    // "Image is too large" error surfaces here as an exception, and returning
                    // false makes saveSnapshot retry with a finer grid.
                    image = node.snapshot(param, image);

                } catch (Exception e) {
                    System.err.println("[TemplatesView.saveTiledSnapshot()] No se puede generar la instantánea " +
                            j + "_" + i + " (" + tileWidth + "x" + tileHeight + " px)");
                    return false;
                }

                BufferedImage bufferedImage = SwingFXUtils.fromFXImage(image, null);
                graphics.drawImage(bufferedImage, i* tileWidth, j* tileHeight, null);
            }
        }
        graphics.dispose();
        ImageIO.write(stitchedImage, (bWithTransparency) ? "png" : "jpg", target);
        return true;
    }

    /** -----------------------------------------------------------------------------------------
     * Método de apoyo para obtener el flujo (InputStream) de un archivo contenido en un ZIP.
     * @param zip       ZIP que contiene todos los ficheros
     * @param fileName  Nombre del fichero dentro del ZIP
     * @return          El flujo del fichero, o <code>null</code> si no existe o hay algún error
     */
    private InputStream getZipFile(File zip, String fileName) {
        InputStream is = null;
        try {
            ZipFile merged = new ZipFile(zip);
            // The password is set only for encrypted archives. The same literal is used in
            // extractTemplateFiles and unpackFixedTemplates and must stay identical in all three
            // places.
            if (merged.isEncrypted()) {
                merged.setPassword("qnodu_vnt_oniibdgn".toCharArray());
            }
            FileHeader f = merged.getFileHeader(fileName);
            if (f == null) {
                return null;
            }
            is = merged.getInputStream(f);

        } catch (Exception e) {
            e.printStackTrace();
            System.err.println("[TemplatesView.getZipFile()] No se puede extraer el archivo " + fileName +
                    " del zip " + zip.getAbsolutePath());
            return null;
        }
        return is;
    }

    /** -----------------------------------------------------------------------------------------
     * Extrae los ficheros de una plantilla a la carpeta de descompresión.
     * @param zippedTemplate Información de la plantilla
     * @return Si la operación ha tenido éxito
     */
    private boolean extractTemplateFiles(ZippedTemplate zippedTemplate) {
        try {
            ZipFile merged = new ZipFile(zippedTemplate.getTemplateZip());
            if (merged.isEncrypted()) {
                merged.setPassword("qnodu_vnt_oniibdgn".toCharArray());
            }
            // Se busca el o los ficheros relativos a la plantilla y se extraen, si no existen ya
            for (Object o : merged.getFileHeaders()) {
                // getFileHeaders is iterated as plain objects, so each entry is checked before
                // use.
                if (o instanceof FileHeader fh) {
                    File fOut = new File(m_unzipFolder, fh.getFileName());
                    // Any entry whose file name starts with the template id is extracted, so an id
                    // that is a prefix of another id also pulls in that template's files. Files
                    // already present in m_unzipFolder are kept and never overwritten.
                    if (fOut.getName().startsWith(zippedTemplate.getTemplateId()) && !fOut.exists()) {
                        merged.extractFile(fh, m_unzipFolder.getAbsolutePath());
                    }
                }
            }
        } catch (Exception e) {
            System.err.println("[TemplatesView.extractTemplateFiles()] No se puede extraer los archivos de plantilla " +
                    zippedTemplate.getTemplateId() + " del zip " + zippedTemplate.getTemplateZip().getAbsolutePath());
            return false;
        }
        return true;
    }

    /** -----------------------------------------------------------------------------------------
     * Detección de si la plantilla actual está en la carpeta de descompresión.
     * @return Si la plantilla está desempaquetada (en el disco duro)
     */
    private boolean isCurrentTemplateUnzziped() {
        // File.equals compares paths as written, so an equivalent but differently spelled path
        // counts as not unzipped. The template's file must have a parent.
        return m_currentTemplate != null && m_currentTemplate.getTemplateFile().getParentFile().equals(m_unzipFolder);
    }

    /** -----------------------------------------------------------------------------------------
     * Descompresión de las plantillas propias asociadas al producto.<br>
     * La descompresión se aplaza al hilo de JavaFX mediante Platform.runLater.
     */
    private void unpackFixedTemplates() {
        if (m_fixedTemplates == null) {
            m_textHintsInfo.setText("Error: No se han configurado las plantillas del producto.");
            return;
        }
        m_textDownloadInfo.setManaged(true);
        m_textDownloadInfo.setText("Preparando las plantillas...");

        // Se crea la carpeta temporal
        File unzipTempFolder = FileUtils.createTempFolder();
        if (unzipTempFolder == null) {
            m_textDownloadInfo.setText("Error: No se puede crear carpeta para descomprimir las plantillas.");
            return;
        }
        // This runs later on the JavaFX thread. The method returns before any template is loaded.
        Platform.runLater(() -> {
            m_textDownloadInfo.setText("Descomprimiendo plantillas...");
            File zipFile = new File(ATLmanager.getTemplatesFolderPath() + "/" + m_fixedTemplates + ".zip");
            if(!ZIPUtils.unzip(zipFile, unzipTempFolder, "qnodu_vnt_oniibdgn")) {
                m_textDownloadInfo.setText("Error: No se puede descomprimir el archivo de las plantillas.");
                return;
            }
            // Se enumeran todas las plantillas de la carpeta temporal
            File[] arFiles = unzipTempFolder.listFiles(f -> f.getName().matches(".*\\.template"));
            if (arFiles == null) {
                m_textDownloadInfo.setText("Error: No se puede leer información del disco duro.");
                return;
            } else if (arFiles.length == 0) {
                m_textDownloadInfo.setText("Error: No hay plantillas disponibles.");
                return;
            }
            // Sorting by path makes the alphabetically first template the one activated.
            Arrays.sort(arFiles);
            // Se añade cada plantilla y se recuerda la primera
            File firstTemplate = null;
            for (int i = 0; i < arFiles.length; i++) {
                m_textDownloadInfo.setText("Añadiendo plantilla " + (i+1) + "/" + arFiles.length);
                File tplFile = addSheetFromTemplate(arFiles[i], -1);
                // addSheetFromTemplate can return null; the first non-null result is kept.
                if (firstTemplate == null) {
                    firstTemplate = tplFile;
                }
            }
            if (firstTemplate != null) {
                setActiveTemplate(firstTemplate);
                m_buttonRemoveSheets.setDisable(false);
            }

            // La carpeta con los ficheros temporales se borra
            if (!FileUtils.deleteFolder(unzipTempFolder, true)) {
                System.err.println("[TemplatesView.unpackFixedTemplates()] No se ha podido eliminar la carpeta " +
                        "temporal: " + unzipTempFolder.getAbsolutePath());
            }

            // Si hay solo una plantilla propia se muestra en el editor, y no en el 'Gestor de plantillas'
            if(arFiles.length == 1) {
                setShowSheets(false);
                m_buttonSaveTemplate.setVisible(false);
            }
            m_textDownloadInfo.setText("");
            m_textDownloadInfo.setManaged(false);
        });
    }

    /** -----------------------------------------------------------------------------------------
     * Genera un archivo ZIP genérico, para añadir al listado de plantillas.
     * @param templateId   Identificador de la plantilla
     * @param widthMM      Anchura de la plantilla
     * @param heightMM     Altura de la plantilla
     * @param templateType 1 para plantilla de imagen, 0 para plantilla de texto
     * @return Si el ZIP existe o se ha generado correctamente
     */
    private boolean generateCustomTemplateZip(String templateId, double widthMM, double heightMM,
                                              int templateType) {
        if (templateType != 1 && templateType != 0) {
            System.err.println("[TemplatesView.generateCustomTemplateZip()] Tipo de plantilla personalizada no válido!!");
            return false;
        }
        String sPrefix = (templateType == 1) ? "LOCAL_CUSTOM_IMAGE" : "LOCAL_CUSTOM_TEXT";
        // For example, id "A4" with type 1 gives LOCAL_CUSTOM_IMAGE.A4.zip, holding
        // LOCAL_CUSTOM_IMAGE_A4.template and LOCAL_CUSTOM_IMAGE_A4.jpg.
        String templateZip = sPrefix + "." + templateId + ".zip";
        File fZip = new File(ATLmanager.getTemplatesFolderPath() + "/" + templateZip);
        // An existing ZIP is reused as it is, even if the requested size differs.
        if (fZip.isFile()) {
            return true;
        }
        File tempFolder = null;
        try {
            // Se genera un directorio temporal para la preparación de los datos
            tempFolder = FileUtils.createTempFolder();
            if (tempFolder == null) {
                throw new Exception("No se puede generar carpeta temporal.");
            }
            String fileName = sPrefix + "_" + templateId;

            // Se crea el archivo de plantilla
            File tplFile = new File(tempFolder, fileName + ".template");
            if (!Template.createCustomTemplate(tplFile, widthMM, heightMM, templateType == 1, templateType == 0)) {
                throw new Exception("No se puede generar la plantilla.");
            }

            // Se crea la miniatura (hay un texto central en función del tipo de plantilla)
            String sInfo = (templateType == 1) ? "-\nImagen\n-" : "-\nTexto\n-";
            File fThumb = new File(tempFolder, fileName + ".jpg");
            // The caption size follows the height. For example, 297 mm gives 30 pt on a thumbnail
            // of 210 x 297 px, because mm values are truncated straight to pixels.
            int fontSize = (int)Math.round(heightMM / 10);
            String style = "-fx-background-color: #eee; " +
                           "-fx-alignment: center; " +
                           "-fx-text-alignment: center; " +
                           "-fx-text-fill: #444; " +
                           "-fx-font-family: Roboto Light; " +
                           "-fx-font-size: " + fontSize + "pt; ";
            if(!FXUtils.saveImageToFile(FXUtils.textToImage(sInfo, style, (int)widthMM, (int)heightMM), fThumb)) {
                throw new Exception("No se puede generar la miniatura de la plantilla.");
            }

            // Se genera el ZIP resultante que contendrá la plantilla y la miniatura
            List<File> listFiles = new ArrayList<>();
            listFiles.add(tplFile);
            listFiles.add(fThumb);
            if(!ZIPUtils.zipFiles(listFiles, fZip)) {
                throw new Exception("No se puede generar archivo ZIP.");
            }

        } catch (Exception e) {
            System.err.println("[TemplatesView.generateCustomImageTemplateZip] " + e.getMessage());
            // A partial ZIP is removed, so the isFile check above does not later accept it as
            // complete.
            fZip.delete();
            return false;

        } finally {
            // The temporary folder is removed whether or not the ZIP was produced.
            if (tempFolder != null) {
                FileUtils.deleteFolder(tempFolder, true);
            }
        }
        return true;
    }

    @Override
    protected void finalize() throws Throwable {
        // Called by the garbage collector at most once; it only logs that the view was collected.
        System.out.println("Vista '" + TemplatesView.class.getSimpleName() + "' con ID " + getViewUID() + " sin referencias");
        super.finalize();
    }

    /** ---------------------------------------------------------------------------------------------
     *  Escuchador para la recepción de la respuesta tras el cierre de la vista.
     */
    public static interface CloseListener {
        /**
         * unsavedChanges tells the listener whether the view closed with changes not yet saved.
         */
        public abstract void onClose(boolean unsavedChanges);
    }

    /** ---------------------------------------------------------------------------------------------
     * Evento para la notificación del cierre de la vista.
     * @param l Escuchador a notificar
     */
    public void setOnClose(CloseListener l) {
        m_closeListener = l;
    }

    /** -----------------------------------------------------------------------------------------
     * Evento que indica el cierre de la vista al notificar al escuchador.
     */
    private void emitClose(boolean unsavedChanges) {
        if (m_closeListener != null) {
            m_closeListener.onClose(unsavedChanges);
        }
    }

    /** ---------------------------------------------------------------------------------------------
     *  Escuchador para la notificación cuando la vista es mostrada por pantalla.
     */
    public static interface ShowListener {
        public abstract void onShow();
    }

    /** ---------------------------------------------------------------------------------------------
     * Evento para la notificación de que la vista es mostrada por pantalla.
     * @param l Escuchador a notificar
     */
    public void setOnShow(ShowListener l) {
        m_showListener = l;
    }

}
