package com.allerel.atlmanager3d.app;

import com.allerel.utils.utils.XMLDocument;

import java.io.File;
import java.util.ArrayList;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Bounds;
import javafx.scene.Cursor;
import javafx.scene.Group;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.transform.Rotate;

public class ImageEditorView extends View
{
    private final static double RESIZER_SQUARE_SIDE = 12.0;

    private Paint resizerSquareColor = Color.WHITE;
    private Paint resizerStrokeColor = Color.BLACK;
    private Paint rectangleStrokeColor = Color.YELLOW;

    private ArrayList<EditorImage> m_editList = null;
    private int m_editIndex = -1;
    private File m_file = null;
    private Image m_image = null;
    private int m_rotation = 0;
    private boolean m_fixedRotation = false;
    private Rectangle m_crop = null;
    private boolean m_fixedCrop = false;
    private boolean m_fixedCropRatio = true;
    private boolean m_showCancelButton = false; // Se puede configurar

    private Label m_lblTitle;
    private ProgressIndicator m_loadingIndicator;
    private Pane m_workPane;
    private ImageView m_imageView;
    private Group m_cropGroup;
    private Button m_btTurnCW;
    private Button m_btTurnCounterCW;
    private Button m_btFlipCrop;
    private Button m_btResetCrop;
    private Button m_btNext;
    private Button m_btBack;
    private Button m_btOk;
    private Button m_btCancel;

    private double m_mouseClickX;
    private double m_mouseClickY;
    private ChangeListener m_workPaneListener = null;

    public final Paint DARK_AREA_COLOR = Color.color( 0.0, 0.0, 0.0, 0.7 );

    private ImageEditorSaveListener m_saveListener;
    private ImageEditorCancelListener m_cancelListener;

    //////////////////////////////////////////////////////////////////////

    public ImageEditorView( XMLDocument xmlDoc )
    {
        super( xmlDoc );

        // Imágenes para los botones de cambio de imagen
        addImageData( "BACK_ARROW_CIRCLE_S", "/images/Back-Arrow-Circle-S.png" );
        addImageData( "FORWARD_ARROW_CIRCLE_S", "/images/Forward-Arrow-Circle-S.png" );
    }

    @Override
    public String getCssName()
    {
        return "ImageEditorView";
    }

    @Override
    public void onLoad()
    {
        // Desconecta la barra inferior
        emitBottomBarUpdate( false, null, false, null, false, null, false, null );

        // Carga la imagen o lista dependiendo de lo ya configurado
        if( m_file != null )
            loadImageFile();
        else if( m_editList != null )
            loadImageList();

        emitTopBarUpdate( true, false, false, false, false, false );
    }

