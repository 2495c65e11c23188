/*
 * Base view for the three-segment bar: it creates three rectangles inside an HBox in left, mid,
 * right order and fills each with a colour name taken from the shared stylesheet. It sets no
 * rectangle sizes itself; the subclass binds them, and the public fields and getters expose the
 * rectangles to it.
 */
package se.cyvonor.carlotta.rigby.webstart.ui;

import javafx.scene.layout.HBox;
import javafx.scene.shape.Rectangle;

import se.cyvonor.carlotta.rigby.webstart.I18N;

public abstract class ThreeWayPanelFxml extends HBox {

	public final Rectangle left;
	public final Rectangle mid;
	public final Rectangle right;

	protected ThreeWayPanelFxml() {
		left = new Rectangle();
		left.setId("left");
		left.setStyle("-fx-fill: status-color-green");
		getChildren().add(I18N.nodeWrapper.apply(left));
		mid = new Rectangle();
		mid.setId("mid");
		mid.setStyle("-fx-fill: status-color-yellow");
		getChildren().add(I18N.nodeWrapper.apply(mid));
		right = new Rectangle();
		right.setId("right");
		right.setStyle("-fx-fill: status-color-red");
		getChildren().add(I18N.nodeWrapper.apply(right));
		setFillHeight(false);
		setMaxHeight(Double.MAX_VALUE);
		setMaxWidth(Double.MAX_VALUE);
		setMinHeight(USE_PREF_SIZE);
		setMinWidth(USE_PREF_SIZE);
		// If the stylesheet is missing from the classpath, getResource returns null and
		// construction fails with a NullPointerException.
		getStylesheets().add(getClass().getResource("/se/cyvonor/carlotta/rigby/webstart/ui/CarlottaWebStart.css").toExternalForm());
	}

	public final Rectangle getLeft() {
		return left;
	}

	public final Rectangle getMid() {
		return mid;
	}

	public final Rectangle getRight() {
		return right;
	}
}
