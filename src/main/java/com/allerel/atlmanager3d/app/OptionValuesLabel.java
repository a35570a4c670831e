/*
 * Shows the description of a selected value id, taken from an id-to-description map. A click opens
 * a popup listing every description as a clickable label. Picking one updates the text and id,
 * notifies the value listener and hides the popup. The popup is rebuilt on each opening because
 * hiding discards it, so it always reflects the current map and selection. Once the popup is
 * shown, its labels are resized to equal widths that fill whole columns. Visibility changes are
 * reported through a separate listener.
 */
package com.allerel.atlmanager3d.app;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.FlowPane;
import javafx.stage.Popup;
import javafx.stage.Stage;

public class OptionValuesLabel extends Label {

    /**
     * Empty text together with the "option-label-void" style class marks the state where nothing
     * is selected.
     */
    private static final String DEFAULT_TEXT = "";
    private static final int ITEM_GAP = 15;

    /**
     * Null maps passed to the constructor or setValues are replaced with empty ones, so this is
     * never null.
     */
    private Map<String, String> m_values;

    private String m_valueId;

    private Popup m_popup;
    private FlowPane m_flow;
    private List<Label> m_labels;

    public interface PopupVisibleListener { void onPopupVisible(boolean visible); }
    public interface ValueSelectedListener { void onValueSelected(String valueId); }

    private boolean m_popupVisible = false;

    PopupVisibleListener m_popupVisibleListener;
    ValueSelectedListener m_valueSelectedListener;

    public OptionValuesLabel(String valueId, Map<String, String> values) {

        super();

        if (values == null)
            values = new HashMap<>();

        getStyleClass().add("option-label");

        m_valueId = valueId;
        m_values = values;

        // An id missing from the map gets the void style, but unlike setValueId the constructor
        // still keeps that id, so getValueDescription then returns null.
        if ((m_valueId != null) && (m_values.get(m_valueId) != null)) {
            setText(m_values.get(m_valueId));
        }
        else {
            setText(DEFAULT_TEXT);
            getStyleClass().add("option-label-void");
        }

        setOnMouseClicked(event -> showPopup());
    }

    /**
     * The displayed text and current id are not re-checked against the new map; only the next
     * popup opening uses it.
     */
    public void setValues(Map<String, String> values) {

        if (values == null)
            values = new HashMap<>();

        m_values = values;
    }

    public String getValueId() { return m_valueId; }

    public void setValueId(String valueId) {

        // A null or unknown id clears the selection to null and restores the void style and empty
        // text.
        if ((valueId != null) && (m_values.containsKey(valueId))) {
            getStyleClass().remove("option-label-void");
            m_valueId = valueId;
            setText(m_values.get(valueId));
        }
        else {
            if (!getStyleClass().contains("option-label-void"))
                getStyleClass().add("option-label-void");
            m_valueId = null;
            setText(DEFAULT_TEXT);
        }
    }

    public String getValueDescription() {
        return ((m_valueId == null) ? null : m_values.get(m_valueId));
    }

    public boolean isPopupVisible() { return m_popupVisible; }

    public void showPopup() {

        // Nothing happens if the popup is already showing or there are no values to offer.
        if (m_popupVisible)
            return;

        if (m_values.size() == 0)
            return;

        if (m_popup == null) {

            m_popup = createPopup();
        }

        // The popup's top-left corner is anchored at the label's top-left corner in screen
        // coordinates.
        double popupLabelMinX = localToScreen(getBoundsInLocal()).getMinX();
        double popupLabelMinY = localToScreen(getBoundsInLocal()).getMinY();
        m_popup.setAnchorX(popupLabelMinX);
        m_popup.setAnchorY(popupLabelMinY);

        // Keep the popup horizontally anchored to the label if its position drifts
        m_popup.anchorXProperty().addListener((obs, oldVal, newVal) -> {

            // Drift under one pixel is tolerated. Resetting the anchor is deferred so the property
            // is not changed from inside its own change listener.
            if (Math.abs(newVal.doubleValue() - popupLabelMinX) > 1.)
                Platform.runLater(() -> m_popup.setAnchorX(popupLabelMinX));

        });

        // Sizing waits until the popup is shown, because the labels have no laid-out widths before
        // then.
        m_popup.setOnShown(event -> adjustLabelSizes(m_flow, m_labels));

        // Assumes the label is in a scene whose window is a Stage.
        Stage stage = (Stage)getScene().getWindow();
        m_popup.show(stage);

        m_popupVisible = true;

        emitPopupVisible();
    }