    @Override
    public Pane createPane()
    {
        BorderPane mainPane = new BorderPane();
        mainPane.setId( "image-editor-pane" );

        // Barra superior, con título
        String title = "EDITOR IMÁGENES";
        if( m_file != null )
            title = "EDITANDO IMAGEN: " + m_file.getName();
        m_lblTitle = new Label( title );
        HBox topBarPane = new HBox();
        topBarPane.setId( "editor-title" );
        topBarPane.getChildren().add( m_lblTitle );
        mainPane.setTop( topBarPane );

        // Area de imagen
        m_imageView = new ImageView();
        m_imageView.setId( "image-editor-image-view" );
        m_imageView.setSmooth( false );
        m_imageView.setPreserveRatio( true );
        // Region de recorte
        m_cropGroup = new Group();
        m_cropGroup.setId( "image-editor-crop-group" );

        // Agrupa elementos de la area de imagen
        m_workPane = new Pane();
        m_workPane.setId( "image-editor-work-pane" );
        m_workPane.getChildren().addAll( m_imageView, m_cropGroup );
        m_workPane.autosize();

        // Indicador de carga, además del area de imagen
        m_loadingIndicator = new ProgressIndicator();
        m_loadingIndicator.setVisible( true );
        m_loadingIndicator.setId( "image-loading-indicator" );
        StackPane loadingPane = new StackPane();
        loadingPane.setId( "image-stack-pane" );
        // StackPane draws later children on top, so the work pane covers the indicator; showImage
        // hides the indicator once the image is in.
        loadingPane.getChildren().addAll( m_loadingIndicator, m_workPane );

        mainPane.setCenter( loadingPane );

        // Contenedor para todos los botones
        VBox buttonsBox = new VBox();
        buttonsBox.setId( "image-editor-buttons-box" );

        // Contenedor para botones de acción
        GridPane buttonsActionGrid = new GridPane();
        buttonsActionGrid.setId( "image-action-buttons-grid" );
        //
        // Grilla de controles
        m_btTurnCW = new Button( "rotar derecha" );
        m_btTurnCW.getStyleClass().add( "image-button" );
        m_btTurnCW.setId( "image-editor-button-cw" );
        // Fixed rotation, fixed crop and the cancel option are read only here, when the pane is
        // built. Their setters must be called before createPane.
        m_btTurnCW.setDisable( m_fixedRotation );
        m_btTurnCW.setOnAction(
                event -> clickTurn( TurnDirection.CW )
        );
        buttonsActionGrid.add( m_btTurnCW, 1, 0 );
        //
        m_btTurnCounterCW = new Button( "rotar izquierda" );
        m_btTurnCounterCW.getStyleClass().add( "image-button" );
        m_btTurnCounterCW.setId( "image-editor-button-ccw" );
        m_btTurnCounterCW.setDisable( m_fixedRotation );
        m_btTurnCounterCW.setOnAction(
                event -> clickTurn( TurnDirection.CCW )
        );
        buttonsActionGrid.add( m_btTurnCounterCW, 0, 0 );
        //
        m_btFlipCrop = new Button( "invertir encuadre" );
        m_btFlipCrop.getStyleClass().add( "image-button" );
        m_btFlipCrop.setId( "image-editor-button-flip" );
        m_btFlipCrop.setDisable( m_fixedCrop );
        m_btFlipCrop.setOnAction(
                event -> clickFlipCrop()
        );
        buttonsActionGrid.add( m_btFlipCrop, 0, 1 );
        //
        m_btResetCrop = new Button( "restaurar encuadre" );
        m_btResetCrop.getStyleClass().add( "image-button" );
        m_btResetCrop.setId( "image-editor-button-reset" );
        m_btResetCrop.setDisable( m_fixedCrop );
        m_btResetCrop.setOnAction(
                event -> clickResetCrop()
        );
        buttonsActionGrid.add( m_btResetCrop, 1, 1 );
        //
        buttonsBox.getChildren().add( buttonsActionGrid );

        // Toma el expacio disponible
        VBox buttonsFillerBox = new VBox();
        buttonsFillerBox.setId( "image-editor-button-filler" );
        buttonsBox.getChildren().add( buttonsFillerBox );

        // Botones para cambiar entre las imágenes
        if( m_editList != null )
        {
            HBox changesBox = new HBox();
            changesBox.setId( "change-image-box" );
            try {
                m_btBack = new Button();
                m_btBack.getStyleClass().add( "image-button" );
                Image imgBtBack = getImageById( "BACK_ARROW_CIRCLE_S" );
                if( imgBtBack != null ) {
                    m_btBack.setText( "anterior" );
                    m_btBack.setContentDisplay( ContentDisplay.LEFT );
                    m_btBack.setGraphic( new ImageView( imgBtBack ) );
                    m_btBack.setId( "image-editor-button-back" );
                } else {
                    m_btBack.setText( "< anterior" );
                }
                m_btBack.setOnAction(
                        event -> clickStep( -1 )
                );
                m_btNext = new Button();
                m_btNext.getStyleClass().add( "image-button" );
                Image imgBtNext = getImageById( "FORWARD_ARROW_CIRCLE_S" );
                if( imgBtNext != null ) {
                    m_btNext.setText( "siguiente" );
                    m_btNext.setContentDisplay( ContentDisplay.RIGHT );
                    m_btNext.setGraphic( new ImageView( imgBtNext ) );
                    m_btNext.setId( "image-editor-button-next" );
                } else {
                    m_btNext.setText( "siguiente >" );
                }
                m_btNext.setOnAction(
                        event -> clickStep( 1 )
                );
                changesBox.getChildren().addAll( m_btBack, m_btNext );
            } catch( Exception e ) {
                System.err.println( "[ImageEditorView] Fallo al cargar imagenes para botones" );
                e.printStackTrace();
            }
            buttonsBox.getChildren().add( changesBox );
        }

        // Botones de operación generales
        HBox confirmBox = new HBox();
        confirmBox.setId( "confirm-edition-box" );
        //
        if( m_showCancelButton ) {
            m_btCancel = new Button( "CANCELAR" );
            m_btCancel.setId( "image-editor-button-cancel" );
            m_btCancel.setOnAction(
                    event -> clickCancel()
            );
            confirmBox.getChildren().add( m_btCancel );
        }
        //
        m_btOk = new Button( "GUARDAR" );
        m_btOk.getStyleClass().add( "blue-button" );
        m_btOk.setId( "image-editor-button-ok" );
        m_btOk.setOnAction(
                event -> clickOk()
        );
        confirmBox.getChildren().add( m_btOk );
        buttonsBox.getChildren().add( confirmBox );

        mainPane.setRight( buttonsBox );

        return mainPane;
    }

    /**
     * Prepara la lista de imágenes a editar
     * @param list
     * @param lastIndex
     */
    public void setEditList( ArrayList<EditorImage> list, int lastIndex )
    {
        // Must be called before createPane, because the back/next buttons are built only when a
        // list is already present. lastIndex is the entry shown first; outside the list nothing
        // loads and an error is logged.
        m_editList = list;
        m_editIndex = lastIndex;
    }

    /**
     * Consulta la lista de imágenes
     * @return
     */
    public ArrayList<EditorImage> getEditList()
    {
        return m_editList;
    }

    /**
     * Consulta el índice de la última imagen de la lista de edición
     * @return
     */
    public int getLastIndex()
    {
        return m_editIndex;
    }

    /**
     * Prepara el ángulo de rotación inicial que se le asignará a la imagen.
     * El valor debe estar en grados
     * @param rotation
     */
    public void setRotation( int rotation )
    {
        m_rotation = rotation;
    }

    /**
     * Consulta el ángulo de rotación actual
     * @return
     */
    public int getRotation()
    {
        return m_rotation;
    }

    /**
     * Fija la rotación (no se podrá cambiar)
     * @param fixedRotation
     */
    public void setFixedRotation( boolean fixedRotation )
    {
        m_fixedRotation = fixedRotation;
    }

    /**
     * Indica si la rotación de la imagen es fija
     * @return
     */
    public boolean isFixedRotation()
    {
        return m_fixedRotation;
    }

    /**
     * Indica el area en la que queda enmarcada la imagen
     * @param crop
     */
    public void setCrop( Rectangle crop )
    {
        m_crop = crop;
    }

    /**
     * Consulta el recorte actual
     * @return
     */
    public Rectangle getCrop()
    {
        return m_crop;
    }

    /**
     * Fija el encuadre (no podrá ser cambiado)
     * @param fixedCrop
     */
    public void setFixedCrop( boolean fixedCrop )
    {
        m_fixedCrop = fixedCrop;
    }

    /**
     * Indica si el recorte está fijo
     * @return
     */
    public boolean isFixedCrop()
    {
        return m_fixedCrop;
    }

