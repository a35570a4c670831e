/*
 * Shows an editable text item either straight or bent along a circle. The straight Text node is
 * always kept up to date and measured. In curved mode it is hidden, but it still supplies the
 * text, font, fill, underline and width from which one rotated Text per character is rebuilt
 * around a circle of m_radius at angle m_anchor. Most setters update that Text, rebuild the curved
 * letters when curved, and then refresh the outline: four lines for straight text, or two radial
 * lines and two arcs for curved text. Mouse and key events on the text nodes are passed to the
 * base class's handler lists, stopping at the first handler that consumes the event.
 */
package com.allerel.atlorder.order;

import com.allerel.utils.jfx.FXUtils;

import java.util.ArrayList;
import java.util.List;

import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Arc;
import javafx.scene.shape.ArcType;
import javafx.scene.shape.Line;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.scene.transform.Rotate;

public class TemplateItemText extends TemplateItemNode {
	private static final String DEFAULT_TEXT = "Texto";
	/**
	 * Used for measuring even while hidden, since curved layout reads its width, height and
	 * baseline offset.
	 */
	private Text m_text;				// straight text
	private boolean m_fixedColor = false;			// if is fixed color
	/**
	 * Emptied and refilled by createCurvedText, with one Text for each character that is not a
	 * newline.
	 */
	private Group m_curvedText;			// curved text
	/**
	 * Kept apart from the bounding node so createCurvedText can give it the same offset as
	 * m_curvedText while updateBoundingNode refills its children.
	 */
	private Group m_curvedBoundingLines;
	private boolean m_curved = false;
	/**
	 * Letters advance by their width divided by this radius, so a 60-pixel text on radius 120
	 * spans 0.5 radians.
	 */
	private double m_radius = 120.0;		// curve radius
	private double m_anchor = 270.0;		// curve anchor angle in degrees
	private boolean m_clockwise = true;	// direction		
	
	public TemplateItemText() {
		super();
		m_text = new Text();
		m_text.setText(DEFAULT_TEXT);
		// curved text
		m_curvedText = new Group();
		m_curvedBoundingLines = new Group();
		// Stays hidden until setCurved(true) swaps the visibility of the two forms.
		m_curvedText.setVisible(false);
		
		getChildren().addAll(m_text, m_curvedText);
		// updateBoundingNode casts the bounding node to Group, so it must remain a Group.
		setBoundingNode(new Group());
		updateBoundingNode();
		showBoundingNode(false);
		// Only the straight text gets handlers here; each curved letter gets its own in
		// createCurvedText.
		handleMouse(m_text);
		handleKeyboard();
	}
	
	private void updateBoundingNode() {
		Group boundingNode = (Group) getBoundingNode();
		// Cleared first so repeated updates replace the outline rather than stacking new lines on
		// the old ones.
		boundingNode.getChildren().clear();

		if (m_curved) {
			m_curvedBoundingLines.getChildren().clear();
			m_curvedBoundingLines.getChildren().addAll(getCurvedTextBoundingLines());
			boundingNode.getChildren().add(m_curvedBoundingLines);
		} else
			boundingNode.getChildren().addAll(getTextBoundingLines());

		showBoundingNode(boundingNode.isVisible());
	}
	
	/**
	 * With local bounds minX 0, minY -12, width 40 and height 16, the top edge runs along y=-12
	 * and the bottom edge along y=4, both from x=0 to x=40.
	 */
	private List<Node> getTextBoundingLines() {
		Bounds textBounds = m_text.getBoundsInLocal();
		double minX = textBounds.getMinX();
		double minY = textBounds.getMinY();
		double textWidth = textBounds.getWidth();
		double textHeight = textBounds.getHeight();
		
		Line lineTop =  new Line(minX, minY, minX + textWidth, minY);
		Line lineBottom =  new Line(minX, minY + textHeight, minX + textWidth, minY + textHeight);
		Line lineLeft =  new Line(minX, minY, minX, minY + textHeight);
		Line lineRight =  new Line(minX + textWidth, minY, minX + textWidth, minY + textHeight);
			
		List<Node> lines = new ArrayList<Node>();
		lines.add(lineTop);
		lines.add(lineBottom);
		lines.add(lineLeft);
		lines.add(lineRight);
		return lines;
	}
	