    private Popup createPopup() {

        Popup popup = new Popup();
        // Auto-hide closes the popup when the user clicks elsewhere, which runs the onHidden
        // handler below.
        popup.setAutoHide(true);

        m_flow = new FlowPane();
        m_flow.getStyleClass().add("popup-container");

        m_labels = new ArrayList<>();
        for (Map.Entry<String, String> entry : m_values.entrySet()) {

            String valueId = entry.getKey();
            String valueDescription = entry.getValue();

            // Entries with a null id or description are left out. Label order follows the map's
            // iteration order.
            if ((valueId != null) && (valueDescription != null)) {
                Label label = new Label(valueDescription);
                label.setTooltip(new Tooltip(valueDescription));
                label.getStyleClass().add("popup-label");
                label.setMaxWidth(Double.MAX_VALUE);
                label.setAlignment(Pos.CENTER);

                // The value listener is notified before hide, so it sees the new selection while
                // isPopupVisible still returns true.
                label.setOnMouseClicked(event -> {

                    getStyleClass().remove("option-label-void");
                    setText(valueDescription);
                    m_valueId = valueId;
                    emitValueSelected();
                    popup.hide();
                });

                // The currently selected value gets the "selected" style class.
                if (valueId.equals(m_valueId))
                    label.getStyleClass().add("selected");

                m_labels.add(label);

                m_flow.getChildren().add(label);
            }
        }

        // More than 10 labels puts the flow inside a scroll pane with an always-visible vertical
        // bar.
        if (m_flow.getChildren().size() > 10) {

            ScrollPane scrollPane = new ScrollPane(m_flow);
            scrollPane.getStyleClass().add("popup-scroll");
            scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
            scrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.ALWAYS);
            popup.getContent().add(scrollPane);
            m_flow.getStyleClass().add("scrolled");
        }
        else
            popup.getContent().add(m_flow);

        // Clearing m_popup makes the next showPopup build a fresh popup from the current values
        // and selection.
        popup.setOnHidden(event -> {

            m_popupVisible = false;
            emitPopupVisible();

            if (m_popup != null)
                m_popup = null;
        });

        return popup;
    }

    /**
     * Splits the flow's width into equal columns based on the widest label. For example, width
     * 600, widest label 120 and gap 15 give floor(600/135)=4 columns, each label 135 wide. The
     * column count is capped at the label count and raised to 1 when even one label does not fit.
     */
    private void adjustLabelSizes(FlowPane flow, List<Label> labels) {

        double flowWidth = flow.getWidth();

        double maxLabelWidth = 0.;
        for (Label label : labels) {
            if (label.getWidth() > maxLabelWidth)
                maxLabelWidth = label.getWidth();
        }

        int maxColumns = (int)Math.floor(flowWidth / (maxLabelWidth + ITEM_GAP));
        if (maxColumns > labels.size())
            maxColumns = labels.size();
        if (maxColumns == 0)
            maxColumns = 1;

        // Three columns for four labels becomes two, giving a 2x2 grid instead of a row of three
        // plus a single label.
        if ((maxColumns == 3) && (labels.size() == 4))
            maxColumns = 2;

        // Subtracting the gap from each column's share keeps a full row within the flow's width.
        int adaptedWidth = (int)Math.round(flowWidth / maxColumns - ITEM_GAP);

        for (Label label : labels) {
            label.setPrefWidth(adaptedWidth);
            label.setMinWidth(adaptedWidth);
            label.setMaxWidth(adaptedWidth);
        }

    }

    public void setOnPopupVisible(PopupVisibleListener listener) {

        m_popupVisibleListener = listener;
    }

    private void emitPopupVisible() {

        // Reports the current visibility flag, so callers must update m_popupVisible before
        // calling this.
        if (m_popupVisibleListener != null)
            m_popupVisibleListener.onPopupVisible(m_popupVisible);
    }

    public void setOnValueSelected(ValueSelectedListener listener) {
        m_valueSelectedListener = listener;
    }

    private void emitValueSelected() {

        // Reports the current id, which may be null only if it was cleared before the call.
        if (m_valueSelectedListener != null)
            m_valueSelectedListener.onValueSelected(m_valueId);
    }
}