    /**
     * Fija la relación del recorte (no puede ser cambiada, pero sí la posición
     * y tamaño.
     * @param fixedRatio
     */
    public void setFixedCropRatio( boolean fixedRatio )
    {
        m_fixedCropRatio = fixedRatio;
    }

    /**
     * Indica si la relación del recorte está fijo
     * @return
     */
    public boolean getFixedCropRatio()
    {
        return m_fixedCropRatio;
    }

    /**
     * Indica si se debe mostrar el botón de cancelar
     * @param showIt
     */
    public void setShowCancelButton( boolean showIt )
    {
        m_showCancelButton = showIt;
    }

    /**
     * Fija el archivo de la imagen a editar
     * @param file
     */
    public void setFile( File file )
    {
        m_file = file;
    }

    /**
     * Consulta el archivo de la imagen
     * @return
     */
    public File getFile()
    {
        return m_file;
    }

    /**
     * Carga la imagen cuyo archivo ya está definido.
     */
    private void loadImageFile()
    {
        if( m_loadingIndicator != null )
            m_loadingIndicator.setVisible( true );

        if( m_file == null )
            return;

        // Carga la imagen de manera asincrónica
        m_image = new Image(
                m_file.toURI().toString(), true
        ); // asyncronic
        // Notifica al terminar la carga
        m_image.progressProperty().addListener(
                new ChangeListener<Number>() {
                    @Override
                    public void changed(
                            ObservableValue<? extends Number> observable,
                            Number oldValue,
                            Number newValue
                    ) {
                        if( newValue.doubleValue() == 1.0 ) {
                            // Carga completada
                            if( m_image.isError() )
                                System.err.println( "*** ImageEditor Load ERROR: " + m_file.getName() );
                            showImage();
                        }
                    }
                }
        );
    }

    /**
     * Muestra la imagen que ya cargó, atendiendo los cambios.
     */
    private void showImage()
    {
        m_imageView.setImage( m_image );
        m_imageView.setRotate( m_rotation );
        updateImage();
        if( m_loadingIndicator != null )
            m_loadingIndicator.setVisible( false );

        // Actualiza tamaño de imagen ante cambios al área de trabajo
        ChangeListener changeListener = new ChangeListener() {
            @Override
            public void changed( ObservableValue observable, Object oldValue, Object newValue )
            {
                updateImage();
            }
        };
        // Keeps the fit in step with the work pane when the window is resized.
        if( m_workPaneListener != null ) {
            m_workPane.widthProperty().removeListener( m_workPaneListener );
            m_workPane.heightProperty().removeListener( m_workPaneListener );
        }
        m_workPaneListener = changeListener;
        m_workPane.widthProperty().addListener( changeListener );
        m_workPane.heightProperty().addListener( changeListener );
    }

    /**
     * Actualiza la imagen según la rotación configurada.
     */
    private void updateImage()
    {
        Image image = m_imageView.getImage();
        if( image == null ) {
            System.err.println( "ACTUALIZAR IMAGEN: La imagen aún no se ha cargado!" );
            return;
        }

        Rectangle workAreaRect = new Rectangle(
                0, 0, m_workPane.getWidth(), m_workPane.getHeight()
        );
        Rectangle imageRect = new Rectangle(
                0, 0, image.getWidth(), image.getHeight()
        );
        // Invierte ancho y alto si la imagen queda girada 90 o 270 grados
        if( Math.abs( m_rotation ) == 90 || Math.abs( m_rotation ) == 270 ) {
            imageRect = new Rectangle(
                    0, 0, image.getHeight(), image.getWidth()
            );
        }
        Rectangle fitRect = fitRectangle( workAreaRect, imageRect );

        // Posición y tamaño de la imagen
        double x = fitRect.getX();
        double y = fitRect.getY();
        double w = fitRect.getWidth();
        double h = fitRect.getHeight();
        if( Math.abs( m_rotation ) == 90 || Math.abs( m_rotation ) == 270 ) {
            // Intercambia posiciones y tamaños
            x = fitRect.getX() + fitRect.getWidth()/2 - fitRect.getHeight()/2;
            y = fitRect.getY() + fitRect.getHeight()/2 - fitRect.getWidth()/2;
            w = fitRect.getHeight();
            h = fitRect.getWidth();
        }

        m_imageView.setX( x );
        m_imageView.setY( y );
        m_imageView.setFitWidth( w );
        m_imageView.setFitHeight( h );

        // Encuadre
        updateCrop( fitRect );
    }

    /**
     * Actualiza el encuadre (del recorte)
     * @param fitRect
     */
    private void updateCrop( Rectangle fitRect )
    {
        if( m_crop == null ) {
            System.err.println( "No CROP set" );
            return;
        }

        // Limpia las recortes anteriores
        m_cropGroup.getChildren().clear();

        // Recorte actual
        Rectangle crop = getCurrentCrop();

        // Encuadre normal
        crop.setStroke( rectangleStrokeColor );
        crop.setStrokeWidth( 1 );
        crop.setStrokeLineCap( StrokeLineCap.ROUND );
        crop.setFill( Color.color( 1.0, 1.0, 1.0, 0.0 ) );

        // Rotación del recorte
        Rotate rotate = new Rotate(
                m_rotation,
                fitRect.getX() + fitRect.getWidth() / 2,
                fitRect.getY() + fitRect.getHeight() / 2
        );
        // This Rotate must be the first transform on crop. setResizeSquareHandles casts
        // getTransforms().get(0) to Rotate to pick cursors and turn the handles, so it has to be
        // added before showResizeSquares runs.
        crop.getTransforms().add( rotate );

        // Agrega el encuadre
        m_cropGroup.getChildren().add( crop );

        // Funciones de mover el recorte
        if( ! m_fixedCrop ) {
            crop.addEventHandler(
                    MouseEvent.MOUSE_ENTERED,
                    event -> crop.getParent().setCursor( Cursor.HAND )
            );
            crop.addEventHandler(
                    MouseEvent.MOUSE_EXITED,
                    event -> crop.getParent().setCursor( Cursor.DEFAULT )
            );
            crop.addEventHandler(
                    MouseEvent.MOUSE_PRESSED,
                    event -> {
                        crop.getParent().setCursor( Cursor.MOVE );
                        m_mouseClickX = event.getX();
                        m_mouseClickY = event.getY();
                    }
            );
            crop.addEventHandler(
                    MouseEvent.MOUSE_RELEASED,
                    event -> crop.getParent().setCursor( Cursor.HAND )
            );
            crop.addEventHandler(
                    MouseEvent.MOUSE_DRAGGED,
                    event -> moveCrop( crop, event.getX(), event.getY() )
            );
        }

        // A fixed crop is only drawn: it gets no move handlers and no resize handles.
        if( m_fixedCrop )
            return;

        // Figuras para redimencionar
        showResizeSquares( crop );
    }

