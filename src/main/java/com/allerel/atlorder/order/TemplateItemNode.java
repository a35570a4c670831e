/*
 * Base group for template items that owns an optional outline shown in black on hover and red when
 * selected, and keeps it transformed with the item. The outline is not added to this group's
 * children by this class, so translate, scale and rotate apply each change to both nodes
 * themselves. It also keeps lists of extra handlers that subclasses run before their own handling.
 */
package com.allerel.atlorder.order;

import java.util.ArrayList;

import javafx.event.EventHandler;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.paint.Color;
import javafx.scene.shape.Shape;

public abstract class TemplateItemNode extends Group {

    private static final Color COLOR_HOVER = Color.BLACK;
    private static final Color COLOR_SELECTED = Color.RED;

    /**
     * Set by subclasses; the transform methods assume it is present and fail on null.
     */
    private Group m_boundingNode;
    private boolean m_selected;

    private ArrayList<EventHandler<? super MouseEvent>> m_mousePressedHandlers = new ArrayList<>();
    private ArrayList<EventHandler<? super MouseEvent>> m_mouseReleasedHandlers = new ArrayList<>();
    private ArrayList<EventHandler<? super MouseEvent>> m_mouseDraggedHandlers = new ArrayList<>();
    private ArrayList<EventHandler<? super ScrollEvent>> m_scrollHandlers = new ArrayList<>();
    private ArrayList<EventHandler<? super KeyEvent>> m_keyPressedHandlers = new ArrayList<>();

    protected void setBoundingNode(Group boundingNode) { m_boundingNode = boundingNode; }
    public Node getBoundingNode() { return m_boundingNode; }

    /**
     * Outline color follows selection state, so hovering a selected item keeps it red.
     */
    public void showBoundingNode(boolean show) {
        if (m_boundingNode != null) {
            m_boundingNode.setVisible(show);
            setBoundingNodeColor(isSelected() ? COLOR_SELECTED : COLOR_HOVER);
        }
    }

    private void setBoundingNodeColor(Color newColor) {
        for (Node node : m_boundingNode.getChildren()) {
            if (node instanceof Shape) ((Shape)node).setStroke(newColor);
        }
    }

    public boolean isSelected() { return m_selected; }

    /**
     * Visibility follows selection, so deselecting hides the outline even while the mouse is over
     * the item.
     */
    public void setSelected(boolean selected) {
        m_selected = selected;
        if (m_boundingNode != null) {
            setBoundingNodeColor(selected ? COLOR_SELECTED : COLOR_HOVER);
            m_boundingNode.setVisible(selected);
        }
    }

    /**
     * Moves to a new position
     * @param x x-relative position
     * @param y y-relative position
     */
    public void setTranslate(double x, double y) {
        // Coordinates are relative to the parent; the outline gets the same offset because it
        // lives outside this group.
        setTranslateX(x);
        setTranslateY(y);
        getBoundingNode().setTranslateX(x);
        getBoundingNode().setTranslateY(y);
    }

    /**
     * Multiplies the current scale, so calling with 2 twice gives 4.
     */
    public void scale(double factor) {
        setScaleX(getScaleX()*factor);
        setScaleY(getScaleY()*factor);
        getBoundingNode().setScaleX(getBoundingNode().getScaleX()*factor);
        getBoundingNode().setScaleY(getBoundingNode().getScaleY()*factor);
    }

    public void rotate(double angle) {
        setRotate(angle);
        getBoundingNode().setRotate(angle);
    }

    /**
     * Null handlers are skipped; handlers are kept in the order added, which is the order
     * TemplateItemImage runs them in.
     */
    public void addMousePressedHandler(EventHandler<? super MouseEvent> handler) {
        if (handler != null) m_mousePressedHandlers.add(handler);
    }

    /**
     * Returns the live list, so callers can add or remove handlers directly.
     */
    public ArrayList<EventHandler<? super MouseEvent>> getMousePressedHandlers() {
        return m_mousePressedHandlers;
    }

    public void addMouseReleasedHandler(EventHandler<? super MouseEvent> handler) {
        if (handler != null) m_mouseReleasedHandlers.add(handler);
    }

    public ArrayList<EventHandler<? super MouseEvent>> getMouseReleasedHandlers() {
        return m_mouseReleasedHandlers;
    }

    public void addMouseDraggedHandler(EventHandler<? super MouseEvent> handler) {
        if (handler != null) m_mouseDraggedHandlers.add(handler);
    }

    public ArrayList<EventHandler<? super MouseEvent>> getMouseDraggedHandlers() {
        return m_mouseDraggedHandlers;
    }

    public void addScrollHandler(EventHandler<? super ScrollEvent> handler) {
        if (handler != null) m_scrollHandlers.add(handler);
    }

    public ArrayList<EventHandler<? super ScrollEvent>> getScrollHandlers() {
        return m_scrollHandlers;
    }

    public void addKeyPressedHandler(EventHandler<? super KeyEvent> handler) {
        if (handler != null) m_keyPressedHandlers.add(handler);
    }

    public ArrayList<EventHandler<? super KeyEvent>> getKeyPressedHandlers() {
        return m_keyPressedHandlers;
    }

}
