/*
 * Builds one clickable-looking row for an editor option: a title label followed by an info label
 * in a TextFlow, left-aligned in a box that grows, with an arrow image at the right end. setInfo
 * switches the title between plain and "title: info" form, and setStatus toggles a CSS class that
 * marks the row as checked.
 */
package com.allerel.atlmanager3d.app;

import java.io.IOException;
import java.io.InputStream;

import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.text.TextFlow;

public class EditorViewOptionLine {

    private HBox m_hbox;
    private TextFlow m_titleFlow = new TextFlow();
    private Label m_titleLabel;
    private Label m_infoLabel;

    private String m_title;

    public EditorViewOptionLine(String title) {

        m_title = title;

        m_hbox = new HBox();
        m_hbox.getStyleClass().add("option-line");

        m_titleLabel = new Label(title);
        m_titleLabel.getStyleClass().add("option-line-title");

        m_infoLabel = new Label("");
        m_infoLabel.getStyleClass().add("option-line-info");

        HBox hbox = new HBox();

        m_titleFlow = new TextFlow();
        m_titleFlow.getStyleClass().add("option-line-flow");
        m_titleFlow.getChildren().addAll(m_titleLabel, m_infoLabel);
        hbox.getChildren().add(m_titleFlow);

        // Letting the inner box take all spare width pushes the arrow image to the row's right
        // edge.
        HBox.setHgrow(hbox, Priority.ALWAYS);
        hbox.setAlignment(Pos.CENTER_LEFT);

        m_hbox.setAlignment(Pos.CENTER_RIGHT);
        m_hbox.getChildren().add(hbox);

        // The arrow is loaded from the classpath through EditorView's class. If closing the stream
        // throws, the error is only printed and the row keeps whatever was already added.
        try (InputStream is = EditorView.class.getResourceAsStream("/images/Arrow-Right-Black-XS.png")) {

            Image image = new Image(is);
            ImageView imageView = new ImageView(image);
            m_hbox.getChildren().add(imageView);

        }
        catch (IOException e) {
            System.err.println("[EditorViewOptionLine.EditorViewOptionLine] IOException: " + e.getMessage());
        }
    }

    public HBox getNode() { return m_hbox; }

    /**
     * For example, title "Color" with info "Red" shows "Color: " then "Red"; null or empty info
     * restores the bare title and clears the info label.
     */
    public void setInfo(String info) {

        if ((info == null) || info.isEmpty()) {
            m_titleLabel.setText(m_title);
            m_infoLabel.setText("");
        }
        else {
            m_titleLabel.setText(m_title + ": ");
            m_infoLabel.setText(info);
        }
    }

    public void setStatus(boolean status) {

        if (status) {
            // A style class list can hold duplicates and remove drops one occurrence, so adding
            // only when absent keeps a single remove enough to clear the checked state.
            if (!m_hbox.getStyleClass().contains("option-line-checked"))
                m_hbox.getStyleClass().add("option-line-checked");
        }
        else
            m_hbox.getStyleClass().remove("option-line-checked");
    }
}