    /**
     * Devuelve el recorte actual, dadas las dimensiones de la imagen
     * @return
     */
    private Rectangle getCurrentCrop()
    {
        // Returns null when no crop is set.
        if( m_crop == null )
            return null;

        // Turns the stored fractions back into pixels in the view's unrotated coordinates.
        // Example: view x=200, fit width 400 and fraction 0.25 give x=300.
        double x = m_imageView.getX() + ( m_crop.getX() * m_imageView.getFitWidth() );
        double y = m_imageView.getY() + ( m_crop.getY() * m_imageView.getFitHeight() );
        double w = m_crop.getWidth() * m_imageView.getFitWidth();
        double h = m_crop.getHeight() * m_imageView.getFitHeight();

        return new Rectangle( x, y, w, h );
    }

    /**
     * Muestra las figuras que permiten redimensionar el recorte.
     * *** Adaptar al tema de la rotación!!!
     * @param crop
     */
    private void showResizeSquares( Rectangle crop )
    {
        // Esquina superior izquierda
        Rectangle squareNW = new Rectangle(
                RESIZER_SQUARE_SIDE, RESIZER_SQUARE_SIDE
        );
        squareNW.setFill( resizerSquareColor );
        squareNW.setStroke( resizerStrokeColor );
        // Sigue al encuadre
        squareNW.xProperty().bind(
                crop.xProperty().subtract( squareNW.widthProperty().divide( 2 ) )
        );
        squareNW.yProperty().bind(
                crop.yProperty().subtract( squareNW.heightProperty().divide( 2 ) )
        );
        // Opera sobre el recorte
        setResizeSquareHandles( crop, squareNW, CardinalPoint.NW );
        //
        m_cropGroup.getChildren().add( squareNW );

        // Centro izquierda
        if( ! m_fixedCropRatio ) {
            Rectangle squareCW = new Rectangle(
                    RESIZER_SQUARE_SIDE, RESIZER_SQUARE_SIDE
            );
            squareCW.setFill( resizerSquareColor );
            squareCW.setStroke( resizerStrokeColor );
            // Sigue al encuadre
            squareCW.xProperty().bind(
                    crop.xProperty().subtract( squareCW.widthProperty().divide( 2 ) )
            );
            squareCW.yProperty().bind(
                    crop.yProperty().add( crop.heightProperty().divide( 2 ).subtract( squareCW.heightProperty().divide( 2 ) ) )
            );
            // Opera sobre el recorte
            setResizeSquareHandles( crop, squareCW, CardinalPoint.CW );
            //
            m_cropGroup.getChildren().add( squareCW );
        }

        // Esquina inferior izquierda
        Rectangle squareSW = new Rectangle(
                RESIZER_SQUARE_SIDE, RESIZER_SQUARE_SIDE
        );
        squareSW.setFill( resizerSquareColor );
        squareSW.setStroke( resizerStrokeColor );
        // Sigue al encuadre
        squareSW.xProperty().bind(
                crop.xProperty().subtract( squareSW.widthProperty().divide( 2 ) )
        );
        squareSW.yProperty().bind(
                crop.yProperty().add( crop.heightProperty().subtract( squareSW.heightProperty().divide( 2 ) ) )
        );
        // Opera sobre el recorte
        setResizeSquareHandles( crop, squareSW, CardinalPoint.SW );
        //
        m_cropGroup.getChildren().add( squareSW );

        // Abajo centro
        if( ! m_fixedCropRatio ) {
            Rectangle squareCS = new Rectangle(
                    RESIZER_SQUARE_SIDE, RESIZER_SQUARE_SIDE
            );
            squareCS.setFill( resizerSquareColor );
            squareCS.setStroke( resizerStrokeColor );
            // Sigue al encuadre
            squareCS.xProperty().bind(
                    crop.xProperty().add( crop.widthProperty().divide( 2 ).subtract( squareCS.widthProperty().divide( 2 ) ) )
            );
            squareCS.yProperty().bind(
                    crop.yProperty().add( crop.heightProperty().subtract( squareCS.heightProperty().divide( 2 ) ) )
            );
            // Opera sobre el recorte
            setResizeSquareHandles( crop, squareCS, CardinalPoint.CS );
            //
            m_cropGroup.getChildren().add( squareCS );
        }

        // Esquina inferior derecha
        Rectangle squareSE = new Rectangle(
                RESIZER_SQUARE_SIDE, RESIZER_SQUARE_SIDE
        );
        squareSE.setFill( resizerSquareColor );
        squareSE.setStroke( resizerStrokeColor );
        // Sigue al encuadre
        squareSE.xProperty().bind(
                crop.xProperty().add( crop.widthProperty() ).subtract( squareSE.widthProperty().divide( 2 ) )
        );
        squareSE.yProperty().bind(
                crop.yProperty().add( crop.heightProperty().subtract( squareSE.heightProperty().divide( 2 ) ) )
        );
        // Opera sobre el recorte
        setResizeSquareHandles( crop, squareSE, CardinalPoint.SE );
        //
        m_cropGroup.getChildren().add( squareSE );

        // Centro derecha
        if( ! m_fixedCropRatio ) {
            Rectangle squareCE = new Rectangle(
                    RESIZER_SQUARE_SIDE, RESIZER_SQUARE_SIDE
            );
            squareCE.setFill( resizerSquareColor );
            squareCE.setStroke( resizerStrokeColor );
            // Sigue al encuadre
            squareCE.xProperty().bind(
                    crop.xProperty().add( crop.widthProperty() ).subtract( squareCE.widthProperty().divide( 2 ) )
            );
            squareCE.yProperty().bind(
                    crop.yProperty().add( crop.heightProperty().divide( 2 ).subtract( squareCE.heightProperty().divide( 2 ) ) )
            );
            // Opera sobre el recorte
            setResizeSquareHandles( crop, squareCE, CardinalPoint.CE );
            //
            m_cropGroup.getChildren().add( squareCE );
        }

        // Esquina superior derecha
        Rectangle squareNE = new Rectangle(
                RESIZER_SQUARE_SIDE, RESIZER_SQUARE_SIDE
        );
        squareNE.setFill( resizerSquareColor );
        squareNE.setStroke( resizerStrokeColor );
        // Sigue al encuadre
        squareNE.xProperty().bind(
                crop.xProperty().add( crop.widthProperty() ).subtract( squareNE.widthProperty().divide( 2 ) )
        );
        squareNE.yProperty().bind(
                crop.yProperty().subtract( squareNE.heightProperty().divide( 2 ) )
        );
        // Opera sobre el recorte
        setResizeSquareHandles( crop, squareNE, CardinalPoint.NE );
        //
        m_cropGroup.getChildren().add( squareNE );

        // Arriba centro
        if( ! m_fixedCropRatio ) {
            Rectangle squareCN = new Rectangle(
                    RESIZER_SQUARE_SIDE, RESIZER_SQUARE_SIDE
            );
            squareCN.setFill( resizerSquareColor );
            squareCN.setStroke( resizerStrokeColor );
            // Sigue al encuadre
            squareCN.xProperty().bind(
                    crop.xProperty().add( crop.widthProperty().divide( 2 ).subtract( squareCN.widthProperty().divide( 2 ) ) )
            );
            squareCN.yProperty().bind(
                    crop.yProperty().subtract( squareCN.heightProperty().divide( 2 ) )
            );
            // Opera sobre el recorte
            setResizeSquareHandles( crop, squareCN, CardinalPoint.CN );
            //
            m_cropGroup.getChildren().add( squareCN );
        }
    }