	/**
	 * Repeats createCurvedText's start-angle calculation so the outline lines up with the letters.
	 * With width 60, radius 120, anchor 270, clockwise and CENTER: angle 0.5, start 2π-0.25, so
	 * the inner end of startLine lies near (-29.7, -116.3).
	 */
	private List<Node> getCurvedTextBoundingLines() {
		int direction = (m_clockwise ? 1 : -1);
		double textWidth = m_text.getBoundsInLocal().getWidth();
		double textHeight = m_text.getBoundsInLocal().getHeight();
		double angle = textWidth / m_radius;      // Angle for whole quoted text on arc        
		double start = Math.PI / 2 + direction * m_anchor * Math.PI / 180 - angle / 2;
		
		if (getTextAlignment() == TextAlignment.LEFT)
			start += angle / 2;
		else if (getTextAlignment() == TextAlignment.RIGHT)
			start -= angle / 2;
		
		// Arc angles are measured separately for JavaFX Arc. In the example above this gives
		// -284.3° with a length of 28.6°, which is the same span as 75.7° to 104.3°, centred on
		// the top of the circle.
		double startAngle = - m_anchor * Math.PI / 180;

		if (getTextAlignment() == TextAlignment.CENTER) 
			startAngle -= (angle / 2);
		else if (getTextAlignment() == TextAlignment.LEFT && m_clockwise)
			startAngle -= angle;
		else if (getTextAlignment() == TextAlignment.RIGHT && !m_clockwise)
			startAngle -= angle;
		
		Line startLine = new Line();
		startLine.setStartX(m_radius * Math.sin(start));
		startLine.setStartY(-direction * m_radius * Math.cos(start));
	    
		// The outer end sits textHeight beyond the inner circle, so the outline encloses the full
		// letter height.
		startLine.setEndX((m_radius + textHeight) * Math.sin(start));
		startLine.setEndY(-direction * (m_radius + textHeight) * Math.cos(start));
		startLine.setStroke(Color.RED);
		
		Line endLine = new Line();
		endLine.setStartX(m_radius * Math.sin(start + angle));
		endLine.setStartY(-direction * m_radius * Math.cos(start + angle));
	    
		endLine.setEndX((m_radius + textHeight) * Math.sin(start + angle));
		endLine.setEndY(-direction * (m_radius  + textHeight) * Math.cos(start + angle));
		endLine.setStroke(Color.RED);
		
		Arc arc = new Arc();
		arc.setRadiusX(m_radius);
		arc.setRadiusY(m_radius);
		arc.setStartAngle(startAngle * 180 / Math.PI);
		arc.setLength(angle * 180 / Math.PI);
		arc.setType(ArcType.OPEN);
		arc.setFill(null);
		arc.setStroke(Color.RED);
		
		Arc arcExt = new Arc();
		arcExt.setRadiusX(m_radius + textHeight);
		arcExt.setRadiusY(m_radius + textHeight);
		arcExt.setStartAngle(startAngle * 180 / Math.PI);
		arcExt.setLength(angle * 180 / Math.PI);
		arcExt.setType(ArcType.OPEN);
		arcExt.setFill(null);
		arcExt.setStroke(Color.RED);

		List<Node> lines = new ArrayList<Node>();
		lines.add(startLine);
		lines.add(endLine);
		lines.add(arc);
		lines.add(arcExt);
		return lines;
	}	
	
	/**
	 * Always reports the straight text's bounds, including in curved mode.
	 */
	public Bounds getLimitBounds() {
		return m_text.getBoundsInLocal();
	}
	
