package com.allerel.atlmanager3d.app;

import com.allerel.atlmanager3d.manager.ATLmanager;
import com.allerel.atlorder.order.ProductOrder;
import com.allerel.atlorder.order.Template;
import com.allerel.atlorder.order.TemplateItem;
import com.allerel.utils.imaging.ImageMetadata;
import com.allerel.utils.imaging.ImageUtils;
import com.allerel.utils.jfx.FXProgressDialog;
import com.allerel.utils.jfx.FXUtils;
import com.allerel.utils.utils.FileUtils;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Optional;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.TilePane;
import javafx.stage.Stage;
import javafx.stage.Window;

import javax.imageio.ImageIO;

public class TemplatesView extends View {

    private File                    m_currentTemplateFile;
    private double                  m_templateWidth = 0.0;
    private double                  m_templateHeight = 0.0;
    private int                     SHEETS_THUMB_DEFAULT_HEIGHT = 300;
    private Stage                   m_stage;
    private Button                  m_buttonRemoveSheets;
    private TilePane                m_paneSheetsThumbs;
    private ArrayList<File>         m_templatesList;
    private File                    m_templatesFolder;
    private File                    m_workingFolder;
    private File                    m_unzipFolder;
    private String                  m_basename;
    private boolean                 m_templateJustAdded = false;
    private double                  m_cropWarningPercent = -1.0;
    private boolean                 m_cropWarningConfirmed = false;
    private String                  m_saveError = null;
    private boolean                 m_saveCancel = false;

    /**
     * Pairs a template id with the zip that holds it. toString gives, for example, "pack[A1]" for
     * "pack.zip" with id "A1".
     */
    private class ZippedTemplate {
        private String  templateId;
        private File    templateZip;