    /**
     * Configura el funcionamiento del marcador (todo uno)
     * @param crop
     * @param easel
     * @param cardinalPoint
     */
    private void setResizeSquareHandles( Rectangle crop, Rectangle easel, CardinalPoint cardinalPoint )
    {
        // Relies on updateCrop having added the crop's Rotate as its first transform. With no
        // transform the normal cursor is used and the handle is not turned.
        Rotate rotation = null;
        if( ! crop.getTransforms().isEmpty() )
            rotation = (Rotate) crop.getTransforms().get( 0 );

        // Los cursores siempre se mostrarán bien (solo se cambia el orden)
        Cursor cursor = Cursor.DEFAULT; // por si olvidaron poner el CardinalPoint
        Cursor cursor90 = Cursor.DEFAULT; // por si olvidaron poner el CardinalPoint
        // cursor90 is the cursor for the direction this handle faces after a quarter turn, so the
        // arrow still matches the on-screen edge it drags.
        switch( cardinalPoint ) {
            case CN:
                cursor = Cursor.N_RESIZE;
                cursor90 = Cursor.E_RESIZE;
                break;
            case NE:
                cursor = Cursor.NE_RESIZE;
                cursor90 = Cursor.SE_RESIZE;
                break;
            case CE:
                cursor = Cursor.E_RESIZE;
                cursor90 = Cursor.S_RESIZE;
                break;
            case SE:
                cursor = Cursor.SE_RESIZE;
                cursor90 = Cursor.SW_RESIZE;
                break;
            case CS:
                cursor = Cursor.S_RESIZE;
                cursor90 = Cursor.E_RESIZE;
                break;
            case SW:
                cursor = Cursor.SW_RESIZE;
                cursor90 = Cursor.NW_RESIZE;
                break;
            case CW:
                cursor = Cursor.W_RESIZE;
                cursor90 = Cursor.N_RESIZE;
                break;
            case NW:
                cursor = Cursor.NW_RESIZE;
                cursor90 = Cursor.NE_RESIZE;
                break;
            default:
                System.err.print( "Unkown cardinal point" );
                break;
        }
        final Cursor normalCursor = cursor;
        final Cursor rotatedCursor = cursor90;

        // Elige el cursor según la rotación del recorte
        if( rotation != null && ( rotation.getAngle() / 90 ) % 2 != 0 ) {
            // Cursor inverso
            easel.addEventHandler(
                    MouseEvent.MOUSE_ENTERED,
                    event -> easel.getParent().setCursor( rotatedCursor )
            );
        } else {
            // Cursor normal
            easel.addEventHandler(
                    MouseEvent.MOUSE_ENTERED,
                    event -> easel.getParent().setCursor( normalCursor )
            );
        }
        easel.addEventHandler(
                MouseEvent.MOUSE_EXITED,
                event -> easel.getParent().setCursor( Cursor.DEFAULT )
        );
        easel.addEventHandler(
                MouseEvent.MOUSE_DRAGGED,
                event -> resizeCrop( crop, event.getX(), event.getY(), cardinalPoint )
        );

        // Aplica la misma rotación del recorte
        if( rotation != null && rotation.getAngle() != 0.0 )
            easel.getTransforms().add( rotation );
    }