	private void handleMouse(Node node) {
		node.setOnMouseEntered(new EventHandler<MouseEvent> () {
			@Override
			public void handle(MouseEvent event) {
				showBoundingNode(true);
			}
		});

		// Event Listener on Text.onMouseExited
		node.setOnMouseExited(new EventHandler<MouseEvent> () {
			@Override
			public void handle(MouseEvent event) {
				// While the item is selected, the outline stays visible after the pointer leaves.
				if (!isSelected())
					showBoundingNode(false);
			}
		});
		
		node.setOnMousePressed(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				// Handlers run in list order, and the first one that consumes the event stops the
				// rest.
				for (EventHandler<? super MouseEvent> handler : getMousePressedHandlers()) {
					handler.handle(event);
					if (event.isConsumed())
						break;
				}
			}
		});

		node.setOnMouseReleased(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				for (EventHandler<? super MouseEvent> handler : getMouseReleasedHandlers()) {
					handler.handle(event);
					if (event.isConsumed())
						break;
				}
			}
		});

		node.setOnMouseDragged(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				for (EventHandler<? super MouseEvent> handler : getMouseDraggedHandlers()) {
					handler.handle(event);
					if (event.isConsumed())
						break;
				}
			}
		});
	}

	/**
	 * Registered only on the straight text node.
	 */
	private void handleKeyboard() {
		m_text.setOnKeyPressed(new EventHandler<KeyEvent>() {
			@Override
			public void handle(KeyEvent event) {
				for (EventHandler<? super KeyEvent> handler : getKeyPressedHandlers()) {
					handler.handle(event);
					if (event.isConsumed())
						break;
				}
			}
		});
	}
	
	@Override
	public void scale(double scaleFactor) {
		// A scaleFactor of 2 doubles the font size and, when curved, turns a radius of 120 into
		// 240, so the curve keeps its proportions.
		runAndCompensateAlignment(() -> FXUtils.scaleFont(m_text, scaleFactor));
		if (m_curved) {
			m_radius *= scaleFactor;
			createCurvedText();
		}
		updateBoundingNode();
	}
	
	public void setFont(Font font) {
		if (getFont().equals(font))
			return;

		// Curved placement comes from the radius and anchor, so alignment compensation only
		// applies in straight mode.
		if (m_curved) {
			m_text.setFont(font);
			createCurvedText();
		}
		else
			runAndCompensateAlignment(() -> m_text.setFont(font));
		updateBoundingNode();
	}	
	
	public Font getFont() {
		return m_text.getFont();
	}	
	
	public void setFixedColor(boolean fixed) {
		m_fixedColor = fixed;
	}
	
	public boolean isFixedColor() {
		return m_fixedColor;
	}
	
	public void setUnderline(boolean enabled) {
		if (isUnderline() == enabled)
			return;
		
		m_text.setUnderline(enabled);
		if (m_curved) 			
			createCurvedText();
		updateBoundingNode();
	}
	
	public boolean isUnderline() {
		return m_text.isUnderline();
	}
	
	public void setFill(Paint fill) {
		// Colour leaves the geometry unchanged, so the outline is not refreshed.
		if (getFill().equals(fill))
			return;
		
		m_text.setFill(fill);
		if (m_curved) 
			createCurvedText();		
	}
	
	public Paint getFill() {
		return m_text.getFill();
	}	

	public void setLineSpacing(double lineSpacing) {
		if (getLineSpacing() == lineSpacing)
			return;
		
		// Only the outline is refreshed here; curved letters are not rebuilt.
		m_text.setLineSpacing(lineSpacing);
		updateBoundingNode();
	}	
	
	public double getLineSpacing() {
		return m_text.getLineSpacing();
	}			
	
	public void setTextAlignment(TextAlignment ta) {
		if (getTextAlignment() == ta)
			return;
		
		m_text.setTextAlignment(ta);
		if (m_curved) {
			createCurvedText();
			updateBoundingNode();
		}
	}		
	
	public TextAlignment getTextAlignment() {
		return m_text.getTextAlignment();
	}
	
	public void setText(String text) {
		if (getText().equals(text))
			return;

		if (m_curved) {
			m_text.setText(text);
			createCurvedText();
		}
		else 
			runAndCompensateAlignment(() -> m_text.setText(text));	
		
		updateBoundingNode();
	}	
	
	public String getText() {
		return m_text.getText();
	}	
	
	public double getTextBaselineOffset() {
		return m_text.getBaselineOffset();
	}
	
	/**
	 * Measures bounds in the parent before and after the change, then moves the item so the text
	 * grows around its alignment point. If width goes 40→60 and height 16→20, y moves up by 2; x
	 * moves left by 10 for CENTER, by 20 for RIGHT, and stays put for LEFT.
	 */
	private void runAndCompensateAlignment(Runnable executor) {
		double originalWidth = m_text.getBoundsInParent().getWidth();
		double originalHeight = m_text.getBoundsInParent().getHeight();
		
		executor.run();
	
		double scaleWidth = m_text.getBoundsInParent().getWidth() - originalWidth;
	    double scaleHeight = m_text.getBoundsInParent().getHeight() - originalHeight;
	    
	    double x = getTranslateX();
	    double y = getTranslateY() - scaleHeight / 2;
	    
	    if (m_text.getTextAlignment() == TextAlignment.CENTER)
	    	x = getTranslateX() - scaleWidth / 2;
	    else if (m_text.getTextAlignment() == TextAlignment.RIGHT)
	        x = getTranslateX() - scaleWidth;
		
	    setTranslate(x, y);	
	}
	
	// Specific to curve text
	
	/**
	 * @return the curved
	 */
	public boolean isCurved() {
		return m_curved;
	}

	/**
	 * @param curved the curved to set
	 */
	public void setCurved(boolean curved) {
		if (curved == m_curved)
			return;
		
		m_curved = curved;
		if (curved)
			createCurvedText();
		else {
			// Removes any offset on the bounding node so the straight outline sits at the text's
			// own coordinates.
			getBoundingNode().setTranslateX(0);
			getBoundingNode().setTranslateY(0);
		}
		
		m_text.setVisible(!curved);
		m_curvedText.setVisible(curved);
		updateBoundingNode();
	}

	/**
	 * @return the radius
	 */
	public double getRadius() {
		return m_radius;
	}

	/**
	 * @param radius the radius to set
	 */
	public void setRadius(double radius) {
		if (m_radius == radius)
			return;
		
		m_radius = radius;
		if (m_curved) {
			createCurvedText();
			updateBoundingNode();
		}
	}

	/**
	 * @return the anchor
	 */
	public double getAnchor() {
		return m_anchor;
	}

	/**
	 * @param anchor the anchor to set
	 */
	public void setAnchor(double anchor) {
		if (m_anchor == anchor)
			return;
		m_anchor = anchor;
		if (m_curved) {
			createCurvedText();
			updateBoundingNode();
		}
	}

	/**
	 * @return the clockwise
	 */
	public boolean isClockwise() {
		return m_clockwise;
	}

	/**
	 * @param clockwise the clockwise to set
	 */
	public void setClockwise(boolean clockwise) {
		if (m_clockwise == clockwise)
			return;
		
		m_clockwise = clockwise;
		if (m_curved) {
			createCurvedText();
			updateBoundingNode();
		}
	}
	 
	/**
	 * Rebuilds every letter from scratch, so it must run after any change to the text, font, fill,
	 * underline, radius, anchor, direction or alignment while curved.
	 */
	private void createCurvedText() {
		m_curvedText.getChildren().clear();
		
		// Pivot is in text baseline, so we adjust its distance from circle using ascent
		double textWidth = m_text.getBoundsInLocal().getWidth();
		double textHeight = m_text.getBoundsInLocal().getHeight();
		double offset = m_text.getBaselineOffset();
		// Each letter rotates about its own baseline origin. With height 16 and baseline offset
		// 12, clockwise letters are pushed out by 4 and counterclockwise ones by 12, so the glyph
		// body rests on the circle.
		double ascentDistance = m_clockwise ? textHeight - offset : offset;
		
		// Rotate texts around origin
		double direction = m_clockwise ? 1.0 : -1.0;

		double angle = textWidth / m_radius;      // Angle for whole quoted text on arc        
		// start is the angle of the first letter. CENTER backs up half the arc from the anchor,
		// LEFT starts at the anchor, and RIGHT backs up the whole arc.
		double start = Math.PI / 2 + direction * m_anchor * Math.PI / 180 - angle / 2;
		
		if (getTextAlignment() == TextAlignment.LEFT)
			start += angle / 2;
		else if (getTextAlignment() == TextAlignment.RIGHT)
			start -= angle / 2;

		String content = getText();
		for (int i = 0; i < content.length(); ++i) {
			final String letter = content.substring(i, i + 1);
			// Newlines are dropped, so all lines are joined into a single arc.
			if (letter.equals("\n"))
				continue;
			
			Text text = new Text(letter);
			text.setFont(getFont());
			text.setFill(getFill());
			text.setUnderline(isUnderline());
			// Each letter advances by its own layout width over the radius, so their sum
			// approximates the whole-text angle.
			double letterAngle = text.getLayoutBounds().getWidth() / m_radius;

			double x = (m_radius + ascentDistance) * Math.sin(start);
			double y = -direction * (m_radius + ascentDistance) * Math.cos(start);	
		    text.setTranslateX(x);
		    text.setTranslateY(y);
			// The rotation follows the tangent at the letter's angle, and direction mirrors it for
			// counterclockwise text.
			text.getTransforms().add(new Rotate(direction * start * 180 / Math.PI, 0, 0));
		    m_curvedText.getChildren().add(text);
		    handleMouse(text);
			start += letterAngle;	// proceed with next letter
		}
		
		// Moves the circle's centre so that the anchor point on the circle falls at the item
		// origin. For anchor 270 and radius 120 the offset is (0, 120), which puts the top of the
		// circle at the origin.
		double offsetX = -m_radius * Math.cos(m_anchor * Math.PI / 180);
		double offsetY = -m_radius * Math.sin(m_anchor * Math.PI / 180);
	    m_curvedText.setTranslateX(offsetX);
	    m_curvedText.setTranslateY(offsetY);
	    // Uses the same offset as the letters so the curved outline stays aligned with them.
	    m_curvedBoundingLines.setTranslateX(offsetX);
	    m_curvedBoundingLines.setTranslateY(offsetY);
	}
}
