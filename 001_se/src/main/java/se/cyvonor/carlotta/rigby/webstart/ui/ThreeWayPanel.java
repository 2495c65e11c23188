/*
 * Turns three counts into a proportional bar: the inherited left, mid and right rectangles get
 * widths in proportion to their counts and are chained end to end, each hidden while its count is
 * not above zero. All of this is bindings set up once in the constructor, so setting a count
 * property updates widths, positions and visibility with no further calls.
 */
package se.cyvonor.carlotta.rigby.webstart.ui;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.DoubleBinding;
import javafx.beans.binding.NumberBinding;
import javafx.beans.property.SimpleFloatProperty;

public class ThreeWayPanel extends ThreeWayPanelFxml {

	private final SimpleFloatProperty leftCount = new SimpleFloatProperty(0.0f);
	private final SimpleFloatProperty midCount = new SimpleFloatProperty(0.0f);
	private final SimpleFloatProperty rightCount = new SimpleFloatProperty(0.0f);
	final NumberBinding total = leftCount.add(midCount).add(rightCount);
	final NumberBinding divisor;

	public ThreeWayPanel() {
		left.visibleProperty().bind(leftCount.greaterThan(0));
		mid.visibleProperty().bind(midCount.greaterThan(0));
		right.visibleProperty().bind(rightCount.greaterThan(0));

		// A zero total would divide by zero, so all widths collapse to zero instead
		divisor = Bindings.when(total.isEqualTo(0)).then(Float.MAX_VALUE).otherwise(total);
		// For example, counts 1, 1 and 2 in a panel 102px wide give an available width of 100 and
		// widths of 25, 25 and 50.
		final DoubleBinding availableWidth = widthProperty().subtract(2);
		left.widthProperty().bind(leftCount.divide(divisor).multiply(availableWidth));
		mid.widthProperty().bind(midCount.divide(divisor).multiply(availableWidth));
		right.widthProperty().bind(rightCount.divide(divisor).multiply(availableWidth));

		// Each rectangle's x starts where the previous one ends, chained from left's x.
		mid.xProperty().bind(left.xProperty().add(left.widthProperty()));
		right.xProperty().bind(mid.xProperty().add(mid.widthProperty()));

		// Each rectangle's height follows the panel height minus 2, in the same way the widths use
		// the width minus 2.
		final DoubleBinding contentHeight = heightProperty().subtract(2);
		left.heightProperty().bind(contentHeight);
		mid.heightProperty().bind(contentHeight);
		right.heightProperty().bind(contentHeight);
	}

	public SimpleFloatProperty leftCountProperty() {
		return leftCount;
	}

	public SimpleFloatProperty midCountProperty() {
		return midCount;
	}

	public SimpleFloatProperty rightCountProperty() {
		return rightCount;
	}
}