    /**
     * Mueve el recorte dentro del area de la imagen.
     * @param crop
     * @param newX
     * @param newY
     */
    private void moveCrop( Rectangle crop, double newX, double newY )
    {
        // Mouse coordinates arrive in the crop's local space, before its Rotate, so deltas run
        // along the unrotated image axes. The anchor is the previous drag position, so each delta
        // covers one step only.
        double addX = newX - m_mouseClickX;
        double addY = newY - m_mouseClickY;

        double left = crop.getX() + addX;
        double top = crop.getY() + addY;

        // An ImageView's local bounds leave out its own rotate, so this is the unrotated box given
        // by x, y and the fit sizes. Each axis is checked separately: a drag that would cross a
        // side edge is dropped horizontally but still moves vertically.
        Bounds bounds = m_imageView.getBoundsInLocal();
        if( left >= bounds.getMinX() &&
                ( left + crop.getWidth() ) <= bounds.getMaxX() )
            crop.setX( left );
        if( top >= bounds.getMinY() &&
                ( top + crop.getHeight() ) <= bounds.getMaxY() )
            crop.setY( top );

        // The anchor advances even when a move was rejected, so while the crop is held at an edge
        // the pointer runs ahead of it.
        m_mouseClickX = newX;
        m_mouseClickY = newY;

        // Reposiciona el recorte para futuros cambios
        saveAsCrop( crop );
    }

    /**
     * Redimensiona un recorte respetando los limites de la imagen.
     * @param sourceCrop
     * @param mouseX
     * @param mouseY
     * @param cardinalPoint
     */
    private void resizeCrop( Rectangle sourceCrop, double mouseX, double mouseY, CardinalPoint cardinalPoint )
    {
        if( m_fixedCrop )
            return;

        double x = sourceCrop.getX();
        double y = sourceCrop.getY();
        double width = sourceCrop.getWidth();
        double height = sourceCrop.getHeight();
        double ratio = 0.0;
        // With a fixed ratio, corner drags take the new height from the pointer and derive the
        // width from it, using the crop's shape at each event. Edge handles are not built in this
        // mode, so the ratio never applies to them.
        if( m_fixedCropRatio )
            ratio = sourceCrop.getWidth() / sourceCrop.getHeight();

        switch( cardinalPoint ) {
            case CN:
                y = mouseY;
                height = sourceCrop.getHeight() + ( sourceCrop.getY() - mouseY );
                break;
            case NE:
                width = mouseX - sourceCrop.getX();
                y = mouseY;
                height = sourceCrop.getHeight() + ( sourceCrop.getY() - mouseY );
                if( ratio != 0.0 )
                    width = height * ratio;
                break;
            case CE:
                width = mouseX - sourceCrop.getX();
                break;
            case SE:
                width = mouseX - sourceCrop.getX();
                height = mouseY - sourceCrop.getY();
                if( ratio != 0.0 )
                    width = height * ratio;
                break;
            case CS:
                height = mouseY - sourceCrop.getY();
                break;
            case SW:
                x = mouseX;
                width = sourceCrop.getWidth() + ( sourceCrop.getX() - mouseX );
                height = mouseY - sourceCrop.getY();
                // As for NW, x is moved so the right edge keeps its place.
                if( ratio != 0.0 ) {
                    width = height * ratio;
                    x = sourceCrop.getX() + sourceCrop.getWidth() - width;
                }
                break;
            case CW:
                x = mouseX;
                width = sourceCrop.getWidth() + ( sourceCrop.getX() - mouseX );
                break;
            case NW:
                x = mouseX;
                y = mouseY;
                width = sourceCrop.getWidth() + ( sourceCrop.getX() - mouseX );
                height = sourceCrop.getHeight() + ( sourceCrop.getY() - mouseY );
                // The right edge stays put, so x is recomputed from the derived width. Example:
                // x=100, width 200, height 100 (ratio 2) dragged to height 150 gives width 300 and
                // x=0.
                if( ratio != 0.0 ) {
                    width = height * ratio;
                    x = sourceCrop.getX() + sourceCrop.getWidth() - width;
                }
                break;
            default:
                System.err.print( "Unkown origin cardinal point" );
                break;
        }

        // Tratamiento del recorte (actualizable)
        Rectangle crop = new Rectangle( x, y, width, height );
        // Debe estar contenida en el area de imagen
        if( ! boundsContainsRectangle( m_imageView.getLayoutBounds(), crop ) )
            // Tamaño o posición no válidos. No procede
            return;
        else {
            sourceCrop.setX( crop.getX() );
            sourceCrop.setY( crop.getY() );
            sourceCrop.setWidth( crop.getWidth() );
            sourceCrop.setHeight( crop.getHeight() );
        }

        // Guarda el recorte definitivo
        saveAsCrop( sourceCrop );
    }

    /**
     * Determina si un rectangulo está contenido en los límites de otro.
     * @param bounds
     * @param rect
     * @return
     */
    private boolean boundsContainsRectangle( Bounds bounds, Rectangle rect )
    {
        // Both rectangles are rounded to whole pixels first, so sub-pixel overshoot from fitting
        // does not reject a crop flush with an edge. Example: a right edge at 400.4 against bounds
        // ending at 400.0 rounds to 400 and passes.
        int left = (int)Math.round(bounds.getMinX());
        int top = (int)Math.round(bounds.getMinY());
        int width = (int)Math.round(bounds.getWidth());
        int height = (int)Math.round(bounds.getHeight());

        int left2 = (int)Math.round(rect.getX());
        int top2 = (int)Math.round(rect.getY());
        int width2 = (int)Math.round(rect.getWidth());
        int height2 = (int)Math.round(rect.getHeight());

        return ( left2 >= left ) &&
                ( top2 >= top ) &&
                ( left2 + width2 ) <= ( left + width ) &&
                ( top2 + height2 ) <= ( top + height );
    }