        public ZippedTemplate(String id, File zipFile) {
            templateId = id;
            templateZip = zipFile;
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

    /**
     * Numbers only the BorderPane children, from 1. Their bottom node must be a Label.
     */
    private void updateSheetsName() {
        int index = 1;
        for(Node child : m_paneSheetsThumbs.getChildren()) {
            if(child instanceof BorderPane) {
                Label labelSheetName = (Label) ((BorderPane) child).getBottom();
                labelSheetName.setText("Hoja " + index);
                index += 1;
            }
        }
    }

    private File addSheet(File imageFile) {
        File newFile = getNextSheetFile();

        // Generamos archivo de plantilla básico.

        final String newLine = "\r\n";
        // Written in Cp1252 with CRLF line ends. Width and height are doubles, so they appear as,
        // for example, "150.0".
        try(BufferedWriter bw = new BufferedWriter(
                new OutputStreamWriter(new FileOutputStream(newFile), Charset.forName("Cp1252")))) {

            // Máscara.
            bw.write("[MASK]" + newLine);
            bw.write("MASK_ID=CUSTOM" + newLine);
            bw.write("MASK_W=" + m_templateWidth + newLine);               // Igual que imagen.
            bw.write("MASK_H=" + m_templateHeight + newLine);              // Igual que imagen.
            bw.write("MASK_MARGIN_TOP=5" + newLine);
            bw.write("MASK_MARGIN_RIGHT=5" + newLine);
            bw.write("MASK_MARGIN_BOTTOM=5" + newLine);
            bw.write("MASK_MARGIN_LEFT=5" + newLine);
            bw.write(newLine);

            // Imagen.
            bw.write("[IMAGE1]" + newLine);
            bw.write("IMAGE1_NAME=Foto" + newLine);
            bw.write("IMAGE1_X=0" + newLine);
            bw.write("IMAGE1_Y=0" + newLine);
            bw.write("IMAGE1_W=" + m_templateWidth + newLine);             // Igual que imagen.
            bw.write("IMAGE1_H=" + m_templateHeight + newLine);            // Igual que imagen.
        }
        catch(Exception e) {
            // Returns null. The caller gets no sheet, and m_templatesList is not changed.
            System.err.println("[TemplatesView.addSheet()] No se puede crear nueva plantilla");
            return null;
        }

        // Generamos el fichero de imagen.

        File imageDestFile = new File(m_workingFolder, FileUtils.removeExtension(newFile.getName()) + "_Foto.jpg");
        if(!FileUtils.copyFile(imageFile, imageDestFile)) {
            System.err.println("[TemplatesView.addSheet()] No se puede copiar el archivo de imagen: " + imageFile.getAbsolutePath() + " a: " + imageDestFile.getAbsolutePath());
            return null;
        }

        // Generamos su respectiva miniatura.

        if(!generateThumb(imageFile, newFile.getName())) {
            ImageMetadata metadata = ImageMetadata.getInstance(imageFile);
            int thumbHeight = SHEETS_THUMB_DEFAULT_HEIGHT;
            // Same width rule as in generateThumb. Height 300 with a 150 x 100 template gives
            // width 450.
            int thumbWidth = (int) Math.round((double) (SHEETS_THUMB_DEFAULT_HEIGHT * m_templateWidth / m_templateHeight));
            Image srcImage = null;
            if(metadata.hasThumbnail())
                srcImage = new Image(metadata.getThumbnailAsInputStream(), thumbWidth, thumbHeight, true, true);
            else
                srcImage = new Image("file:" + imageFile.getAbsolutePath(), thumbWidth, thumbHeight, true, true);
            File destFile = new File(m_workingFolder, FileUtils.removeExtension(newFile.getName()) + ".jpg");
            if(!ImageUtils.saveJpeg(SwingFXUtils.fromFXImage(srcImage, null), destFile.getAbsolutePath(), 0.8f, 254)) {
                System.err.println("[TemplatesView.addSheet()] No se puede generar miniatura de la imagen: " + imageFile.getAbsolutePath());
            }
        }

        // Añadimos la nueva hoja a la lista y, si se muestran las hojas, su miniatura.

        m_templatesList.add(newFile);
        if(isShowingSheets())
            Platform.runLater(() -> { addSheetThumb(newFile, -1); });

        return newFile;
    }

    /**
     * Returns the first number not yet used by a .template file, starting at 001. For example, the
     * third free slot gives base + "003.template". %03d only pads, so 1000 becomes four digits.
     * Only the .template name is checked, not the associated files.
     */
    private File getNextSheetFile() {
        int index = 1;
        File newFile = null;
        do {
            newFile = new File(m_workingFolder, getBaseName() + String.format("%03d", index++) + ".template");
        }
        while(newFile.exists());
        return newFile;
    }

    private boolean generateThumb(File fullImageFile, String name) {
        try {
            // Creamos una imagen para generar el thumb.
            BufferedImage srcImage = new BufferedImage(
                    (int) (m_templateWidth / m_templateHeight * SHEETS_THUMB_DEFAULT_HEIGHT),
                    SHEETS_THUMB_DEFAULT_HEIGHT,
                    BufferedImage.TYPE_INT_RGB);
            Graphics2D graphics = srcImage.createGraphics();

            // Recortamos parte de la imagen original y la ajustamos
            // a los tamaños destino.
            Image fullImage = new Image("file:" + fullImageFile.getAbsolutePath());
            Rectangle2D src = new Rectangle2D(0, 0, (int) fullImage.getWidth(), (int) fullImage.getHeight());
            Rectangle2D dst = new Rectangle2D(0, 0, m_templateWidth, m_templateHeight);
            src = FXUtils.fitRectangle(src, dst);

            // Generamos imagen miniatura.
            if(!graphics.drawImage(
                    SwingFXUtils.fromFXImage(fullImage, null),
                    0, 0, srcImage.getWidth(), srcImage.getHeight(),
                    (int) src.getMinX(), (int) src.getMinY(), (int) src.getMaxX(), (int) src.getMaxY(),
                    null
            )) {
                System.err.println("[TemplatesView.generateThumb()] Error la dibujar imagen");
                graphics.dispose();
                return false;
            }
            graphics.dispose();

            // Salvamos miniatura en disco con un nombre formateado.
            ImageIO.write(srcImage, "jpg", new File(m_workingFolder, FileUtils.removeExtension(name) + ".jpg"));

        }
        catch(Exception e) {
            System.err.println("[TemplatesView.generateThumb()] Fallo al generar la miniatura de la plantilla " + name);
            return false;
        }

        return true;
    }

    /**
     * Copies every file named with the source template's base name, replacing that prefix with the
     * new sheet's base. For example, "T1.template" and "T1_Foto.jpg" become "<new>.template" and
     * "<new>_Foto.jpg".
     */
    private File addSheetFromTemplate(File templateFile, int index) {
        File newFile = getNextSheetFile();

        // Copiamos la plantilla con todos sus archivos asociados (máscara, imagen, miniatura, preview1, etc.).

        File[] associatedFiles = templateFile.getParentFile().listFiles((dir, name)  -> name.startsWith(FileUtils.removeExtension(templateFile.getName())));
        for(File associatedFile : associatedFiles) {
            // The captured group is whatever follows the base name, extension included.
            String ext = associatedFile.getName().replaceAll("\\Q" + FileUtils.removeExtension(templateFile.getName()) + "\\E(.*)", "$1");
            if(associatedFile.getName().matches("\\Q" + FileUtils.removeExtension(templateFile.getName()) + "\\E(.*)")) {
                String fileName = FileUtils.removeExtension(newFile.getName()) + ext;
                File destFile = new File(m_workingFolder, fileName);
                if(!FileUtils.copyFile(associatedFile, destFile)) {
                    System.err.println("[TemplatesView.addSheetFromTemplate()] No se puede copiar el archivo de plantilla: " + associatedFile.getAbsolutePath());
                    return null;
                }
            }
        }

        // Añadimos la nueva hoja a la lista y, si se muestran las hojas, su miniatura.

        m_templatesList.add(newFile);
        if(isShowingSheets())
            addSheetThumb(newFile, index);

        // Only this path sets the just-added flag. addSheet does not.
        m_templateJustAdded = true;

        return newFile;
    }

    /**
     * Extracts the zip into the unzip folder and then uses <id>.template there as the source.
     * Returns null if extraction fails.
     */
    private File addSheetFromZip(File templateZip, String templateId) {
        if(extractTemplateFiles(new ZippedTemplate(templateId, templateZip))) {
            return addSheetFromTemplate(new File(m_unzipFolder, templateId + ".template"), -1);
        }
        return null;
    }

    private void clickRemoveSheet(File sheetFile) {
        // Shows the 1-based position. A file that is not in the list shows as 0.
        String message = "¿Deseas eliminar la hoja número " + (m_templatesList.indexOf(sheetFile)+1 + "?");
        Optional<ButtonType> result = AtlManagerApp.showAlertDialog(
                Alert.AlertType.CONFIRMATION, "Confirmar borrado", "", message);
        if (result.isPresent() && result.get().getButtonData() == ButtonBar.ButtonData.YES) {
            removeSheet(sheetFile);

            // Si estábamos visualizando la hoja que se acaba de eliminar, limpiamos el área de visualización.
            if(m_currentTemplateFile != null && sheetFile.getAbsolutePath().equals(m_currentTemplateFile.getAbsolutePath()))
                cleanWorkArea();
        }
    }

    /**
     * Returns true only when the user confirms with YES.
     */
    private boolean clickRemoveAllSheets() {
        String message = "¿Seguro que deseas eliminar todas las plantillas?";
        Optional<ButtonType> result = AtlManagerApp.showAlertDialog(
                Alert.AlertType.CONFIRMATION, "Confirmar borrado", "", message);
        if (result.isPresent() && result.get().getButtonData() == ButtonBar.ButtonData.YES) {
            removeAllSheets();
            cleanWorkArea();
            return true;
        }
        return false;
    }

    /**
     * The same index removes the list entry and the pane child. The thumbnails must stay in the
     * same order as m_templatesList.
     */
    private void removeSheet(File sheetFile) {
        // Eliminamos la hoja de la lista y de la interfaz gráfica.
        int index = m_templatesList.indexOf(sheetFile);
        if(index != -1) {
            m_templatesList.remove(index);
            if(isShowingSheets())
                m_paneSheetsThumbs.getChildren().remove(index);
        }

        // Eliminamos también los archivos de esta hoja de la carpeta de trabajo.
        File[] associatedFiles = m_workingFolder.listFiles((dir, name) -> name.startsWith(FileUtils.removeExtension(sheetFile.getName())));
        for(File associatedFile : associatedFiles)
            associatedFile.delete();
    }

    private void removeAllSheets() {
        // Eliminamos todas las hojas de la lista y de la interfaz gráfica.
        m_templatesList.clear();
        // The thumbnail pane may not exist yet. The remove button is used without a check.
        if(m_paneSheetsThumbs != null) {
            m_paneSheetsThumbs.getChildren().clear();
        }

        // Eliminamos también los archivos de plantilla de la carpeta de trabajo, así como sus archivos asociados.
        File[] associatedFiles = m_workingFolder.listFiles((dir, name) -> name.startsWith(getBaseName()) && name.endsWith(".template"));
        for(File templateFile : associatedFiles) {
            File[] templateAssociatedFiles = m_workingFolder.listFiles((dir, name) -> name.startsWith(FileUtils.removeExtension(templateFile.getName())));
            for(File associatedFile : templateAssociatedFiles)
                associatedFile.delete();
        }

        // Deshabilitamos el botón de borrar todas las plantillas.
        m_buttonRemoveSheets.setDisable(true);
    }

    /**
     * When no folder or base name has been set, both come from the first template in the list. For
     * example, ".../orders/PX_A.template" gives the folder "orders" and the base "PX_A".
     */
    private boolean createWorkingFolder() {
        // Primero obtenemos el nombre de la carpeta y el nombre base de los archivos de plantilla.

        if(m_templatesFolder == null) {
            if(m_templatesList == null || m_templatesList.size() == 0) {
                System.err.println("[TemplatesView.createWorkingFolder()] Carpeta de origen de las plantillas desconocida!");
                return false;
            }
            m_templatesFolder = m_templatesList.get(0).getParentFile();
        }

        if(m_basename == null || m_basename.isEmpty()) {
            if(m_templatesList == null || m_templatesList.size() == 0) {
                System.err.println("[TemplatesView.createWorkingFolder()] Nombre base de las plantillas desconocido!");
                return false;
            }
            m_basename = FileUtils.removeExtension(m_templatesList.get(0).getName());
        }

        // Creamos una carpeta temporal donde ubicaremos todas las plantillas.

        m_workingFolder = FileUtils.createTempFolder();
        if (m_workingFolder == null) {
            System.err.println("[TemplatesView.createWorkingFolder()] No se puede crear carpeta de trabajo temporal!");
            return false;
        }
        if(ATLmanager.DebugMode) System.out.println("Carpeta de trabajo para plantillas creada: " + (m_workingFolder.getAbsolutePath()));

        // Creamos una carpeta temporal para descomprimir plantillas.

        m_unzipFolder = new File(m_workingFolder, "unzip");
        // mkdirs returns false if the folder could not be created, so the whole setup fails.
        if (!m_unzipFolder.mkdirs()) {
            System.err.println("[TemplatesView.createWorkingFolder()] No se puede crear carpeta para descomprimir plantillas");
            return false;
        }

        return true;
    }

    private void copyTemplatesToWorkingFolder() {

        if(m_templatesList == null || m_templatesList.size() == 0) {
            System.out.println("** (No hay plantillas iniciales) **");
            return;
        }

        // Creamos diálogo de espera.

        Stage waitStage = AtlManagerApp.createWaitDialog("Inicializando plantillas...");

        // Realizamos proceso de copia.

        Thread copyProcessThread = new Thread(() -> {
            // Generamos nueva lista para nuevas plantillas en la nueva carpeta.
            ArrayList<File> resultList = new ArrayList<>();

            // Copiamos cada plantilla y sus imágenes asociadas a la carpeta de trabajo.
            for(File template : m_templatesList) {
                File templateCopy = new File(m_workingFolder, template.getName());
                if(!FileUtils.copy(template, templateCopy, true)) {
                    System.err.println("[TemplatesView.copyTemplatesToWorkingFolder()] No se puede copiar la plantilla " + template.getName() + " a la carpeta temporal");
                    FXUtils.runAndWait(() -> { waitStage.close(); });
                    return;
                }

                Template templateInfo = new Template(template);
                // If the template cannot be loaded, only the template file itself is copied, and
                // it is still added to the list.
                if(templateInfo.load()) {

                    // Buscamos y copiamos la máscara si tiene.
                    File mask = new File(templateInfo.getMaskPath());
                    File maskCopy = new File(m_workingFolder, mask.getName());
                    if(mask.exists())
                        FileUtils.copy(mask, maskCopy, true);
                    // A mask is required. Its absence aborts the whole copy, and the template list
                    // is left unchanged.
                    if(!maskCopy.exists()) {
                        System.err.println("[TemplatesView.copyTemplatesToWorkingFolder()] No se puede copiar la máscara de la plantilla " + template.getName());
                        FXUtils.runAndWait(() -> { waitStage.close(); });
                        return;
                    }

                    // Copiamos la miniatura si la tiene la plantilla.
                    File thumbnail = new File(templateInfo.getThumbnailPath());
                    File thumbnailCopy = new File(m_workingFolder, thumbnail.getName());
                    if(thumbnail.exists())
                        FileUtils.copy(thumbnail, thumbnailCopy, true);

                    // Copiamos el preview1 si lo tiene la plantilla.
                    File preview = new File(templateInfo.getTemplatePreviewPath());
                    File previewCopy = new File(m_workingFolder, preview.getName());
                    if(preview.exists())
                        FileUtils.copy(preview, previewCopy, true);

                    // Copiamos los textos si los tiene la plantilla.
                    File texts = new File(templateInfo.getTemplateTextsLayerPath());
                    File textsCopy = new File(m_workingFolder, texts.getName());
                    if(texts.exists())
                        FileUtils.copy(texts, textsCopy, true);

                    // Copiamos las imágenes asociadas a la plantilla.

                    for(TemplateItem item : templateInfo.getTemplateItems()) {
                        if(item.getImagePath() != null) {
                            File imgFile = new File(item.getImagePath());
                            // Missing item images are skipped. An image that exists but fails to
                            // copy aborts the whole copy.
                            if(imgFile.exists()) {
                                File imgFileCopy = new File(m_workingFolder, imgFile.getName());
                                if(!FileUtils.copy(imgFile, imgFileCopy, true)) {
                                    System.err.println("[TemplatesView.copyTemplatesToWorkingFolder()] No se puede copiar la imagen " + imgFile.getName() + " de la plantilla " + template.getName());
                                    FXUtils.runAndWait(() -> { waitStage.close(); });
                                    return;
                                }
                            }
                        }
                    }
                }

                resultList.add(templateCopy);
            }

            // Actualizamos la lista de plantillas con las copias de la carpeta de trabajo.
            setTemplatesList(resultList);

            // Cerramos la ventana emergente.
            FXUtils.runAndWait(() -> { waitStage.close(); });
        });

        // Mostramos diálogo de espera y empezamos con el procesado.

        waitStage.setOnShown((evt) -> {
            copyProcessThread.start();
        });
        waitStage.setOnCloseRequest((evt) -> {
            copyProcessThread.interrupt();
        });
        try {
            waitStage.showAndWait();
        }
        catch(Throwable ig) { }
    }

    private boolean saveWorkingFolder() {

        m_saveError = null;
        // Each save clears the previous error first. Both folders must exist before anything is
        // deleted.
        if(m_workingFolder == null || !m_workingFolder.exists()) {
            System.err.println("[TemplatesView.saveWorkingFolder()] No se puede obtener carpeta de trabajo temporal");
            m_saveError = "Sin acceso a carpeta temporal de trabajo (" + (m_workingFolder != null ? m_workingFolder.getAbsolutePath() : "") + ")";
            return false;
        }

        if(m_templatesFolder == null || !m_templatesFolder.exists()) {
            System.err.println("[TemplatesView.saveWorkingFolder()] No se puede obtener carpeta de destino de las plantillas");
            m_saveError = "Sin acceso a la carpeta de pedidos (" + (m_templatesFolder != null ? m_templatesFolder.getAbsolutePath() : "") + ")";
            return false;
        }

        // Creamos diálogo de progreso.

        m_saveCancel = false;
        // The dialog is owned by the stage when there is one, and otherwise by this view's window.
        Window owner = (m_stage != null) ? m_stage.getScene().getWindow() : getPane().getScene().getWindow();
        FXProgressDialog pDialog = new FXProgressDialog(owner, "Guardar copias");
        pDialog.open(new Task<Void>() {
            @Override
            protected Void call() throws Exception {

                // Eliminamos cualquier archivo obsoleto de la carpeta de destino antes de empezar.

                FXUtils.runAndWait(() -> { updateMessage("Limpiando plantillas obsoletas..."); });
                // Every file in the destination folder whose name starts with the base name is
                // deleted before any copy. An early return below therefore leaves the destination
                // holding only the files copied so far.
                File[] oldFiles = m_templatesFolder.listFiles(file -> file.isFile() && file.getName().startsWith(m_basename));
                for(File oldFile : oldFiles)
                    oldFile.delete();

                // Salvamos todas las plantillas.

                FXUtils.runAndWait(() -> { updateMessage("Guardando plantillas..."); });

                ArrayList<File> resultList = new ArrayList<>();
                for(File origTemplate : m_templatesList) {

                    // Comprobamos el recorte de la imagen de la plantilla.

                    if(m_cropWarningPercent >= 0) {
                        Template templateInfo = new Template(origTemplate);
                        if (templateInfo.load() && templateInfo.isFullImageTemplate()
                                && templateInfo.getFirstImageCrop() > m_cropWarningPercent) {
                            // Lanzamos cuadro de diálogo para confirmar salvado de copias.
                            FXUtils.runAndWait(() -> {
                                // This runs on the FX thread. The task thread reads the field only
                                // after runAndWait has returned.
                                m_cropWarningConfirmed = showCropWarningAlert(templateInfo);
                            });
                            if (!m_cropWarningConfirmed) {
                                m_saveCancel = true;
                                pDialog.close();
                                return null;
                            }
                        }
                    }

                    // Buscamos y copiamos adecuadamente todos los archivos de la plantilla desde la carpeta
                    // de trabajo temporal a la carpeta de destino original.

                    String templateRegex = "\\Q" + FileUtils.removeExtension(origTemplate.getName()) + "\\E(.*)";
                    File[] templateFiles = m_workingFolder.listFiles(file -> file.getName().matches(templateRegex));

                    // Cálculo del siguiente índice de producto.

                    File orderXml = ATLmanager.getConfig().getCartOrderFolder();
                    ProductOrder productOrder = new ProductOrder(m_xml);
                    productOrder.load(new File (orderXml, productOrder.getLacName()));
                    // The index is read again from the order file for each template, and every
                    // file of this template takes the same value.
                    int productIndex = productOrder.getNextProductIndex();

                    for(File templateFile : templateFiles) {

                        // Preparamos el nuevo nombre del archivo.

                        String fileName = templateFile.getName();
                        // Names starting with "PX_" get "PX" replaced by "P" plus the next product
                        // index. For example, "PX_002_Foto.jpg" with index 7 is saved as
                        // "P7_002_Foto.jpg".
                        if (fileName.matches("PX_.*"))
                            fileName = "P" + productIndex + fileName.substring(fileName.indexOf("_"));

                        File destFile = new File(m_templatesFolder, fileName);

                        if(!templateFile.exists()) {
                            m_saveError = "No existe el fichero " + templateFile.getAbsolutePath();
                            pDialog.close();
                            return null;
                        }

                        if(!FileUtils.copyFile(templateFile, destFile)) {
                            m_saveError = "No se puede guardar el fichero " + templateFile.getAbsolutePath() + " en " + destFile.getAbsolutePath();
                            pDialog.close();
                            return null;
                        }

                        // A zero-length copy counts as a failed save, even when copyFile reported
                        // success.
                        if(destFile.length() == 0) {
                            m_saveError = destFile.getAbsolutePath() + " (Tamaño 0 KB)";
                            pDialog.close();
                            return null;
                        }
                    }

                    // Actualizamos la lista con la copia del nuevo archivo de plantilla en base a la nomenclatura establecida.

                    String fileName = origTemplate.getName();
                    // This must rename exactly as the copy loop above does, so that the list entry
                    // points at the file that was actually written.
                    if (fileName.matches("PX_.*"))
                        fileName = "P" + productIndex + fileName.substring(fileName.indexOf("_"));


                    File templateFile = new File(m_templatesFolder, fileName);
                    if(templateFile.exists())
                        resultList.add(templateFile);
                    else {
                        m_saveError = "La plantilla " + fileName + " no se ha guardado correctamente";
                        pDialog.close();
                        return null;
                    }

                    // Actualizamos progreso.

                    FXUtils.runAndWait(() -> {
                        // Progress is the number of saved templates out of the total.
                        updateProgress(resultList.size(), m_templatesList.size());
                    });
                }

                // Actualizamos la lista de plantillas con las definitivas en su nuevo destino final.

                setTemplatesList(resultList);

                // Cerramos barra de progreso.

                pDialog.close();

                return null;
            }

            // The template is named by its mask type name, or by its 1-based list position when
            // that name is empty. The threshold is truncated, so 12.7 shows as "12%".
            private boolean showCropWarningAlert(Template templateInfo) {
                String templateNumber = templateInfo.getMaskTypeName();
                if(templateNumber == null || templateNumber.isEmpty())
                    templateNumber = "número " + (m_templatesList.indexOf(templateInfo.getTemplateFile())+1);
                String message = "Se cortará más de un " + String.format("%d", (int) m_cropWarningPercent) + "% de la imagen usada en la plantilla " + templateNumber + ". ¿Continuar?";

                ButtonType option1 = new ButtonType("Sí", ButtonBar.ButtonData.YES);
                ButtonType option2 = new ButtonType("Sí a Todo", ButtonBar.ButtonData.FINISH);
                ButtonType option3 = new ButtonType("No", ButtonBar.ButtonData.NO);

                Optional<ButtonType> result = FXUtils.showCustomAlertDialog(Alert.AlertType.CONFIRMATION, "Confirmar recorte de imagen",
                        "¡ATENCIÓN!", message, Arrays.asList(option1, option2, option3), View.s_dialogCssResource, null, ATLmanager.s_primaryStage);

                // Closing the dialog without choosing gives no result, which counts as "No" and
                // cancels the save.
                if(!result.isPresent() || result.get().getButtonData() == ButtonBar.ButtonData.NO)
                    return false;
                else {
                    if (result.isPresent() && result.get().getButtonData() == ButtonBar.ButtonData.FINISH)
                        m_cropWarningPercent = -1;
                }
                return true;
            }
        }, true);

        // The error is checked before the cancel flag, so an error message takes precedence in the
        // log.
        if(m_saveError != null) {
            System.err.println("[TemplatesView.saveWorkingFolder()] " + m_saveError);
            return false;
        }

        if(m_saveCancel) {
            System.err.println("[TemplatesView.saveWorkingFolder()] SAVE CANCELED!");
            return false;
        }

        return true;
    }

}