    /**
     * CW: gira en el en el sentido de las agujas del reloj
     * CCW: gira en el sentido contrario a las agujas del reloj
     */
    public enum TurnDirection {
        CW( "En el sentido de las agujas del reloj" ),
        CCW( "Sentido contrario a las agujar del reloj" );

        private String m_description;

        private TurnDirection( String description )
        {
            m_description = description;
        }

        public String toString()
        {
            return m_description;
        }
    }

    /**
     * Clickeado un botón de cambiar rotación
     * @param direction Hacia dónde rotar
     */
    private void clickTurn( TurnDirection direction )
    {
        if( direction == TurnDirection.CW )
            // Rota 90 grados en el sentido de las agujas del reloj. No cambia la imagen real.
            m_rotation += 90;
        else
            // Rota 90 grados en sentido contrario a las agujas del reloj.
            m_rotation -= 90;
        // After this, 90 and -270 are the same orientation but different values. Both count as a
        // quarter turn everywhere in this class.
        if( Math.abs( m_rotation ) == 360 )
            m_rotation = 0;

        // Aplica la rotación y actualiza el encuadrado
        m_imageView.setRotate( m_rotation );

        // A quarter turn swaps which side of the image limits the fit, so the layout and the crop
        // must be recomputed.
        updateImage();
    }

    /**
     * Invierte el encuadre (horizontal-vertical)
     */
    private void clickFlipCrop()
    {
        // Compares the on-screen pixel sides. A square crop looks the same after flipping, so
        // nothing is done.
        if( m_crop == null )
            return;
        if( m_crop.getWidth()*m_imageView.getFitWidth() == m_crop.getHeight()*m_imageView.getFitHeight() ) {
            // Recorte cuadrado
            System.err.println( "Encuadre cuadrado!" );
            return;
        }

        Rectangle crop = getCurrentCrop();

        // Invierte el recorte
        crop = new Rectangle(
                0, 0, crop.getHeight(), crop.getWidth()
        );

        // Mantiene las bandas negras centradas
        Bounds bounds = m_imageView.getLayoutBounds();
        Rectangle imageRect = new Rectangle( bounds.getMinX(), bounds.getMinY(), bounds.getWidth(), bounds.getHeight() );
        Rectangle fitRect = fitRectangle( imageRect, crop );

        // Guarda el recorte
        saveAsCrop( fitRect );

        // Aplica los cambios
        updateImage();
    }

    /**
     * Restaura el recorte según la imagen actual.
     */
    private void clickResetCrop()
    {
        Rectangle crop = getCurrentCrop();
        if( crop == null )
            return;

        // Encaja el recorte a la imagen
        Rectangle areaRect = new Rectangle( 0, 0, crop.getWidth(), crop.getHeight() );
        Bounds bounds = m_imageView.getBoundsInLocal();
        Rectangle imageRect = new Rectangle( bounds.getMinX(), bounds.getMinY(), bounds.getWidth(), bounds.getHeight() );
        Rectangle fitRect = fitRectangle( imageRect, areaRect );
        crop = new Rectangle(
                fitRect.getX(), fitRect.getY(), fitRect.getWidth(), fitRect.getHeight()
        );

        // Guarda el resultado
        saveAsCrop( crop );
        // Aplica los cambios
        updateImage();
    }

    /**
     * Cambia la imagen actual por la siguiente (o anterior)
     * @param step 1 para la siguiente, -1 para la anterior
     */
    private void clickStep( int step )
    {
        if( step == 0 )
            return;

        if( m_editList == null ) {
            System.err.println( "Lista de imágenes no disponible" );
            return;
        }

        // Guarda los cambios en la imagen actual antes de pasar a otra
        if( ! saveImageList() ) {
            System.err.println( "No se puede guardar la información actual" );
            return;
        }

        // loadImageList also disables back and next at the ends of the list. This check still
        // guards any other call.
        if( m_editIndex + step < 0 || m_editIndex + step >= m_editList.size() ) {
            System.err.println( "Final de la lista" );
            return;
        } else {
            // Atraviesa la lista de imágenes
            m_editIndex += step;
        }

        loadImageList();
    }

    /**
     * Pasa la imagen de la lista a trabajar.
     * @return
     */
    private boolean loadImageList()
    {
        // Guarda la nueva imagen seleccionada a editar
        if( m_editIndex < 0 || m_editIndex >= m_editList.size() ) {
            System.err.println( "No se puede cargar la imagen de la posición " + m_editIndex );
            return false;
        }
        EditorImage imageData = m_editList.get( m_editIndex );
        if( imageData == null ) {
            System.err.println( "Ninguna imagen a editar" );
            return false;
        }
        // The editor state is replaced by the list entry. The crop Rectangle is shared with the
        // entry, and saveAsCrop later puts a new instance in m_crop.
        m_file = imageData.getFile();
        m_rotation = imageData.getRotation();
        m_crop = imageData.getCrop();
        // Deshabilita/habilita botones de acciones según la configuración
        m_btFlipCrop.setDisable( m_fixedCrop || m_crop == null );
        m_btResetCrop.setDisable( m_fixedCrop || m_crop == null );

        // Carga la imagen
        loadImageFile();

        // Habilita/deshabilita botones de back/next
        if( m_editIndex == 0 )
            m_btBack.setDisable( true );
        else
            m_btBack.setDisable( false );
        if( m_editIndex == m_editList.size() - 1 )
            m_btNext.setDisable( true );
        else
            m_btNext.setDisable( false );
        // Actualiza el título de la barra superior
        m_lblTitle.setText( "EDITANDO IMAGEN: " + m_file.getName() );

        return true;
    }

    /**
     * Guarda la imagen actual (modificada o no) en la posición original.
     * @return
     */
    private boolean saveImageList()
    {
        // Touches only the entry at m_editIndex. m_crop is stored by reference, in fractions of
        // the fitted view.
        if( m_editIndex < 0 || m_editIndex >= m_editList.size() ) {
            System.err.println( "No se puede cargar la imagen de la posición " + m_editIndex );
            return false;
        }
        EditorImage imageData = m_editList.get( m_editIndex );
        if( imageData == null ) {
            System.err.println( "Ninguna imagen a editar" );
            return false;
        }
        imageData.setRotation( m_rotation );
        imageData.setCrop( m_crop );

        return true;
    }

    private void clickCancel()
    {
        emitEditionCancel();
    }

    private void clickOk()
    {
        // In single-file mode nothing is written back; the owner reads getRotation and getCrop.
        if( m_editList != null )
            saveImageList();
        emitEditionSave();
    }

    /**
     * Guarda el recorte para reubicarlo luego
     * @param crop
     */
    private void saveAsCrop( Rectangle crop )
    {
        int left = (int)Math.round( crop.getX() );
        int top = (int)Math.round( crop.getY() );
        int width = (int)Math.round( crop.getWidth() );
        int height = (int)Math.round( crop.getHeight() );

        int areaLeft = (int)Math.round( m_imageView.getX() );
        int areaTop = (int)Math.round( m_imageView.getY() );
        int areaWidth = (int)Math.round( m_imageView.getFitWidth() );
        int areaHeight = (int)Math.round( m_imageView.getFitHeight() );

        // Relativos a 1.0
        double r_left = (double)( left - areaLeft ) / (double)areaWidth;
        double r_top = (double)( top - areaTop ) / (double)areaHeight;
        double r_width = (double)width / (double)areaWidth;
        double r_height = (double)height / (double)areaHeight;

        // m_crop holds the crop as fractions of the fitted image view, not pixels, so it still
        // applies after a resize or a turn. Example: view x=50, fit width 400 and a crop at x=150
        // that is 200 wide give left 0.25 and width 0.5. A zero fit width or height gives Infinity
        // or NaN, because the division is done in double.
        m_crop = new Rectangle(
                r_left, r_top, r_width, r_height
        );
    }

    //////////////////////////////////////////////////////////////////////////
    // Funciones útiles

    /**
     * Encaja una imagen (que puede ser un recuadro, en este caso no importa
     * la fuente de la imagen) dentro de un área.
     * @param area
     * @param image
     * @return
     */
    private static Rectangle fitRectangle( Rectangle area, Rectangle image )
    {
        // Scales image to the largest size that fits in area with the same aspect ratio, then
        // centers it. Example: area 800x600 and image 400x400 give 600x600 at x=100, y=0. A zero
        // image width or height gives Infinity or NaN, not an exception.
        double scaleWidth = Math.min( area.getWidth(), area.getHeight() * image.getWidth() / image.getHeight() );
        double scaleHeight = Math.min( area.getHeight(), area.getWidth() * image.getHeight() / image.getWidth() );
        // Posición centrada
        double x = area.getX() + ( area.getWidth() - scaleWidth ) / 2;
        double y = area.getY() + ( area.getHeight() - scaleHeight ) / 2;

        return new Rectangle( x, y, scaleWidth, scaleHeight );
    }

    //////////////////////////////////////////////////////////////////////
    // Clases, Estructuras o Enumeradores útiles

    public static class EditorImage
    {
        private File m_file = null;
        private Rectangle m_crop = null;
        private int m_rotation = 0;

        public EditorImage( File file, Rectangle crop, int rotation )
        {
            m_file = file;
            m_crop = crop;
            m_rotation = rotation;
        }

        public File getFile()
        {
            return m_file;
        }

        public void setFile( File file )
        {
            m_file = file;
        }

        public Rectangle getCrop()
        {
            return m_crop;
        }

        public void setCrop( Rectangle crop )
        {
            m_crop = crop;
        }

        public int getRotation()
        {
            return m_rotation;
        }

        public void setRotation( int rotation )
        {
            m_rotation = rotation;
        }
    }

    /**
     * Handle positions on the crop: the compass pairs are corners, and the C-prefixed names are
     * edge midpoints.
     */
    public enum CardinalPoint {
        CN( "Norte" ),
        NE( "Noreste" ),
        CE( "Este" ),
        SE( "Sureste" ),
        CS( "Sur" ),
        SW( "Suroeste" ),
        CW( "Oeste" ),
        NW( "Noroeste" );

        private String m_description;

        private CardinalPoint( String description )
        {
            m_description = description;
        }

        public String toString()
        {
            return m_description;
        }
    }

    /**
     * Procedimiento que notifique al guardar la imagen
     */
    public interface ImageEditorSaveListener
    {
        public void onSave();
    }

    /**
     * Cancelada la acción de edición (no se guardarán los cambios)
     */
    public interface ImageEditorCancelListener
    {
        public void onCancel();
    }

    public void setOnSave( ImageEditorSaveListener listener )
    {
        m_saveListener = listener;
    }

    /**
     * Notifica guardada la edición
     */
    private void emitEditionSave()
    {
        if( m_saveListener != null )
            m_saveListener.onSave();
    }

    public void setOnCancel( ImageEditorCancelListener listener )
    {
        m_cancelListener = listener;
    }

    /**
     * Notifica cancelada la edición
     */
    private void emitEditionCancel()
    {
        if( m_cancelListener != null )
            m_cancelListener.onCancel();
    }

}
